/*
 * Checks the drawer navigation shared by the four screens. Each screen shows the toolbar's four
 * action items and a four-item drawer with its own entry checked. Choosing an entry closes the
 * drawer before starting the next screen with a fade and finishing this one. Back and home act
 * according to the drawer and back-stack state, and resources follow the process's default locale.
 */
package org.valdator.bdradio.activity.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.valdator.bdradio.nepaliradio.R;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  private static void idle() {
    // Two seconds covers the drawer animations and any work the screens post.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  /** Runs the drawer's slide as drawn frames would: Robolectric draws none. */
  private static void slide(DrawerLayout drawer) {
    // 60 frames of 16 ms make 960 ms. Each computeScroll advances the drawer's settle by the time
    // that has passed.
    for (int frame = 0; frame < 60; frame++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      drawer.computeScroll();
    }
  }

  @Test
  public void eachScreenShowsToolbarAndDrawerWithItsOwnItemChecked() {
    // Screens and their drawer item ids are matched by index, so both arrays must stay in the same
    // order.
    Class<?>[] screens = {MusicPlayerActivity.class, RecordListActivity.class,
            SettingsActivity.class, AboutActivity.class};
    int[] items = {R.id.navigation_allmusic, R.id.navigation_recordings,
            R.id.navigation_settings, R.id.navigation_about};
    for (int i = 0; i < screens.length; i++) {
      BaseRecordingActivity activity = (BaseRecordingActivity) Robolectric
              .buildActivity(screens[i].asSubclass(BaseRecordingActivity.class)).setup().get();
      idle();
      Toolbar toolbar = activity.findViewById(R.id.toolbar);
      // The first screen, the launcher, shows the title Radio, and every other screen shows its
      // own activity title.
      assertEquals(i == 0 ? "Radio" : activity.getTitle(), toolbar.getTitle());
      Menu menu = toolbar.getMenu();
      for (int id : new int[]{R.id.menuRecordings, R.id.menuTimer, R.id.menuShare, R.id.media_route_menu_item}) {
        assertTrue(menu.findItem(id) != null);
      }
      Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
      assertEquals(4, drawer.size());
      for (int j = 0; j < drawer.size(); j++) {
        // Only the item at the screen's own index is checked. The screen's name labels any
        // failure.
        assertEquals(screens[i].getSimpleName(), j == i, drawer.getItem(j).isChecked());
      }
    }
  }

  @Test
  public void choosingAnItemClosesTheDrawerThenOpensThatScreenWithTheFade() {
    MusicPlayerActivity activity = Robolectric.setupActivity(MusicPlayerActivity.class);
    DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
    // Opened without animation so the test starts from a fully open drawer.
    drawer.openDrawer(GravityCompat.START, false);
    idle();
    NavigationView navView = activity.findViewById(R.id.nav_view);
    navView.getMenu().performIdentifierAction(R.id.navigation_about, 0);
    // The next screen is not started at once: it waits until the drawer has finished closing.
    assertFalse(activity.isFinishing());
    slide(drawer);

    assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(AboutActivity.class.getName(), started.intent.getComponent().getClassName());
    // These bundle keys hold the enter and exit animation resources carried by custom activity
    // options.
    assertEquals(R.anim.fade_in, started.options.getInt("android:activity.animEnterRes"));
    assertEquals(R.anim.fade_out, started.options.getInt("android:activity.animExitRes"));
    // The screen that owned the drawer finishes itself after starting the new one.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backClosesAnOpenDrawerAndHomeActsAsBackBelowTheRoot() {
    MusicPlayerActivity activity = Robolectric.setupActivity(MusicPlayerActivity.class);
    DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
    drawer.openDrawer(GravityCompat.START, false);
    idle();
    // With the drawer open, back only closes it, and the activity keeps running.
    activity.onBackPressed();
    slide(drawer);
    assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    assertFalse(activity.isFinishing());

    // At the root, home is the drawer's toggle.
    MenuItem home = new RoboMenuItem(android.R.id.home);
    activity.onOptionsItemSelected(home);
    slide(drawer);
    assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    drawer.closeDrawer(GravityCompat.START, false);
    idle();

    // Below it, home goes back: it pops the framework back stack.
    activity.getFragmentManager().beginTransaction().add(new Fragment(), "page")
            .addToBackStack(null).commit();
    // Executing pending transactions makes the entry count 1 before home is pressed. Executing
    // them again applies the pop, so the count then reads 0.
    activity.getFragmentManager().executePendingTransactions();
    activity.onOptionsItemSelected(home);
    activity.getFragmentManager().executePendingTransactions();
    assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void resourcesResolveInTheProcessDefaultLocale() {
    // The JVM default starts as the system locale, so a fresh activity resolves its resources in
    // it.
    Locale system = Locale.getDefault();
    assertEquals(system, Robolectric.setupActivity(AboutActivity.class).getResources()
            .getConfiguration().getLocales().get(0));
    // Changing the default must change a newly created activity's resources, while
    // Resources.getSystem keeps the system locale. This is the same pair that
    // AppPrefs.shouldWrapContext compares.
    Locale.setDefault(new Locale("bn", "BD"));
    try {
      assertEquals(new Locale("bn", "BD"), Robolectric.setupActivity(AboutActivity.class)
              .getResources().getConfiguration().getLocales().get(0));
      assertEquals(system, Resources.getSystem().getConfiguration().getLocales().get(0));
    } finally {
      // Restored in finally so the changed default cannot leak into later tests.
      Locale.setDefault(system);
    }
  }
}
