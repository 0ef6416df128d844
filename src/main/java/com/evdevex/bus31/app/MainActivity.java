/*
 * Shows three swipeable pages in a ViewPager: the route list at page 0, nearby routes at page 1
 * and favorites at page 2, each titled from the R.array.tabs string array. The options menu opens
 * the legal notice screen. A permission result that reaches the activity is passed on to every
 * fragment the support fragment manager holds, so a fragment that asked through the activity can
 * act on it.
 */
package com.evdevex.bus31.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.evdevex.bus31.R;

/**
 * The main screen: all routes, routes around me and favorites, one tab each.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only for a page whose fragment does not exist yet and
        // reuses it afterwards, so each fragment is created when its page is first needed.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // With getCount at 3, only position 0 reaches the default branch.
                switch (position) {
                    case 1:
                        return new AroundMeFragment();
                    case 2:
                        return new FavoritesFragment();
                    default:
                        return new RoutesFragment();
                }
            }

            @Override
            public int getCount() {
                // getPageTitle indexes R.array.tabs by position, so this count must not exceed
                // that array's length.
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getResources().getStringArray(R.array.tabs)[position];
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_legal_notices) {
            startActivity(new Intent(this, LegalNoticeActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragments ask for permissions through this activity: hand the result on to them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every held fragment gets the result whatever its request code, so each fragment must
        // check requestCode itself before acting.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
