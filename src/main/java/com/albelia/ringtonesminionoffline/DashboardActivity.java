/*
 * Builds a grid of dashboard tiles in onCreate, entirely from the values that subclass hooks
 * return. The span count comes from orientation limits; optional hooks add a span-size rule,
 * uniform spacing, a background image and a banner ad. The subclass supplies the adapter. The
 * options menu offers one share action, and every other item goes to the superclass.
 */
package com.albelia.ringtonesminionoffline;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A grid of tiles, laid out from the layout hooks that the subclass answers.
 */
public abstract class DashboardActivity extends AndromoActivity {
    protected abstract RecyclerView.Adapter<?> createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    public abstract String[] getClassNamesArray(Context context);

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        final float density = getResources().getDisplayMetrics().density;
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Example: portrait with a max of 0 falls back to getLayoutColumns, say 2. A min of 3 then
        // raises spanCount to 3.
        int spans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        if (spans <= 0) {
            spans = getLayoutColumns();
        }
        final int spanCount = Math.max(spans, getLayoutMinSpans());
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        if (getLayoutMatchNaturalSpanSize()) {
            final int width = getResources().getDisplayMetrics().widthPixels;
            // Every position gets the same size, so with this rule each tile covers the same
            // number of columns.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    float columnWidth = width / (float) spanCount;
                    // Example: width 1080 px, spanCount 3, density 3 and a min size of 150 give a
                    // column of 360 px and ceil(450 / 360) = 2 spans. The maximum defaults to
                    // spanCount when its hook is 0, and the result is kept between 1 and
                    // spanCount.
                    int size = (int) Math.ceil(getLayoutMinSpanSize() * density / columnWidth);
                    int max = getLayoutMaxSpanSize() > 0 ? (int) Math.ceil(getLayoutMaxSpanSize() * density / columnWidth) : spanCount;
                    return Math.max(1, Math.min(size, Math.min(max, spanCount)));
                }
            });
        }
        recycler.setLayoutManager(layoutManager);
        // Type 1 pads each tile by the same pixel amount on all four sides, so neighbours sit
        // twice that far apart. Example: 4 at density 2.5 gives 10 px.
        if (getDecorationType() == 1) {
            final int space = Math.round(getDecorationSize() * density);
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        // The background is set only when it is enabled and has a non-zero drawable id.
        if (getBackgroundImageEnabled() && getBackgroundImageDrawableId() != 0) {
            recycler.setBackgroundResource(getBackgroundImageDrawableId());
        }
        recycler.setAdapter(createAdapter());
        if (getShowAdsOnDashboard()) {
            AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passes the share flag to the inherited overload, which builds the menu.
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share text is the app name followed by a store address built from a string resource.
        if (item.getItemId() == R.id.share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " http://play.google.com/store/apps/" + getString(R.string.Market249653_sublink));
            startActivity(Intent.createChooser(intent, getString(R.string.audio_context_menu_share)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
