/*
 * Shows a fixed list of video tutorials in a RecyclerView and opens the URL of the one tapped.
 * onCreateView only inflates the layout and keeps the RecyclerView. onResume then rebuilds the
 * list, wraps it in a new TutorialAdapter with this fragment as click listener, and sets a
 * vertical LinearLayoutManager. Taps travel from TutorialItemView through the adapter to
 * onTutorialClick, which looks the position up in the same list the adapter was given.
 */
package app.ui.tutorials;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import co.seqvence.seqvence2.free.R;

public class TutorialListFragment extends Fragment implements TutorialAdapter.OnTutorialClickListener {

    private ArrayList<TutorialItem> tutorials;
    private RecyclerView recyclerView;

    public TutorialListFragment() {
        // Required empty public constructor
    }

    /**
     * Starts from a new list on each call, so every onResume replaces the previous list and
     * adapter instead of appending the same four tutorials again.
     */
    private void loadTutorials()
    {
        tutorials = new ArrayList<TutorialItem>();
        TutorialItem tutorial;

        tutorial = new TutorialItem("https://youtu.be/VIDEO_ID_01?list=PLAYLIST_ID", "01 Playing Patterns", "", R.drawable.tutorial01);
        tutorials.add(tutorial);
        tutorial = new TutorialItem("https://youtu.be/VIDEO_ID_02?list=PLAYLIST_ID", "02 Simple Drum Beat", "", R.drawable.tutorial02);
        tutorials.add(tutorial);
        tutorial = new TutorialItem("https://youtu.be/VIDEO_ID_03?list=PLAYLIST_ID", "03 Basic Bass Line", "", R.drawable.tutorial03);
        tutorials.add(tutorial);
        tutorial = new TutorialItem("https://youtu.be/VIDEO_ID_04?list=PLAYLIST_ID", "04 Mixing", "", R.drawable.tutorial04);
        tutorials.add(tutorial);
    }

    //Fills the tutorial list and attaches it to the RecyclerView created in onCreateView()
    public void onResume() {
        super.onResume();

        loadTutorials();

        RecyclerView.Adapter adapter = new TutorialAdapter(tutorials, this);
        recyclerView.setAdapter(adapter);
        // Tells the RecyclerView that changes to the adapter's items never change its own size, so
        // it can skip a full relayout for them.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video_tutorials, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerTutorials);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onTutorialClick(int position) {
        // Ignores positions outside the list, such as the -1 a row reports before it has been
        // bound.
        if (position >= 0 && position < tutorials.size())
        {
            String url = tutorials.get(position).url;
            // ACTION_VIEW with the parsed URL lets the system pick an app that can open the video.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

}
