/*
 * Builds an AlertDialog whose positive and negative buttons call a listener that receives both the
 * clicked view and the dialog. The buttons are added with no listener, and show() attaches the
 * real handlers in the dialog's on-show callback, because the buttons only exist once the dialog
 * is shown. Handlers attached this way replace the dialog's own click handling, so the dialog
 * stays open until the listener dismisses it.
 */
package com.obtenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Alert dialog whose buttons hand the dialog to their listener; a button closes it only when its
 * listener does.
 */
public class BaseDialogBuilder {

    public interface OnClickListener {
        void onClick(View view, Dialog dialog);
    }

    private final AlertDialog.Builder builder;
    private OnClickListener positiveListener;
    private OnClickListener negativeListener;

    public BaseDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public BaseDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public BaseDialogBuilder setMessage(int messageId) {
        builder.setMessage(messageId);
        return this;
    }

    public BaseDialogBuilder setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public BaseDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public BaseDialogBuilder setPositiveButton(int textId, OnClickListener listener) {
        // The null listener only makes the button appear; its click handling is attached later in
        // show().
        builder.setPositiveButton(textId, null);
        positiveListener = listener;
        return this;
    }

    public BaseDialogBuilder setNegativeButton(int textId, OnClickListener listener) {
        builder.setNegativeButton(textId, null);
        negativeListener = listener;
        return this;
    }

    public AlertDialog show() {
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> {
            bind(dialog, DialogInterface.BUTTON_POSITIVE, positiveListener);
            bind(dialog, DialogInterface.BUTTON_NEGATIVE, negativeListener);
        });
        dialog.show();
        return dialog;
    }

    private static void bind(AlertDialog dialog, int which, OnClickListener listener) {
        // A button whose listener is null keeps the dialog's default handling, which closes the
        // dialog on a click.
        if (listener != null) {
            dialog.getButton(which).setOnClickListener(v -> listener.onClick(v, dialog));
        }
    }
}
