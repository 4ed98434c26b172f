package org.valdator.bdradio.activity.phone;

import android.net.Uri;
import android.os.Bundle;

import org.valdator.bdradio.RadioApplication;
import org.valdator.bdradio.nepaliradio.R;

/**
 * The launcher. It plays the stream uri that it is started with, the intent's data.
 */
public class MusicPlayerActivity extends BaseRecordingActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    setUpToolbar();
    Uri stream = getIntent().getData();
    if (savedInstanceState == null && stream != null) {
      // The player lives in this process, so its session callback is called directly.
      ((RadioApplication) getApplication()).getPlayer().onPlayFromUri(stream, null);
    }
  }
}
