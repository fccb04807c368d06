/*
 * Checks that the launcher lists a screen by its title and that tapping that entry starts that
 * screen's activity, using Robolectric to run the activity and record intents.
 */
package com.obvavik.samiyusuf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherListsTheDeclaredScreensAndOpensTheTappedOne() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The list is taken as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String title = launcher.getString(R.string.Audio338448_activity_title);
        int position = 0;
        // Items are matched by their toString against the title resource, so the text must be
        // equal.
        while (!title.equals(list.getAdapter().getItem(position).toString())) {
            position++;
        }
        list.performItemClick(null, position, 0);
        // Robolectric records started intents instead of launching them, so the next one is the
        // tap's.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio338448.class.getName(), opened.getComponent().getClassName());
    }
}
