/*
 * Security settings screen with a PIN switch, a change-PIN row, a fingerprint switch and a
 * message-preview checkbox. The preview flag is read and saved straight from shared preferences.
 * PIN and fingerprint state go through a PinAdapter, built from the host's IPin on each resume
 * that finds the core connected. refreshScreen then syncs the widgets to that adapter and installs
 * their listeners. Flipping the PIN switch or tapping the change row sets an action on the adapter
 * and asks the host for the PIN_CHANGE_FRAG fragment; the host activity must implement
 * MainInterface and IPin.
 */
package com.obtenex.settings.security;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.Fragment;

import com.obtenex.App;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.ui.BaseDialogBuilder;
import com.obtenex.ui.ThemeUtils;
import com.obtenex.utilities.UILog;

public class SettingsSecurity extends Fragment {
    private final String TAG = "SettingsSecurity";

    /**
     * Loaded in onCreateView, so onActivityCreated, which reads the preview flag from it, depends
     * on onCreateView having run first.
     */
    SharedPreferences mPref = null;
    /**
     * Null until a resume finds the core connected, then replaced on each such resume; listeners
     * read this field when they fire, so they act on the latest adapter.
     */
    PinAdapter pinAdapter;
    SwitchCompat pinToggle;
    SwitchCompat swFingerprint;
    LinearLayout pinChangePin;
    TextView pinChangeHeader;
    TextView pinChangeHint;
    LinearLayout msgPreviewNotific;
    CheckBox msgPreviewNotificCB;

    IPin iPin;
    MainInterface iMain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View rootView = inflater.inflate(R.layout.settings_security ,container,false);

        getActivity().setTitle(getResources().getString(R.string.settings_menu_security));

        setHasOptionsMenu(true);

