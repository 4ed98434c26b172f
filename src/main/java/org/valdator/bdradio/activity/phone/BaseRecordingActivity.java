/*
 * Base activity for the app's screens: it sets up a toolbar and an optional navigation drawer, and
 * runs a toolbar menu for audio recording, a sleep timer and sharing, plus Cast button setup and a
 * one-time copy of old recordings. Subclasses must call setUpToolbar by the end of their onCreate,
 * or onStart throws. Recording goes from the menu item through a permission check (request codes
 * 1003 or 1002) into startRecording, and stops through stopRecording and releaseRecorder, which
 * onStop also calls. Those steps share isRecording, mediaRecorder, recordingName and
 * recordMenuItem. A drawer tap only stores its item id; navigation happens once the drawer has
 * finished closing.
 */
package org.valdator.bdradio.activity.phone;

import android.app.ActivityOptions;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.objectbox.Box;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

import org.valdator.bdradio.RadioApplication;
import org.valdator.bdradio.dialog.TimerDialogFragment;
import org.valdator.bdradio.util.AppPrefs;
import org.valdator.bdradio.util.DbProvider;
import org.valdator.bdradio.model.Recording;
import org.valdator.bdradio.nepaliradio.R;

public abstract class BaseRecordingActivity extends AppCompatActivity {
  /**
   * Used when AppPrefs.needsStoragePermission is set (request code 1003) and as the gate for
   * copying old recordings in onCreate.
   */
  private static String[] recordingPermissions = new String[]{
          "android.permission.RECORD_AUDIO",
          "android.permission.WRITE_EXTERNAL_STORAGE"};
  /**
   * Requested alone, with code 1002, when storage permission is not needed.
   */
  private static String[] audioPermissions =
          new String[]{"android.permission.RECORD_AUDIO"};

  private Toolbar toolbar;
  private DrawerLayout drawerLayout;
  /**
   * Set only as the last step of setUpToolbar; onStart throws while it is false.
   */
  private boolean toolbarInitialized;
  private ActionBarDrawerToggle drawerToggle;

  /**
   * Each file made by createRecordingFile or createMigratedFile gets one Recording entity put into
   * this box.
   */
  private final Box<Recording> recordingBox;

  /**
   * A value of -1 means no drawer item has been chosen. onDrawerClosed does nothing for any
   * negative value.
   */
  private int selectedDrawerItemId = -1;
  /**
   * Assigned only when castContext is non-null. It is the anchor for the Cast introductory
   * overlay.
   */
  private MenuItem castMenuItem;
  private CastContext castContext;
  private MenuItem recordMenuItem;
  /**
   * Becomes true only after prepare and start both succeed. stopRecording, releaseRecorder and the
   * menu toggle set it back to false.
   */
  public boolean isRecording;
  /**
   * Non-null from startRecording until releaseRecorder nulls it.
   */
  private MediaRecorder mediaRecorder;
  /**
   * Name of the file last made by createRecordingFile. stopRecording shows it in its toast, and
   * nothing clears it.
   */
  private String recordingName;
  /**
   * The running sleep timer thread. startSleepTimer replaces it and cancelTimer clears it.
   */
  private Thread timerThread;


  @Override protected void attachBaseContext(Context newBase) {
    // The activity's resources and configuration come from whichever context is passed to super
    // here, so AppPrefs decides whether a wrapped context is used.
    newBase = AppPrefs.shouldWrapContext() ? AppPrefs.wrapContext(newBase) : newBase;
    super.attachBaseContext(newBase);
  }


  public BaseRecordingActivity() {
    // The box is fetched during construction, before onCreate, so the BoxStore in
    // DbProvider.Holder must already exist when any subclass is created.
    recordingBox = DbProvider.Holder.getBoxStore().boxFor(Recording.class);
  }

