/*
 * Drives HomeActivity through Robolectric: the menu items, tabs and links it starts, the nickname
 * screen it opens by itself, the alarms it schedules, the due photo it opens and the GPS dialog it
 * offers. HomeActivity keeps static flags that survive Robolectric's per-test reset, so a back
 * press before and after each test clears them. The alarm test moves the JVM's wall clock with
 * FakeClock, and resetClock puts it back only when that test ran, since each FakeClock write
 * blocks for about 2 s. Launches Home posts by itself are collected by launchHome after idling 100
 * ms.
 */
package jp.co.obrifen.bocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import jp.co.obrifen.bocar.ray.SplashRayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Set only by the test that moves the clock, so the other tests skip FakeClock's wait.
     */
    private boolean clockSet;

    /**
     * Runs on both sides of each test, so flags left by an earlier or failing test don't reach the
     * next one.
     */
    @Before
    @After
    public void resetHomeFlags() {
        // HomeActivity's flags are static and outlive the application Robolectric resets per test;
        // back resets them, as when the user leaves the app.
        Robolectric.buildActivity(HomeActivity.class).create().get().onBackPressed();
    }

    @After
    public void resetClock() {
        if (clockSet) {
            FakeClock.reset();
        }
    }

    @Test
    public void menuItemsTabsAndLinksStartTheirScreens() {
        // With a nickname saved, Home doesn't open the nickname screen by itself, which would put
        // an extra intent ahead of the ones checked below.
        MyApplication.getInstance().setNickname("Kim");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Each row holds the view clicked, the activity it must start and its sceneId extra; -1 is
        // the default getIntExtra returns when no sceneId is set.
        Object[][] items = {
            {R.id.imageView1, SplashRayActivity.class, -1}, {R.id.imageView2, MyARActivity.class, 1},
            {R.id.imageView3, MyARActivity.class, 2}, {R.id.imageView4, MyARActivity.class, 3},
            {R.id.imageView5, MyARPortraitActivity.class, 4}, {R.id.imageView6, PhotoFrameActivity.class, -1},
        };
        for (Object[] item : items) {
            home.findViewById((Integer) item[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is matched with
            // its own intent.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
            assertEquals(item[2], started.getIntExtra("sceneId", -1));
        }
        // The menu tab starts selected: the frame shows the menu items and the first tab draws its
        // pressed image.
        assertTabs(home, true, R.drawable.tab_01_pressed, R.drawable.tab_02_normal);

        // The second tab swaps the menu for the links and moves the pressed image to itself.
        home.findViewById(R.id.tabImageView2).performClick();
        assertTabs(home, false, R.drawable.tab_01_normal, R.drawable.tab_02_pressed);
        String[] urls = {"http://www.maker.example/", "http://www.band.example/", "http://archive.example/", "http://www.campaign.example/"};
        int[] links = {R.id.link1, R.id.link2, R.id.link3, R.id.link4};
        // Each link opens its URL with ACTION_VIEW, in the order of the urls array.
        for (int i = 0; i < links.length; i++) {
            home.findViewById(links[i]).performClick();
            Intent view = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }

        // Back on the first tab the menu returns and its items still start their screens.
        home.findViewById(R.id.tabImageView1).performClick();
        assertTabs(home, true, R.drawable.tab_01_pressed, R.drawable.tab_02_normal);
        home.findViewById(R.id.imageView6).performClick();
        assertEquals(PhotoFrameActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The third tab opens the nickname screen.
        home.findViewById(R.id.tabImageView3).performClick();
        assertEquals(NicknameActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensTheNicknameScreenOncePerProcessWhileNoneIsSaved() {
        // No nickname saved: the first Home opens the nickname screen, a second one in the same
        // process opens nothing.
        assertEquals(NicknameActivity.class.getName(), launchHome().getComponent().getClassName());
        assertNull(launchHome());

        // Back clears the once-per-process flag, but with a nickname now saved Home still opens
        // nothing.
        Robolectric.buildActivity(HomeActivity.class).create().get().onBackPressed();
        MyApplication.getInstance().setNickname("Kim");
        assertNull(launchHome());
    }

    @Test
    public void eventDaySetsLocationAndReminderAlarms() {
        clockSet = true;
        // Moves the clock to the morning of an event day; the call blocks about 2 s until
        // libfaketime reads the new offset.
        FakeClock.set("2014-04-05T10:00:00");
        // Read after the clock moved, this is the lower bound for the alarm that fires straight
        // away.
        long now = System.currentTimeMillis();
        Robolectric.buildActivity(HomeActivity.class).setup();

        List<ScheduledAlarm> alarms = shadowOf(alarmManager()).getScheduledAlarms();
        // Each event entry gets two alarms, one for location checks and one for the reminder.
        assertEquals(2 * MyApplication.getInstance().getEventEntries().length, alarms.size());
        ScheduledAlarm today = alarm(alarms, "location", "20140405");
        // The day's location checks start at once, between now and the end of setup, and repeat
        // every 15 minutes.
        assertTrue(today.getTriggerAtMs() >= now && today.getTriggerAtMs() <= System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, today.getIntervalMs());
        // The next entry's location checks start at its own midnight, compared to the minute.
        assertEquals(at("2014-04-06T00:00"), minute(alarm(alarms, "location", "20140406").getTriggerAtMs()));
        // The day's reminder comes half an hour before its midnight.
        assertEquals(at("2014-04-05T23:30"), minute(alarm(alarms, "notification", "20140405").getTriggerAtMs()));
        // the 8/1 entry is flagged ahead of its day and reminds at its own midnight
        assertEquals(at("2014-08-01T00:00"), minute(alarm(alarms, "notification", "20140801").getTriggerAtMs()));
        // Scheduling the later entry already marks its photo as due.
        assertTrue(MyApplication.getInstance().needToShowEventPhoto("20140801"));
    }

    @Test
    public void everyEventOverSetsNoAlarmButOpensADuePhoto() {
        // Runs on the real clock, with every event over, and one photo marked due.
        MyApplication.getInstance().setPhotoNotificationFlag("20140406");
        Intent photo = launchHome();

        // No alarm is set once every event is over.
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
        // Home opens the photo screen by itself, for the name marked due.
        assertEquals(EventPhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("20140406", photo.getStringExtra("name"));
        // Unlike on an event day, the later entry is not marked due here.
        assertFalse(MyApplication.getInstance().needToShowEventPhoto("20140801"));
    }

    @Test
    public void gpsOffOffersTheLocationSettingsOnce() {
        MyApplication.getInstance().setNickname("Kim");
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // A disabled GPS provider makes Home offer the location settings in a dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.gps_title), shadowOf(dialog).getTitle());
        // The positive button, run by idling the looper, opens the location settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // After back and a new Home, no dialog is shown: the latest one is still the first
        // instance.
        home.onBackPressed();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Starts Home and returns what it opens by itself (its launches wait 100 ms). */
    private static Intent launchHome() {
        // Setup runs the whole lifecycle; the launches it posts wait 100 ms, which idleFor then
        // lets run.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Null when Home opened nothing by itself.
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * The frame holds the menu items when menu is true and the links otherwise, and each tab is
     * checked by the resource its shown image came from.
     */
    private static void assertTabs(HomeActivity home, boolean menu, int tab1, int tab2) {
        FrameLayout content = home.findViewById(R.id.frameLayout);
        assertEquals(menu, content.findViewById(R.id.imageView1) != null);
        assertEquals(!menu, content.findViewById(R.id.link1) != null);
        assertEquals(tab1, shown(home.findViewById(R.id.tabImageView1)));
        assertEquals(tab2, shown(home.findViewById(R.id.tabImageView2)));
    }

    private static int shown(View tab) {
        // getCurrent gives the drawable for the tab's present state, e.g. the pressed image when
        // selected, and the shadow reports the resource id it was loaded from.
        return shadowOf(((ImageView) tab).getDrawable().getCurrent()).getCreatedFromResId();
    }

    private static AlarmManager alarmManager() {
        return RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
    }

    /**
     * Finds an alarm by the action and name extra of the intent saved in its PendingIntent; a
     * missing one fails with that action and name in the message.
     */
    private static ScheduledAlarm alarm(List<ScheduledAlarm> alarms, String action, String name) {
        for (ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction()) && name.equals(intent.getStringExtra("name"))) {
                return alarm;
            }
        }
        throw new AssertionError("no " + action + " alarm for " + name);
    }

    /** Compares times to the minute. */
    private static long minute(long millis) {
        // Truncates to a whole minute, e.g. 125000 ms becomes 120000, so the few seconds setup
        // takes can't fail the match.
        return millis - millis % 60000;
    }

    private static long at(String localDateTime) {
        // Reads the string in the JVM's default zone, which FakeClock also uses to set the clock.
        return LocalDateTime.parse(localDateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
