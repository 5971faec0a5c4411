package com.welbelia.newsowl;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ExpandedArticle extends AppCompatActivity
        implements ArticleMapFragment.OnNodeSelectedListener {

    private FullArticleFragment mFullArticleFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expanded_article);

        // the full article in the child container, the overview goes on top of it
        // into expandedActivityRootView
        // (after a recreation the fragment manager has restored it)
        if (savedInstanceState != null) {
            mFullArticleFragment = (FullArticleFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fullArticleContainer);
            // Without this return a second FullArticleFragment would be added over the restored
            // one, and the container would hold two articles.
            return;
        }
        mFullArticleFragment = new FullArticleFragment();
        mFullArticleFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fullArticleContainer, mFullArticleFragment)
                .commit();
    }

    @Override
    public void onNodeSelected(int id) {
        // After a recreation this is the restored fragment, so the article on screen is the one
        // that scrolls.
        mFullArticleFragment.scrollTo(id);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts as Back, so it closes this screen rather than opening the parent again.
        onBackPressed();
        return true;
    }
}
