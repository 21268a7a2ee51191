/*
 * Runs NicknameActivity through an empty save, a real save and a reopen. An empty field shows the
 * error toast, keeps the screen open and leaves the stored nickname empty. A filled field shows
 * the success toast, finishes the screen and stores the text, which a fresh instance loads back
 * into its field.
 */
package jp.co.obrifen.bocar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NicknameActivityTest {
    @Test
    public void savesANicknameAndRefusesAnEmptyOne() {
        NicknameActivity screen = Robolectric.buildActivity(NicknameActivity.class).setup().get();

        screen.findViewById(R.id.button1).performClick();
        assertEquals(screen.getString(R.string.nickname_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals("", MyApplication.getInstance().getNickname());

        ((EditText) screen.findViewById(R.id.editText)).setText("Kim");
        screen.findViewById(R.id.button1).performClick();
        assertEquals(screen.getString(R.string.nickname_success), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals("Kim", MyApplication.getInstance().getNickname());

        // A new instance proves the nickname comes from storage and not from the old view.
        NicknameActivity again = Robolectric.buildActivity(NicknameActivity.class).setup().get();
        assertEquals("Kim", ((EditText) again.findViewById(R.id.editText)).getText().toString());
    }
}
