/*
 * Shows the recordings screen by setting the shared activity_main layout and then calling the
 * inherited setUpToolbar on it.
 */
package org.valdator.bdradio.activity.phone;

import android.os.Bundle;

import org.valdator.bdradio.nepaliradio.R;

/**
 * The recordings screen, opened from the drawer.
 */
public class RecordListActivity extends BaseRecordingActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    setUpToolbar();
  }
}
