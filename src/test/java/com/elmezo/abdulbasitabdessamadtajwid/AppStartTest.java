/*
 * Checks that launching the app opens Podcast28669 and that, once the feed from the server has
 * loaded, the list shows its title and three episodes in feed order.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The launcher shows its title and one row per episode of its feed, titled as the feed says. */
    @Test
    public void launcherShowsTheFeedsEpisodes() {
        AppHost host = new AppHost();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(Podcast28669.class.getName(), launch.getComponent().getClassName());

        Podcast28669 activity = Robolectric.buildActivity(Podcast28669.class, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits up to 30 s for the feed to fill the adapter; the three titles below must match the
        // feed the server serves.
        assertTrue(host.pump(30000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3));
        // Keeps the looper running 200 ms more, so work posted after the adapter filled has run
        // before view holders are looked up.
        host.pump(200);

        assertEquals(activity.getString(R.string.Podcast28669_activity_title),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        String[] titles = {"Surah Al-Fatiha", "Surah Al-Ikhlas", "Surah Al-Falaq"};
        for (int i = 0; i < titles.length; i++) {
            // findViewHolderForAdapterPosition only finds rows that are laid out; a missing one
            // ends the test with a NullPointerException.
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], title.getText().toString());
        }
    }
}
