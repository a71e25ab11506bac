/*
 * Presents an upgrade choice and hands it back to the hosting activity as that activity's result,
 * then finishes it. onCreateView wires the three buttons to onClick. The subscription and one-time
 * buttons return RESULT_OK with a "paymentTupe" extra of "subscription" or "onetime", and cancel
 * returns RESULT_CANCELED with no intent.
 */
package app.ui.upgrade;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.seqvence.seqvence2.free.R;

public class UpgradeFragment extends Fragment implements View.OnClickListener {

    public UpgradeFragment() {
        // Required empty public constructor
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btnYesSub)
        {
            //The subscription was selected
            Intent intent = new Intent();
            intent.putExtra("paymentTupe","subscription");
            // setResult has to run before finish so the calling activity receives this code and
            // intent.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        else if (v.getId() == R.id.btnYesOne)
        {
            //The one-time purchase was selected
            Intent intent = new Intent();
            intent.putExtra("paymentTupe","onetime");
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        else if (v.getId() == R.id.btnCancel)
        {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vw = inflater.inflate(R.layout.fragment_upgrade_two_items, container, false);

        // Each lookup is null-checked, so the layout may leave out any of the buttons without a
        // crash.
        Button btnYesSub = (Button) vw.findViewById(R.id.btnYesSub);
        if (btnYesSub != null)
            btnYesSub.setOnClickListener(this);

        Button btnYesOne = (Button) vw.findViewById(R.id.btnYesOne);
        if (btnYesOne != null)
            btnYesOne.setOnClickListener(this);

        Button btnCancel = (Button) vw.findViewById(R.id.btnCancel);
        if (btnCancel != null)
            btnCancel.setOnClickListener(this);

        return vw;
    }

}
