/*
 * Instrument sample properties panel whose browse button opens ActivityBrowserInstrument for the
 * destination given in the fragment arguments. onCreate reads dest_id from the arguments, which
 * must be set or getArguments() returns null. onClick forwards that id under the same key.
 */
package app.instrument;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.seqvence.seqvence2.free.R;

import com.sellavo.seqvence.editors.activities.ActivityBrowserInstrument;

public class InstrumentSamplePropertiesFragment extends Fragment implements View.OnClickListener{

    private int destId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        final View fragLayout = inflater.inflate(R.layout.fragment_instrument_sample_properties, parent, false);

        // The fragment handles the click itself and routes it by view id in onClick.
        fragLayout.findViewById(R.id.imgBtnBrowse).setOnClickListener(this);
        return fragLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destId = getArguments().getInt("dest_id");
    }

    @Override
    public void onClick(View v) {

        int cmdId = v.getId();
        if (cmdId == R.id.imgBtnBrowse) {

            Intent browseIntent = new Intent(getActivity(), ActivityBrowserInstrument.class);
            browseIntent.putExtra("dest_id", destId);
            startActivity(browseIntent);
        }

    }
}
