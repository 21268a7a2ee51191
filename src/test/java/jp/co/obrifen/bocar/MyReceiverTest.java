/*
 * Sends the 20140405 event's alarm broadcasts through its own PendingIntents and checks what the
 * receiver does with each action. On the event day a "location" broadcast listens for fixes and
 * flags the event once a fix lands close enough: 500 m does, 2 km does not. After the day it
 * cancels the location alarm and removes its listeners. A "notification" broadcast posts a
 * reminder while the photo is due and nothing once it is saved. Each broadcast is delivered by
 * idling the main looper, and FakeClock pins the day only where a test needs it.
 */
package jp.co.obrifen.bocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every test drives this event's intents and reads its name, latitude and longitude.
     */
    private final EventEntry entry = MyApplication.getInstance().getEventEntry("20140405");
    /**
     * Set only by the test that pins the clock, so the other tests leave FakeClock untouched.
     */
    private boolean clockSet;

    @After
    public void resetClock() {
        if (clockSet) {
            FakeClock.reset();
        }
    }

    @Test
    public void fixWithinOneKmOnTheDayFlagsTheEventAndRecordsIt() throws Exception {
        clockSet = true;
        FakeClock.set("2014-04-05T10:00:00");
        fire("location");
        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));

        lm.simulateLocation(north(2000));
        // the receiver takes a fix at most every 30 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The 2 km fix leaves the event unflagged.
        assertFalse(MyApplication.getInstance().needToShowEventPhoto(entry.name));
        lm.simulateLocation(north(500));
        shadowOf(Looper.getMainLooper()).idle();
        // The 500 m fix flags it, and the receiver also records the date.
        assertTrue(MyApplication.getInstance().needToShowEventPhoto(entry.name));
        // PhotoFrameActivity reads the records back with this key
        assertEquals(Collections.singletonList(entry.name), MyApplication.getInstance().readRecords("HmSa2WRPJQ3jV"));
    }

    @Test
    public void afterTheDayTheLocationAlarmIsCancelledAndTheReminderKept() throws Exception {
        // Both alarms are scheduled here so the test can see which one the location broadcast
        // cancels.
        AlarmManager am = app.getSystemService(AlarmManager.class);
        am.setRepeating(AlarmManager.RTC_WAKEUP, entry.getSetRepeatingFromTimeInMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, entry.createPendingIntent(app, "location"));
        am.set(AlarmManager.RTC_WAKEUP, entry.getSetTimeInMillis(), entry.createPendingIntent(app, "notification"));
        // No clock is pinned, so the date is the real one, after the event, and the location
        // broadcast takes its past-day path.
        fire("location");

        List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        // Only the reminder is left. The two PendingIntents differ by action, so cancelling one
        // does not match the other.
        assertEquals(1, alarms.size());
        assertEquals("notification", shadowOf(alarms.get(0).operation).getSavedIntent().getAction());
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void reminderIsPostedWhileThePhotoIsDueNotAfterItIsSaved() throws Exception {
        // Flagging first makes the photo due, which is what lets a reminder be posted.
        MyApplication.getInstance().setPhotoNotificationFlag(entry.name);
        fire("notification");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(nm);

        // The notification id is the event name's hashCode, so each event has its own reminder
        // slot.
        Notification n = notifications.getNotification(entry.name.hashCode());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EventPhotoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(entry.name, open.getStringExtra("name"));
        // another event's reminder leaves this one's intent as it was
        MyApplication.getInstance().setPhotoNotificationFlag("20140406");
        // The other event's alarm intent is sent straight away and the looper idled, so its
        // reminder is posted before this one's content intent is fired again.
        MyApplication.getInstance().getEventEntry("20140406").createPendingIntent(app, "notification").send();
        shadowOf(Looper.getMainLooper()).idle();
        n.contentIntent.send();
        // The started activity still carries 20140405, so the second reminder left this one's
        // extras as they were.
        assertEquals(entry.name, shadowOf(app).getNextStartedActivity().getStringExtra("name"));

        // Clearing first means the size check below counts only what the next broadcast posts.
        nm.cancelAll();
        MyApplication.getInstance().setPhotoNotificationFlag2(entry.name);
        fire("notification");
        // With the saved flag set, the reminder broadcast posts nothing.
        assertEquals(0, notifications.size());
    }

    /** The alarm's broadcast, as AlarmManager sends it. */
    private void fire(String action) throws Exception {
        // Sending the PendingIntent and then idling the main looper runs the receiver before this
        // method returns.
        entry.createPendingIntent(app, action).send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix from the GPS, the given distance north of the event. */
    private Location north(double metres) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Dividing by 110950 turns metres into degrees of latitude: 500 m adds about 0.0045°. The
        // longitude is kept, so the distance is purely north.
        fix.setLatitude(entry.latitude + metres / 110950.0);
        fix.setLongitude(entry.longitude);
        // Stamped with the current wall and elapsed clocks, so the fix reads as just taken.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }
}
