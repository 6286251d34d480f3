/*
 * Reuses FragmentLicense's scrolling text page, swapping in the support title and text through its
 * two hooks.
 */
package com.obtenex.settings;

import com.obtenex.R;

/**
 * SUPPORT_FRAG: how to reach support.
 */
public class FragmentSupport extends FragmentLicense {

    @Override
    protected int getTitle() {
        return R.string.settings_support;
    }

    @Override
    protected int getText() {
        return R.string.support_text;
    }
}
