/*
 * Checks two custom controls under Robolectric: the column count that ColumnGridLayoutManager
 * picks from the grid's width and the screen configuration, and the title view of
 * CustomCheckboxPreference, which must be able to take more than one line. gridInWindow sets the
 * screen qualifiers on each call and builds a new activity, so each grid is laid out under its own
 * configuration. The tablet cases also cover the layout manager being attached before and after
 * the first layout pass.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * A 1920px wide grid (mdpi) in an activity's window, given 2 columns before or after layout.
     * It is wider than the screen: a grid as wide as the screen keeps the given count.
     */
    private static RecyclerView gridInWindow(String qualifiers, boolean managerBeforeLayout) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        // Attached before layout, the manager first sees a grid with no width yet.
        if (managerBeforeLayout) grid.setLayoutManager(manager);
        activity.setContentView(grid, new ViewGroup.LayoutParams(1920, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!managerBeforeLayout) {
            // Idling the main looper runs the pending layout pass, so the grid is already 1920px
            // wide when the manager is attached.
            shadowOf(Looper.getMainLooper()).idle();
            grid.setLayoutManager(manager);
        }
        return grid;
    }

    private static int spanCount(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void columnGridChoosesColumnsOnTablets() {
        // Tablet: 960px / 2 wants 480px columns, which 1920px holds 4 of
        assertEquals(4, spanCount(gridInWindow("sw600dp-w960dp-h600dp", false)));
        // Phone: stays as given
        assertEquals(2, spanCount(gridInWindow("w360dp-h640dp", false)));
        // Attached before layout: the count waits for the width
        RecyclerView grid = gridInWindow("sw600dp-w960dp-h600dp", true);
        // No layout pass has run yet, so the count is still the 2 passed to the constructor.
        assertEquals(2, spanCount(grid));
        // The layout pass gives the grid its width, and the manager then switches to 4 columns.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1920, grid.getWidth());
        assertEquals(4, spanCount(grid));
    }

    /**
     * Holds one CustomCheckboxPreference with a long title, so the list's first row is that
     * preference.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setKey("autoplay");
            preference.setTitle("Play the next meow lesson as soon as the current one has finished");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() runs onCreate, so the activity and the preference list
        // are built with it.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        SettingsFragment fragment = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // Child 0 is the row of the only preference, and android.R.id.title is the standard id of
        // a preference's title view.
        TextView title = fragment.getListView().getChildAt(0).findViewById(android.R.id.title);
        // Robolectric's legacy text layout does not break lines, so the test sees what lets it wrap
        assertFalse(title.isSingleLine());
    }
}
