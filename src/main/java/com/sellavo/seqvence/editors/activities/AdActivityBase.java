/*
 * Base activity that shows or removes the ad banner for the audio screens. Two seconds after
 * onCreate it checks whether the mixer board reports pro. If not, it loads an ad and lifts the FAB
 * by one row. If it does, it hides the banner and removes it from its parent. Pending checks are
 * dropped in onDestroy.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import co.seqvence.seqvence2.free.R;

import com.google.android.gms.ads.AdView;

import app.util.EventUtils;
import app.context.AudioEngine;

public abstract class AdActivityBase extends AudioActivityBase {

    private void updateAdBanner()
    {
        AdView mAdView = (AdView) findViewById(R.id.adView);

        // Nothing happens if the layout has no adView or if the engine or its mixer board does not
        // exist yet.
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
                    // Raises the FAB by 48 times the onedp dimension, so that it clears the
                    // banner. For example, with onedp at 3 px the margin grows by 144 px. This
                    // runs once per onCreate, so the offset is not applied twice.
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
                    // Removing the view frees the space the banner would take, which GONE alone
                    // only hides.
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
        handler = new Handler();
        // The banner check is delayed by 2000 ms, so it runs after the layout and the engine are
        // set up.
        handler.postDelayed(new Runnable() {
            public void run() {
                updateAdBanner();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy()
    {
        if(handler != null)
        {
            // Clears the pending banner check so it cannot run against a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
