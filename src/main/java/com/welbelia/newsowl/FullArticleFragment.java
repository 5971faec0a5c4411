/*
 * Shows one stored article. onCreate opens an ArticlesDbOps connection, reads the row for the
 * "articleId" argument and puts an ArticleMapFragment into the activity's expandedActivityRootView
 * container. onCreateView then fills the title, a relative publish time, one view per JSON node
 * and one link row per JSON source from that same cursor, which stays open until onDestroyView
 * closes it and the database. scrollTo jumps to a node by its index in nodeViews, so onCreateView
 * must have run first, and it may start a two-step MaterialIntroView tutorial gated by shared
 * preferences. toggle_sources expands or collapses the sources list with delayed scrolling.
 */
package com.welbelia.newsowl;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welbelia.newsowl.data.ArticlesDbOps;
import com.welbelia.newsowl.utilities.AppController;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FullArticleFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FullArticleFragment extends Fragment {
    /**
     * newInstance stores its two strings in the argument bundle under these keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private final String LOG_TAG = FullArticleFragment.class.getSimpleName();
    private String mParam1;
    private String mParam2;
    private View mRootView;
    private ArticlesDbOps mDbOps;
    private TextView mArticleTitle;
    private TextView mArticlePublishedOn;
    private ViewGroup mArticleSourcesList;
    private NestedScrollView mNestedScrollView;
    private View mSourcesTitle;
    private View mSourcesGroup;
    /**
     * One inflated node view per entry of the nodes JSON, in array order; scrollTo indexes it
     * directly, so it is null until onCreateView has parsed the nodes.
     */
    private View[] nodeViews;
    /**
     * Title height plus published-on height plus 24dp, recomputed on each scrollTo call and added
     * to a node's top to get its scroll position.
     */
    private int mScrollFixedHeight;
    /**
     * Row for articleId, queried in onCreate and closed in onDestroyView, so it can only be read
     * between those two calls.
     */
    private Cursor articleCursor;
    private Integer articleId;
    private Tracker mTracker;
    /**
     * True once the list has been expanded and the follow-up scroll has run; it is set only inside
     * the delayed post, so a second tap within about 50 ms still sees false.
     */
    private boolean isSourceVisible = false;
    private int isSourceScollY = 0;
    /**
     * Action bar height in pixels, resolved from the theme in onCreate.
     */
    private int mToolbarHeight;

    /**
     * Default preferences holding the completeArticleTutorial and mapViewTutorial flags.
     */
    SharedPreferences mSharedPreferences;

    public FullArticleFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FullArticleFragment.
     */
    public static FullArticleFragment newInstance(String param1, String param2) {
        // Packs the two strings into the fragment's arguments under ARG_PARAM1 and ARG_PARAM2.
        FullArticleFragment fragment = new FullArticleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The analytics tracker is kept for the FAB click handler.
        AppController application = (AppController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        // Bundle.getInt returns 0 when the key is absent.
        articleId = getArguments().getInt("articleId");

        // The database stays open after the query because onCreateView reads the cursor later.
        mDbOps = new ArticlesDbOps(getContext());
        mDbOps.open();
        articleCursor = mDbOps.getArticle(articleId);

        // The map fragment gets this article's id plus requireTransition set to false, unlike the
        // FAB path, which sends only the id.
        Bundle b = new Bundle();
        b.putInt("articleId", articleId);
        b.putBoolean("requireTransition", false);
        Fragment mapFragement = new ArticleMapFragment();
        mapFragement.setArguments(b);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.expandedActivityRootView, mapFragement);
        transaction.commit();

        // Resolved here because getActionBarHeight needs the fragment's context.
        mToolbarHeight = getActionBarHeight();

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_full_article, container, false);

        // Set up the action bar.
        Toolbar myToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        // Setting toolbar as the ActionBar with setSupportActionBar() call
        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        // The toolbar's navigation arrow behaves like the back key.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        if (articleCursor.getCount() != 1) {

        }

        // Column indexes used below follow the query's column order: 1 is the title, 3 the publish
        // date, 5 the sources JSON and 10 the nodes JSON.
        articleCursor.moveToFirst();

        mArticleTitle = (TextView) rootView.findViewById(R.id.articleTitleTextView);
        mArticlePublishedOn = (TextView) rootView.findViewById(R.id.articlePulishedOn);
        mArticleSourcesList = (ViewGroup) rootView.findViewById(R.id.sources_list);
        mNestedScrollView = (NestedScrollView) rootView.findViewById(R.id.nestedScrollView);

        mArticleTitle.setText(articleCursor.getString(1));
        String publishTime = "";
        try {

            // In this pattern k is the hour field counted 1 to 24, and m accepts one or two minute
            // digits.
            SimpleDateFormat mDateFormat = new SimpleDateFormat("d/MM/yyyy k:m");

            // Turns the parsed time into a span relative to now, with minute resolution and
            // abbreviated wording; a parse failure leaves publishTime empty, so the label stays
            // blank.
            publishTime = DateUtils.getRelativeTimeSpanString(
                    mDateFormat.parse(articleCursor.getString(3)).getTime(),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE).toString();

        } catch (ParseException e) {
            Log.e(LOG_TAG, "Error parsing publish date" + e.getMessage());
        }
        mArticlePublishedOn.setText(publishTime);
        ViewGroup nodesContainer = (ViewGroup) rootView.findViewById(R.id.nodes_container);

        Log.i(LOG_TAG, articleCursor.getString(10));
        // Inflate the nodes and the sources of the article
        try {
            // Both columns must hold JSON arrays of objects; a malformed array or a missing key
            // jumps to the catch, keeping any nodes already added but adding no sources at all.
            JSONArray nodes = new JSONArray(articleCursor.getString(10));
            JSONArray sources = new JSONArray(articleCursor.getString(5));
            Log.v(LOG_TAG, "Nodes length : " + nodes.length());
            // Sized from the node count before the loop, so if parsing stops midway, the later
            // slots stay null.
            nodeViews = new View[nodes.length()];
            for (int i = 0; i < nodes.length(); i++) {
                View node = inflater.inflate(R.layout.list_item_node, null, false);
                TextView nodeTitle = (TextView) node.findViewById(R.id.node_heading_textview);
                ImageView nodeImage = (ImageView) node.findViewById(R.id.node_image);
                WebView nodeContent = (WebView) node.findViewById(R.id.node_content_webview);
                JSONObject nodeJSON = nodes.getJSONObject(i);
                nodeTitle.setText(nodeJSON.getString("Heading"));
                String nodeImageUrl = nodeJSON.getString("imageURL");
                Log.v(LOG_TAG, "imageURL " + nodeImageUrl);
                // The image view is shown only for a non-empty URL; Picasso scales the picture to
                // fill the view and crops the overflow.
                if (nodeImageUrl != null && nodeImageUrl.length() != 0) {
                    nodeImage.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity().getBaseContext()).load(nodeImageUrl).fit().centerCrop().into(nodeImage);
                }
                // Kept by index so scrollTo can find the node's position later.
                nodeViews[i] = node;


                // Prepended to each node's HTML: sans-serif text, indented lists, full-width
                // images and green-bordered bold blockquotes.
                String injectCss = "<style> body {font-family: sans-serif;}ul {padding: 0 0 0 10px; } li {margin: 10px 0; } img {width: 100%; } blockquote {border-left: 5px solid #129071; margin: 0 15px 0 0; padding-left: 25px; color: #129071; font-weight: 700;} </style>";
                nodeContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // Caching is off, and the node HTML is loaded straight from the string with the
                // CSS in front of it.
                nodeContent.loadData(injectCss + nodeJSON.getString("Content"),
                        "text/html", null);
                nodesContainer.addView(node);

            }
            ViewGroup sourcesContainer = (ViewGroup) rootView.findViewById(R.id.sources_list);
            for (int i = 0; i < sources.length(); i++) {
                View node = inflater.inflate(R.layout.list_item_source, null, false);
                TextView sourceName = (TextView) node.findViewById(R.id.source_name);
                TextView sourceArticle = (TextView) node.findViewById(R.id.source_article);
                JSONObject sourceJSON = sources.getJSONObject(i);
                sourceName.setText(sourceJSON.getString("sourceName"));
                // Wraps the header in an anchor so LinkMovementMethod makes it tappable, following
                // articleLink.
                sourceArticle.setText(Html.fromHtml("<a href='" + sourceJSON.getString("articleLink") + "'>" + sourceJSON.getString("articleHeader") + "</a>"));
                sourceArticle.setMovementMethod(LinkMovementMethod.getInstance());
                sourcesContainer.addView(node);
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing nodes json" + e.getMessage());
        }

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each FAB click logs one analytics event and then replaces whatever is in
                // expandedActivityRootView with a new map fragment for this article.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Article")
                        .setAction("ClickFAB")
                        .setLabel("FullArticleView")
                        .setValue(1)
                        .build());

                Bundle b = new Bundle();
                b.putInt("articleId",articleId);
                Fragment mapFragement = new ArticleMapFragment();
                mapFragement.setArguments(b);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.expandedActivityRootView, mapFragement);
                transaction.commit();

            }
        });

        mSourcesTitle = rootView.findViewById(R.id.source_title);
        mSourcesGroup = rootView.findViewById(R.id.source_group);
        // Tapping the sources header expands or collapses the list.
        mSourcesTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggle_sources(v);
            }
        });
        // Kept so createTutorialView can find its spotlight targets.
        mRootView = rootView;
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cursor is closed before the database connection that produced it.
        articleCursor.close();
        mDbOps.close();
    }

    // Params
    // id - id of node to which scroll is required

    public void scrollTo(final int id) {

        // density is pixels per dp, so 24 dp becomes 72 px at density 3.
        float dp = getContext().getResources().getDisplayMetrics().density;

        mScrollFixedHeight = mArticleTitle.getHeight() +
                mArticlePublishedOn.getHeight() + (int) (dp * 24);

        // The target y is the node's top plus the fixed height: a node top of 400, title 120, date
        // 40 and 24dp at density 2 (48) gives 608; an id outside the node range throws.
        mNestedScrollView.scrollTo(0, nodeViews[id].getTop() + mScrollFixedHeight);
        // Flashes the node heading from colorPrimaryDark to white over one second; ArgbEvaluator
        // blends each colour channel instead of interpolating the packed int.
        ValueAnimator anim = ObjectAnimator.ofInt(nodeViews[id].findViewById(R.id.node_heading_textview), "backgroundColor",
                getResources().getColor(R.color.colorPrimaryDark), Color.WHITE);
        anim.setDuration(1000);
        anim.setEvaluator(new ArgbEvaluator());
        anim.start();


        // The tutorial runs once, only when mapViewTutorial is already true, and
        // completeArticleTutorial is saved right after the first step is shown, so a user who
        // leaves mid-tutorial does not see it again.
        if (!mSharedPreferences.getBoolean("completeArticleTutorial", false)) {
            boolean mapViewTutorial = mSharedPreferences.getBoolean("mapViewTutorial", false);
            if (mapViewTutorial) {
                createTutorialView(0);
                mSharedPreferences.edit().putBoolean("completeArticleTutorial", true).apply();
            }
        }
    }

    public void toggle_sources(View v) {

        float dp = getContext().getResources().getDisplayMetrics().density;
        int heightPixels = getContext().getResources().getDisplayMetrics().heightPixels;

        // Timer tasks run on a background thread, so each one posts back through this Handler,
        // created on the calling thread, to touch views.
        final Timer t = new Timer();
        final Handler handler = new Handler();

        if (this.isSourceVisible) {
            // Collapsing scrolls so that the header bottom plus 8dp meets the viewport bottom:
            // group top 2000, title 60, 8dp at density 2 (16) and viewport 1000 give 1076.
            mNestedScrollView.smoothScrollTo(0, mSourcesGroup.getTop() + mSourcesTitle.getHeight() +
                    (int) (8 * dp) - mNestedScrollView.getHeight());
            // The arrow is at 0 degrees when collapsed and 180 when expanded.
            mSourcesTitle.findViewById(R.id.sources_arrow).setRotation(0.0f);
            // The list is hidden 500 ms later, after the smooth scroll has had time to run.
            t.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    mArticleSourcesList.setVisibility(View.GONE);
                                }
                            });
                        }
                    },
                    500);
            this.isSourceVisible = false;
        } else {
            // Expanding shows the list at once, then scrolls to the group's bottom 50 ms later,
            // once the list has had a chance to lay out.
            mArticleSourcesList.setVisibility(View.VISIBLE);
            mSourcesTitle.findViewById(R.id.sources_arrow).setRotation(180.0f);
            t.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    mNestedScrollView.smoothScrollTo(0, mSourcesGroup.getBottom());
                                    isSourceVisible = true;
                                }
                            });
                        }
                    },
                    50);
        }

    }


    private int getActionBarHeight() {
        // Resolves the theme's actionBarSize into pixels, falling back to 0 when the attribute is
        // unset; recycle hands the TypedArray back once the value is read.
        final TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        return mActionBarSize;
    }

    private void createTutorialView(int id) {

        // Every entry in material_intro_preferences is cleared before a step is built.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("material_intro_preferences", 0);
        sharedPreferences.edit().clear().apply();

        // Step 0 spotlights the FAB, and clicking it chains step 1, which spotlights the scroll
        // view with the swipe hint and ends the chain; both use a mask of alpha 180 of 255.
        if (id == 0) {
            new MaterialIntroView.Builder(getActivity())
                    .setMaskColor(Color.argb(180, 10, 10, 10))
                    .enableIcon(false)
                    .setFocusGravity(FocusGravity.CENTER)
                    .setFocusType(Focus.MINIMUM)
                    .setDelayMillis(0)
                    .enableFadeAnimation(true)
                    .setInfoText("Click to show / hide overview anytime")
                    .setTarget(mRootView.findViewById(R.id.fab))
                    .setUsageId("fab")
                    .setListener(new MaterialIntroListener() {
                        @Override
                        public void onUserClicked(String materialIntroViewId) {
                            // Show the next tutorial step after the FAB one
                            if (materialIntroViewId == "fab") {
                                createTutorialView(1);
                            }
                        }
                    })
                    .show();
        } else if (id == 1) {
            new MaterialIntroView.Builder(getActivity())
                    .setMaskColor(Color.argb(180, 10, 10, 10))
                    .enableIcon(false)
                    .setFocusGravity(FocusGravity.LEFT)
                    .setFocusType(Focus.MINIMUM)
                    .setDelayMillis(0)
                    .enableFadeAnimation(true)
                    .setInfoText("Swipe left to go back to close article")
                    .setTarget(mRootView.findViewById(R.id.nestedScrollView))
                    .setUsageId("swipe_back")
                    .setListener(new MaterialIntroListener() {
                        @Override
                        public void onUserClicked(String materialIntroViewId) {
                        }
                    })
                    .show();
        }
    }
}