  /**
   * The layout must contain R.id.toolbar. R.id.drawer_layout is optional, but if it is present,
   * R.id.nav_view is required. Call this after setContentView and before onStart.
   */
  protected final void setUpToolbar() {
    toolbar = findViewById(R.id.toolbar);

    if (toolbar == null) {
      throw new IllegalStateException("Layout is required to include a Toolbar with id 'toolbar'");
    }

    // showCastIntroOverlay searches this toolbar menu for the media route item.
    toolbar.inflateMenu(R.menu.main);

    drawerLayout = findViewById(R.id.drawer_layout);

    if (drawerLayout != null) {
      NavigationView navView = findViewById(R.id.nav_view);

      if (navView == null) {
        throw new IllegalStateException("Layout requires a NavigationView " +
                "with id 'nav_view'");
      }

      // drawerToggle exists only for layouts with a drawer, so every later use checks it for null.
      drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
              toolbar, R.string.open_content_drawer, R.string.close_content_drawer);

      drawerLayout.addDrawerListener(drawerListener);

      setupNavigationView(navView);
      // The action bar must be set before updateNavigationState, which reads getSupportActionBar.
      setSupportActionBar(toolbar);
      updateNavigationState();
    } else {
      setSupportActionBar(toolbar);
    }
    toolbarInitialized = true;
  }

  /**
   * listFiles returns null when the path is not a readable directory, and then nothing is copied.
   * Only .3gp files at the top level are copied; subfolders are skipped, not searched. The source
   * files are left in place.
   */
  private final void copyLegacyRecordings(File directory) {
    File[] files = directory.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory() || !file.getName().endsWith(".3gp")) {
        continue;
      }
      // The new file and its entity are created before copyFile runs, so each copied file has a
      // database row.
      File migratedFile = createMigratedFile(file.getName());
      AppPrefs.INSTANCE.copyFile(file, migratedFile);
    }
  }

  private final File createRecordingFile() {
    try {
      // Locale.UK keeps the digits of the stamp fixed whatever the device locale is.
      String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK))
              .format(new Date());
      File recordingsDir = getExternalFilesDir("Recordings");
      // With a null directory, createTempFile would fall back to the system temp directory, so a
      // null here becomes an exception instead.
      if (recordingsDir == null) {
        throw new NullPointerException();
      }
      // createTempFile inserts a unique part, so two recordings started in the same second still
      // get distinct files. The name is "Record_", the stamp, "_", the unique part and ".3gp". The
      // file exists, empty, before the recorder writes to it.
      final File recordingFile = File.createTempFile("Record_" + timeStamp + '_', ".3gp", recordingsDir);
      this.recordingName = recordingFile.getName();

      String name = recordingFile.getName();
      String absolutePath = recordingFile.getAbsolutePath();
      // The entity keeps the file name, a content URI from FileProvider under the authority string
      // resource, and the absolute path. getUriForFile needs the provider's paths to cover this
      // directory.
      recordingBox.put(new Recording(
              name, FileProvider.getUriForFile(this,
              this.getString(R.string.authority), recordingFile).toString(), absolutePath));
      Timber.d("Recording path: " + recordingFile.getAbsolutePath());
      return recordingFile;
    } catch (IOException e) {
      // Rethrows the IOException unchecked, so this method needs no throws clause.
      throw sneakyThrow(e);
    }
  }


  /**
   * Like createRecordingFile, but the prefix includes the old name, and the entity is named after
   * the old file. For example, old.3gp gives a file "Record_old.3gp_" plus a unique part plus
   * ".3gp", with the entity named old.3gp. recordingName is not changed.
   */
  private final File createMigratedFile(String oldRecFileName) {
    try {
      File recordingsDir = getExternalFilesDir("Recordings");
      if (recordingsDir == null) {
        throw new NullPointerException();
      }

      File recordingFile = File.createTempFile("Record_" + oldRecFileName + '_', ".3gp", recordingsDir);

      String absolutePath = recordingFile.getAbsolutePath();
      recordingBox.put(new Recording(
              oldRecFileName, FileProvider.getUriForFile(this,
              this.getString(R.string.authority), recordingFile).toString(), absolutePath));
      Timber.d("Recording path: " + recordingFile.getAbsolutePath());
      return recordingFile;
    } catch (IOException e) {
      throw sneakyThrow(e);
    }
  }


  /**
   * True only when every listed permission is PERMISSION_GRANTED by checkSelfPermission.
   */
  private final boolean hasRecordPermissions() {
    String[] permissions = recordingPermissions;
    int count = permissions.length;

    for (int i = 0; i < count; ++i) {
      String permission = permissions[i];
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }

    return true;
  }

  /**
   * Same loop as hasRecordPermissions, but it checks only RECORD_AUDIO.
   */
  private final boolean hasAudioPermission() {
    String[] permissions = audioPermissions;
    int count = permissions.length;

    for (int i = 0; i < count; ++i) {
      String permission = permissions[i];
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }

    return true;
  }


  private final void setupNavigationView(NavigationView navView) {
    // A tap only records the id and closes the drawer. The actual navigation runs in
    // drawerListener.onDrawerClosed after the drawer has closed.
    navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
      @Override
      public final boolean onNavigationItemSelected(MenuItem menuItem) {
        menuItem.setChecked(true);
        BaseRecordingActivity.this.selectedDrawerItemId = menuItem.getItemId();
        BaseRecordingActivity.this.drawerLayout.closeDrawers();
        return true;
      }
    });
    int checkedItemId;
    // isAssignableFrom lets subclasses of these screens highlight the same item. A screen matching
    // none of the four returns without checking any item.
    if (MusicPlayerActivity.class.isAssignableFrom(this.getClass())) {
      checkedItemId = R.id.navigation_allmusic;
    } else if (AboutActivity.class.isAssignableFrom(this.getClass())) {
      checkedItemId = R.id.navigation_about;
    } else if (RecordListActivity.class.isAssignableFrom(this.getClass())) {
      checkedItemId = R.id.navigation_recordings;
    } else {
      if (!SettingsActivity.class.isAssignableFrom(this.getClass())) {
        return;
      }

      checkedItemId = R.id.navigation_settings;
    }

    navView.setCheckedItem(checkedItemId);
  }

  private final void shareApp() {
    // A plain text share whose subject and text come from string resources, offered through a
    // chooser.
    Intent shareIntent = new Intent("android.intent.action.SEND");
    shareIntent.setType("text/plain");
    shareIntent.putExtra("android.intent.extra.SUBJECT", this.getString(R.string.app_promo));
    shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.app_url));

    try {
      this.startActivity(Intent.createChooser(shareIntent, this.getString(R.string.share_bangla_radio)));
    } catch (ActivityNotFoundException e) {
      Timber.i("ActivityNotFoundException for shareIntent");
    }

  }

  private final void showCastIntroOverlay() {
    Menu menu = this.toolbar.getMenu();
    // The overlay is shown only when the toolbar menu has the media route item and its action view
    // is a MediaRouteButton.
    if (menu.findItem(R.id.media_route_menu_item) != null) {
      MenuItem mediaRouteItem = menu.findItem(R.id.media_route_menu_item);
      View actionView = mediaRouteItem.getActionView();
      if (actionView != null && actionView instanceof MediaRouteButton) {
        IntroductoryOverlay.Builder builder = new IntroductoryOverlay.Builder(this, this.castMenuItem);
        builder.setTitleText(R.string.touch_to_cast);
        // setSingleTime lets the Cast framework show this overlay only once.
        builder.setSingleTime();
        IntroductoryOverlay intro = builder.build();
        intro.show();
      }
    }

  }

  private final void startRecording() {
    FirebaseAnalytics.getInstance(this).logEvent("record_start",
            null);
    // The controller is the one set in onCreate. A null playback state leaves the code at 0, which
    // is not STATE_PLAYING, so recording is refused.
    MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
    int playbackStateCode = 0;
    PlaybackStateCompat playbackState = controller.getPlaybackState();
    if (playbackState != null) {
      playbackStateCode = playbackState.getState();
    }

    // Recording is only possible while a stream is playing
    if (playbackStateCode == PlaybackStateCompat.STATE_PLAYING) {
      this.mediaRecorder = new MediaRecorder();
      // MediaRecorder needs this order: audio source, then output format, then output file and
      // encoder, then prepare and start.
      mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
      // The output file and its Recording entity are created here, before prepare runs.
      mediaRecorder.setOutputFile(createRecordingFile().getAbsolutePath());
      mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
      // On a recorder error, releaseRecorder clears isRecording and frees the recorder.
      mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
        @Override
        public final void onError(MediaRecorder recorder, int what, int extra) {
          BaseRecordingActivity.this.releaseRecorder();
        }
      });

      try {
        mediaRecorder.prepare();
        mediaRecorder.start();

        // Set only once start has returned without throwing.
        isRecording = true;
        Toast.makeText(this.getApplicationContext(),
                R.string.toast_recording_started, Toast.LENGTH_SHORT).show();
        // recordMenuItem stays null until onCreateOptionsMenu has run, so the icon swap is skipped
        // before then.
        if (recordMenuItem != null) {
          recordMenuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_fiber_smart_record_on_24dp));
          recordMenuItem.setTitle(R.string.stop_recording);
        }
      } catch (IOException | IllegalStateException e) {
        Timber.e(e);
        // After a failed prepare or start, the recorder is freed and isRecording stays false.
        this.releaseRecorder();
      }

    } else {
      Toast.makeText(this.getApplicationContext(),
              R.string.start_play_before_record, Toast.LENGTH_SHORT).show();
      // stopRecording skips stop() while mediaRecorder is null, but it still logs a stop event and
      // resets the menu item.
      this.stopRecording();
      this.releaseRecorder();
    }
  }

  /**
   * Reads the framework FragmentManager back stack, not the support one. With 0 entries the drawer
   * indicator shows. With 1 or more, rootFragment is false, so the indicator is off and the up
   * arrow is on.
   */
  protected final void updateNavigationState() {
    if (drawerToggle == null) {
      return;
    }
    FragmentManager fragmentManager = getFragmentManager();
    boolean rootFragment = fragmentManager.getBackStackEntryCount() == 0;

    drawerToggle.setDrawerIndicatorEnabled(rootFragment);
    if (getSupportActionBar() != null) {
      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(!rootFragment);
      actionBar.setDisplayShowHomeEnabled(!rootFragment);
      actionBar.setHomeButtonEnabled(!rootFragment);
    }

    if (rootFragment) {
      // syncState matches the indicator to the drawer's current open or closed state.
      drawerToggle.syncState();
    }

  }

  /**
   * Back first closes an open drawer, then pops the framework fragment back stack, and only when
   * that stack is empty falls through to the default behaviour.
   */
  public void onBackPressed() {
    if (drawerLayout != null) {
      if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
        drawerLayout.closeDrawers();
        return;
      }
    }

    FragmentManager fragmentManager = this.getFragmentManager();
    if (fragmentManager.getBackStackEntryCount() > 0) {
      fragmentManager.popBackStack();
    } else {
      super.onBackPressed();
    }
  }


  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (drawerToggle != null) {
      // Forwarded so the toggle can adapt to the new configuration.
      drawerToggle.onConfigurationChanged(newConfig);
    }

  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Every screen controls the app's one player, so the Record item can see what is playing.
    MediaControllerCompat.setMediaController(this,
            ((RadioApplication) getApplication()).getPlayer().getController());
    File legacyDir;
    // If this check does not return SUCCESS, castContext stays null. Menu setup, onPause and
    // onResume all check for that.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
      // Set only when the check above succeeds.
      castContext = CastContext.getSharedInstance(this);
    }

    // Move recordings from the old storage location once
    if (hasRecordPermissions() && !AppPrefs.INSTANCE.areOldRecordingsCopied(this)) {

      // When external storage is mounted, the old folder sits under the external storage root;
      // otherwise it sits under the app's internal files directory. Both use the recording_path
      // string as the suffix.
      legacyDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
              (new File(Environment.getExternalStorageDirectory().toString() + this.getString(R.string.recording_path))) :
              (new File(this.getFilesDir().toString() + this.getString(R.string.recording_path)));
      copyLegacyRecordings(legacyDir);
      // The flag is set even if the folder could not be listed, so the copy is not tried again.
      AppPrefs.INSTANCE.setOldRecordingsCopied(this, true);
      Timber.d("Copying old recordings complete");
      FirebaseAnalytics.getInstance(this).logEvent("old_recs_copied",
              null);
      // Everything after this point only logs, so returning here skips nothing but messages.
      return;
    }
    if (!hasRecordPermissions()) {
      Timber.d("LegacyRecordingPermissions NOT Granted");
      return;
    }
    if (AppPrefs.INSTANCE.areOldRecordingsCopied(this)) {
      Timber.d("OldRecordings already Transferred");
    }
  }

  /**
   * The Cast button is wired only when castContext exists. The recording item is kept so
   * startRecording and stopRecording can change its icon and title.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    this.getMenuInflater().inflate(R.menu.main, menu);
    if (this.castContext != null) {
      this.castMenuItem = CastButtonFactory.setUpMediaRouteButton(this.getApplicationContext(), menu, R.id.media_route_menu_item);
    }

    this.recordMenuItem = menu.findItem(R.id.menuRecordings);
    return true;
  }


  public boolean onOptionsItemSelected(MenuItem item) {
    // The toggle handles the drawer indicator tap first. Every other item falls through to the
    // cases below.
    if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }

    Bundle menuBundle = new Bundle();
    if (item.getItemId() == android.R.id.home) {
      // The up arrow, shown when the back stack is not empty, behaves exactly like Back.
      this.onBackPressed();
      return true;
    } else {
      if (item.getItemId() == R.id.menuRecordings) {
        menuBundle.putString("menu_title", "record");
        if (isRecording) {
          // Cleared before stopping, so the next tap takes the start path even if stop fails.
          isRecording = false;
          stopRecording();
          releaseRecorder();
        } else if (AppPrefs.needsStoragePermission) {

          if (!hasRecordPermissions()) {
            // onRequestPermissionsResult handles the answer and starts recording there if
            // permission was granted.
            ActivityCompat.requestPermissions(this, recordingPermissions, 1003);

          } else {
            this.startRecording();
          }
        } else if (!hasAudioPermission()) {
          ActivityCompat.requestPermissions(this, audioPermissions, 1002);

        } else {
          startRecording();
        }
      } else if (item.getItemId() == R.id.menuTimer) {
        menuBundle.putString("menu_title", "sleepTimer");


        // Looking up the tag first stops repeated taps from stacking timer dialogs.
        if (getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_TIMER") == null) {
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

          transaction.add(new TimerDialogFragment(), "TAG_DIALOG_TIMER");
          transaction.commit();
        }
      } else if (item.getItemId() == R.id.menuShare) {
        menuBundle.putString("menu_title", "share");
        shareApp();
      }

      // Logged for every item that reaches this point. Items other than the three known ones send
      // an empty bundle.
      FirebaseAnalytics.getInstance(this).logEvent("menu_click", menuBundle);

      return super.onOptionsItemSelected(item);
    }
  }

  public void onPause() {
    super.onPause();
    // Removed here and added in onResume, so Cast state and back stack callbacks arrive only while
    // the activity is resumed.
    if (this.castContext != null) {
      this.castContext.removeCastStateListener(this.castStateListener);
    }

    this.getFragmentManager().removeOnBackStackChangedListener(this.backStackListener);
  }

  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Runs after state restore so the indicator matches the drawer's restored state.
    if (this.drawerToggle != null) {
      this.drawerToggle.syncState();
    }
  }

  /**
   * Permission is checked again rather than reading grantResults. The codes match those used in
   * onOptionsItemSelected, and any other code is ignored. A grant leads straight to
   * startRecording, which still requires playback to be running.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    FirebaseAnalytics analytics;
    String eventName;
    if (requestCode == 1003) {
      if (hasRecordPermissions()) {
        this.startRecording();
        analytics = FirebaseAnalytics.getInstance(this);
        eventName = "rec_legacy_perm_granted";
      } else {
        Toast.makeText(this, this.getString(R.string.request_record_permission), Toast.LENGTH_LONG).show();
        analytics = FirebaseAnalytics.getInstance(this);
        eventName = "rec_legacy_perm_denied";
      }

      analytics.logEvent(eventName, null);
    } else if (requestCode == 1002) {
      if (hasAudioPermission()) {
        this.startRecording();
        analytics = FirebaseAnalytics.getInstance(this);
        eventName = "rec_perm_granted";
      } else {
        Toast.makeText(this, this.getString(R.string.request_record_permission), Toast.LENGTH_LONG).show();
        analytics = FirebaseAnalytics.getInstance(this);
        eventName = "rec_perm_denied";
      }

      analytics.logEvent(eventName, null);
    }

  }

  public void onResume() {
    super.onResume();
    if (this.castContext != null) {
      this.castContext.addCastStateListener(this.castStateListener);
    }

    this.getFragmentManager().addOnBackStackChangedListener(this.backStackListener);
  }

  protected void onStart() {
    super.onStart();
    // Enforces the order rule from setUpToolbar: a subclass that never calls it fails here.
    if (!this.toolbarInitialized) {
      throw new IllegalStateException("You must run setUpToolbar at the end of your onCreate method");
    }
  }

  protected void onStop() {
    super.onStop();
    // Recording ends whenever the activity is no longer visible, which includes leaving through
    // the drawer.
    if (this.isRecording) {
      stopRecording();
      this.releaseRecorder();
    }

  }

  public void setTitle(int titleId) {
    super.setTitle(titleId);
    // toolbar is set only by setUpToolbar, so both setTitle overloads must be called after it.
    this.toolbar.setTitle(titleId);
  }

  public void setTitle(CharSequence title) {
    super.setTitle(title);
    this.toolbar.setTitle(title);
  }

  /**
   * Can be called repeatedly: once mediaRecorder is null, it only clears isRecording. reset comes
   * before release, and the field is nulled so stopRecording skips stop().
   */
  public final void releaseRecorder() {
    isRecording = false;
    if (this.mediaRecorder != null) {
      this.mediaRecorder.reset();
      this.mediaRecorder.release();
      this.mediaRecorder = null;
    }
  }

  /**
   * Starting a timer interrupts any earlier one, so only one countdown is pending at a time.
   */
  public final void startSleepTimer(final int minutes) {
    if (this.timerThread != null) {
      Timber.i("Timer was running, going to cancel it and setting a new timer with " + minutes + " minutes");

      this.timerThread.interrupt();
      this.timerThread = null;
    }

    Thread thread = new Thread(new Runnable() {
      @Override
      public final void run() {
        try {
          Timber.d("Timer started for: %s", minutes);
          // The product minutes * 60 is computed as an int, then widened, then multiplied by 1000.
          // For example, 30 minutes gives 1800 s, or 1,800,000 ms. Afterwards the activity is
          // finished and the whole process is killed.
          Thread.sleep((long) (minutes * 60) * 1000);
          BaseRecordingActivity.this.finish();
          Process.killProcess(Process.myPid());
        } catch (InterruptedException e) {
          // An interrupt during sleep lands here, so a cancelled timer ends without finishing the
          // activity.
          Timber.i("Timer thread is interrupted and cancelled");
        }

      }
    });
    this.timerThread = thread;
    thread.start();
    Toast.makeText(this, this.getString(R.string.toast_set_timer, String.valueOf(minutes)), Toast.LENGTH_SHORT).show();
  }

  public final void cancelTimer() {
    Thread thread = this.timerThread;
    if (thread != null) {
      // A thread that has already ended is left in the field, and no cancel toast is shown.
      if (thread.isAlive()) {
        Timber.d("Time was running. Going to CANCEL timer");
        thread.interrupt();
        this.timerThread = null;
        Toast.makeText(this,
                this.getString(R.string.toast_cancel_timer), Toast.LENGTH_SHORT).show();
      }
    }
  }

  public final void stopRecording() {
    Bundle recBundle = new Bundle();
    recBundle.putString("rec_status", "record_stop");
    FirebaseAnalytics.getInstance(this).logEvent("record_stop", recBundle);
    isRecording = false;
    if (recordMenuItem != null) {
      recordMenuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_fiber_smart_record_stop_24dp));
      recordMenuItem.setTitle(R.string.menu_record);
    }

    try {
      // stop throws IllegalStateException when the recorder is not recording. That is caught and
      // logged, and the method goes on to show its toast. The recorder is not released here;
      // callers follow this with releaseRecorder.
      if (this.mediaRecorder != null) {
        this.mediaRecorder.stop();
      }
    } catch (IllegalStateException e) {
      Timber.e(e);
    }

    // The toast names the last file created, which can be from an earlier recording.
    if (this.recordingName != null) {
      Toast.makeText(this.getApplicationContext(),
              this.getString(R.string.toast_recording_ended, this.recordingName), Toast.LENGTH_LONG).show();
    }

  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original checked exception is thrown unchanged.
    // The RuntimeException return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }

  /**
   * Forwards each callback to drawerToggle when it exists. Opening the drawer also sets the action
   * bar title to the app name.
   */
  private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
    @Override
    public void onDrawerOpened(View drawerView) {
      if (BaseRecordingActivity.this.drawerToggle != null) {
        BaseRecordingActivity.this.drawerToggle.onDrawerOpened(drawerView);
      }

      ActionBar actionBar = BaseRecordingActivity.this.getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle(BaseRecordingActivity.this.getString(R.string.app_name));
      }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
      Class targetActivity = null;
      if (BaseRecordingActivity.this.drawerToggle != null) {
        BaseRecordingActivity.this.drawerToggle.onDrawerClosed(drawerView);
      }

      // With no stored selection, closing the drawer changes nothing.
      if (BaseRecordingActivity.this.selectedDrawerItemId < 0) {
        return;
      }

      Bundle options = ActivityOptions.makeCustomAnimation(BaseRecordingActivity.this,
              R.anim.fade_in, R.anim.fade_out).toBundle();
      Bundle drawerClickBundle = new Bundle();
      String drawerItemName;

      // An id outside these four cases leaves targetActivity null. The click is still logged, with
      // an empty bundle, but nothing is started.
      switch(BaseRecordingActivity.this.selectedDrawerItemId) {
        case R.id.navigation_about:
          targetActivity = AboutActivity.class;
          drawerItemName = "about";
          drawerClickBundle.putString("drawer_item", drawerItemName);
          break;
        case R.id.navigation_allmusic:
          targetActivity = MusicPlayerActivity.class;
          drawerItemName = "channel_list";
          drawerClickBundle.putString("drawer_item", drawerItemName);
          break;
        case R.id.navigation_recordings:
          targetActivity = RecordListActivity.class;
          drawerItemName = "recording_list";
          drawerClickBundle.putString("drawer_item", drawerItemName);
          break;
        case R.id.navigation_settings:
          targetActivity = SettingsActivity.class;
          drawerItemName ="settings";
          drawerClickBundle.putString("drawer_item", drawerItemName);
          break;
      }

      FirebaseAnalytics.getInstance(BaseRecordingActivity.this).logEvent("drawer_item_click", drawerClickBundle);
      if (targetActivity != null) {
        BaseRecordingActivity.this.startActivity(new Intent(BaseRecordingActivity.this, targetActivity), options);
        // This screen is finished once the target starts, so drawer screens do not pile up.
        // Choosing the current screen's item opens a fresh copy of it.
        BaseRecordingActivity.this.finish();
      }

    }

    @Override
    public void onDrawerStateChanged(int newState) {
      if (BaseRecordingActivity.this.drawerToggle != null) {
        BaseRecordingActivity.this.drawerToggle.onDrawerStateChanged(newState);
      }

    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
      if (BaseRecordingActivity.this.drawerToggle != null) {
        BaseRecordingActivity.this.drawerToggle.onDrawerSlide(drawerView, slideOffset);
      }

    }
  };
  private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
    @Override
    public final void onBackStackChanged() {
      // Keeps the indicator and up arrow in step with the framework back stack depth.
      BaseRecordingActivity.this.updateNavigationState();
    }
  };
  private final CastStateListener castStateListener = new CastStateListener() {
    @Override
    public final void onCastStateChanged(int newState) {
      // For any state other than NO_DEVICES_AVAILABLE, the overlay check runs 1000 ms later on a
      // Handler bound to the calling thread's looper.
      if (newState != CastState.NO_DEVICES_AVAILABLE) {
        (new Handler()).postDelayed(new Runnable() {
          @Override
          public final void run() {
            // The overlay is attempted only while the Cast menu item is visible.
            if (BaseRecordingActivity.this.castMenuItem.isVisible()) {
              Timber.d("Cast Icon is visible");
              BaseRecordingActivity.this.showCastIntroOverlay();
            }

          }
        }, 1000);
      }

    }
  };
}
