/*
 * Shows project settings as three swipeable pages (tempo, volume and time signature), each built
 * by the inner pager adapter and handed this activity's intent extras. The toolbar serves as the
 * action bar with an Up arrow that acts as Back, and the screen is kept on while the activity is
 * showing.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.fragment_settings.FragmentSettingsTempo;
import com.sellavo.seqvence.editors.fragment_settings.FragmentSettingsTimeSignature;
import com.sellavo.seqvence.editors.fragment_settings.FragmentSettingsVolume;

public class ActivityProjectSettings1 extends ToolbarActivity {
    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_coordinator_pager_properties);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // Flag 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.
        this.getWindow().addFlags(128);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.pagerAdapter = new ActivityProjectSettings1.TabPagerAdapter(this.getSupportFragmentManager());
        this.viewPager = (ViewPager)this.findViewById(R.id.container);
        this.viewPager.setAdapter(this.pagerAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            // 16908332 is android.R.id.home, the Up arrow, which here behaves like Back.
            case 16908332:
                this.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * An inner, non-static class, so getItem can read the outer activity's intent when building
     * each page.
     */
    public class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public TabPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        // page title
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles line up by index with the fragments in getItem. A position outside 0 to 2
            // would throw, but getCount limits the pager to those positions.
            return (new String[]{"Tempo", "Volume", "Time Signature"})[position];
        }

        // page fragment
        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            android.support.v4.app.Fragment fragment;
            // FragmentPagerAdapter calls this only when a page's fragment does not exist yet. Any
            // position other than 0 or 1 yields the time-signature page.
            if(position == 0) {
                fragment = new FragmentSettingsTempo();
                fragment.setArguments(getIntent().getExtras());
            } else if(position == 1) {
                fragment = new FragmentSettingsVolume();
                fragment.setArguments(getIntent().getExtras());
            } else {
                fragment = new FragmentSettingsTimeSignature();
                fragment.setArguments(getIntent().getExtras());
            }

            return fragment;
        }

        // page count
        @Override
        public int getCount() {
            return 3;
        }
    }

}
