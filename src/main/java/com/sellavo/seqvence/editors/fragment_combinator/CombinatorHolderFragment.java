package com.sellavo.seqvence.editors.fragment_combinator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.seqvence.seqvence2.free.R;

/**
 * Page 1 of the main pager; it holds FragmentCombinator, as ScenesHolderFragment holds the scenes
 * list.
 */
public class CombinatorHolderFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_holder_combinator, container, false);
        attachCombinatorFragment();

        return rootView;
    }

    // replace the combinator fragment with a fresh one

    public void attachCombinatorFragment() {

        // The previous instance is looked up by tag and detached from engine notifiers first, so
        // it stops receiving events once replaced.
        FragmentCombinator tempFrag = (FragmentCombinator) getFragmentManager().findFragmentByTag("fragmentCombinator");
        if (tempFrag != null)
            tempFrag.unregisterObservers();

        FragmentCombinator newFrag = new FragmentCombinator();
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // The tag must stay "fragmentCombinator"; the lookup above depends on it to find this
        // instance next time.
        ft.replace(R.id.placeholderCombinator, newFrag, "fragmentCombinator");
        ft.commit();
    }
}
