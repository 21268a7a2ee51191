/*
 * Checks how BOCUtils.getWeatherState reads a weather feed's JSON reply: it turns the current
 * condition's weather code into a state number, and it throws JSONException when the reply holds
 * only an error.
 */
package jp.co.obrifen.bocar.ray.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BOCUtilsTest {
    @Test
    public void weatherStateIsRainClearOrAnErrorByTheFeedsReply() throws JSONException {
        assertEquals(1, BOCUtils.getWeatherState(reply(296)));
        assertEquals(0, BOCUtils.getWeatherState(reply(113)));
        try {
            // This reply has data.error but no current_condition, so reading it must throw; fail()
            // is reached only if nothing is thrown.
            BOCUtils.getWeatherState(new JSONObject("{\"data\":{\"error\":[{\"msg\":\"Unable to find any matching weather location to the query submitted!\"}]}}"));
            fail();
        } catch (JSONException expected) {
        }
    }

    /** The feed's reply for a place: its weather code is a string. */
    private static JSONObject reply(int code) throws JSONException {
        // The code is put between quotes, so the parser has to read weatherCode from a JSON string
        // rather than from a number.
        return new JSONObject("{\"data\":{\"current_condition\":[{\"observation_time\":\"01:00 AM\",\"weatherCode\":\""
                + code + "\",\"weatherDesc\":[{\"value\":\"\"}]}]}}");
    }
}
