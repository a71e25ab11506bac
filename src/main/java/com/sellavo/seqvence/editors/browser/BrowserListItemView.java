/*
 * A list row view that inflates its layout into itself and exposes a label, an icon and a load
 * button. The load button shows only while the row is both activated and marked loadable.
 * Otherwise it is made invisible, so it still keeps its space in the row.
 */
package com.sellavo.seqvence.editors.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.seqvence.seqvence2.free.R;

public class BrowserListItemView extends FrameLayout
{
    TextView label;
    ImageView icon;
    Button loadButton;
    private boolean loadable;

    public BrowserListItemView(Context context) {
        super(context);
        init(context);
    }


    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.browser_list_item, this);
        loadButton=(Button) findViewById(R.id.btnLoad);
        label= (TextView) findViewById(R.id.text);
        icon=(ImageView)findViewById(R.id.image);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        // The loadable flag is read only here. setLoadable must therefore be called before
        // setActivated for a change to show; a later change leaves the button as it was until the
        // next activation change.
        if (isActivated() && loadable)
        {
            loadButton.setVisibility(View.VISIBLE);
        } else {
            loadButton.setVisibility(View.INVISIBLE);
        }
    }



    public void setBtnLoadOnClickListener(OnClickListener listener) {
        loadButton.setOnClickListener(listener);
    }

    public void setDisplayText(String text) {
        label.setText(text);
    }

    public void setImageResource(int imageResource) {
        // -1 means no image: the icon is cleared rather than passing -1 to setImageResource.
        if (-1!=imageResource) {
            icon.setImageResource(imageResource);
        } else {
            icon.setImageDrawable(null);
        }
    }

    public void setLoadable(boolean value) {
        loadable=value;
    }
}
