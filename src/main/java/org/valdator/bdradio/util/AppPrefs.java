package org.valdator.bdradio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import timber.log.Timber;

/**
 * The app's preferences, kept in its SharedPreferences, and the helpers that go with them.
 */
public final class AppPrefs {
  public static final AppPrefs INSTANCE = new AppPrefs();

  /**
   * The storage permission applies below Android 10 only. From then on the app writes to its own
   * external files folder, which needs none.
   */
  public static boolean needsStoragePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

  private static final String KEY_OLD_RECORDINGS_COPIED = "old_recordings_copied";

  private AppPrefs() {
  }

  /**
   * True when the process's default locale, which Locale.setDefault changes, is not the system's.
   */
  public static boolean shouldWrapContext() {
    return !Locale.getDefault().equals(Resources.getSystem().getConfiguration().getLocales().get(0));
  }

  /**
   * Returns a context whose resources resolve in the process's default locale.
   */
  public static Context wrapContext(Context base) {
    Configuration config = new Configuration(base.getResources().getConfiguration());
    config.setLocale(Locale.getDefault());
    return base.createConfigurationContext(config);
  }

  public boolean areOldRecordingsCopied(Context context) {
    return prefs(context).getBoolean(KEY_OLD_RECORDINGS_COPIED, false);
  }

  public void setOldRecordingsCopied(Context context, boolean copied) {
    prefs(context).edit().putBoolean(KEY_OLD_RECORDINGS_COPIED, copied).apply();
  }

  /**
   * Copies source over target. A failure is logged, and the target may then be incomplete.
   */
  public void copyFile(File source, File target) {
    try (InputStream in = new FileInputStream(source);
         OutputStream out = new FileOutputStream(target)) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
    } catch (IOException e) {
      Timber.e(e);
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
  }
}
