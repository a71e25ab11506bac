/*
 * Shows a drum sample's properties on two swipeable tabs, Sample and Fx, and builds each tab's
 * fragment from the launching intent's extras. The floating button's look follows the audio
 * engine's processor. The activity registers itself as a listener in onCreate, refreshes the
 * button on matching events and on every onResume, and unregisters in onDestroy. Clicks on the
 * button are handled by DrumSampleClickListener.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;

import app.base.Listener;
import app.base.Notifier;
import app.context.AudioEngine;
import app.editor.base.SequencerActionHelper;
import app.mixer.strip.MixerStripFragment;
import co.seqvence.seqvence2.free.R;
import com.sellavo.seqvence.editors.fragment_sample_drums.DrumSampleFragment;

public class ActivityDrumSampleProperties extends AudioActivityBase implements Listener {

    /**
     * Fixed two-page adapter. Because getCount is 2, positions stay at 0 and 1, so the title array
     * index never runs past its end.
     */
    public class PropertiesPagerAdapter extends FragmentPagerAdapter {

        public PropertiesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String[] tabs = new String[] { "Sample", "Fx" };
            return tabs[position];
        }

        @Override
        public Fragment getItem(int position) {

            Fragment result = null;

            // Position 0 gets the sample editor. Any other position, which with two pages can only
            // be 1, gets the mixer strip for the effects tab.
            if (position == 0) {
                result = new DrumSampleFragment();
                result.setArguments(getIntent().getExtras());

            } else {
                result = new MixerStripFragment();
                result.setArguments(getIntent().getExtras());
            }

            return result;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private PropertiesPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private FloatingActionButton fab;

    @Override
    public void onEvent(Notifier o, int event, Object arg) {
        // The button reacts only to the engine's processor and only when bit 2 is set in the event
        // mask. For example, event 3 gives 3 & 2 = 2 and refreshes the button, while event 1 gives
        // 0 and is ignored.
        if (AudioEngine.getInstance().processor == o && (event & 2) != 0) {
            SequencerActionHelper.updatePlayButton(fab, this, AudioEngine.getInstance().processor);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coordinator_pager);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pagerAdapter = new PropertiesPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new DrumSampleClickListener(this));

        // This must be matched by removeListener in onDestroy, or the processor keeps a reference
        // to this activity after it is destroyed.
        AudioEngine.getInstance().processor.addListener(this);
    }

    @Override
    protected void onDestroy() {

        if (AudioEngine.getInstance() != null && AudioEngine.getInstance().processor != null) {
            AudioEngine.getInstance().processor.removeListener(this);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        int id = item.getItemId();
        // The toolbar's Up arrow behaves like Back.
        if (id == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        SequencerActionHelper.updatePlayButton(fab, this, AudioEngine.getInstance().processor);
    }


}
