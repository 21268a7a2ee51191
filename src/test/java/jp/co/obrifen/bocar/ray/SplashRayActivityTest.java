/*
 * Checks the path from the home screen to the AR pages: clicking the first menu image on
 * HomeActivity must start SplashRayActivity, and clicking the start image on that splash must
 * start ARRayActivity.
 */
package jp.co.obrifen.bocar.ray;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import jp.co.obrifen.bocar.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashRayActivityTest {
    @Test
    public void menuItemOneOpensTheSplashWhoseStartImageOpensThePages() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Activities started while the home screen was being set up are dropped, so the next
        // started activity read below can only be the one the click caused.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(jp.co.obrifen.bocar.R.id.imageView1).performClick();
        Intent splash = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashRayActivity.class.getName(), splash.getComponent().getClassName());

        // The splash is built from the very intent the home screen sent, so it starts the same way
        // it would after a real click.
        SplashRayActivity activity = Robolectric.buildActivity(SplashRayActivity.class, splash).setup().get();
        activity.findViewById(R.id.image_view_start_ray).performClick();
        assertEquals(ARRayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