        pinChangePin = rootView.findViewById(R.id.pin_btn_change_pin);
        pinToggle = rootView.findViewById(R.id.pin_toggle);
        swFingerprint = rootView.findViewById(R.id.fingerprint_toggle);
        pinChangeHeader = rootView.findViewById(R.id.pin_btn_change_pin_header);
        pinChangeHint = rootView.findViewById(R.id.pin_btn_change_pin_hint);
        msgPreviewNotific = rootView.findViewById(R.id.msg_preview_notification_panel);
        msgPreviewNotificCB = rootView.findViewById(R.id.msg_preview_notification_panel_cb);
        // The preview flag lives in this private preferences file under the key showMsgPreview,
        // apart from the PIN state, so it works even without a core connection.
        mPref = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);

        pinChangePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a core connection there is no adapter and no PIN to change.
                if(pinAdapter == null)
                    return;
                // 4: change the existing PIN
                pinAdapter.changePINAction(4);
                // The action is set on the adapter before the host is asked to show
                // PIN_CHANGE_FRAG; the PIN switch listener keeps the same order.
                iMain.onShowFragment("PIN_CHANGE_FRAG",102);
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        boolean flag = mPref.getBoolean("showMsgPreview", false);
        msgPreviewNotificCB.setChecked(flag);

        msgPreviewNotific.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row only flips the box; the checked-change listener below does the
                // saving, so row taps and direct box taps share one path.
                msgPreviewNotificCB.setChecked(!msgPreviewNotificCB.isChecked());
            }
        });

        // Registered after the saved value is applied above, so loading the flag does not write it
        // straight back.
        msgPreviewNotificCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPref.edit().putBoolean("showMsgPreview", isChecked).apply();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a connected core nothing is created or refreshed, so the widgets keep their last
        // state and, on a first display, the PIN switch has no listener.
        if(!iMain.isCoreConnected())
            return;
        pinAdapter = new PinAdapter(iPin);
        refreshScreen();
    }

    private void refreshScreen(){
        // The listener of the last resume must not take this reset for a user's flip.
        pinToggle.setOnCheckedChangeListener(null);
        pinToggle.setChecked(pinAdapter.isPINEnabled());
        // Changing the PIN only makes sense with a PIN set, so the row is enabled and its texts
        // coloured normally only then; otherwise both texts use colorInactive.
        pinChangePin.setEnabled(pinAdapter.isPINEnabled());

        if(pinAdapter.isPINEnabled()) {
            pinChangeHeader.setTextColor( ThemeUtils.getColorAttr(getActivity(), R.attr.textColorTitle));
            pinChangeHint.setTextColor( ThemeUtils.getColorAttr(getActivity(), android.R.attr.textColorSecondary));
        }else {
            pinChangeHeader.setTextColor( ThemeUtils.getColorAttr(getActivity(), R.attr.colorInactive));
            pinChangeHint.setTextColor( ThemeUtils.getColorAttr(getActivity(), R.attr.colorInactive));
        }

        // Three cases: no sensor hides the switch; a sensor without enrolled prints, or with the
        // PIN off, forces the stored fingerprint setting off and disables the switch; a sensor
        // with prints and the PIN on shows the stored setting.
        if (hasFingerprintSensor()) {
            if (hasEnrolledFingerprints() && (pinAdapter.isPINEnabled())) {
                swFingerprint.setChecked(pinAdapter.isFingerprintEnabled());
            } else {
                pinAdapter.toggleFingerprint(false);
                swFingerprint.setChecked(false);
                swFingerprint.setEnabled(false);
            }
        } else {
            swFingerprint.setEnabled(false);
            swFingerprint.setVisibility(View.GONE);
        }

        pinToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both dependent controls follow the switch at once, before any PIN change
                // finishes; the fingerprint switch may become enabled without enrolled prints,
                // which its own listener handles.
                pinChangePin.setEnabled(isChecked);
                swFingerprint.setEnabled(isChecked);
                pinAdapter.changePINAction(isChecked ? PinAdapter.ACTION_SET : PinAdapter.ACTION_TURN_OFF);
                iMain.onShowFragment("PIN_CHANGE_FRAG",102);
                UILog.i(TAG, "pinToggle(), isChecked = " + isChecked);
            }
        });

        swFingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enrollment is checked again here because it can change while the screen is open.
                // Without prints, turning it on resets the switch and shows an info dialog.
                if(hasEnrolledFingerprints())
                    pinAdapter.toggleFingerprint(isChecked);
                else if(isChecked) {
                    showFingerprintInfoDialog();
                    // This re-enters the listener with isChecked false; with no prints that branch
                    // does nothing, so the reset ends there and nothing is saved.
                    swFingerprint.setChecked(false);
                }
            }
        });
    }

    private boolean hasFingerprintSensor() {
        // From API 23 the platform FingerprintManager is used, and getSystemService can give null
        // where the service is absent; below that the androidx compat class answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fpm = App.getInstance().getSystemService(FingerprintManager.class);
            return (fpm != null) && fpm.isHardwareDetected();
        } else {
            FingerprintManagerCompat fpmc = FingerprintManagerCompat.from(App.getInstance());
            return fpmc.isHardwareDetected();
        }
    }

    private boolean hasEnrolledFingerprints() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fpm = App.getInstance().getSystemService(FingerprintManager.class);
            return fpm != null && fpm.hasEnrolledFingerprints();
        } else {
            FingerprintManagerCompat fpmc = FingerprintManagerCompat.from(App.getInstance());
            return fpmc.hasEnrolledFingerprints();
        }
    }

    private void showFingerprintInfoDialog(){
        BaseDialogBuilder builder = new BaseDialogBuilder(getContext());
        builder.setCancelable(true)
                .setTitle(getString(R.string.core_info_not_available))
                .setPositiveButton(android.R.string.ok, new BaseDialogBuilder.OnClickListener() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        dialog.cancel();
                    }
                }).show();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        iMain.hideMenuItems(menu, new int[]{}, false);
    }

    @Override
    public void onAttach (Activity activity){
        super.onAttach(activity);
        // Both casts share one try, so a host missing either MainInterface or IPin fails
        // attachment with a ClassCastException naming the activity.
        try{
            iMain = (MainInterface) activity;
            iPin =(IPin) activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString()
                    + " must implement MainInterface"); // FIXME no localisation
        }
    }
}
