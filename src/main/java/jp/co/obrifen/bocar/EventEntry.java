/*
 * Holds one event's day and place, parsed from its name, and derives the local times and broadcast
 * PendingIntents that the home screen uses to schedule alarms. All times count from local midnight
 * of the event day.
 */
package jp.co.obrifen.bocar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.util.Calendar;

public class EventEntry {
    public int year = 0;
    public int month = 0;
    public int day = 0;
    public int hour = 0;
    public int minute = 0;
    public String name = null;
    public String city = null;
    public double latitude = 0;
    public double longitude = 0;
    
    public EventEntry(String name, double latitude, double longitude) {
        this.name = name;
        // The name's first eight characters are read as year, month and day digits. Calendar
        // months count from zero, so "03" in positions 4–6 becomes 2. A shorter or non-numeric
        // name throws here.
        this.year  = Integer.parseInt(name.substring(0, 4));
        this.month = Integer.parseInt(name.substring(4, 6)) - 1;
        this.day   = Integer.parseInt(name.substring(6, 8));
        this.hour  = 0;
        this.minute = 0;
        this.latitude  = latitude;
        this.longitude = longitude;
    }
    
    public long getTimeInMillis() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so the result is exactly local midnight
        // while hour and minute stay 0.
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }
    
    public long getSetRepeatingFromTimeInMillis() {
        return getTimeInMillis();
    }
    
    public long getSetRepeatingToTimeInMillis() {
        return getTimeInMillis() + AlarmManager.INTERVAL_DAY;
    }
    
    /**
     * 23 × 3,600,000 + 1,800,000 = 84,600,000 ms past the day's midnight.
     */
    public long getSetTimeInMillis() {
        // 23:30
        return getTimeInMillis() + AlarmManager.INTERVAL_HOUR * 23 + AlarmManager.INTERVAL_HALF_HOUR;
    }
    
    public Location createLocation() {
        Location l = new Location("");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }
    
    public PendingIntent createPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, MyReceiver.class);
        intent.setAction(action);
        intent.putExtra(MyReceiver.EXTRA_NAME, name);
        // Both actions share the name's hash as request code but differ by action, so each
        // name/action pair maps to its own PendingIntent. Asking again for the same pair yields a
        // matching one, which AlarmManager then replaces rather than duplicates.
        return PendingIntent.getBroadcast(context, name.hashCode(), intent, 0);
    }
}
