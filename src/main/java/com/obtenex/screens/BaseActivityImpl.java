/*
 * Supplies shared activity behaviour: the theme is applied before the superclass onCreate, one
 * indeterminate progress dialog is reused for loading messages, the soft keyboard is hidden for
 * the focused or a given view, and runtime permissions are checked and requested. The
 * progressDialog field is the only state: showLoading builds a new dialog only when no
 * indeterminate one is showing, and hideLoading dismisses it. Permission checks report the current
 * grant at once, while any request finishes later through the activity's permission-result
 * callback.
 */
package com.obtenex.screens;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.obtenex.ui.BaseDialogBuilder;
import com.obtenex.ui.ThemeUtils;

/**
 * Base activity class with loading, keyboard and permission helpers.
 */
public abstract class BaseActivityImpl extends AppCompatActivity
    implements BaseActivity {

  private ProgressDialog progressDialog;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // Called ahead of super.onCreate, because a theme set on an activity must be in place before
    // its views are created.
    ThemeUtils.setTheme(this);
    super.onCreate(savedInstanceState);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Guarded because this window method exists only from Lollipop onward.
      getWindow().setSharedElementsUseOverlay(false);
    }
  }

  @Override
  public void showLoading (final String message) {
    // A new non-cancelable indeterminate dialog is created when none exists, the last one was
    // dismissed, or it is determinate; otherwise the showing dialog is reused.
    if (progressDialog == null || !progressDialog.isShowing() || !progressDialog.isIndeterminate()) {
      progressDialog = ProgressDialog.show(this, null, message, true, false);
    } else {
      // Updating the message in place means repeated calls never stack several dialogs.
      progressDialog.setMessage(message);
    }
  }

  @Override
  public void hideLoading () {
    // Safe to call before any showLoading; the dismissed dialog stays referenced and the next
    // showLoading replaces it because it is no longer showing.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void hideKeyboard () {
    // When nothing has focus this is null and the method does nothing.
    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if (inputMethodManager != null) {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  /**
   * Lets callers hide the keyboard for a specific view, such as one that no longer holds focus.
   */
  @Override
  public void hideKeyboard (View view) {
    if (view != null) {
      InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if (inputMethodManager != null) {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  /**
   * Returns the grant state as it is now, so false means a request may have been started and the
   * outcome arrives later; below Marshmallow it is always true.
   */
  @Override
  public boolean hasPermission (final String permission, final int requestCode, final int rationaleStringId) {
    boolean hasPermission = hasPermission(permission);

    if (!hasPermission) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (shouldShowRequestPermissionRationale(permission)) {
          // The rationale dialog cannot be cancelled: OK asks for the permission, while Cancel
          // closes the whole activity.
          new BaseDialogBuilder(this)
              .setMessage(rationaleStringId)
              .setCancelable(false)
              .setPositiveButton(android.R.string.ok, new BaseDialogBuilder.OnClickListener() {
                @Override
                public void onClick(View view, Dialog dialog) {
                  requestPermission(permission, requestCode);
                  dialog.dismiss();
                }
              })
              .setNegativeButton(android.R.string.cancel, new BaseDialogBuilder.OnClickListener() {
                @Override
                public void onClick(View view, Dialog dialog) {
                  finish();
                }
              })
              .show();
        } else {
          requestPermission(permission, requestCode);
        }
      }
    }

    return hasPermission;
  }

  private boolean hasPermission (final String permission) {
    // Before Marshmallow, permissions are granted at install time, so they are treated as held.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  private void requestPermission (String permission, int requestCode) {
    ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
  }
}
