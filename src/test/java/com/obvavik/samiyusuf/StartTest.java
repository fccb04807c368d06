package com.obvavik.samiyusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A screen whose Up parent and reachability come from the app's resources and theme, as the audio screens' do. */
    public static class Screen extends AndromoActivity {
        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return new ActivityHelper().isThemeEnabled(this, "material");
        }
    }

    @Test
    public void launcherOpensTheTappedScreenAndUpReturnsToTheLauncher() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String title = launcher.getString(R.string.Audio338448_activity_title);
        int position = 0;
        while (!title.equals(list.getAdapter().getItem(position).toString())) {
            position++;
        }
        list.performItemClick(null, position, 0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio338448.class.getName(), opened.getComponent().getClassName());

        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
