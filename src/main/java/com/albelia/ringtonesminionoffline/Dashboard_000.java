/*
 * Shows the app's root dashboard by overriding the hooks of DashboardActivity with fixed settings:
 * 16:9 items, a grid of 4 columns with 4 to 5 spans depending on orientation, ads, toolbar and
 * share action on, and no background image. A click arrives through the ItemViewHolder overload,
 * which passes the adapter position, item id and binding to the index-based handler. That handler
 * looks up the target class in the activity_000_classes string array, opens it through
 * ActivityNavigator, and then resets the NavigationState transition fields. When
 * transitionsEnabled is set, it first gives the clicked item's views shared-element transition
 * names chosen from the target's app bar layout.
 */
package com.albelia.ringtonesminionoffline;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.albelia.ringtonesminionoffline.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener, ItemClickHandler {
    /**
     * Because this is true, isRootDashboard returns true and isParentReachable returns false
     * without consulting the theme helper.
     */
    private static final boolean rootDashboard = true;
    /**
     * Static and created lazily on the first getItemBindingUtils call, so every instance reuses
     * the same object afterwards.
     */
    private static DefaultItemBindingUtils itemBindingUtils;
    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();

    private boolean reenterEnabled = true;
    private boolean exitEnabled = true;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of this dashboard to the front and
     * finishes the activities above it, rather than stacking a new copy.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Walks the view tree depth-first and clears each background drawable's callback so the
     * drawable no longer points back at its view; a null view does nothing.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            Drawable bg = view.getBackground();
            if (bg != null) {
                bg.setCallback(null);
            }
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = ((ViewGroup) view);
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    unbindDrawables(viewGroup.getChildAt(i));
                }
                // Children are removed only after the loop, because removing them first would make
                // getChildCount zero and skip the recursion.
                viewGroup.removeAllViews();
            }
        }
    }

    @Override
    protected AspectRatioAdapter createAdapter() {
        // This activity serves as both the click listener and the click handler for the adapter.
        return new AspectRatioAdapter(this, this, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    public DashboardItemBinding getBinding(ViewDataBinding binding) {
        // Class.cast returns null for a null binding and throws ClassCastException for any other
        // binding type.
        return DashboardItemBinding.class.cast(binding);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Reads the same array as getParentClassNamesArray, but through the resources of the given
        // context.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        // Four columns, matching the minimum span count and the portrait maximum below; landscape
        // allows up to 5.
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Always false here: isRootDashboard returns true, so the && short-circuits before the
        // theme check.
        return !isRootDashboard() && helper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    public void onItemClick(View view, int index, long itemId, ViewDataBinding binding) {
        String openClassName;
        getResources().getStringArray(R.array.activity_000_titles);
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        // An index at or past the end of the class list is ignored, and no activity is opened.
        if (index < classNames.length) {
            if (transitionsEnabled) {
                // Resolves the theme declared for the target class, then reads its app_bar_layout
                // attribute as a layout resource id for the switch below.
                int appBarRes = ThemeUtils.resolveResourceId(ThemeUtils.resolveTheme(this, classNames[index]), R.attr.app_bar_layout);
                boolean collapsingToolbar = false;
                boolean alwaysMaskCircle = true;

                // The app bar layout of the target activity decides which shared-element names are used
                switch (appBarRes) {
                    case R.layout.collapsing_app_bar_no_image: {
                        collapsingToolbar = true;
                        alwaysMaskCircle = true;
                        break;
                    }
                    // For example, a target using collapsing_app_bar_with_image gives
                    // collapsingToolbar true and alwaysMaskCircle false, so the title maps to
                    // "collapsing_toolbar" and a bitmap image maps to "activity_image".
                    case R.layout.collapsing_app_bar_with_image: {
                        collapsingToolbar = true;
                        alwaysMaskCircle = false;
                        break;
                    }
                    case R.layout.standard_app_bar_no_image: {
                        collapsingToolbar = false;
                        alwaysMaskCircle = true;
                        break;
                    }
                    default: {
                        collapsingToolbar = false;
                        alwaysMaskCircle = false;
                        break;
                    }
                }

                DashboardItemBinding dashboardItemBinding = (DashboardItemBinding) binding;
                ConstraintLayout rootView = dashboardItemBinding.itemRoot;
                if (rootView != null) {
                    // The item id is appended so each item gets a unique name; itemId 7 gives
                    // "item_root_7".
                    ViewCompat.setTransitionName(rootView, "item_root_" + itemId);
                }

                TintableImageView imageView = dashboardItemBinding.itemImage;
                if (imageView != null) {
                    ViewCompat.setTransitionName(imageView, "item_image_" + itemId);
                }

                View statusBackgroundView = findViewById(android.R.id.statusBarBackground);
                View navigationBackgroundView = findViewById(android.R.id.navigationBarBackground);
                List<Pair> elements = new ArrayList<>(8);

                if (imageView != null) {
                    String transName = "app_bar_layout";
                    Drawable drawable = imageView.getDrawable();
                    // The image takes the name "app_bar_layout" unless it shows a non-color
                    // drawable and the target does not always mask a circle, in which case it
                    // takes "activity_image".
                    if (!(drawable instanceof ColorDrawable) && !alwaysMaskCircle) {
                        transName = "activity_image";
                    }
                    final Pair pair = Pair.create(imageView, transName);
                    elements.add(pair);
                }

                TextView titleView = dashboardItemBinding.itemTitle;
                if (titleView != null) {
                    ViewCompat.setTransitionName(titleView, "item_title_" + itemId);
                    // The title is paired with the target's toolbar name, which is
                    // "collapsing_toolbar" only for the two collapsing layouts.
                    final Pair pair = Pair.create(titleView, collapsingToolbar ? "collapsing_toolbar" : "toolbar");
                    elements.add(pair);
                }

                // The status and navigation bar backgrounds are paired with the platform's
                // reserved transition names so that the system bars are part of the transition.
                final Pair statusPair = Pair.create(statusBackgroundView, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME);
                elements.add(statusPair);

                final Pair navigationPair = Pair.create(navigationBackgroundView, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME);
                elements.add(navigationPair);

                final Pair topToolbarPair = Pair.create(toolbar, "toolbar");
                elements.add(topToolbarPair);

                // openClassName is set in both branches, so the shared open call below sees the
                // same class either way.
                openClassName = classNames[index];
                elements.toArray(new Pair[elements.size()]);
            } else {
                openClassName = classNames[index];
            }
            ActivityNavigator.openActivity(this, openClassName);
            // The transition flags are reset after the activity is opened, so the next navigation
            // starts from the default style 0 with no pending transition.
            NavigationState.pendingTransition = false;
            NavigationState.transitionStyle = 0;
        }
    }

    @Override
    public void onItemClick(View view, ItemViewHolder itemViewHolder) {
        // Uses the holder's adapter position as the index into the class-name array.
        onItemClick(view, itemViewHolder.getAdapterPosition(), itemViewHolder.getItemId(), itemViewHolder.binding);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

}
