/*
 * One preset row: a label and a load button inflated into this FrameLayout, with clicks on the
 * button or the row container forwarded to an ItemListener along with the position the adapter
 * last set. The load button is visible only while the row is activated and marked loadable.
 */
package app.ui.combinator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.seqvence.seqvence2.free.R;

public class PresetItemView extends FrameLayout implements View.OnClickListener {

    private int position = -1;
    private Button loadButton;
    private TextView textView;
    private boolean loadable;
    private ItemListener listener;


    public PresetItemView(Context context) {
        super(context);
        initViews(context);
    }

    public int getPosition() {
        return position;
    }


    private void initViews(Context context) {
        // Inflating with this as root attaches the layout's views directly to this view.
        LayoutInflater.from(context).inflate(R.layout.view_item_preset_combinator, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        loadButton = (Button) findViewById(R.id.btnLoad);
        textView = (TextView) findViewById(R.id.text);

        loadButton.setOnClickListener(this);
        findViewById(R.id.itemLinLayout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both click targets share this handler and are told apart by view id; without a listener,
        // clicks are ignored.
        if (v.getId() == loadButton.getId()) {
            if (listener != null) {
                listener.onLoadClick(position);
            }
        }
        else if (v.getId() == R.id.itemLinLayout) {
            if (listener != null) {
                listener.onRowClick(position);
            }
        }
    }

    public void setActionName(String actionName) {
        loadButton.setText(actionName);
    }


    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if (isActivated() && loadable)
            loadButton.setVisibility(VISIBLE);
        else
            loadButton.setVisibility(INVISIBLE);
    }

    public void setDisplayText(String text) {
        textView.setText(text);
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void setLoadable(boolean loadable) {
        // This takes effect only at the next setActivated call, which is where visibility is
        // decided.
        this.loadable = loadable;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    public interface ItemListener {
        void onRowClick(int position);
        void onLoadClick(int position);
    }
}
