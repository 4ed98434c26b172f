/*
 * Drives the sleep timer through its dialog and also directly. Each choice starts one new
 * background thread, which the test finds by comparing the live threads before and after the
 * click. A second choice ends the first thread, and cancel ends the running one with a toast. A
 * zero-minute timer finishes the activity and kills the process.
 */
package org.valdator.bdradio.activity.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.valdator.bdradio.dialog.TimerDialogFragment;
import org.valdator.bdradio.nepaliradio.R;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** Chooses the list item at position, and returns the timer thread that this started. */
  private static Thread choose(AlertDialog dialog, int position) {
    // A snapshot of every live thread, so any thread the click starts shows up in the difference.
    Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    ListView list = dialog.getListView();
    list.performItemClick(list.getChildAt(position), position, position);
    idle();
    Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
    started.removeAll(before);
    // Exactly one new thread per choice is expected: the timer's own.
    assertEquals(1, started.size());
    return started.iterator().next();
  }

  @Test
  public void theDialogStartsReplacesAndCancelsTheTimer() throws InterruptedException {
    MusicPlayerActivity activity = Robolectric.setupActivity(MusicPlayerActivity.class);
    idle();
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menuTimer));
    idle();
    // Tapping the timer item twice must still leave one dialog, which is then found by its
    // TAG_DIALOG_TIMER tag.
    activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menuTimer));
    idle();
    int dialogs = 0;
    for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
      dialogs += fragment instanceof TimerDialogFragment ? 1 : 0;
    }
    assertEquals(1, dialogs);
    AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
            .findFragmentByTag("TAG_DIALOG_TIMER")).getDialog();

    Thread first = choose(dialog, 0);
    String minutes = activity.getResources().getStringArray(R.array.timer_minutes)[0];
    // The toast shows the chosen entry's text as the number of minutes.
    assertEquals(activity.getString(R.string.toast_set_timer, minutes), ShadowToast.getTextOfLatestToast());
    assertTrue(first.isAlive());

    Thread second = choose(dialog, 1);
    // Waits up to five seconds for the replaced timer's thread to end.
    first.join(5000);
    assertFalse(first.isAlive());
    assertTrue(second.isAlive());

    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    second.join(5000);
    assertFalse(second.isAlive());
    assertEquals(activity.getString(R.string.toast_cancel_timer), ShadowToast.getTextOfLatestToast());
    // Cancelling only stops the timer, and the screen stays open.
    assertFalse(activity.isFinishing());
  }

  @Test
  public void whenTheTimeRunsOutTheActivityFinishesAndTheProcessEnds() throws InterruptedException {
    MusicPlayerActivity activity = Robolectric.setupActivity(MusicPlayerActivity.class);
    // Zero minutes expires at once, but on the timer's own thread, so the test polls rather than
    // idling the looper.
    activity.startSleepTimer(0);
    // Polls every 100 ms, up to 50 times or five seconds in all, until the shadow records the
    // kill.
    for (int wait = 0; wait < 50 && !ShadowProcess.wasKilled(Process.myPid()); wait++) {
      Thread.sleep(100);
    }
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    assertTrue(activity.isFinishing());
  }
}
