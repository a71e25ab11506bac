/*
 * A click listener that finishes the given ActivityNewApp on any click.
 */
package com.sellavo.seqvence.editors.activities;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

  final ActivityNewApp activity;

  FinishClickListener(ActivityNewApp activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.finish();
  }
}
