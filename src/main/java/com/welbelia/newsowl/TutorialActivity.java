/*
 * Shows a four-slide introduction built on IntroActivity, with the skip option turned off. Each
 * slide pairs a title and description string with a background colour, and every slide shares
 * colorPrimary as its dark background.
 */
package com.welbelia.newsowl;

import android.os.Bundle;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

public class TutorialActivity extends IntroActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class must be set up before any slides are added.
        super.onCreate(savedInstanceState);


        // With skipping disabled, the intro offers no shortcut past the slides.
        setSkipEnabled(false);

        // The first slide has text and a colour only, with no image.
        addSlide(new SimpleSlide.Builder()
                .title(R.string.slide1Title)
                .description(R.string.slide1Desc)
                .background(R.color.colorSlide1)
                .backgroundDark(R.color.colorPrimary)
                .build());

        // Slides two to four use the slide1, slide3 and slide2 drawables, in that order, and are
        // added in the order they appear.
        addSlide(new SimpleSlide.Builder()
                .title(R.string.slide2Title)
                .description(R.string.slide2Desc)
                .image(R.drawable.slide1)
                .background(R.color.colorAccent)
                .backgroundDark(R.color.colorPrimary)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(R.string.slide3Title)
                .description(R.string.slide3Desc)
                .image(R.drawable.slide3)
                .background(R.color.colorSlide2)
                .backgroundDark(R.color.colorPrimary)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(R.string.slide4Title)
                .description(R.string.slide4Desc)
                .image(R.drawable.slide2)
                .background(R.color.colorSlide3)
                .backgroundDark(R.color.colorPrimary)
                .build());


    }
}
