package app.scenes;

import android.os.Bundle;
import android.support.v4.app.F;
import android.support.v4.app.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.seqvence.seqvence2.free.R;

public class ScenesHolderFragment extends l {

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_holder_scenes, container, false);
        showScenesFragment();

        return rootView;
    }

    // replace the scenes fragment with a fresh one

    public void showScenesFragment() {

        // The previous instance is looked up by tag and detached from engine notifiers first, so
        // it stops receiving events once replaced.
        ScenesFragment tempFrag = (ScenesFragment)y().a("fragmentScenes");
        if (tempFrag != null)
            tempFrag.unregisterListeners();

        ScenesFragment newFrag = new ScenesFragment();
        F ft = y().a();

        // The tag must stay "fragmentScenes"; the lookup above depends on it to find this instance
        // next time.
        ft.b(R.id.placeholderScenes, newFrag, "fragmentScenes");
        ft.a();
    }
}
