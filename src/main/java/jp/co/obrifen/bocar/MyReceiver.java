/*
 * Handles two broadcast actions for the event named in the "name" extra. For "location" it looks
 * up the event entry, then either cancels the event's repeating alarm once the entry's end time
 * has passed, or listens on every enabled location provider for one minute. A fix within 1000
 * metres of the entry's location sets the event's first photo flag. For "notification" it posts a
 * notification that opens EventPhotoActivity, but only while needToShowEventPhoto is true for that
 * name. The receiver is its own location listener, so the context and name stored in fields by
 * onReceive are what the later location callbacks use.
 */
package jp.co.obrifen.bocar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class MyReceiver extends BroadcastReceiver implements LocationListener {
    public static final String ACTION_LOCATION = "location";
    public static final String ACTION_NOTIFICATION = "notification";
    public static final String EXTRA_NAME = "name";

    /**
     * Filled on each onReceive and read later by the location callbacks and the delayed removal,
     * which run after onReceive has returned.
     */
    private AlarmManager mAM = null;
    private LocationManager mLM = null;
    private NotificationManager mNM = null;
    private Context mContext = null;
    private String mAction = null;
    private String mName = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mAM = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mLM = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        mContext = context;
        mAction = intent.getAction();
        mName = intent.getStringExtra(EXTRA_NAME);

        if (ACTION_LOCATION.equals(mAction)) {
            EventEntry entry = MyApplication.getInstance().getEventEntry(mName);
            // The instanceof test also rejects null, which getEventEntry returns for an unknown or
            // absent name.
            if (entry instanceof EventEntry) {
                if (System.currentTimeMillis() > entry.getSetRepeatingToTimeInMillis()) {
                    // The cancel removes any alarm whose pending intent matches the one
                    // createPendingIntent builds for this entry and action.
                    PendingIntent sender = entry.createPendingIntent(mContext, ACTION_LOCATION);
                    mAM.cancel(sender);
                } else {
                    registerLocationListener();
                }
            }
        } else if (ACTION_NOTIFICATION.equals(mAction)) {
            registerNewNotification();
        }
    }

    private void checkNewLocation(Location location) {
        EventEntry entry = MyApplication.getInstance().getEventEntry(mName);
        if (entry instanceof EventEntry) {
            // distanceTo gives metres, so a fix 800 m away sets the flag while one 1200 m away
            // does nothing.
            double distance = location.distanceTo(entry.createLocation());
            Log.d("BOCAR", "MyReceiver#CheckNewLocation - " + mName + " - " + distance);
            if (distance < 1000.0) {
                MyApplication.getInstance().setPhotoNotificationFlag(mName);
            }
        }
    }

    private void registerLocationListener() {
        for (String provider : mLM.getProviders(true)) {
            // The cutoff is ten minutes (600000 ms) back, so a cached fix is checked only if it is
            // newer than that.
            long time = System.currentTimeMillis() - (10 * 60 * 1000);
            Location location = mLM.getLastKnownLocation(provider);
            if (location instanceof Location && location.getTime() > time) {
                checkNewLocation(location);
            }
            Log.d("BOCAR", "MyReceiver#RequestLocationUpdates - " + mName + " - " + provider);
            // Requests updates at most every 30 s with no minimum distance, each delivered to
            // onLocationChanged.
            mLM.requestLocationUpdates(provider, 30000L, 0.0f, this);
        }

        // Stop listening for updates after one minute
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // removeUpdates unregisters this listener from every provider it was registered
                // with in the loop above.
                mLM.removeUpdates(MyReceiver.this);
            }
        }, 60000L);
    }

    private void registerNewNotification() {
        Intent intent = new Intent(mContext, EventPhotoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra(EXTRA_NAME, mName);
        // FLAG_CANCEL_CURRENT with the name's hash as request code replaces an earlier pending
        // intent for the same event only, so each notification's extra carries its own name.
        PendingIntent sender = PendingIntent.getActivity(mContext, mName.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        int icon = android.R.drawable.ic_menu_share;
        String title = mContext.getString(R.string.notification_title);
        String description = mContext.getString(R.string.notification_description);

        Notification n = new Notification(icon, title, System.currentTimeMillis());
        n.setLatestEventInfo(mContext, title, description, sender);

        if (MyApplication.getInstance().needToShowEventPhoto(mName)) {
            Log.d("BOCAR", "MyReceiver#RegisterNewNotification - " + mName);
            // Using the name's hash as the notification id makes a later notification for the same
            // event replace the earlier one while other events keep theirs. The notification is
            // built first but posted only while the first flag is set and the second is not.
            mNM.notify(mName.hashCode(), n);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        checkNewLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
