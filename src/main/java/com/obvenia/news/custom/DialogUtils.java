/*
 * Static helpers that build and show an AlertDialog at once: a message with OK, an OK/Cancel
 * confirmation, or a list to tap. None of them returns anything, so a caller learns the user's
 * choice only through the listener it passes.
 */
package com.obvenia.news.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

    /**
     * Hears which of the confirm dialog's two buttons was pressed; the dialog is passed as the
     * Dialog that the builder's DialogInterface is cast to.
     */
    public interface ConfirmDialogListener {
        void onConfirm(Dialog dialog);

        void onCancel(Dialog dialog);
    }

    /**
     * which is the position of the tapped entry in the items array.
     */
    public interface SelectListener {
        void onSelect(int which);
    }

    /** A message with an OK button; listener, when given, hears the OK. */
    public static void showDialog(Context context, String title, String message,
                                    DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).show();
    }

    /**
     * Same as showDialog; both names lead to the one OK dialog.
     */
    public static void showMessageDialog(Context context, String title, String message,
                                           DialogInterface.OnClickListener listener) {
        showDialog(context, title, message, listener);
    }

    public static void showConfirmDialog(Context context, String title, String message,
                                           ConfirmDialogListener listener) {
        // With no heading, the message stands alone.
        showConfirmDialog(context, title, null, message, listener);
    }

    /** OK and Cancel; heading, when given, stands on its own line above the message. */
    public static void showConfirmDialog(Context context, String title, String heading, String message,
                                           final ConfirmDialogListener listener) {
        // With heading "Note" and message "Saved", the text is Note, a line break, then Saved.
        String text = heading == null ? message : heading + "\n" + message;
        new AlertDialog.Builder(context).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // listener is called without a null check, so a confirm dialog must always
                        // be given one.
                        listener.onConfirm((Dialog) dialog);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel((Dialog) dialog);
                    }
                }).show();
    }

    public static void showListDialog(Context context, String[] items, final SelectListener listener) {
        // The list has no buttons; tapping an entry reports its index to listener.
        new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onSelect(which);
            }
        }).show();
    }
}
