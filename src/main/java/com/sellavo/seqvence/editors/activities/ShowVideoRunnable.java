/*
 * Reveals the video holder, plays the app's raw video_qw resource in its VideoView and schedules
 * host.deferredRunnable on host.handler 3000 ms later. Nothing happens if the holder is missing.
 * The holder is still made visible when the VideoView is missing, but no playback or scheduling
 * follows.
 */
package com.sellavo.seqvence.editors.activities;

import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import co.seqvence.seqvence2.free.R;

class ShowVideoRunnable implements Runnable {

    final MainActivityBase host;

    ShowVideoRunnable(MainActivityBase host) {
        this.host = host;
    }

    @Override
    public void run() {
        View holder = this.host.findViewById(R.id.videoViewHolder);
        if (holder != null) {
            holder.setVisibility(View.VISIBLE);
            VideoView view = (VideoView) this.host.findViewById(R.id.videoView);
            if (view != null) {
                String resource = "android.resource://" + this.host.getPackageName() + "/" + R.raw.video_qw;
                view.setVideoURI(Uri.parse(resource));
                view.requestFocus();
                view.start();

                // The delayed post happens only after playback has started.
                this.host.handler.postDelayed(this.host.deferredRunnable, 3000);
            }
        }
    }
}
