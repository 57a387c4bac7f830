/*
 * Checks under Robolectric that BbbbActivity installs its toolbar as the support action bar with
 * the up arrow turned on, and that tapping that arrow finishes the activity. The activity goes
 * through a full setup. A title set on the action bar is then read back from the toolbar, which
 * shows they are the same widget. The main looper is drained before the finish is checked.
 */
package rodo.tv.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BbbbActivityTest {

    @Test
    public void toolbarIsTheActionBarAndItsUpArrowFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BbbbActivity.class);
        BbbbActivity activity = Robolectric.buildActivity(BbbbActivity.class, intent).setup().get();

        Toolbar toolbar = activity.findViewById(R.id._toolbar);
        activity.getSupportActionBar().setTitle("عنوان");
        assertEquals("عنوان", toolbar.getTitle().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions()
                & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // The up arrow is the toolbar's navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicking every ImageButton child reaches the navigation button without needing its
            // id.
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
