/*
 * Static UI helpers, each of which acts at once: a short toast, an alert dialog with one OK
 * button, and vibration patterns that tell whether a command went out.
 */
package com.selsator.remotecontrolcollection.helper;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.widget.Toast;

import com.selsator.remotecontrolcollection.R;

/**
 * UiHelper shows toasts and dialogs and gives haptic feedback.
 */
public class UiHelper {

    public static void showToast(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a dialog with the title, the message and an OK button that closes it
     */
    public static void showDialog(String title, String message, Context context) {
        // The context must be able to host a dialog window, which is why callers pass their
        // activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setTitle(title);

        builder.setPositiveButton(context.getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Vibrates one short pulse if the command was sent, two longer ones if it failed
     */
    public static void hapticFeedback(boolean sent, Application context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (sent) {
            // one short pulse
            vibrator.vibrate(new long[]{0, 30}, -1);
        } else {
            // two longer pulses
            vibrator.vibrate(new long[]{0, 100, 100, 100}, -1);
        }
    }
}
