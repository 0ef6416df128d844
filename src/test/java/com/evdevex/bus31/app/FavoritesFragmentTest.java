/*
 * Checks that the favorites tab reads the favorites again each time the pager shows it. Two routes
 * are toggled on and both appear. After one is toggled off, leaving the tab and coming back shows
 * only the other.
 */
package com.evdevex.bus31.app;

import android.support.v4.view.ViewPager;

import com.evdevex.bus31.Fixtures;
import com.evdevex.bus31.R;
import com.evdevex.bus31.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    @Test
    public void showsTheRoutesToggledFavoriteEachTimeItShows() throws Exception {
        Fixtures.loadDatabase();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        Prefs.toggleFavorite("14", main);
        Prefs.toggleFavorite("B", main);

        pager.setCurrentItem(2);
        // B comes before 14 although it was toggled second, which follows the network's order with
        // trams and subways before buses.
        assertEquals("[[B, 14, null]]", Host.await(() -> {
            String rows = Fixtures.rows(Fixtures.listFragment(main, FavoritesFragment.class).getListAdapter());
            return rows.equals("[]") ? null : rows;
        }));

        Prefs.toggleFavorite("B", main);
        // Moving to page 0 and back makes the tab show again, which is when it reloads.
        pager.setCurrentItem(0);
        pager.setCurrentItem(2);
        // The old list is not empty, so the wait is for B to disappear instead.
        assertEquals("[[14, null, null]]", Host.await(() -> {
            String rows = Fixtures.rows(Fixtures.listFragment(main, FavoritesFragment.class).getListAdapter());
            return rows.contains("B") ? null : rows;
        }));
    }
}
