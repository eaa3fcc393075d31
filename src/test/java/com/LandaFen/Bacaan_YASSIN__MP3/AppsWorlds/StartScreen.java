/*
 * Launches one Activity of this package, chosen by its class name through the screen property, in
 * a started DeviceHost. It then prints the playlist rows, the now-playing title, both time labels
 * with the seek bar's progress and max, and whether each of the six transport buttons is shown or
 * enabled. The host is stopped in the finally block even when the lookup, a cast or a view read
 * throws.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the screen named by -Dscreen (Audio283239 by default) from its launcher entry, on the
 * device host, and prints what it shows. Not a test: run it with
 * mvn -q test -Dtest=StartScreen -Dscreen=Audio283239
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        DeviceHost host = new DeviceHost().start();
        try {
            // Class.forName throws for an unknown name, and asSubclass throws ClassCastException
            // for a class that is not an Activity. Either ends the run once host.stop has run.
            Class<? extends Activity> screen = Class.forName(StartScreen.class.getPackage().getName() + "."
                    + System.getProperty("screen", "Audio283239")).asSubclass(Activity.class);
            Activity activity = host.launch(screen).get();
            System.out.println("Screen: " + activity.getTitle());
            RecyclerView rows = activity.findViewById(R.id.recycler);
            PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
            // The adapter null check sits in the loop condition, so a recycler without an adapter
            // prints no rows instead of failing. Rows are numbered from 1.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                AudioItem item = adapter.getItem(i);
                System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
            }
            System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            // The time labels are printed exactly as the screen shows them, next to the seek bar's
            // raw progress and max.
            System.out.println("Position: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                    + " of " + ((TextView) activity.findViewById(R.id.time_total)).getText()
                    + " (seek bar " + seekBar.getProgress() + "/" + seekBar.getMax() + ")");
            // Each button is labelled by its resource entry name, such as play or next, not by its
            // numeric id. A disabled button gets ", disabled" after its visibility.
            for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
                ImageButton button = activity.findViewById(id);
                System.out.println("  [" + activity.getResources().getResourceEntryName(id) + "] "
                        + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                        + (button.isEnabled() ? "" : ", disabled"));
            }
        } finally {
            host.stop();
        }
    }
}
