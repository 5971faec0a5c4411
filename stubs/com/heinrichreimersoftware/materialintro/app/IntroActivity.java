package com.heinrichreimersoftware.materialintro.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for heinrichreimersoftware's material-intro: shows the added slides one
 * after another; "Next" (android.R.id.button1) goes on and finishes after the last, "Skip"
 * (android.R.id.button2) finishes at once when skipping is enabled.
 */
public class IntroActivity extends AppCompatActivity {

    private final List<SimpleSlide> slides = new ArrayList<>();
    private int position;

    private LinearLayout layout;
    private ImageView image;
    private TextView title, description;
    private Button skip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        image = new ImageView(this);
        title = new TextView(this);
        title.setId(android.R.id.title);
        title.setTextSize(24);
        description = new TextView(this);
        description.setId(android.R.id.summary);
        for (TextView text : new TextView[]{title, description}) {
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            text.setPadding(32, 16, 32, 16);
        }
        skip = new Button(this);
        skip.setId(android.R.id.button2);
        skip.setText("Skip");
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button next = new Button(this);
        next.setId(android.R.id.button1);
        next.setText("Next");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides change only through this button, unlike the library's intro, which also
                // lets the user swipe between slides.
                if (position + 1 < slides.size()) {
                    showSlide(position + 1);
                } else {
                    finish();
                }
            }
        });
        layout.addView(image);
        layout.addView(title);
        layout.addView(description);
        layout.addView(skip);
        layout.addView(next);
        setContentView(layout);
    }

    public void setSkipEnabled(boolean skipEnabled) {
        skip.setVisibility(skipEnabled ? View.VISIBLE : View.GONE);
    }

    public void addSlide(SimpleSlide slide) {
        slides.add(slide);
        if (slides.size() == 1) {
            showSlide(0);
        }
    }

    private void showSlide(int position) {
        this.position = position;
        SimpleSlide slide = slides.get(position);
        title.setText(slide.title);
        description.setText(slide.description);
        if (slide.image != 0) {
            image.setImageResource(slide.image);
        } else {
            image.setImageDrawable(null);
        }
        layout.setBackgroundResource(slide.background);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(slide.backgroundDark));
        }
    }
}
