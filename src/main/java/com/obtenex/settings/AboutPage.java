package com.obtenex.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.obtenex.App;
import com.obtenex.BuildConfig;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AboutPage extends Fragment
{

    /**
     * Set in onAttach and null before it; every host call in this fragment depends on it.
     */
    MainInterface iMain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.about_page, container, false);

        // Without this, onPrepareOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
        initViews(contentView);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getResources().getString(R.string.drawer_about));
    }

    private void initViews(View contentView) {
        String[] aboutStrings = getString(R.string.about_body).split("\\r?\\n");

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Read only inside the connected branch: index 0 is shown as the core version and index 1
        // as the server version.
        String versions[] = iMain.getCoreVersion();

        TextView textView = contentView.findViewById(R.id.app_name_copyright);
        // The @year placeholder in the first line is replaced by the current calendar year.
        textView.setText(aboutStrings[0].replace("@year", String.valueOf(currentYear)));

        textView = contentView.findViewById(R.id.client_version_label);
        // The placeholder is dropped and the rest trimmed, so a line like "Version: @ver" becomes
        // the label "Version:" and the value goes into its own view.
        textView.setText(aboutStrings[1].replace("@ver", "").trim());

        textView = contentView.findViewById(R.id.client_version);
        // For example, version name 1.2 with version code 34 shows as "1.2 (34)".
        textView.setText(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");

        // When the core is not connected, the core and server rows keep whatever the layout
        // defines.
        if (iMain.isCoreConnected()) {
            textView = contentView.findViewById(R.id.core_version_label);
            textView.setText(aboutStrings[2].replace("@core_ver", "").trim());

            textView = contentView.findViewById(R.id.core_version);
            textView.setText(versions[0]);

            textView = contentView.findViewById(R.id.server_version_label);
            textView.setText(aboutStrings[3].replace("@serv_ver", "").trim());

            textView = contentView.findViewById(R.id.server_version);
            textView.setText(versions[1]);
        }

        View clickableItem = contentView.findViewById(R.id.about_license);
        clickableItem.setOnClickListener(view -> iMain.onShowFragment("LICENSE_FRAG", 102));

        clickableItem = contentView.findViewById(R.id.invite);
        clickableItem.setOnClickListener(view -> invite());

        clickableItem = contentView.findViewById(R.id.support);
        clickableItem.setOnClickListener(view -> iMain.onShowFragment("SUPPORT_FRAG", 102));

        clickableItem = contentView.findViewById(R.id.share_logs);
        clickableItem.setOnClickListener(view -> shareKernelLog());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds only while visible; with the container as root, inflate attaches the new layout
        // to it and returns the container, so initViews searches the fresh children.
        if(!isHidden()) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            ViewGroup container = (ViewGroup) getView();
            if(container != null)
                container.removeAllViewsInLayout();
            View v = inflater.inflate(R.layout.about_page, container);

            initViews(v);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        iMain.hideMenuItems(menu, new int[]{}, false);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the activity that lacks the
            // interface.
            iMain = (MainInterface) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }

    public void shareKernelLog() {
        // The archive is named from the login and the current month, day, hour and minute, so for
        // login "user" it looks like TMP_FOLDER/user-logs-MMddHHmm.zip; two shares in the same
        // minute reuse one name.
        String accountName = iMain.getAccountLogin();
        SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm", Locale.getDefault());
        String dateText = sdf.format(new Date());

        String fileName = AppFolders.getInstance().TMP_FOLDER + "/" + accountName +"-logs-" + dateText + ".zip";

        Utilities.Zip zip = null;
        try {
            // Any exception from creating, filling or closing the archive drops into the catch
            // below, which removes the file.
            zip = new Utilities.Zip(fileName);
            zip.addFile(AppFolders.getInstance().EXT_DIR + "/kernel-log.txt"); // add kernel log file
            String logPath = AppFolders.getInstance().EXT_DIR + "/kernel-log.bak";
            if(new File(logPath).exists()) // if there is backup file, add as well
                zip.addFile(logPath);
            logPath = UILog.logPath();
            if(new File(logPath).exists()) // add UI logs
                zip.addFile(logPath);
            // Closing inside the try means a failure while finishing the archive also leads to its
            // deletion.
            zip.closeZip();

        } catch (Exception e) {
            e.printStackTrace();
            // An incomplete archive is closed and removed, so it is not shared.
            try { if (zip != null) zip.closeZip(); } catch (Exception ignored) { }
            new File(fileName).delete();
        }

        // If zipping failed, the archive was removed. The share sheet opens only if the archive
        // file exists.
        File archFile = new File(fileName);
        if (archFile.exists()) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("application/zip");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), App.getInstance().getPackageName() + ".provider",new File(fileName)));
            } else {
                // Older versions still accept a plain file URI.
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));
            }

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing kernel-log.zip...");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Sharing kernel-log.zip...");
            startActivity(Intent.createChooser(sendIntent, "Share kernel-log.zip"));
        }
    }

    public void invite() {
        String chooserTitle = getResources().getString(R.string.drawer_invite);
        // The format string takes the download URL first and the account login second, in that
        // order.
        String message = String.format(getResources().getString(R.string.invite_users_body),
                getString(R.string.app_download_url), iMain.getAccountLogin());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }
}
