/*
 * Shows one string resource as padded, scrollable text, with the title taken from getTitle.
 * getText is a hook, so subclasses reuse this view with other text.
 */
package com.obtenex.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtenex.R;

/**
 * LICENSE_FRAG: the license text.
 */
public class FragmentLicense extends SettingsPage {

    @Override
    protected int getTitle() {
        return R.string.settings_license;
    }

    /**
     * Overridden by FragmentSupport to show different text in the same layout.
     */
    protected int getText() {
        return R.string.license_text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code, with no layout file: a TextView inside a ScrollView so long
        // text can scroll.
        TextView text = new TextView(getContext());
        int pad = getResources().getDimensionPixelSize(R.dimen.settings_padding);
        text.setPadding(pad, pad, pad, pad);
        text.setText(getText());
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(text);
        return scroll;
    }
}
