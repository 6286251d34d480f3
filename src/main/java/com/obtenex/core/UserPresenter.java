/*
 * Keeps the core object from App and the app's private "ssprefs" shared preferences, both fetched
 * once at construction.
 */
package com.obtenex.core;

import android.content.SharedPreferences;

import com.pelravex.core.KryptCore;
import com.obtenex.App;

import static android.content.Context.MODE_PRIVATE;

public class UserPresenter {
    private final KryptCore core;
    private final SharedPreferences sPrefs;

    public UserPresenter() {
        core = App.getInstance().getCore();
        sPrefs = App.getInstance()
                .getSharedPreferences("ssprefs", MODE_PRIVATE);
    }
}
