/*
 * Base activity for simple toolbar screens with an ad banner. It sets a fixed layout with a
 * toolbar, keeps the screen on and shows the Up arrow. Two seconds later it decides the banner
 * from the mixer board's pro flag: users who are not pro get an ad and a FAB lifted by one row,
 * while pro users have the banner removed. The pending check is cancelled in onDestroy, and Up
 * behaves like Back.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import co.seqvence.seqvence2.free.R;

import com.google.android.gms.ads.AdView;

import app.util.EventUtils;
import app.context.AudioEngine;

public abstract class AdToolbarActivity extends AudioActivityBase {

    final void refreshAdBanner()
    {
        AdView mAdView = (AdView) findViewById(R.id.adView);

        // Does nothing if the layout has no adView or if the engine or mixer board is null at the
        // time the check runs.
        if(mAdView != null && AudioEngine.getInstance() != null  && AudioEngine.getInstance().mixerBoard != null)
        {
            if(!AudioEngine.getInstance().mixerBoard.isPro())
            {
                mAdView.setVisibility(View.VISIBLE);
                mAdView.loadAd(EventUtils.createAdRequest());

                // move  fab up on one row
                View fab = findViewById(R.id.fab);
                if(fab!=null)
                {
                    int oneDp = getResources().getDimensionPixelSize(R.dimen.onedp);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
                    // Lifts the FAB by 48 times onedp pixels, so it sits above the banner. This
                    // runs only once per onCreate.
                    params.bottomMargin = params.bottomMargin + (48*oneDp);
                    fab.setLayoutParams(params);
                }
            }
            else
            {
                mAdView.setVisibility(View.GONE);

                ViewGroup sharesParent = (ViewGroup)findViewById(R.id.adViewParentGroup);

                if(sharesParent!=null)
                {
                    // Taking the banner out of its parent releases its space in the layout.
                    sharesParent.removeView(mAdView);
                }

            }
        }
    }


    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Subclasses get this layout fixed here, so it must contain the toolbar. It may also hold
        // adView, adViewParentGroup and fab.
        setContentView(R.layout.app_bar_main_simple_ads);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // keep the screen on while we are here
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        handler = new Handler();
        // The ad decision waits 2000 ms after creation.
        handler.postDelayed(new Runnable() {
            public void run() {
                refreshAdBanner();
            }
        }, 2000);

    }

    @Override
    protected void onDestroy()
    {
        if(handler != null)
        {
            // Removes the delayed banner check so it cannot fire after destroy.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean res = true;
        // Handle item selection
        switch (item.getItemId())
        {

            // Up triggers Back and consumes the event. Every other item goes to the superclass.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }
}
