/*
 * Tests the dashboard activity under Robolectric. Each test starts from a fully set-up activity
 * whose recycler has already been measured and laid out. The tests check the tile and toolbar
 * titles, the intent that the seventh tile's click starts, the chooser intent that the share menu
 * starts, and that the manifest registers exactly one Glide module.
 */
package com.albelia.ringtonesminionoffline;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Dashboard_000 dashboard;
    private RecyclerView tiles;

    @Before
    public void open() {
        // setup() drives the activity through create, start and resume, so its views and action
        // bar exist before findViewById runs.
        dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // A RecyclerView makes no child views until it is measured and laid out. Only the tiles
        // that fit this 1080 by 4000 box become children, and only those are checked below.
        tiles.measure(0, 0);
        tiles.layout(0, 0, 1080, 4000);
    }

    @Test
    public void opensWithSevenTitledTiles() {
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        // The adapter count is asserted on its own because the loop covers only the laid-out
        // children. Child i must show the i-th string of the titles array.
        assertEquals(7, tiles.getAdapter().getItemCount());
        for (int i = 0; i < tiles.getChildCount(); i++) {
            assertEquals(titles[i], ((TextView) tiles.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), dashboard.getSupportActionBar().getTitle());
    }

    @Test
    public void storeTileOpensTheStoreLink() {
        // scrollToPosition only records the target. The second layout pass binds position 6, so
        // the holder lookup returns the seventh tile instead of null.
        tiles.scrollToPosition(6);
        tiles.layout(0, 0, 1080, 4000);
        tiles.findViewHolderForAdapterPosition(6).itemView.performClick();
        // The shadow records started intents instead of launching them, and getNextStartedActivity
        // hands back the one the click produced.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.albelia.ringtonesminionoffline", intent.getDataString());
    }

    @Test
    public void shareSendsTheAppLink() {
        shadowOf(dashboard).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        // The share action wraps its ACTION_SEND in a chooser, so the real intent is read from the
        // chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.albelia.ringtonesminionoffline"));
    }

    @Test
    public void glideModuleIsRegistered() {
        // ManifestParser reads Glide module entries from the app's manifest metadata. Exactly one,
        // of type GlideConfiguration, must be found.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
