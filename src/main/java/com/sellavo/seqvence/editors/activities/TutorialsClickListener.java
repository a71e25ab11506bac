/*
 * A click listener that opens the tutorials screen from the main activity.
 */
package com.sellavo.seqvence.editors.activities;

import android.content.Intent;
import android.view.View;

class TutorialsClickListener implements View.OnClickListener {

  final MainActivityBase activity;

  TutorialsClickListener(MainActivityBase activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    Intent tute = new Intent(activity, ActivityTutorials.class);
    activity.startActivity(tute);
  }
}
