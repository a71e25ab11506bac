package app.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.context.AudioEngine;

/**
 * Every override here only defers to the superclass; onCreate also calls setRetainInstance(true) after it.
 */
public class MenuFragment extends Fragment {
    public AudioEngine app;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true);
    }
}
