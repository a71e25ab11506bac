package com.sellavo.seqvence.editors.fragment_combinator;

import android.content.DialogInterface;

/**
 * OK button of the "drums limited to 4" alert: it only closes the alert.
 */
class DrumLimitOkListener implements DialogInterface.OnClickListener
{
    final FragmentCombinator owner;

    DrumLimitOkListener(FragmentCombinator owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
