/*
 * Base for settings pages. It takes the host's MainInterface on attach, sets the activity title
 * from getTitle on every start, and opts into the options menu. Each page's menu then passes
 * through hideMenuItems, with no ids of its own unless a subclass overrides onPrepareOptionsMenu.
 */
package com.obtenex.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.obtenex.MainInterface;

/**
 * A settings screen of MainActivity: title, no menu items of its own.
 */
public abstract class SettingsPage extends Fragment {
    protected MainInterface iMain;

    protected abstract int getTitle();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MainInterface, or attaching throws ClassCastException.
        iMain = (MainInterface) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the page restores its title.
        requireActivity().setTitle(getTitle());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        iMain.hideMenuItems(menu, new int[]{}, false);
    }
}
