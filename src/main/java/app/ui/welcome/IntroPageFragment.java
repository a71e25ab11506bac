/*
 * Shows the opening welcome page from a static layout with no behavior of its own. The layout is
 * inflated with attachToRoot false, so the parent container adds the view itself.
 */
package app.ui.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.seqvence.seqvence2.free.R;

public class IntroPageFragment extends Fragment {

    public IntroPageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome_0, container, false);
    }

}
