package app.ui.tutorials;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Binds TutorialItem entries to TutorialItemView rows and passes row clicks on as list positions.
 */
public class TutorialAdapter extends RecyclerView.Adapter<TutorialAdapter.TutorialViewHolder>
        implements TutorialItemView.ItemClickListener
{
    private final OnTutorialClickListener listener;
    /**
     * Held by reference, so later changes to this list show only after the adapter is notified.
     */
    private final ArrayList<TutorialItem> tutorials;

    public interface OnTutorialClickListener {
        void onTutorialClick(int position);
    }

    public static class TutorialViewHolder extends RecyclerView.ViewHolder
    {
        public TutorialItemView tutorialItem;

        public TutorialViewHolder(TutorialItemView view) {
            super(view);
            tutorialItem = view;
        }
    }

    public TutorialAdapter(ArrayList<TutorialItem> tutorials, OnTutorialClickListener listener) {
        this.tutorials = tutorials;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(TutorialViewHolder holder, int position) {
        TutorialItem tutorial = tutorials.get(position);

        // The position is stored again on every bind, so a recycled row reports its current
        // position rather than the one it first showed.
        holder.tutorialItem.setPosition(position);
        holder.tutorialItem.setTitle(tutorial.title);
        holder.tutorialItem.setSubTitle(tutorial.subtitle);
        holder.tutorialItem.setImageResId(tutorial.imageResId);
    }

    @Override
    public TutorialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //We subclassed the RecyclerView.ViewHolder and are sending a custom View to set as the
        //Holder's view. We set ourselves as the ItemClickListener in the instantiated object
        TutorialItemView tutorialItem = new TutorialItemView(parent.getContext());
        // The listener is set once per created view; binding only updates the data.
        tutorialItem.setListener(this);
        return new TutorialViewHolder(tutorialItem);
    }

    @Override
    public int getItemCount() {
        return tutorials.size();
    }

    @Override
    //Called by the TutorialItemView set as the holder's view when its item is clicked
    public void onItemClick(int position) {
        //forward the click to our listener
        if (this.listener != null)
            this.listener.onTutorialClick(position);
    }


}
