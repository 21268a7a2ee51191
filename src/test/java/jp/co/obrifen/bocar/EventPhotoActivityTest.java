/*
 * Opens EventPhotoActivity for an event name through a Robolectric controller, with a local
 * StubServer acting as the HTTP proxy so the photo download is served from a temporary folder.
 * startServer writes one background image, only for the 0405 event, so that name gets a photo and
 * the others don't. The tests cover a save that works, a save that can't write, being offline and
 * a missing image. Async tasks run inline and open() drains the main looper, so each test sees the
 * download's result as soon as open() returns.
 */
package jp.co.obrifen.bocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EventPhotoActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @Before
    public void startServer() throws IOException {
        // the 4/5 event's background, 640x480; the server has none for the other events
        Path photos = tmp.newFolder("photos").toPath();
        // Only this event's background exists in the served folder; the missing-image test depends
        // on every other name finding nothing.
        File background = photos.resolve("www.campaign.example/event/0405/will.jpg").toFile();
        background.getParentFile().mkdirs();
        // A blank 640x480 RGB image; its width is what the first test checks on the shown bitmap.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", background);
        server = new StubServer(photos, tmp.newFile("conditions").toPath()).start(0);
        // The standard http.proxyHost and http.proxyPort properties send the app's plain-HTTP
        // requests to the stub, whose port is read back with getPort, without changing the URLs
        // the app uses.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // the download runs as the activity resumes; its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // Cleared so later tests in the same JVM don't send HTTP to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void showsTheComposedPhotoAndSavesIt() throws IOException {
        MyApplication.getInstance().setNickname("Kim");
        // Marks the photo as due; the end of the test checks that saving clears the flag.
        MyApplication.getInstance().setPhotoNotificationFlag("20140405");
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Posts a notification under the id taken from the name's hashCode, so the test can check
        // that saving cancels it.
        nm.notify("20140405".hashCode(), new Notification());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the app targets API 19, whose MediaStore takes the file's path (_data); Robolectric's
        // media provider refuses it as API 29+ does, so the resolver only records the row here
        ShadowContentResolver.registerProviderInternal("media", null);
        // Setup has run and the looper is idle here, so the download and its posted result are
        // done.
        EventPhotoActivity photo = open("20140405");

        // The shown bitmap keeps the served background's width of 640.
        Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
        assertEquals(640, shown.getWidth());
        assertEquals(View.INVISIBLE, photo.findViewById(R.id.progressFrameLayout).getVisibility());
        View save = photo.findViewById(R.id.imageView2);
        assertEquals(View.VISIBLE, save.getVisibility());

        // The save finishes within the click: the file and the MediaStore row are checked right
        // after it without idling.
        save.performClick();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "BOCAR").listFiles();
        assertEquals(1, saved.length);
        // The name is BOCAR_, the event's month and day, then digits, e.g. BOCAR_0405_1234.jpg.
        assertTrue(saved[0].getName().matches("BOCAR_0405_\\d+\\.jpg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // FF D8 is the JPEG start-of-image marker, so the file holds JPEG data and not just any
        // bytes.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // With the media provider unregistered, the shadow resolver only records the insert, which
        // is read back here.
        InsertStatement row = shadowOf(photo.getContentResolver()).getInsertStatements().get(0);
        assertEquals(Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        ContentValues values = row.getContentValues();
        // The row names the saved file by its absolute path in the _data column.
        assertEquals(saved[0].getAbsolutePath(), values.getAsString(Images.Media.DATA));
        assertEquals("image/jpeg", values.getAsString(Images.Media.MIME_TYPE));

        Intent home = shadowOf(photo).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Saving clears the due flag and cancels the notification posted above.
        assertFalse(MyApplication.getInstance().needToShowEventPhoto("20140405"));
        assertNull(shadowOf(nm).getNotification("20140405".hashCode()));
    }

    @Test
    public void aSaveThatCannotWriteGivesTheErrorAndKeepsThePhotoDue() throws IOException {
        MyApplication.getInstance().setPhotoNotificationFlag("20140405");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media", null);
        // a file stands where the BOCAR folder goes
        assertTrue(MyApplication.getInstance().getStorageDir().createNewFile());
        EventPhotoActivity photo = open("20140405");

        photo.findViewById(R.id.imageView2).performClick();
        // Formatting the message with an empty argument gives its text before the placeholder; the
        // toast must start with it, whatever detail fills the argument.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(photo.getString(R.string.event_photo_error3, "")));
        // The failed save inserts no row and leaves the photo due.
        assertTrue(shadowOf(photo.getContentResolver()).getInsertStatements().isEmpty());
        assertTrue(MyApplication.getInstance().needToShowEventPhoto("20140405"));
    }

    @Test
    public void offlineGivesTheDialog() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the device read as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        EventPhotoActivity photo = open("20140405");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(photo.getString(R.string.event_photo_dialog_title), shadowOf(dialog).getTitle());
        // The click handler runs once the looper is idled, and it finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(photo.isFinishing());
    }

    @Test
    public void missingImageGivesTheErrorToast() {
        // The server has no background for this name, so the download fails.
        EventPhotoActivity photo = open("20140406");

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(photo.getString(R.string.event_photo_error1, "")));
        assertTrue(photo.isFinishing());
        // The save button stays hidden when no photo is shown.
        assertEquals(View.INVISIBLE, photo.findViewById(R.id.imageView2).getVisibility());
    }

    /**
     * Builds the activity with the name extra, runs create through resume with setup, then idles
     * the main looper so the download's posted result is delivered.
     */
    private static EventPhotoActivity open(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventPhotoActivity.class).putExtra("name", name);
        EventPhotoActivity photo = Robolectric.buildActivity(EventPhotoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return photo;
    }
}
