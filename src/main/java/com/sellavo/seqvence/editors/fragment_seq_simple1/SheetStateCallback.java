/*
 * Keeps the expand_collapse button's arrow in step with the bottom sheet that PatternSeqFragment
 * attaches this to. The arrow points up when the sheet is collapsed or hidden and down when it is
 * expanded.
 */
package com.sellavo.seqvence.editors.fragment_seq_simple1;

import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.ImageButton;

import co.seqvence.seqvence2.free.R;

class SheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {
    final PatternSeqFragment host;

    SheetStateCallback(PatternSeqFragment fragment) {
        host = fragment;
    }

    @Override
    public void onSlide(View view, float slideOffset) {
    }

    @Override
    public void onStateChanged(View view, int state) {
        // The button is looked up in the fragment's view on every change. States such as dragging
        // and settling fall through the switch and leave the icon unchanged.
        View fragmentView = host.getView();
        ImageButton button = (ImageButton) fragmentView.findViewById(R.id.expand_collapse);
        switch (state) {
            case BottomSheetBehavior.STATE_COLLAPSED: {
                if (button != null)
                    button.setImageResource(R.drawable.ic_keyboard_arrow_up_primarydark2);
            } break;
            case BottomSheetBehavior.STATE_HIDDEN: {
                if (button != null)
                    button.setImageResource(R.drawable.ic_keyboard_arrow_up_primarydark2);
            } break;
            case BottomSheetBehavior.STATE_EXPANDED: {
                if (button != null)
                    button.setImageResource(R.drawable.ic_keyboard_arrow_down_primarydark2);
            } break;
        }
    }
}
