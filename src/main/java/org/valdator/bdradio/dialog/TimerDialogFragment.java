/*
 * Offers the sleep-timer choices from R.array.timer_minutes as a list. Tapping one starts the
 * host's timer for that many minutes, and the negative button cancels it.
 */
package org.valdator.bdradio.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.valdator.bdradio.activity.phone.BaseRecordingActivity;
import org.valdator.bdradio.nepaliradio.R;

/**
 * Starts the sleep timer with the minutes chosen from R.array.timer_minutes, or cancels it.
 */
public class TimerDialogFragment extends DialogFragment {
  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The host must be a BaseRecordingActivity, or this cast throws ClassCastException when the
    // dialog is built.
    final BaseRecordingActivity activity = (BaseRecordingActivity) requireActivity();
    final String[] minutes = getResources().getStringArray(R.array.timer_minutes);
    return new AlertDialog.Builder(activity)
            .setTitle(R.string.timer_title)
            .setItems(minutes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Each entry must be a plain integer string. An entry "15" becomes
                // startSleepTimer(15), while a non-numeric entry throws NumberFormatException
                // here.
                activity.startSleepTimer(Integer.parseInt(minutes[which]));
              }
            })
            .setNegativeButton(R.string.cancel_timer, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                activity.cancelTimer();
              }
            })
            .create();
  }
}
