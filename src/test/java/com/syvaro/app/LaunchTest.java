/*
 * Follows the launcher intent from the manifest through each activity it starts, stopping at the
 * first activity that starts nothing during setup. It then prints that screen's visible text and
 * checks that the last activity is PlayerActivity.
 */
package com.syvaro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from the manifest's launcher, follows it to the dashboard and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensDashboard() throws Exception {
        TestSupport.passSecurityCheck();
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            // Class.forName throws if the intent names a class that is not in the build, and
            // asSubclass throws if the class is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Returns null when setup started no activity, which ends the loop; the loop keeps
            // going as long as each activity starts another.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        StringBuilder screen = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), screen);
        System.out.println(activity.getClass().getSimpleName() + " shows:" + screen);
        assertEquals(PlayerActivity.class, activity.getClass());
    }

    /**
     * Depth-first walk. A view that is not VISIBLE is skipped together with all its children, and
     * each non-empty TextView, including buttons, is added as [text].
     */
    private static void collectText(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), out);
    }
}
