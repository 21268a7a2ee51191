/*
 * Holds the single application object that other code reaches through getInstance, with a fixed
 * table of named event entries and helpers for dialogs, toasts and storage. Event progress is kept
 * in default shared preferences as two boolean flags per name. setPhotoNotificationFlag sets the
 * first flag and also appends the name to a record file, setPhotoNotificationFlag2 sets the
 * second, and needToShowEventPhoto is true only between the two. The record file holds a JSON
 * object whose "records" array is XORed byte by byte with a repeating key, so readRecords,
 * writeRecords and appendRecord must be given the same key to round-trip.
 */
package jp.co.obrifen.bocar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {
    /**
     * Set in onCreate; getInstance and the preference helpers depend on it, so they only work
     * after the framework has created the application.
     */
    private static MyApplication sInstance = null;
    private EventEntry[] mEventEntries = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // Fixed lookup table searched by getEventEntry; each entry pairs a name string with two
        // coordinates, and several names share the same coordinates.
        mEventEntries = new EventEntry[] {
            new EventEntry("20140405", 35.649697, 140.036348),
            new EventEntry("20140406", 35.649697, 140.036348),
            new EventEntry("20140417", 35.095791, 136.923379),
            new EventEntry("20140418", 35.649697, 140.036348),
            new EventEntry("20140426", 36.575138, 136.602878),
            new EventEntry("20140503", 37.926393, 139.060075),
            new EventEntry("20140510", 33.607246, 130.402193),
            new EventEntry("20140511", 33.607246, 130.402193),
            new EventEntry("20140517", 34.745251, 137.968723),
            new EventEntry("20140524", 34.053177, 134.563506),
            new EventEntry("20140531", 43.043975, 141.375787),
            new EventEntry("20140601", 43.043975, 141.375787),
            new EventEntry("20140607", 34.399435, 132.455125),
            new EventEntry("20140608", 34.399435, 132.455125),
            new EventEntry("20140614", 38.337588, 140.952883),
            new EventEntry("20140615", 38.337588, 140.952883),
            new EventEntry("20140623", 34.636703, 135.41939),
            new EventEntry("20140624", 34.636703, 135.41939),
            new EventEntry("20140706", 26.279749, 127.733546),
            new EventEntry("20140731", 35.705639, 139.751891),
            new EventEntry("20140801", 90.000000,   0.000000),
        };
   }

    /**
     * Throws a RuntimeException rather than returning null when called before onCreate has run.
     */
    public static MyApplication getInstance() {
        if (sInstance == null) {
            throw new RuntimeException();
        }
        return sInstance;
    }

    public static AlertDialog showAlert(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // The OK button only cancels the dialog; the shown dialog is returned so the caller can
        // dismiss it itself.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String message) {
        showToast(this, message);
    }

    /**
     * Points to a BOCAR folder under external storage, which is not created here;
     * isStorageAvailable tells whether that storage is mounted.
     */
    public File getStorageDir() {
        File file = Environment.getExternalStorageDirectory();
        return new File(file, "BOCAR");
    }

    public static boolean isStorageAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public EventEntry[] getEventEntries() {
        return mEventEntries;
    }

    /**
     * Linear search by exact name; returns null when nothing matches, which MyReceiver checks
     * before using the result.
     */
    public EventEntry getEventEntry(String name) {
        for (EventEntry entry : mEventEntries) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }
        return null;
    }

    public String getNickname() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sInstance);
        // Returns an empty string when no nickname has been saved yet.
        return sp.getString("nickname", "");
    }

    public void setNickname(String nickname) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sInstance);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("nickname", nickname);
        editor.commit();
    }

    public boolean needToShowEventPhoto(String name) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sInstance);
        // For example, after setPhotoNotificationFlag("A") and before
        // setPhotoNotificationFlag2("A") this is true; with neither key A nor A_2 set, or with
        // both set, it is false.
        return sp.getBoolean(name, false)
            && !sp.getBoolean(name + "_2", false);
    }

    public void setPhotoNotificationFlag(String name) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sInstance);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(name, true);
        editor.commit();
        // Besides the preference flag, the name is added to the XOR-keyed record file, at most
        // once.
        appendRecord(name, "HmSa2WRPJQ3jV");
    }

    public void setPhotoNotificationFlag2(String name) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sInstance);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(name + "_2", true);
        editor.commit();
    }

    /**
     * Loops until len bytes have arrived or read returns zero or -1, and returns the count
     * actually read; len 10 delivered as 6 then 4 returns 10, while an end of stream after 6
     * returns 6.
     */
    public static int readStream(InputStream is, byte[] buffer, int off, int len) throws IOException {
        int offset = off;
        int remain = len;

        for (int n; remain > 0 && (n = is.read(buffer, offset, remain)) > 0; ) {
            remain -= n;
            offset += n;
        }

        return (offset - off);
    }

    /**
     * Unlike the four-argument form, this is a single read call, which may fill only part of the
     * buffer and returns -1 at end of stream.
     */
    public static int readStream(InputStream is, byte[] buffer) throws IOException {
        return is.read(buffer);
    }

    public static void writeStream(OutputStream os, byte[] buffer, int off, int len) throws IOException {
        os.write(buffer, off, len);
    }

    public static void writeStream(OutputStream os, byte[] buffer) throws IOException {
        os.write(buffer);
    }

    /**
     * XORs data byte i with key byte i % key.length, so with a 3-byte key data byte 4 uses key
     * byte 1. Applying it twice with the same key gives back the input, which is how readRecords
     * undoes writeRecords. An empty key makes i % 0 throw ArithmeticException.
     */
    public static byte[] encryptBytes(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];

        for (int i = 0; i < data.length; ++i) {
            int j = i % key.length;
            result[i] = (byte)(data[i] ^ key[j]);
        }

        return result;
    }

    public File getRecordPath() {
        // Lives in the app's private files directory, not under getStorageDir.
        return new File(getFilesDir(), "records.dat");
    }

    public List<String> readRecords(String key) {
        List<String> records = new ArrayList<String>();

        try {
            InputStream is = new FileInputStream(getRecordPath());
            // Sizes the buffer from available(), then XOR-decodes the whole buffer with the key
            // before parsing it as UTF-8 JSON.
            byte[] data = new byte[is.available()];
            byte[] keyData = key.getBytes();
            readStream(is, data);
            byte[] resultData = encryptBytes(data, keyData);
            is.close();
            String body = new String(resultData, "UTF-8");
            JSONObject json = new JSONObject(body);
            JSONArray array = json.optJSONArray("records");
            for (int i = 0; i < array.length(); ++i) {
                records.add(array.optString(i));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return records;
    }

    public void writeRecords(List<String> records, String key) {
        try {
            // Builds {"records": [...]} in list order, XORs it with the key and overwrites the
            // whole file; errors are printed and otherwise ignored.
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            for (String record : records) {
                array.put(record);
            }
            json.put("records", array);
            byte[] data = json.toString().getBytes();
            byte[] keyData = key.getBytes();
            byte[] resultData = encryptBytes(data, keyData);
            OutputStream os = new FileOutputStream(getRecordPath());
            // The finally block closes the stream even when the write throws.
            try {
                writeStream(os, resultData);
                os.flush();
            } finally {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void appendRecord(String identifier, String key) {
        // Reads, adds the identifier only if absent and rewrites the whole file, so repeated calls
        // with one identifier leave a single copy.
        List<String> records = readRecords(key);

        if (!records.contains(identifier)) {
            records.add(identifier);
        }

        writeRecords(records, key);
    }
}
