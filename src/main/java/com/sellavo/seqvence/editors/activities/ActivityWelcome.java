/*
 * Runs a nine-page welcome walkthrough. A ViewPager holds an intro page, seven video pages and a
 * last page. Back, Next and Skip move between pages or close the activity, and Next on the last
 * page closes it. A handler message with what=1 is posted 200 ms after every resume and removed on
 * pause; it is handled by WelcomeHandler.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import co.seqvence.seqvence2.free.R;

import app.ui.welcome.IntroPageFragment;
import app.ui.welcome.LastPageFragment;
import app.ui.welcome.VideoPageFragment;

public class ActivityWelcome extends android.support.v7.app.AppCompatActivity implements View.OnClickListener
{

    private ViewPager viewPager;
    private WelcomePagerAdapter adapter;

    private Button backButton;
    private Button nextButton;
    private Button skipButton;

    /**
     * Nine pages: 0 is the intro, 1 to 7 are video pages, and 8 is the last page fragment.
     */
    public class WelcomePagerAdapter extends android.support.v4.app.FragmentPagerAdapter
    {
        public WelcomePagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are simply the page indices as strings. The array length must match
            // getCount().
            String[] names = new String[]{"0","1","2","3","4","5","6","7","8"};
            return names[position];

        }


        @Override
        public android.support.v4.app.Fragment getItem(int position)
        {
            // Returns a new fragment corresponding to a
            // specified position.
            if(position == 0)
            {
                return new IntroPageFragment();
            }
            else if(position == getCount() - 1)
            {
                return new LastPageFragment();
            }
            else
            {
                // The video index is the position, so position 1 gives video 1 and position 7
                // gives video 7.
                return VideoPageFragment.newInstance(position);
            }
        }

        @Override
        public int getCount()
        {
            return 9;
        }
    }


    final void updateButtons() {
        // Returns early if the views have not been set up yet.
        if (viewPager == null) return;
        int pageIndex = viewPager.getCurrentItem();
        if (pageIndex == 0) {
            // The first page has no back target, so the back button shows empty text.
            backButton.setText("");
            nextButton.setText(getString(R.string.btn_next));
            skipButton.setVisibility(View.VISIBLE);
        } else if (pageIndex == adapter.getCount() - 1) {
            backButton.setText(getString(R.string.btn_back));
            nextButton.setText(getString(R.string.btn_finish));
            // Skip is hidden on the last page, where Next already finishes.
            skipButton.setVisibility(View.INVISIBLE);
        } else {
            backButton.setText(getString(R.string.btn_back));
            nextButton.setText(getString(R.string.btn_next));
            skipButton.setVisibility(View.VISIBLE);

        }
    }




    @Override
    public void onClick(View v) {
        int currIndex = viewPager.getCurrentItem();

        if(v.getId() == R.id.btnBack)
        {

            // Back does nothing on page 0.
            if(currIndex>0)
            {
                viewPager.setCurrentItem(currIndex-1);
            }
        }
        else if(v.getId() == R.id.btnNext)
        {
            // Next moves forward until the last index (8). On that page it closes the activity.
            if(currIndex< adapter.getCount()-1)
            {
                viewPager.setCurrentItem(currIndex+1);
            }
            else
            {
                //close function
                finish();
            }
        }
        else if(v.getId() == R.id.btnSkip)
        {
            //close function
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        adapter = new WelcomePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        backButton = (Button)findViewById(R.id.btnBack);
        nextButton = (Button)findViewById(R.id.btnNext);
        skipButton = (Button)findViewById(R.id.btnSkip);

        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAutoAdvance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        restartAutoAdvance();
    }

    /**
     * WelcomeHandler receives this activity. Messages with what=1 are scheduled and removed below.
     */
    private Handler handler = new WelcomeHandler(this);


    void scheduleAutoAdvance() {

        // Posts message 1 to run 200 ms from now.
        handler.sendMessageDelayed(handler.obtainMessage(1), 200);
    }

    void restartAutoAdvance() {

        // Any pending message 1 is removed first, so repeated resumes leave at most one queued.
        handler.removeMessages(1);
        scheduleAutoAdvance();
    }

    void stopAutoAdvance() {
        handler.removeMessages(1);

    }



}
