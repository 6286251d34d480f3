/*
 * Shows the navigation menu. Most rows ask the host to show a named settings fragment, always
 * passing 102. The exit row asks the host to log out. The theme row opens a dialog that stores the
 * chosen theme in "ssprefs" and restarts MainActivity in a new task. The status line shows the
 * connection state, and tapping it asks the host to use the next node. The host interfaces are set
 * only in onAttach when the host is MainActivity, so the fragment must be attached to MainActivity
 * before onCreateView.
 */
package com.obtenex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class NavigationMenuFragment extends Fragment {
    /**
     * Read at construction through the App singleton, so App must already exist when the fragment
     * is created.
     */
    private SharedPreferences sPrefs = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
    /**
     * Both interfaces stay null unless onAttach sees a MainActivity.
     */
    private LogoutInterface iLogoutInterface;
    private MainInterface iMain;
    private TextView serverView;
    private TextView statusView;

    /**
     * These are the values stored under "theme_type". A missing key reads as THEME_DEFAULT.
     */
    public static final int THEME_DEFAULT = 0;
    public static final int THEME_DARK = 1;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.navigation_fragment, container, false);

        v.findViewById(R.id.profile_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every settings row passes the same 102 and differs only in the fragment name.
                iMain.onShowFragment("PROFILE_FRAG", 102);
            }
        });

        v.findViewById(R.id.crysp_web_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iMain.onShowFragment("WEB_CLIENTS_FRAG", 102);
            }
        });

        v.findViewById(R.id.security_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iMain.onShowFragment("SECURITY_FRAG", 102);
            }
        });

        v.findViewById(R.id.sound_notification_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iMain.onShowFragment("SOUND_CONTROLS_FRAG", 102);
            }
        });

        v.findViewById(R.id.chat_appearance_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iMain.onShowFragment("CHAT_APPEARANCE_FRAG", 102);
            }
        });

        v.findViewById(R.id.media_management_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iMain.onShowFragment("MEDIA_DL_SETUP_FRAG", 102);
            }
        });

        v.findViewById(R.id.blocked_contact_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iMain.onShowFragment("BLACKLIST_FRAG", 102);
            }
        });

        v.findViewById(R.id.backups_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iMain.onShowFragment("BACKUPS_FRAG", 102);
            }
        });

        v.findViewById(R.id.theme_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTheme();
            }
        });

        v.findViewById(R.id.about_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iMain.onShowFragment("ABOUT_FRAG", 102);
            }
        });

        v.findViewById(R.id.exit_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iLogoutInterface.exitFromApp();
            }
        });

        statusView = v.findViewById(R.id.status);
        // A tap on the status line asks the host to use the next node. The host then decides what
        // to show.
        statusView.setOnClickListener(view -> iMain.useNextNode());

        serverView = v.findViewById(R.id.server);
        ((TextView) v.findViewById(R.id.login)).setText(iMain.getAccountLogin());

        // Must run after statusView and serverView are found, because refreshStatus writes to
        // both.
        refreshStatus();

        // Hands this fragment to the host once its views exist.
        iMain.setCurrentFragmentInNavigation(this);


        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            MainActivity a = (MainActivity) context;
            iMain = a;
            iLogoutInterface = a;
        }
    }

    /**
     * Checks the current theme first and only then attaches the listener. If the order were
     * reversed, preselecting would trigger setThemeType and restart the activity. A stored value
     * that is neither constant leaves no button checked.
     */
    private void selectTheme() {
        Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_theme);

        final RadioGroup themeGroup = d.findViewById(R.id.theme_radio_group);
        final RadioButton rbDefault = d.findViewById(R.id.theme_default);
        final RadioButton rbDark = d.findViewById(R.id.theme_dark);

        int theme = getThemeType();
        if(theme == THEME_DEFAULT) {
            themeGroup.check(rbDefault.getId());
        }
        else if(theme == THEME_DARK) {
            themeGroup.check(rbDark.getId());
        }

        // Picking the already checked button does not fire this listener. Only a change saves the
        // theme and restarts.
        themeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == rbDefault.getId()) {
                    setThemeType(THEME_DEFAULT);

                } else if (checkedId == rbDark.getId()) {
                    setThemeType(THEME_DARK);

                }
                d.dismiss();
            }
        });

        d.show();
    }

    private int getThemeType() {
        return sPrefs.getInt("theme_type", THEME_DEFAULT);
    }

    /**
     * apply updates the in-memory value at once, so the restarted MainActivity reads the new
     * theme. CLEAR_TASK drops the current task, so its activities are created again.
     */
    private void setThemeType(int themeType) {
        sPrefs.edit().putInt("theme_type", themeType).apply();
        Intent i = new Intent(getActivity(), MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Maps the status to an index in acc_status: ONLINE 0, OFFLINE 1, CONNECTING 2. The array
     * needs at least three entries. Only ONLINE shows the server code. The default case changes
     * the text but leaves the color and serverView as they were.
     */
    public void refreshStatus() {
        switch (iMain.getStatus()) {
            case ONLINE:
                statusView.setText(getResources().getStringArray(R.array.acc_status)[0]);
                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.online_dark));
                serverView.setText("(" + iMain.getServerCode() + ")");
                break;
            case CONNECTING:
                statusView.setText(getResources().getStringArray(R.array.acc_status)[2]);
                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.connecting));
                serverView.setText("");
                break;
            case OFFLINE:
                statusView.setText(getResources().getStringArray(R.array.acc_status)[1]);
                statusView.setTextColor(ContextCompat.getColor(getActivity(), R.color.offline));
                serverView.setText("");
                break;
            default:
                statusView.setText(getResources().getString(R.string.none));
                break;
        }
    }
}
