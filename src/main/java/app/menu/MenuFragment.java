package app.menu;

import android.os.Bundle;
import android.support.v4.app.l;

import app.context.AudioEngine;

/**
 * Every override here only defers to the superclass; e also calls i(true) after it.
 */
public class MenuFragment extends l {
    public AudioEngine app;

    @Override
    public void T() {
        super.T();
    }

    @Override
    public void Z() {
        super.Z();
    }

    @Override
    public void aa() {
        super.aa();
    }

    @Override
    public void e(Bundle bundle) {
        super.e(bundle);
        i(true);
    }
}
