/*
 * Builds one tutorial row by inflating a layout into this FrameLayout and keeping its image and
 * two text views, which the adapter fills through the setters on each bind. The row remembers the
 * adapter position it was last bound to, and a tap on the inner itemLinLayout view reaches
 * onClick, which passes that position to the registered ItemClickListener. Until setListener and
 * setPosition run, the listener is null and the position is -1.
 */
package app.ui.tutorials;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.seqvence.seqvence2.free.R;

/**
 * A view which displays a tutorial with an image, a title and a subtitle.
 */
public class TutorialItemView extends FrameLayout implements View.OnClickListener {

    public interface ItemClickListener {
        public void onItemClick(int position);
    }

    private ImageView imageView;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Stays -1 until setPosition runs, so a tap before binding reports -1, which the list
     * fragment's range check ignores.
     */
    private int position = -1;
    private ItemClickListener listener;

    public TutorialItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_item_tutorial, this);

        imageView = (ImageView) findViewById(R.id.image);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);

        // Full width and wrapped height, so each row spans the list and is as tall as its content.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        View showItemView = findViewById(R.id.itemLinLayout);
        showItemView.setOnClickListener(this);
    }

    public int getPosition() {
        return position;
    }

    @Override
    public void onClick(View view) {
        // Only itemLinLayout is given this listener, and the id check keeps any other view from
        // firing a tutorial click.
        if (view.getId() == R.id.itemLinLayout) {
            if (listener != null)
                listener.onItemClick(position);
        }
    }

    public void setImageResId(int resid) {
        imageView.setImageResource(resid);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSubTitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

}
