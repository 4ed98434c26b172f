package org.valdator.bdradio;

import android.app.Application;

import org.valdator.bdradio.player.StreamPlayer;
import org.valdator.bdradio.util.DbProvider;

import timber.log.Timber;

/**
 * Builds the BoxStore and the player before any activity is made. Both live as long as the
 * process.
 */
public class RadioApplication extends Application {
  private StreamPlayer player;

  @Override
  public void onCreate() {
    super.onCreate();
    Timber.plant(new Timber.DebugTree());
    DbProvider.Holder.init(this);
    player = new StreamPlayer(this);
  }

  public StreamPlayer getPlayer() {
    return player;
  }
}
