/*
 * A directory picker screen that lists only the subdirectories of the current folder. The user
 * moves down by tapping a row, up with the first row or the up button, and back to a default
 * folder with the home button, then confirms the choice with the menu check action. currentPath is
 * set in onCreate from saved preferences before any view exists. The list is first filled in
 * onResume, after onCreateView has found the list view. Tapping a row or going up changes
 * currentPath only after loadDirectory succeeds, so an unreadable folder leaves the screen where
 * it was.
 */
package com.sellavo.seqvence.editors.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.seqvence.seqvence2.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QuickDirBrowserFragment extends android.support.v4.app.Fragment implements AdapterView.OnItemClickListener, View.OnClickListener
{

    private String currentPath;
    private ListView listView;
    /**
     * Names shown in the list, with ".." at index 0 after each successful load; list positions
     * index into it directly.
     */
    private List<String> entries=new ArrayList<String>();
    private TextView locationText;

    /**
     * Prefers the public Downloads folder, then Documents, and falls back to "/" if neither
     * exists.
     */
    private String defaultDirectory() {
        String result="/";
        File file=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (file.exists())
        {
            result=file.getAbsolutePath();
        }
        else {
            file=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            if (file.exists())
            {
                result=file.getAbsolutePath();
            }
        }
        return result;
    }

    public QuickDirBrowserFragment()
    {

    }

    /**
     * Moves only if both the current and the parent folder exist and the parent can be listed. At
     * the root, getParentFile is null and nothing happens.
     */
    private void goUp() {
        File file=new File(currentPath);
        if (file.exists()) {
            file=file.getParentFile();
            if (file!=null && file.exists()) {
                String newPath=file.getAbsolutePath();
                if (loadDirectory(newPath)) {
                    currentPath=newPath;
                    locationText.setText(currentPath);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // reload entries
        loadDirectory(currentPath);
        locationText.setText(currentPath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        String lastPath=defaultDirectory();
        SharedPreferences preferences=getActivity().getPreferences(Context.MODE_PRIVATE);
        // The last confirmed folder, saved per activity, takes precedence over the default
        // directory.
        currentPath=preferences.getString("lastPath", lastPath);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_quick_dir_browser, container, false);

        listView=(ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        locationText=(TextView)view.findViewById(R.id.textCurrentLocation);
        View button=view.findViewById(R.id.btnUp);
        // The up and home buttons may be absent from the layout, so each is wired only if found.
        if (button!=null) button.setOnClickListener(this);
        button=view.findViewById(R.id.btnHome);
        if (button!=null) button.setOnClickListener(this);

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_quick_browser_options, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_check:
                File file=new File(currentPath);
                // Acts only if the folder still exists. It saves the folder as lastPath, returns
                // it together with the channel from the fragment arguments as an OK result, and
                // finishes the activity. The arguments must therefore be set.
                if (file.exists()) {
                    SharedPreferences preferences=getActivity().getPreferences(Context.MODE_PRIVATE);
                    preferences.edit().putString("lastPath", currentPath).commit();

                    int channel=getArguments().getInt("channel");

                    Intent intent=new Intent();
                    intent.putExtra("path", currentPath);
                    intent.putExtra("channel", channel);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
                break;
        }
        // Every menu item is reported as handled, including unmatched ones.
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnHome:
                // Home sets currentPath before loading, so the path changes even if the default
                // folder cannot be listed.
                currentPath=defaultDirectory();
                loadDirectory(currentPath);
                locationText.setText(currentPath);
                break;
            case R.id.btnUp:
                goUp();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is the ".." entry that loadDirectory inserts first, so it maps to goUp.
        if (0==position) {
            goUp();
        }
        else if (position < entries.size()) {
            String dirName=entries.get(position);
            // Example: tapping "Kits" while in /sdcard/Music moves to /sdcard/Music/Kits, provided
            // it exists and can be listed.
            String newPath=currentPath+File.separator+dirName;
            File file=new File(newPath);
            if (file.exists()) {
                if (loadDirectory(newPath)) {
                    currentPath=newPath;
                    locationText.setText(currentPath);
                }
            }
        }
    }

    /**
     * listFiles returns null for a missing or unreadable folder; in that case the old entries and
     * adapter are kept and false is returned. Otherwise only subdirectories are kept, in listFiles
     * order, with ".." put first.
     */
    private boolean loadDirectory(String path) {
        boolean success=false;
        File directory=new File(path);
        File[] dirList=directory.listFiles();
        if (null!=dirList) {
            entries= new ArrayList<String>();
            for (int i = 0; i < dirList.length; i++) {
                if (dirList[i].isDirectory()) entries.add(dirList[i].getName());
            }
            entries.add(0, "..");
            DirectoryAdapter adapter = new DirectoryAdapter(getActivity(), entries);
            listView.setAdapter(adapter);
            success=true;
        }
        return success;
    }

}
