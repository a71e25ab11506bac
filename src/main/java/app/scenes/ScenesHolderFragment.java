/*
 * Container fragment whose showScenesFragment puts a fresh ScenesFragment into the placeholder,
 * once during onCreateView and again on each later call. The existing fragment tagged
 * fragmentScenes is unregistered from the engine notifiers first. That way it stops receiving
 * engine events at once, rather than when the asynchronous commit later destroys its view.
 */
package app.scenes;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.seqvence.seqvence2.free.R;

public class ScenesHolderFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_holder_scenes, container, false);
        // The transaction is only committed here; commit is asynchronous, so the swap runs after
        // onCreateView has returned.
        showScenesFragment();

        return rootView;
    }

    // replace the scenes fragment with a fresh one

    public void showScenesFragment() {

        ScenesFragment tempFrag = (ScenesFragment)getFragmentManager().findFragmentByTag("fragmentScenes");
        if (tempFrag != null)
            tempFrag.unregisterListeners();

        ScenesFragment newFrag = new ScenesFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ft.replace(R.id.placeholderScenes, newFrag, "fragmentScenes");
        ft.commit();
    }
}
