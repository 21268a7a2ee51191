/*
 * Checks the times an EventEntry derives from a day name and a latitude and longitude: its
 * repeating location checks run from the day's midnight to the next one, and its reminder falls
 * half an hour before the day ends.
 */
package jp.co.obrifen.bocar;

import static org.junit.Assert.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventEntryTest {
    @Test
    public void locationChecksRunThroughTheEventDayAndTheReminderIsAtHalfPastEleven() {
        EventEntry entry = new EventEntry("20140731", 35.705639, 139.751891);

        assertEquals(at("2014-07-31T00:00"), minute(entry.getSetRepeatingFromTimeInMillis()));
        assertEquals(at("2014-08-01T00:00"), minute(entry.getSetRepeatingToTimeInMillis()));
        assertEquals(at("2014-07-31T23:30"), minute(entry.getSetTimeInMillis()));
    }

    /** Compares times to the minute. */
    private static long minute(long millis) {
        // Truncates to a whole minute, e.g. 125000 ms becomes 120000, so seconds or milliseconds
        // in the entry's times can't fail the match.
        return millis - millis % 60000;
    }

    private static long at(String localDateTime) {
        // Reads the string in the JVM's default zone, the zone the entry's times must match for
        // the asserts to hold.
        return LocalDateTime.parse(localDateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
