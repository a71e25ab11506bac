/*
 * Frame layout inflated from a resource, holding six slots of up, down and category buttons. Each
 * button id maps to an action code and slot index, and a click becomes one SwapListener call.
 * initLayout builds that map before registering this view as click handler on every mapped child
 * and on itself. Clicks before setListener are ignored.
 */
package com.sellavo.seqvence.editors.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.sellavo.seqvence.editors.browser.FileUtils;

import co.seqvence.seqvence2.free.R;

public class ViewSwapSamples extends FrameLayout implements View.OnClickListener {
    /**
     * Action code and slot index stored for each button id.
     */
    private static class SwapButtonTag {
        final int action;
        final int index;

        public SwapButtonTag(int action, int index) {
            this.action = action;
            this.index = index;
        }
    }
    private SparseArray<SwapButtonTag> buttonActions;
    /**
     * Kept as a field because setCategoryLabel also finds category buttons by slot through it.
     */
    private final int[] categoryButtonIds = {
            R.id.swapCat0, R.id.swapCat1, R.id.swapCat2, R.id.swapCat3, R.id.swapCat4, R.id.swapCat5
    };
    public interface SwapListener {
        void onSwap(int action, int index);
    }

    SwapListener listener;


    public ViewSwapSamples(Context context) {
        super(context);
        initLayout(context);
    }

    // actions: 1 = up, 2 = down, 3 = category, 4 = click on the view itself
    private void buildButtonMap() {
        // 24 is only an initial capacity; 18 entries are added, e.g. swapDown3 maps to action 2,
        // index 3.
        buttonActions = new SparseArray<>(24);
        int[] upButtonIds = {R.id.swapUp0, R.id.swapUp1, R.id.swapUp2, R.id.swapUp3, R.id.swapUp4, R.id.swapUp5};
        int[] downButtonIds =
                {R.id.swapDown0, R.id.swapDown1, R.id.swapDown2, R.id.swapDown3, R.id.swapDown4, R.id.swapDown5};
        for (int i = 0; i < upButtonIds.length; i++) {
            buttonActions.put(upButtonIds[i], new SwapButtonTag(1, i));
        }
        for (int i = 0; i < downButtonIds.length; i++) {
            buttonActions.put(downButtonIds[i], new SwapButtonTag(2, i));
        }
        for (int i = 0; i < categoryButtonIds.length; i++) {
            buttonActions.put(categoryButtonIds[i], new SwapButtonTag(3, i));
        }
    }
    /**
     * An out-of-range index or missing button is ignored. Labels starting with '/' and longer than
     * 7 characters are shortened to '/../' plus at most the first 5 characters of getFileName's
     * result; e.g. 'drumkits' becomes '/../drumk'.
     */
    public void setCategoryLabel(int index, String label) {
        if (index < 0 || index >= categoryButtonIds.length) {
            return;
        }
        Button button = findViewById(categoryButtonIds[index]);
        if (button == null) {
            return;
        }
        String categoryText = label;
        if (label.startsWith("/") && label.length() > 7) {
            String lastCategory = FileUtils.getFileName(label);
            if (lastCategory.length() > 5) {
                categoryText = "/../" + lastCategory.substring(0,5);
            } else {
                categoryText = "/../" + lastCategory;
            }
        }
        button.setText(categoryText);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (listener == null) {
            return;
        }
        // The frame's own id is checked before the map lookup and reports action 4 with NO_ID as
        // index.
        if (id == getId()) {
            listener.onSwap(4, View.NO_ID);
            return;
        }
        // Ids not in the map produce no call.
        SwapButtonTag tag = buttonActions.get(id);
        if (tag != null) {
            listener.onSwap(tag.action, tag.index);
        }
    }

    public void setListener(SwapListener listener) {
        this.listener = listener;
    }

    public ViewSwapSamples(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public ViewSwapSamples(Context context,
                           AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    private void initLayout(Context context) {
        // Inflating into this attaches the layout's children directly, so the findViewById calls
        // below can reach them.
        LayoutInflater.from(context).inflate(R.layout.view_swap_samples, this);
        buildButtonMap();
        for (int i = 0; i < buttonActions.size(); i++) {
            View child = findViewById(buttonActions.keyAt(i));
            if (child != null) {
                child.setOnClickListener(this);
            }
        }
        // The frame itself also listens, which yields action 4 in onClick.
        setOnClickListener(this);
    }
}
