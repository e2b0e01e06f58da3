/*
 * Finds the app's launcher activity through the package manager under Robolectric, starts it and
 * prints its visible views as text. start resolves the activity class from a MAIN/LAUNCHER intent,
 * builds it with that same intent and passes its decor view to print, which walks the view tree
 * depth-first.
 */
package com.belrorio.proximitysensorplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does a launcher's part under Robolectric (the host) and prints the main screen.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // If no activity in this package matches the launcher intent, resolveActivity gives null
        // and the next line throws a NullPointerException.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

        // setup() takes the activity through create, start and resume and makes it visible, so the
        // views printed are those of a running screen.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        System.out.println("== " + activity.getTitle() + " (" + launcher.activityInfo.name + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is INVISIBLE or GONE is skipped along with all its children, because this
        // return comes before the recursion.
        if (view.getVisibility() != View.VISIBLE) return;
        String state = view.isEnabled() ? "" : " [disabled]";
        if (view instanceof CompoundButton) {
            state = (((CompoundButton) view).isChecked() ? " [on]" : " [off]") + state;
        }
        // A checked Switch labelled "Vibrate" prints as "Switch: Vibrate [on]"; a TextView with
        // empty text prints nothing, but its children are still visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + state);
        } else if (view instanceof SeekBar) {
            System.out.println("SeekBar: " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax() + state);
        }
        // Children are visited in index order and every line is printed unindented, so nesting
        // does not show in the output.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

}
