/*
 * Starts the app as a launcher would under Robolectric and prints what its first screen shows. It
 * asks the package manager for activities in this package that answer a MAIN/LAUNCHER intent, then
 * starts the first match through a full setup. It prints that activity's class name, its
 * action-bar title and the title of each tile that was laid out.
 */
package com.albelia.ringtonesminionoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start under Robolectric, its host here: finds the launcher activity in the manifest,
 * starts it as a phone would, and prints what the screen shows.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // With no matching launcher activity, get(0) throws IndexOutOfBoundsException and the run
        // fails here.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        String name = launchers.get(0).activityInfo.name;
        // The launch intent is given the resolved class name, so the activity receives the same
        // intent a phone would deliver.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                main.setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
        StringBuilder screen = new StringBuilder("== " + name + "\n");
        // The cast requires the launcher activity to be an AppCompatActivity; any other type
        // throws ClassCastException.
        screen.append("title: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        RecyclerView tiles = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out creates the tile views. Only tiles that fit the 1080 by 4000
        // box are printed, numbered from 1.
        tiles.measure(0, 0);
        tiles.layout(0, 0, 1080, 4000);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            TextView title = (TextView) tiles.getChildAt(i).findViewById(R.id.item_title);
            screen.append("tile ").append(i + 1).append(": ").append(title.getText()).append('\n');
        }
        System.out.print(screen);
    }
}
