package com.obtenex;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.ListFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * A list tab of the main screen: hears the core's events while it exists and refreshes on resume.
 */
public abstract class MainListFragment extends ListFragment {

    protected MainInterface iMain;

    public abstract void refreshList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (iMain.isCoreConnected()) {
            refreshList();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        iMain = (MainInterface) activity;
    }
}
