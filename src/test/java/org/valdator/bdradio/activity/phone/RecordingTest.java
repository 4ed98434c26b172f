/*
 * Drives MusicPlayerActivity's record toggle in Robolectric. Each test registers a fake 60-second
 * stream, launches the screen with or without it and taps the toolbar's record item. It then
 * checks the isRecording flag, the item title, the latest toast, the Recording rows in the
 * BoxStore and the files under the Recordings folder. Other tests cover the permission requests
 * and the one-time copy of recordings from the old shared folder.
 */
package org.valdator.bdradio.activity.phone;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import io.objectbox.Box;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.valdator.bdradio.model.Recording;
import org.valdator.bdradio.nepaliradio.R;
import org.valdator.bdradio.util.AppPrefs;
import org.valdator.bdradio.util.DbProvider;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
  /**
   * This uri is never fetched over the network: setUp registers it with ShadowMediaPlayer, which
   * serves it instead.
   */
  private static final Uri STREAM = Uri.parse("http://localhost/stream.mp3");
  private Application app;
  private Box<Recording> box;

  @Before
  public void setUp() throws ReflectiveOperationException {
    // FileProvider caches its roots for the life of the process, and Robolectric keeps its classes
    // across tests while each test gets new folders.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    app = RuntimeEnvironment.getApplication();
    // The store is built by RadioApplication.onCreate, which runs for each test's new application,
    // so each test starts with its own rows and files.
    box = DbProvider.Holder.getBoxStore().boxFor(Recording.class);
    // Duration is 60000 ms and the preparation delay is 100 ms, so the stream reaches PLAYING
    // within one idle and does not complete during a test.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, STREAM),
            new ShadowMediaPlayer.MediaInfo(60000, 100));
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private ActivityController<MusicPlayerActivity> launch(Uri stream) {
    // A null stream leaves the intent without data, so MusicPlayerActivity starts no playback.
    ActivityController<MusicPlayerActivity> controller = Robolectric.buildActivity(
            MusicPlayerActivity.class, new Intent(app, MusicPlayerActivity.class).setData(stream)).setup();
    idle();
    return controller;
  }

  private static MenuItem tapRecord(BaseRecordingActivity activity) {
    // The item with id menuRecordings is the record toggle. Its title flips between the start and
    // stop texts.
    MenuItem record = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuRecordings);
    activity.onOptionsItemSelected(record);
    idle();
    return record;
  }

  private String[] recordingFiles() {
    // list returns null when the folder does not exist or is not a directory, and that counts as
    // no files.
    String[] names = app.getExternalFilesDir("Recordings").list();
    return names == null ? new String[0] : names;
  }

  @Test
  public void recordsThePlayingStreamIntoOneFileAndRowEach() {
    // Granted up front so the tap records straight away instead of asking for permission.
    shadowOf(app).grantPermissions(RECORD_AUDIO);
    ActivityController<MusicPlayerActivity> controller = launch(STREAM);
    MusicPlayerActivity activity = controller.get();

    MenuItem record = tapRecord(activity);
    assertTrue(activity.isRecording);
    assertEquals(app.getString(R.string.stop_recording), record.getTitle());
    List<Recording> rows = box.getAll();
    assertEquals(1, rows.size());
    Recording row = rows.get(0);
    // The expected form is Record_, eight digits, an underscore, six digits, an underscore, one or
    // more digits, then .3gp. The name is also the failure message.
    assertTrue(row.name, row.name.matches("Record_\\d{8}_\\d{6}_\\d+\\.3gp"));
    assertEquals(new File(app.getExternalFilesDir("Recordings"), row.name).getAbsolutePath(), row.path);
    assertTrue(new File(row.path).isFile());
    // The uri is the FileProvider content uri under its recordings root and ends in the same file
    // name.
    assertEquals("content://org.valdator.bdradio.nepaliradio.fileprovider/recordings/" + row.name, row.uri);

    tapRecord(activity);
    assertFalse(activity.isRecording);
    assertEquals(app.getString(R.string.menu_record), record.getTitle());
    assertEquals(app.getString(R.string.toast_recording_ended, row.name), ShadowToast.getTextOfLatestToast());

    // A second recording, stopped by leaving the screen.
    tapRecord(activity);
    assertTrue(activity.isRecording);
    // Pausing and stopping the screen ends the recording without a tap, and its row and file are
    // still kept.
    controller.pause().stop();
    assertFalse(activity.isRecording);
    // Both recordings survive, so the second one did not overwrite the first.
    assertEquals(2, box.count());
    assertEquals(2, recordingFiles().length);
    String second = box.getAll().get(1).name;
    assertEquals(app.getString(R.string.toast_recording_ended, second), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void withNothingPlayingOnlyTheToastShows() {
    shadowOf(app).grantPermissions(RECORD_AUDIO);
    tapRecord(launch(null).get());
    assertEquals(app.getString(R.string.start_play_before_record), ShadowToast.getTextOfLatestToast());

    // A stream that cannot be opened leaves the player in its error state.
    Uri broken = Uri.parse("http://localhost/broken.mp3");
    // setDataSource then throws this IOException, which StreamPlayer catches and reports as
    // STATE_ERROR.
    ShadowMediaPlayer.addException(DataSource.toDataSource(app, broken), new IOException("unreachable"));
    MusicPlayerActivity activity = launch(broken).get();
    assertEquals(PlaybackStateCompat.STATE_ERROR,
            MediaControllerCompat.getMediaController(activity).getPlaybackState().getState());
    // Cleared so the next check sees a toast from this tap, not the one left over from the first
    // launch.
    ShadowToast.reset();
    tapRecord(activity);
    assertEquals(app.getString(R.string.start_play_before_record), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isRecording);
    assertEquals(0, box.count());
    // An error state counts as not playing, so no row and no file are made.
    assertEquals(0, recordingFiles().length);
  }

  @Test
  public void asksForThePermissionsItNeedsAndShowsARefusal() {
    MusicPlayerActivity activity = launch(STREAM).get();
    tapRecord(activity);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // 1002 is the request code for the recording permission alone, used when storage needs no
    // permission.
    assertEquals(1002, request.requestCode);
    assertArrayEquals(new String[]{RECORD_AUDIO}, request.requestedPermissions);
    // Answering PERMISSION_DENIED brings the request_record_permission toast, and no recording
    // starts.
    activity.onRequestPermissionsResult(1002, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED});
    assertEquals(app.getString(R.string.request_record_permission), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isRecording);

    // The flag is a public static, so the test can force the pre-Android-10 path. The finally
    // block restores false, which is its value on Android 10 and later, even when an assertion
    // fails.
    AppPrefs.needsStoragePermission = true;
    try {
      shadowOf(app).grantPermissions(RECORD_AUDIO);
      tapRecord(activity);
      request = shadowOf(activity).getLastRequestedPermission();
      // When storage also needs permission, both permissions are requested together under request
      // code 1003.
      assertEquals(1003, request.requestCode);
      assertArrayEquals(new String[]{RECORD_AUDIO, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
      shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
      // 0 is PERMISSION_GRANTED for both. With the grant already made in the shadow, recording
      // starts.
      activity.onRequestPermissionsResult(1003, request.requestedPermissions, new int[]{0, 0});
      assertTrue(activity.isRecording);
    } finally {
      AppPrefs.needsStoragePermission = false;
    }
  }

  @Test
  public void copiesOldRecordingsOnceWithARowEach() throws IOException {
    // The shared external storage must be mounted for the old folder to be usable.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File legacy = new File(Environment.getExternalStorageDirectory() + "/RadioRecordings");
    // Besides old.3gp, the folder holds a .txt file and a .3gp inside a subfolder. The single
    // expected row shows that neither of those is copied.
    assertTrue(new File(legacy, "sub").mkdirs());
    Files.write(new File(legacy, "old.3gp").toPath(), "sound".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(legacy, "note.txt").toPath(), new byte[1]);
    Files.write(new File(legacy, "sub/inner.3gp").toPath(), new byte[1]);
    shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);

    launch(null);
    List<Recording> rows = box.getAll();
    assertEquals(1, rows.size());
    assertEquals("old.3gp", rows.get(0).name);
    File copy = new File(rows.get(0).path);
    // The copy's file name starts with Record_ followed by the old name, while the row keeps the
    // old name itself.
    assertTrue(copy.getName(), copy.getName().startsWith("Record_old.3gp_"));
    assertEquals("sound", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    assertTrue(new File(legacy, "old.3gp").isFile());
    assertTrue(AppPrefs.INSTANCE.areOldRecordingsCopied(app));

    // A second launch finds the copied flag set and copies nothing, so there is still one row and
    // one file.
    launch(null);
    assertEquals(1, box.count());
    assertEquals(1, recordingFiles().length);
  }
}
