package com.obtenex.screens;

import android.view.View;

/**
 * Loading, keyboard and permission helpers of a screen.
 */
public interface BaseActivity {

    void showLoading(String message);

    void hideLoading();

    void hideKeyboard();

    void hideKeyboard(View view);

    boolean hasPermission(String permission, int requestCode, int rationaleStringId);
}
