package com.welbelia.newsowl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FirstRunTest extends AppTestBase {

    private Intent nextStartedActivity(ArticleList activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(TutorialActivity.class.getName()));
        return intent;
    }

    @Test
    public void firstLaunchShowsTutorialAndHintOnce() throws Exception {
        ArticleList first = Robolectric.buildActivity(ArticleList.class).setup().get();
        idleUntil(() -> findText(first.getWindow().getDecorView(), "Tap anywhere to read more about the article") != null);
        assertNotNull(nextStartedActivity(first));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(first).getBoolean("slideShowTutorialShown", false));

        ArticleList second = Robolectric.buildActivity(ArticleList.class).setup().get();
        idleUntil(() -> true);
        assertNull(nextStartedActivity(second));
        assertNull(findText(second.getWindow().getDecorView(), "Tap anywhere"));
    }

    @Test
    public void tutorialShowsFourSlidesThenFinishes() {
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity activity = controller.get();
        TextView title = activity.findViewById(android.R.id.title);
        int[] titles = {R.string.slide1Title, R.string.slide2Title, R.string.slide3Title, R.string.slide4Title};
        for (int slide : titles) {
            assertEquals(activity.getString(slide), title.getText().toString());
            activity.findViewById(android.R.id.button1).performClick();
        }
        assertTrue(activity.isFinishing());
    }
}
