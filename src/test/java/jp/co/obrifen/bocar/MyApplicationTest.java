/*
 * Checks MyApplication's photo bookkeeping: a date becomes due for an event photo only once its
 * flag is set, and stops being due when the second flag marks it saved. The records list keeps
 * each flagged date once, in the order it was first flagged.
 */
package jp.co.obrifen.bocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Test
    public void photoIsDueFromItsFlagUntilSavedAndRecordedOnce() {
        MyApplication app = MyApplication.getInstance();
        assertFalse(app.needToShowEventPhoto("20140405"));

        app.setPhotoNotificationFlag("20140405");
        app.setPhotoNotificationFlag("20140406");
        // Flagging 20140405 a second time must not add a second record.
        app.setPhotoNotificationFlag("20140405");
        assertTrue(app.needToShowEventPhoto("20140405"));
        app.setPhotoNotificationFlag2("20140405");
        assertFalse(app.needToShowEventPhoto("20140405"));
        assertTrue(app.needToShowEventPhoto("20140406"));

        assertEquals(Arrays.asList("20140405", "20140406"), app.readRecords("HmSa2WRPJQ3jV"));
    }
}
