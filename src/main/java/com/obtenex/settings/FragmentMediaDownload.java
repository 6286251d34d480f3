/*
 * Builds the download options in code. Each network gets a header row, followed by one checkbox
 * per media type. Each box is read from MainInterface and posts a SetDownloadOptions action with
 * its own network and type when toggled. A separate gallery checkbox keeps its value in the
 * "ssprefs" preferences and tells MediaHelper about every change.
 */
package com.obtenex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtenex.R;
import com.obtenex.media.MediaHelper;
import com.pelravex.core.KryptCore;
import com.pelravex.core.action.SetDownloadOptions;

import org.greenrobot.eventbus.EventBus;

/**
 * MEDIA_DL_SETUP_FRAG: which received media download by themselves on each kind of network, and
 * whether received images and videos are copied to the gallery.
 */
public class FragmentMediaDownload extends SettingsPage {
    private static final int[] NETWORKS = {KryptCore.NETWORK_TYPE_WIFI, KryptCore.NETWORK_TYPE_MOBILE, KryptCore.NETWORK_TYPE_ROAMING};
    private static final int[] NETWORK_TITLES = {R.string.media_dl_wifi, R.string.media_dl_mobile, R.string.media_dl_roaming};
    // Message types, named in R.array.media_dl_types: image, video, document, voice
    private static final int[] MEDIA_TYPES = {1, 5, 6, 7};

    @Override
    protected int getTitle() {
        return R.string.settings_media_download;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.media_download, container, false);
        Context ctx = inflater.getContext();
        LinearLayout options = v.findViewById(R.id.media_dl_options);
        String[] typeNames = getResources().getStringArray(R.array.media_dl_types);
        // While the core is disconnected, all twelve boxes (3 networks × 4 types) are disabled and
        // shown unchecked.
        boolean connected = iMain.isCoreConnected();
        for (int n = 0; n < NETWORKS.length; n++) {
            TextView header = new TextView(ctx, null, 0, R.style.SettingsRow);
            header.setText(NETWORK_TITLES[n]);
            options.addView(header);
            for (int t = 0; t < MEDIA_TYPES.length; t++) {
                // Final copies per box, so each listener posts its own network and type pair.
                final int network = NETWORKS[n], type = MEDIA_TYPES[t];
                CheckBox box = new CheckBox(ctx);
                // Labels are looked up by index, so R.array.media_dl_types must list its names in
                // the same order as MEDIA_TYPES.
                box.setText(typeNames[t]);
                box.setEnabled(connected);
                box.setChecked(connected && iMain.getDownloadOptions(network, type));
                // The listener is attached after setChecked, so filling in the initial state posts
                // nothing.
                box.setOnCheckedChangeListener((b, checked) ->
                        EventBus.getDefault().post(new SetDownloadOptions(network, type, checked)));
                options.addView(box);
            }
        }

        // The same "ssprefs" store is read and written by FragmentSounds and FragmentBackupNew.
        SharedPreferences sPrefs = ctx.getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        CheckBox gallery = v.findViewById(R.id.media_dl_gallery);
        gallery.setChecked(sPrefs.getBoolean("media_save_to_gallery", false));
        // The choice is saved to preferences and also passed straight to MediaHelper, so it takes
        // effect without a restart.
        gallery.setOnCheckedChangeListener((b, checked) -> {
            sPrefs.edit().putBoolean("media_save_to_gallery", checked).apply();
            MediaHelper.getInstance().toggleSaveToGalleryOption(checked);
        });
        return v;
    }
}
