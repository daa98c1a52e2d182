/*
 * Builds the first podcast screen, checks its rows, draws the navigation panel into a bitmap to
 * see its inset scrim, opens the drawer through the toolbar button and uses the drawer's list to
 * start the second podcast. The second screen is built from the recorded intent while the first
 * sits stopped; back then finishes it, and the first is restarted and resumed, so the test walks
 * the lifecycle of leaving and returning. A fixed screen size and native graphics mode give real
 * dimensions and pixels for the layout and drawing checks.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Navigation between the top-level screens: the launcher's drawer opens the second podcast, which
 * shows its own feed, and back returns to the launcher. Picking the screen already shown starts
 * nothing, and neither list screen's options menu offers shuffle.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class NavigationTest {
    @Test
    public void drawerOpensSecondPodcastWithItsEpisodesAndBackReturns() {
        AppHost host = new AppHost();
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // panel has a size by the time it is drawn.
        ActivityController<Podcast28669> first = Robolectric.buildActivity(Podcast28669.class).setup();
        Podcast28669 podcast28669 = first.get();
        assertEquals(Arrays.asList("Surah Al-Fatiha", "Surah Al-Ikhlas", "Surah Al-Falaq"),
                rowTitles(podcast28669, 3, host));

        // The panel reads its scrim from insetForeground and draws it over the insets it is given.
        ScrimInsetsFrameLayout panel = podcast28669.findViewById(R.id.nav_panel);
        // A 24-pixel top inset: the pixel at y=10 lies inside the scrim band and the one at y=100
        // below it, so the two must differ.
        panel.fitSystemWindows(new Rect(0, 24, 0, 0));
        // The panel must already be laid out; a zero width or height would make createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(picture));
        assertNotEquals(picture.getPixel(10, 100), picture.getPixel(10, 10));

        // The toolbar's navigation button opens the drawer; each pump step is one animation frame.
        DrawerLayout drawer = podcast28669.findViewById(R.id.drawer_layout);
        Toolbar toolbar = podcast28669.findViewById(R.id.toolbar);
        // The navigation button has no id, so it is found among the toolbar's children by its
        // content description, and every match is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (podcast28669.getString(R.string.navigation_drawer_open)
                    .equals(toolbar.getChildAt(i).getContentDescription())) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The drawer slides through its scroller, so computeScroll is called on each pump step to
        // move it on until the drawer reports open.
        assertTrue(host.pump(5000, () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        }));

        ListView nav = podcast28669.findViewById(R.id.nav_list);
        // The ListView has children only because the open drawer has been laid out; positions 0
        // and 1 are the two podcasts.
        assertEquals("Podcast 28669", ((TextView) nav.getChildAt(0)).getText().toString());
        assertEquals("Podcast 28670", ((TextView) nav.getChildAt(1)).getText().toString());
        // Picking the screen already shown only closes the drawer.
        nav.performItemClick(nav.getChildAt(0), 0, nav.getItemIdAtPosition(0));
        // Null means the pick of the current screen started no activity.
        assertNull(shadowOf(podcast28669).getNextStartedActivity());
        assertTrue(host.pump(5000, () -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        }));
        // Position 1 must start Podcast28670, recorded rather than launched.
        nav.performItemClick(nav.getChildAt(1), 1, nav.getItemIdAtPosition(1));
        Intent started = shadowOf(podcast28669).getNextStartedActivity();
        assertEquals(Podcast28670.class.getName(), started.getComponent().getClassName());

        // The first screen is paused and stopped but not destroyed, so it can be restarted after
        // back.
        first.pause().stop();
        // Built with the recorded intent so the second screen receives whatever extras the drawer
        // put in it.
        ActivityController<Podcast28670> second = Robolectric.buildActivity(Podcast28670.class, started).setup();
        Podcast28670 podcast28670 = second.get();
        assertEquals("Podcast 28670", ((Toolbar) podcast28670.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Surah An-Nas", "Surah Al-Kawthar", "Surah Al-Asr", "Live stream"),
                rowTitles(podcast28670, 4, host));
        assertShuffleHiddenAndRepeatShown(podcast28669);
        assertShuffleHiddenAndRepeatShown(podcast28670);

        // Back must finish the second screen; its controller is then driven through pause, stop
        // and destroy before the first is restarted and resumed.
        podcast28670.onBackPressed();
        assertTrue(podcast28670.isFinishing());
        second.pause().stop().destroy();
        first.restart().resume();
        assertFalse(podcast28669.isFinishing());
        // After the restart the first list must still show the same three rows in order.
        assertEquals(Arrays.asList("Surah Al-Fatiha", "Surah Al-Ikhlas", "Surah Al-Falaq"),
                rowTitles(podcast28669, 3, host));
    }

    /** The options menu offers no shuffle items, which change nothing, and keeps the repeat items. */
    private static void assertShuffleHiddenAndRepeatShown(Activity screen) {
        // findItem returns null for an id not in the menu, so a missing item fails with
        // NullPointerException rather than a failed assertion.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.shuffle_mode_on).isVisible());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isVisible());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isVisible());
    }

    /** The titles of the rows the screen's list shows once it shows count of them. */
    private static List<String> rowTitles(Activity screen, int count, AppHost host) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // The titles are rebuilt from scratch on each pump step so rows are never counted twice;
        // the pump's result is not asserted, so a list that never reaches count returns what it
        // last held and the caller's equality check shows the difference.
        host.pump(30000, () -> {
            titles.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                // Only laid-out children are read, so rows outside the visible area are not
                // included.
                titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
            }
            return titles.size() >= count;
        });
        return titles;
    }
}
