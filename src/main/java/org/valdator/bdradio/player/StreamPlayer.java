/*
 * Moves the session's playback state along one path per uri: onPlayFromUri resets the MediaPlayer,
 * starts an asynchronous prepare and reports BUFFERING. The MediaPlayer's listeners then report
 * PLAYING once prepared, ERROR on failure or STOPPED at the end, and controllers observe only
 * those states. Each new uri replaces the one before it.
 */
package org.valdator.bdradio.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.IOException;

import timber.log.Timber;

/**
 * The app's one player: a media session whose callback plays a stream uri with MediaPlayer and
 * publishes what the player does as the session's playback state. RadioApplication keeps it for
 * the life of the process, and every screen takes its controller.
 */
public final class StreamPlayer extends MediaSessionCompat.Callback {
  private final Context context;
  private final MediaSessionCompat session;
  private final MediaPlayer player = new MediaPlayer();

  public StreamPlayer(Context context) {
    this.context = context;
    session = new MediaSessionCompat(context, "StreamPlayer");
    session.setCallback(this);
    session.setActive(true);
    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts only here, after the asynchronous prepare has finished.
        mediaPlayer.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
      }
    });
    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Timber.w("Player error %d, %d", what, extra);
        setState(PlaybackStateCompat.STATE_ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener, which would turn ERROR into STOPPED.
        return true;
      }
    });
    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mediaPlayer) {
        setState(PlaybackStateCompat.STATE_STOPPED);
      }
    });
  }

  public MediaControllerCompat getController() {
    return session.getController();
  }

  @Override
  public void onPlayFromUri(Uri uri, Bundle extras) {
    // setDataSource is valid only in the idle state. reset returns the player there from any
    // state, so a second uri cleanly replaces whatever was playing.
    player.reset();
    try {
      player.setDataSource(context, uri);
      player.prepareAsync();
      setState(PlaybackStateCompat.STATE_BUFFERING);
    } catch (IOException e) {
      Timber.e(e);
      setState(PlaybackStateCompat.STATE_ERROR);
    }
  }

  private void setState(int state) {
    // A live stream has no position, so the position is marked unknown and the speed is left at
    // normal, 1.
    session.setPlaybackState(new PlaybackStateCompat.Builder()
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f).build());
  }
}
