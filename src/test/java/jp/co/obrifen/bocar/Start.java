/*
 * Prints instead of asserting. Each line names a view's drawable resource. describe() also clicks
 * the view and adds the activity its intent targets, with the sceneId extra when present. The
 * splash's own intent is handed to HomeActivity, so Home starts with whatever extras the splash
 * gave it.
 */
package jp.co.obrifen.bocar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches SplashActivity under Robolectric, lets its 3 s pass,
 * follows it to HomeActivity and prints what the home screen shows and what each item opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("SplashActivity shows " + drawable(splash.findViewById(R.id.imageView1)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent intent = shadowOf(splash).getNextStartedActivity();
        System.out.println("after 3 s it opens " + intent.getComponent().getShortClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        System.out.println("HomeActivity shows:");
        for (int id : new int[] {R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6}) {
            describe(home, id, "menu item");
        }
        for (int id : new int[] {R.id.tabImageView1, R.id.tabImageView2, R.id.tabImageView3}) {
            describe(home, id, "tab");
        }
        // Home may start another screen shortly after it opens. The extra 100 ms lets that run,
        // and a null intent prints nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next != null) {
            System.out.println("then it opens " + next.getComponent().getShortClassName() + " (no nickname saved yet)");
        }
    }

    private static void describe(Activity home, int id, String kind) {
        View view = home.findViewById(id);
        boolean selected = view.isSelected();
        // Earlier starts are cleared, so the intent read after the click is the one this click
        // produced. A view that starts nothing prints no target.
        shadowOf(home).clearNextStartedActivities();
        view.performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        // The 0 default never applies, because hasExtra has already confirmed the extra is there.
        String opens = opened == null ? "" : ", opens " + opened.getComponent().getShortClassName()
                + (opened.hasExtra("sceneId") ? " sceneId " + opened.getIntExtra("sceneId", 0) : "");
        System.out.println("  " + kind + " " + home.getResources().getResourceEntryName(id) + ": "
                + drawable(view) + (selected ? " (selected)" : "") + opens);
    }

    private static String drawable(View view) {
        // The view must be an ImageView whose drawable came from a resource. The shadow reports
        // that resource id, which is turned back into its entry name.
        int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
        return "@drawable/" + view.getResources().getResourceEntryName(res);
    }
}
