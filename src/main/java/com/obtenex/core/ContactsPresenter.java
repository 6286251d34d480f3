/*
 * Captures the application instance as its context and the core object from App, once, at
 * construction.
 */
package com.obtenex.core;

import android.content.Context;

import com.pelravex.core.KryptCore;
import com.obtenex.App;

public class ContactsPresenter {
    private final Context context;
    private final KryptCore core;

    public ContactsPresenter() {
        context = App.getInstance();
        core = App.getInstance().getCore();
    }
}
