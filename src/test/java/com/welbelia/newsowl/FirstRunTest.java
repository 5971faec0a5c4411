/*
 * Checks first-run behaviour: the first ArticleList launch shows the card hint, starts
 * TutorialActivity and records slideShowTutorialShown, and a second launch in the same test does
 * neither. The tutorial test steps through the four slide titles with button1 and expects the
 * activity to finish after the last one.
 */
package com.welbelia.newsowl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FirstRunTest extends AppTestBase {

    @Test
    public void firstLaunchShowsTutorialAndHintOnce() throws Exception {
        ArticleList first = Robolectric.buildActivity(ArticleList.class).setup().get();
        idleUntil(() -> findText(first.getWindow().getDecorView(), "Tap anywhere to read more about the article") != null);
        assertNotNull(startedActivity(first, TutorialActivity.class));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(first).getBoolean("slideShowTutorialShown", false));

        ArticleList second = Robolectric.buildActivity(ArticleList.class).setup().get();
        // Runs the main looper once so anything the second launch posts has run before the checks.
        idleUntil(() -> true);
        assertNull(startedActivity(second, TutorialActivity.class));
        assertNull(findText(second.getWindow().getDecorView(), "Tap anywhere"));
    }

    @Test
    public void tutorialShowsFourSlidesThenFinishes() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        TextView title = tutorial.findViewById(android.R.id.title);
        int[] titles = {R.string.slide1Title, R.string.slide2Title, R.string.slide3Title, R.string.slide4Title};
        for (int slide : titles) {
            assertEquals(tutorial.getString(slide), title.getText().toString());
            // Each click moves to the next slide; the click on the fourth slide finishes the
            // tutorial.
            tutorial.findViewById(android.R.id.button1).performClick();
        }
        assertTrue(tutorial.isFinishing());
    }
}
