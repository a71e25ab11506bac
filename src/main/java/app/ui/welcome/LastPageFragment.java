/*
 * Shows the closing welcome page from a static layout, inflated unattached so the parent container
 * adds it.
 */
package app.ui.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.seqvence.seqvence2.free.R;

public class LastPageFragment extends Fragment {

    /**
     * Public and empty so the system can recreate the fragment.
     */
    public LastPageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome_100_last_page, container, false);
    }

}
