/*
 * Shows one article as a card: it reads the title, summary, image URL, category, curator and
 * publish time from the fragment arguments, fills the card views and sizes the image frame to a
 * third of the display height. The publish string is turned into relative text such as time
 * elapsed since now. Tapping the card records an analytics event and opens ExpandedArticle for the
 * same article id. The sync flags and ids are copied from the arguments so that code holding the
 * fragment can read them.
 */
package com.welbelia.newsowl;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makeramen.roundedimageview.RoundedImageView;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.welbelia.newsowl.utilities.AppController;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ArticleListFragment extends Fragment {

    /**
     * Analytics tracker taken from the application object in onCreate, so the card's click handler
     * can send events with it.
     */
    private Tracker mTracker;
    View cardView;
    public Integer mArticleId;
    /**
     * Copied from the arguments in onCreateView; this class does not act on them, and only the
     * category pair is used, in a log line.
     */
    public boolean mRequireSync, mRequireCategorySync;
    public Integer mNextArticleToSync, mNextCategoryArticleToSync;

    Intent mShareIntent;
    String mShareText;

    private GestureDetectorCompat mDetector;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host application class is AppController; any other application
        // class fails here with ClassCastException.
        AppController application = (AppController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_article_list, container, false);
        // Arguments must be set before the view is built; a missing int key reads as 0, a missing
        // boolean as false and a missing string as null.
        Bundle args = getArguments();
        mArticleId = args.getInt("articleId");
        mRequireSync = args.getBoolean("articleRequireSync");
        mNextArticleToSync = args.getInt("articleNextSyncId");
        mRequireCategorySync = args.getBoolean("articleCategorySyncRequired");
        mNextCategoryArticleToSync = args.getInt("articleCategoryLowestId");
        int articleCategoryHighest = args.getInt("articleCategoryHighestId");
        Log.v("Fragment", "Current Article : " + args.getInt("articleId") + " Article category sync | High : " + articleCategoryHighest + " Low : " + mNextCategoryArticleToSync + " sync :  " + mRequireCategorySync);
        String articleTitle = args.getString("articleTitle");
        String articleSummary = args.getString("articleSummary");
        String articleImage = args.getString("articleImage");
        String articleCategory = args.getString("articleCategory");
        String articleCurator = args.getString("articleCurator");
        String articlePublished = args.getString("articlePublished");
        // Stays empty when parsing fails, so the publish-date view is then blank.
        String publishTime = "";
        try {
            // The pattern takes the day and the minute without padding and the hour as k, which
            // runs from 1 to 24.
            SimpleDateFormat mDateFormat = new SimpleDateFormat(
                    "d/MM/yyyy k:m");

            // Elapsed time is measured against the current clock at minute resolution, and hours
            // are whole and floored: a time 90 minutes ago reads as 1 hour ago, in abbreviated
            // form.
            publishTime = (DateUtils.getRelativeTimeSpanString(
                    mDateFormat.parse(articlePublished).getTime(),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE)).toString();
        }catch (ParseException ex){
            Log.e("Fragment", "Error parsing publish date" + ex.getMessage());
        }
        RoundedImageView image = (RoundedImageView) rootView.findViewById(R.id.image_view);
        ViewGroup image_frame = (ViewGroup) rootView.findViewById(R.id.image_frame);
        int displayHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        // Image frame height is a third of the display height, so 1920 px gives 640 px and the
        // card scales with the screen.
        image_frame.getLayoutParams().height = displayHeight / 3;
        // Rounds the two top corners by 4dp and keeps the two bottom corners square, with no oval
        // clipping.
        Transformation transformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(0, 4)
                .cornerRadiusDp(1, 4)
                .cornerRadiusDp(2, 0)
                .cornerRadiusDp(3, 0)
                .oval(false)
                .build();
        // Picasso loads the URL asynchronously with no placeholder, sizes it to the view and
        // applies the corner rounding.
        Picasso.with(getActivity().getBaseContext())
                .load(articleImage)
                .noPlaceholder()
                .fit()
                .transform(transformation)
                .centerInside()
                .into(image);

        TextView heading = (TextView) rootView.findViewById(R.id.heading_text_view);
        heading.setText(articleTitle);
        TextView summary = (TextView) rootView.findViewById(R.id.summary_text_view);
        // The summary holds HTML, so its tags are rendered as styled text and not shown literally.
        summary.setText(Html.fromHtml(articleSummary));
        TextView category = (TextView) rootView.findViewById(R.id.article_category);
        category.setText(articleCategory);
        TextView curator = (TextView) rootView.findViewById(R.id.curator);
        curator.setText(articleCurator);
        TextView publish_date = (TextView) rootView.findViewById(R.id.publish_date);
        publish_date.setText(publishTime);

        cardView = rootView.findViewById(R.id.card_view);
        // A card tap logs a ViewComplete event labelled with the article id, then opens
        // ExpandedArticle with that id under the articleId extra.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Article")
                        .setAction("ViewComplete")
                        .setLabel("Article" + mArticleId)
                        .setValue(1)
                        .build());
                Bundle b = new Bundle();
                b.putInt("articleId", getArguments().getInt("articleId"));
                Intent intent = new Intent(getActivity(), ExpandedArticle.class);
                intent.putExtras(b);
                ArticleListFragment.this.startActivity(intent);
            }
        });

        mShareText = articleTitle + " - Shared via NewsOwl. To read the full article, Download NewsOwl now and Read news with its background !! https://play.google.com/store/apps/details?id=com.welbelia.newsowl";

        mDetector = new GestureDetectorCompat(getContext(), new MyGestureListener());

        return rootView;
    }

    /**
     * Turns a single tap seen by a detector into a click on the card, so such taps reach the same
     * click handler as direct taps.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "Gestures";

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            cardView.performClick();
            return false;
        }

    }
}
