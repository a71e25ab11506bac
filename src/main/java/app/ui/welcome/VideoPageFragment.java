/*
 * Shows one welcome page with a short demo video and play/pause controls. newInstance stores the
 * page number in the arguments. onCreateView reads it back to pick the layout, the raw video and a
 * preview offset, loads the video paused at that offset, and connects both play buttons and the
 * completion callback to this fragment. onClick and onCompletion both end in updatePlayButton,
 * which sets the icon and label from the VideoView's playing state and the completed flag.
 */
package app.ui.welcome;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.VideoView;

import co.seqvence.seqvence2.free.R;

public class VideoPageFragment extends Fragment
        implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    private VideoView videoView;
    private ImageButton playPauseButton;
    private Button playPauseTextButton;
    /**
     * Becomes true when a playback finishes, which switches the idle label from Play Video to Play
     * Again.
     */
    private boolean completed = false;

    public VideoPageFragment() {
        // Required empty public constructor
    }

    //Static factory pattern to create a non-default fragment
    public static VideoPageFragment newInstance(int pageNumber) {
        //Create a bundle and put arguments in it
        Bundle args = new Bundle();
        // onCreateView reads this key back, so the fragment must be built here and not with the
        // bare constructor, which sets no arguments.
        args.putInt("argIndex", pageNumber);

        VideoPageFragment fragment = new VideoPageFragment();
        //Set the arguments as the fragment's argument
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Each view is null-checked because a page layout may lack the video or either button.
     */
    private void updatePlayButton() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                if (playPauseButton != null)
                    playPauseButton.setImageResource(R.drawable.ic_pause_white_svg_24dp);

                if (playPauseTextButton != null)
                    playPauseTextButton.setText("Playing...");
            } else {
                if (playPauseButton != null)
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_svg_24dp);

                if (playPauseTextButton != null) {
                    if (completed)
                        playPauseTextButton.setText("Play Again");
                    else
                        playPauseTextButton.setText("Play Video");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int index = getArguments().getInt("argIndex");
        int layoutId = R.layout.fragment_welcome_1_play;
        int videoId = R.raw.v01_play_patterns;
        // Offset in milliseconds of the frame shown before playback. It stays 1 for pages 1 and 2
        // and for any index not listed.
        int msec = 1;

        // For example, page 4 selects the sample layout and video and previews the frame at 9000
        // ms, while page 2 changes only the layout and video and keeps the 1 ms preview.
        switch (index) {
            //Any index not listed here uses the first page's layout and video
            case 2:
                videoId = R.raw.v02_edit_pattern;
                layoutId = R.layout.fragment_welcome_2_edit;
                break;
            case 3:
                videoId = R.raw.v03_synth_props;
                layoutId = R.layout.fragment_welcome_3_synth;
                msec = 5000;
                break;
            case 4:
                videoId = R.raw.v04_sample_props;
                layoutId = R.layout.fragment_welcome_4_sample;
                msec = 9000;
                break;
            case 5:
                videoId = R.raw.v05_mix_overlay;
                layoutId = R.layout.fragment_welcome_5_mix;
                msec = 3000;
                break;
            case 6:
                videoId = R.raw.v06_export_audio;
                layoutId = R.layout.fragment_welcome_6_export;
                msec = 6000;
                break;
            case 7:
                videoId = R.raw.v07_automation;
                layoutId = R.layout.fragment_welcome_7_automation;
                msec = 2500;
                break;
        }

        //Inflate the appropriate layout
        View layout = inflater.inflate(layoutId, container, false);
        videoView = (VideoView) layout.findViewById(R.id.videoView);

        if (videoView != null) {
            // An android.resource URI made of the package name and the numeric resource id points
            // at the raw video inside this app.
            Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + videoId);
            videoView.setVideoURI(uri);
            // Pausing before seekTo keeps the video still, so the chosen frame shows as a preview
            // until the user presses play.
            videoView.pause();
            videoView.seekTo(msec);
            videoView.setOnCompletionListener(this);
        }

        playPauseButton = (ImageButton) layout.findViewById(R.id.btnPlayPause);
        if (playPauseButton != null)
            playPauseButton.setOnClickListener(this);

        playPauseTextButton = (Button) layout.findViewById(R.id.btnPlayPauseText);
        if (playPauseTextButton != null)
            playPauseTextButton.setOnClickListener(this);

        return layout;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnPlayPause || v.getId() == R.id.btnPlayPauseText) {
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    // Every start rewinds to 1 ms, so pressing play after a pause starts the video
                    // again from the beginning.
                    videoView.seekTo(1);
                    videoView.start();
                }
                updatePlayButton();
            }
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        completed = true;
        updatePlayButton();
    }

}
