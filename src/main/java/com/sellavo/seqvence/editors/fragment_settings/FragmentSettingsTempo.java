/*
 * Edits the engine tempo with two seek bars, one for the tens digit and one for the ones digit,
 * and shows the value as text. Each change rereads the tempo from the config, replaces one digit,
 * clamps the result to 30..400, stores it and notifies the config's listeners. The config is the
 * only state shared between the bars; their positions are only seeded from it when the view is
 * created.
 */
package com.sellavo.seqvence.editors.fragment_settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.context.AudioEngine;
import co.seqvence.seqvence2.free.R;

public class FragmentSettingsTempo extends Fragment implements SeekBar.OnSeekBarChangeListener {

    TextView tempoText;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        int tempo = (int)AudioEngine.getInstance().config.getTempo();
        View view = inflater.inflate(R.layout.fragment_settings_tempo, container, false);
        tempoText = (TextView) view.findViewById(R.id.textTempoValue);
        tempoText.setText(" " + String.valueOf(tempo));
        SeekBar tens = (SeekBar) view.findViewById(R.id.seekTempo10);
        SeekBar ones = (SeekBar) view.findViewById(R.id.seekTempo1);
        // setup initial positions
        tens.setProgress(tempo / 10);
        // The ones bar takes the last digit; for example, tempo 125 seeds tens at 12 and ones at
        // 5.
        ones.setProgress(tempo % 10);
        // Listeners are attached after the seeding setProgress calls, so seeding does not run
        // onProgressChanged and write the tempo back.
        ones.setOnSeekBarChangeListener(this);
        tens.setOnSeekBarChangeListener(this);
        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int tempo = (int)AudioEngine.getInstance().config.getTempo();
        switch (seekBar.getId()) {
            case R.id.seekTempo1:
                // Keeps the tens and replaces the ones digit; for example, tempo 125 with progress
                // 8 gives 128.
                tempo = (tempo / 10) * 10 + progress;
                tempo = Math.max(tempo, 30);
                tempo = Math.min(tempo, 400);
                break;
            case R.id.seekTempo10:
                // Keeps the ones and replaces the tens; for example, tempo 125 with progress 2
                // gives 25, which the clamp raises to 30.
                tempo = tempo % 10 + 10 * progress;
                tempo = Math.max(tempo, 30);
                tempo = Math.min(tempo, 400);
                break;
            default:
                break;
        }

        if (tempoText != null) {
            tempoText.setText(" " + String.valueOf(tempo));
        }

        // The clamped value is what gets stored, so the next change starts from it rather than
        // from the bar positions.
        AudioEngine.getInstance().config.setTempo((double)tempo);

        AudioEngine.getInstance().config.notifyListeners(4, null, null);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
