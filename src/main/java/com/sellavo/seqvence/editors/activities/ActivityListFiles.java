/*
 * Lists file names under a directory given by the intent's path extra and returns the chosen
 * file's full path to the caller. A DirectoryListTask started in every onResume loads the listing,
 * and showFiles stores the names and fills the list. Tapping a valid row sets RESULT_OK with a
 * path extra and finishes the activity.
 */
package com.sellavo.seqvence.editors.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import co.seqvence.seqvence2.free.R;

import java.io.File;

public class ActivityListFiles extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Backs the adapter. onItemClick maps row positions back to names through this array and does
     * nothing while it is null.
     */
    private String[] files;
    private String path = "aaa";

    protected void showFiles(String[] files) {
        this.files = files;
        ArrayAdapter<String> adapt = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, files);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapt);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_files);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        ListView lv = findViewById(R.id.listView);
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(this);

        // Overwrites the field's default. getExtras is dereferenced directly, so the launching
        // intent must carry extras.
        path = getIntent().getExtras().getString("path");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (files != null && position >= 0 && position < files.length) {
            Intent data = new Intent();
            // Joins the directory and the name with the platform separator. For example, path
            // songs and name kick.wav give songs/kick.wav.
            data.putExtra("path", path + File.separator + files[position]);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This reruns on each return to the foreground, so the list reflects the directory's
        // current contents.
        new DirectoryListTask(this).execute(path);
    }
}
