/*
 * Shows an article's sections as a list dialog: onCreate opens the article's database row, and
 * onCreateView parses column 10 of that row as a JSON array of nodes, each with a Heading and a
 * Snippet. When requireTransition is set, the dialog opens with a circular reveal from the
 * floating button. A node tap reports its position to the host activity through
 * OnNodeSelectedListener and plays the reverse reveal, which hides the view and pops the back
 * stack; the button plays the same reveal. The host must implement the listener, the cursor and
 * database stay open from onCreate until onDestroy, and a one-time tutorial overlay is shown on
 * first use.
 */
package com.welbelia.newsowl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welbelia.newsowl.data.ArticlesDbOps;
import com.welbelia.newsowl.utilities.AppController;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activities that contain this fragment must implement the
 * {@link ArticleMapFragment.OnNodeSelectedListener} interface
 * to handle interaction events.
 * Use the {@link ArticleMapFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ArticleMapFragment extends DialogFragment {
    private final String LOG_TAG = ArticleMapFragment.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private Tracker mTracker;
    /**
     * Opened in onCreate and closed in onDestroy, together with articleCursor, which depends on it
     * staying open.
     */
    private ArticlesDbOps mDbOps;

    private String mParam1;
    private String mParam2;
    /**
     * Parsed node array shared by onCreateView and the list adapter; null when the stored text is
     * not valid JSON.
     */
    private JSONArray mNodes;

    /**
     * Container that both reveal animations clip; it is looked up in onCreateView, so the reveals
     * only work after the view exists.
     */
    private View rootLayout;

    private Cursor articleCursor;
    private Integer mArticleId;

    OnNodeSelectedListener mCallback;

    SharedPreferences mSharedPreferences;

    /**
     * Defaults to true, so the opening reveal plays unless the arguments set requireTransition to
     * false.
     */
    private boolean mRequireTransition = true;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ArticleMapFragment.
     */
    public static ArticleMapFragment newInstance(String param1, String param2) {
        ArticleMapFragment fragment = new ArticleMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ArticleMapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the article id stays 0 and that id is queried.
        Integer articleId = 0;
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            articleId = getArguments().getInt("articleId");
            mRequireTransition = getArguments().getBoolean("requireTransition", true);
        }

        AppController application = (AppController) getActivity().getApplication();
        mTracker = application.getDefaultTracker();

        mDbOps = new ArticlesDbOps(getContext());
        mDbOps.open();
        // Reads the article row here, before any view exists, so onCreateView can parse its nodes
        // at once.
        articleCursor = mDbOps.getArticle(articleId);
        mArticleId = articleId;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Hosts that do not implement OnNodeSelectedListener fail at attach time with a
            // message naming the activity.
            mCallback = (OnNodeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNodeSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_article_map, container, false);

        // Installs the dialog's toolbar as the host activity's action bar with an up button, which
        // requires the host to be an AppCompatActivity.
        Toolbar myToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        if (articleCursor.getCount() != 1) {
        }
        // Only the first row of the result is read.
        articleCursor.moveToFirst();
        mNodes = null;
        try {
            mNodes = new JSONArray(articleCursor.getString(10));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error parsing nodes json" + e.getMessage());
        }

        // One list entry per node; the adapter reads the node data from mNodes
        ArrayList<Integer> items = new ArrayList<>();
        // The null check in the condition means a failed parse gives an empty list and the adapter
        // never indexes mNodes; each placeholder only sets the row count.
        for (int i = 0; mNodes != null && i < mNodes.length(); ++i)
            items.add(1);

        final MapItemAdapter listAdapter = new MapItemAdapter(getContext(), items);


        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // The button logs a ClickFAB event and closes the dialog with a reveal that shrinks into
        // the button's centre.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Article")
                        .setAction("ClickFAB")
                        .setLabel("MapView")
                        .setValue(1)
                        .build());
                revealIn(v);
            }
        });
        rootLayout = rootView.findViewById(R.id.main_view);
        if (mRequireTransition) {
            // Waits for the first layout so the view has its size and the button its position,
            // then removes itself so the opening reveal runs once.
            rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    revealOut();
                }
            });
        }

        ListView mapList = (ListView) rootView.findViewById(R.id.nodes_list_view);
        mapList.setAdapter(listAdapter);

        mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Article")
                        .setAction("ClickNode")
                        .setLabel("Article" + String.valueOf(mArticleId) + "Node" + position)
                        .setValue(1)
                        .build());
                // Starts the closing reveal and reports the position right away, so the host gets
                // the selection before the animation ends and the back stack is popped.
                revealIn(rootView.findViewById(R.id.fab));
                mCallback.onNodeSelected(position);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The flag is saved as soon as the overlay is shown, so later openings skip it even if the
        // user dismisses it at once.
        boolean tutorialFlag = mSharedPreferences.getBoolean("mapViewTutorial", false);
        if (!tutorialFlag) {
            createTutorialView(0);
            mSharedPreferences.edit().putBoolean("mapViewTutorial", true).apply();
        }
    }


    @Override
    public void onDestroy() {
        // Cursor closes before the database it came from.
        articleCursor.close();
        mDbOps.close();
        super.onDestroy();
    }


    private void revealOut() {

        View myView = rootLayout;
        View fab = rootLayout.findViewById(R.id.fab);

        // The reveal centre is the button's centre in its parent's coordinates, and the radius
        // reaches the farthest corner: a 1080 by 1920 view with the centre at (960, 1780) gives dx
        // 960, dy 1780 and a radius of about 2022.
        int cx = (fab.getLeft() + fab.getRight()) / 2;
        int cy = (fab.getTop() + fab.getBottom()) / 2;

        // get the final radius for the clipping circle
        int dx = Math.max(cx, myView.getWidth() - cx);
        int dy = Math.max(cy, myView.getHeight() - cy);
        float finalRadius = (float) Math.hypot(dx, dy);

        // Circular reveal animator
        SupportAnimator animator =
                ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(250);
        animator.start();
    }

    /**
     * Reverse of revealOut: the circle shrinks from full size to 0 around the centre of the given
     * view over 250 ms, then the view is hidden and the fragment is popped from the back stack.
     */
    private void revealIn(View v) {

        final View myView = rootLayout;

        int cx = (v.getLeft() + v.getRight()) / 2;
        int cy = (v.getTop() + v.getBottom()) / 2;

        // get the final radius for the clipping circle
        int dx = Math.max(cx, myView.getWidth() - cx);
        int dy = Math.max(cy, myView.getHeight() - cy);
        float finalRadius = (float) Math.hypot(dx, dy);

        // Circular reveal animator
        SupportAnimator animator =
                ViewAnimationUtils.createCircularReveal(myView, cx, cy, finalRadius, 0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(250);
        animator.start();
        animator.addListener(new SupportAnimator.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd() {
                super.onAnimationEnd();
                // Hiding first keeps the fully clipped view from showing again before the back
                // stack pop takes effect.
                myView.setVisibility(View.INVISIBLE);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    private void createTutorialView(int id) {

        // Clears every entry in the intro library's preference file so no saved record for usage
        // id "node" can hide the overlay; whether it appears is decided by the mapViewTutorial
        // flag in onViewCreated.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("material_intro_preferences", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();

        switch (id) {
            case 0:
                // Dims the screen and spotlights the node list with a hint that any section can be
                // tapped; performClick passes a tap on the target on to the list.
                new MaterialIntroView.Builder(getActivity())
                        .setMaskColor(Color.argb(180, 10, 10, 10))
                        .enableIcon(false)
                        .setFocusGravity(FocusGravity.CENTER)
                        .setFocusType(Focus.MINIMUM)
                        .setDelayMillis(0)
                        .enableFadeAnimation(true)
                        .setInfoText("Tap on any section to read in depth")
                        .setTarget(rootLayout.findViewById(R.id.nodes_list_view))
                        .setUsageId("node")
                        .performClick(true)
                        .show();
                break;
        }
    }

    /**
     * Must be implemented by the host activity; it receives the list position of the tapped node,
     * which is its index in the node array.
     */
    public interface OnNodeSelectedListener {
        void onNodeSelected(int id);
    }

    /**
     * Row subviews cached on each inflated row through setTag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        private TextView mapNodeHeading;
        private TextView mapNodeSnippet;
        private View line;
    }

    /**
     * Its list only holds placeholders; getView reads each row's text from mNodes at the same
     * position.
     */
    public class MapItemAdapter extends ArrayAdapter<Integer> {
        private final Context context;

        public MapItemAdapter(Context context, ArrayList<Integer> resource) {
            super(context, 0, resource);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.list_item_map, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.mapNodeHeading = (TextView) convertView.findViewById(R.id.mapNodeHeading);
                viewHolder.mapNodeSnippet = (TextView) convertView.findViewById(R.id.mapNodeSnippet);
                viewHolder.line = convertView.findViewById(R.id.line);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A node without Heading or Snippet is logged, and the row is returned without further
            // changes.
            try {
                JSONObject nodeJSON = mNodes.getJSONObject(position);
                viewHolder.mapNodeHeading.setText(nodeJSON.getString("Heading"));
                viewHolder.mapNodeSnippet.setText(nodeJSON.getString("Snippet"));
                float dp = context.getResources().getDisplayMetrics().density;
                // The 1dp line sits 12dp from the left; the first row starts it 30dp down and the
                // last row stops it 25dp down, so the rows join into one connector. At density 2
                // that is 2 px wide, 24 px in, 60 px down and 50 px tall. With a single node the
                // first-row branch applies.
                if (position == 0) {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (1 * dp), FrameLayout.LayoutParams.MATCH_PARENT);
                    lp.setMargins((int) (12 * dp), (int) (30 * dp), 0, 0);
                    viewHolder.line.setLayoutParams(lp);
                } else if (position == mNodes.length() - 1) {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (1 * dp), (int) (25 * dp));
                    lp.setMargins((int) (12 * dp), 0, 0, 0);
                    viewHolder.line.setLayoutParams(lp);
                } else {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (1 * dp), FrameLayout.LayoutParams.MATCH_PARENT);
                    lp.setMargins((int) (12 * dp), 0, 0, 0);
                    viewHolder.line.setLayoutParams(lp);
                }

            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error parsing nodes json" + e.getMessage());
            }
            return convertView;
        }
    }
}
