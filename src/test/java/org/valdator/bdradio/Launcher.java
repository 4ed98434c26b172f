/*
 * Resolves the launcher class from the package's launch intent and, when -Dstream is set,
 * registers that uri with ShadowMediaPlayer so it can play. It builds and resumes the activity and
 * idles one second so the stream prepares. Then it prints the title, the menus and the playback
 * state, and draws the decor view into a PNG twice, once before and once after opening the drawer.
 */
package org.valdator.bdradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.valdator.bdradio.nepaliradio.R;

/**
 * The start, not a test (the normal test run leaves it out): launches the manifest's launcher
 * activity through its MAIN/LAUNCHER intent, with -Dstream=uri as the intent's data when given,
 * prints what the screen shows and writes pictures of it under target/, with the drawer
 * closed and open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The intent comes from the manifest's MAIN/LAUNCHER entry, so a change of launcher activity
    // is picked up without editing this class.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    String stream = System.getProperty("stream");
    // An empty -Dstream= counts as no stream, so no data is set and nothing plays.
    if (stream != null && !stream.isEmpty()) {
      Uri uri = Uri.parse(stream);
      // Robolectric's MediaPlayer plays only what it is told about: a live stream of unknown length.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
              new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 100));
      intent.setData(uri);
    }
    Class<? extends Activity> launcher =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup takes the activity through create, start, resume and visible, so its window is
    // attached before anything is drawn.
    Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
    // Runs queued work, including the 100 ms prepare. Its onPrepared callback publishes PLAYING
    // before the state is printed below.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    System.out.println("Screen: " + launcher.getSimpleName() + ", title: " + toolbar.getTitle());
    print("Toolbar menu", toolbar.getMenu());
    print("Drawer", ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu());
    if (stream != null && !stream.isEmpty()) {
      // The state is printed as PlaybackStateCompat's raw int constant.
      System.out.println("Playing " + stream + ", state "
              + MediaControllerCompat.getMediaController(activity).getPlaybackState().getState());
    }

    picture(activity, "target/launcher.png");
    ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
    // With animation off, the drawer is open at once. This idle lets the layout pass run before
    // the second picture.
    shadowOf(Looper.getMainLooper()).idle();
    picture(activity, "target/launcher-drawer.png");
  }

  private static void picture(Activity activity, String path) throws Exception {
    View screen = activity.getWindow().getDecorView();
    // The size comes from the decor view's last layout. A zero width or height makes createBitmap
    // throw IllegalArgumentException.
    Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    // The target folder must already exist, because FileOutputStream creates no directories. The
    // path is relative to the working directory.
    try (OutputStream out = new FileOutputStream(path)) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture of the screen: " + path);
  }

  private static void print(String label, Menu menu) {
    StringBuilder line = new StringBuilder(label + ":");
    for (int i = 0; i < menu.size(); i++) {
      // Builds one line such as "Drawer: A (checked), B, C (hidden)", with a comma before every
      // title except the first.
      line.append(i == 0 ? " " : ", ").append(menu.getItem(i).getTitle())
              .append(menu.getItem(i).isChecked() ? " (checked)" : "")
              .append(menu.getItem(i).isVisible() ? "" : " (hidden)");
    }
    System.out.println(line);
  }
}
