/*
 * Keeps the core object fetched from the App instance at construction.
 */
package com.obtenex.core;

import com.pelravex.core.KryptCore;
import com.obtenex.App;

public class CorePresenter {
    private final KryptCore core;

    public CorePresenter() {
        core = App.getInstance().getCore();
    }
}
