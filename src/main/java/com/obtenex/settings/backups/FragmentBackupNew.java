/*
 * Creates a backup in two stages. storeBackup posts StoreBackup and shows a progress dialog. The
 * core's reply arrives as a local broadcast, which the receiver passes to onBackupStored. On
 * success, the page either closes or starts Google sign-in with the Drive file scope. A successful
 * sign-in builds a Drive client and uploads the file on a background thread, records the file name
 * in "ssprefs" and closes the page. uploadPath carries the backup's path from the broadcast across
 * the sign-in round trip.
 */
package com.obtenex.settings.backups;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.obtenex.IBaseActivity;
import com.obtenex.R;
import com.obtenex.settings.SettingsPage;
import com.obtenex.utilities.MediaStorage;
import com.obtenex.utilities.UILog;
import com.pelravex.core.KryptCoreMessage;
import com.pelravex.core.action.StoreBackup;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Executors;

/**
 * BACKUPS_NEW_FRAG: a new backup with a password, optionally with media, optionally uploaded to
 * Drive once the core has written it (event 401 with the file path).
 */
public class FragmentBackupNew extends SettingsPage {
    private static final String TAG = "FragmentBackupNew";
    private static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.file";
    /**
     * Request code for the sign-in activity, checked first in onActivityResult.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;

    private EditText password;
    private CheckBox withMedia, upload;
    /**
     * Set in onBackupStored and read when sign-in succeeds.
     */
    private String uploadPath;

    /**
     * The broadcast's data0 == 1 means success, data1 carries the file path and data3 == 1 asks
     * for the Drive upload.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A 401 without a path is a restore result
            if (KryptCoreMessage.event(intent) == 401 && KryptCoreMessage.data1(intent) != null)
                onBackupStored(KryptCoreMessage.data0(intent) == 1, KryptCoreMessage.data1(intent), KryptCoreMessage.data3(intent) == 1);
        }
    };

    @Override
    protected int getTitle() {
        return R.string.backup_new;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.backup_new, container, false);
        password = v.findViewById(R.id.backup_new_password);
        withMedia = v.findViewById(R.id.backup_new_media);
        upload = v.findViewById(R.id.backup_new_upload);
        v.findViewById(R.id.backup_new_create).setOnClickListener(view -> storeBackup());
        // Registered for the lifetime of the view and removed in onDestroyView, so replies that
        // arrive while no view exists are not handled.
        LocalBroadcastManager.getInstance(inflater.getContext()).registerReceiver(receiver, new IntentFilter("krypt.core.message"));
        return v;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    private void storeBackup() {
        String pass = password.getText().toString().trim();
        // The password is trimmed. If that leaves it empty, an error is shown and nothing is
        // posted.
        if (pass.isEmpty()) {
            password.setError(getString(R.string.backup_password_empty));
            return;
        }
        String path = MediaStorage.getNewBackupPath(getContext());
        UILog.i(TAG, "storeBackup(), " + path);
        ((IBaseActivity) requireActivity()).showProgressDialog(getString(R.string.backup_create) + "…");
        // Whether to upload is read back later from the broadcast's data3, not from this checkbox.
        EventBus.getDefault().post(new StoreBackup(path, pass, withMedia.isChecked(), upload.isChecked()));
    }

    private void onBackupStored(boolean success, String path, boolean toDrive) {
        UILog.i(TAG, "onBackupStored(), " + success + ", " + path);
        ((IBaseActivity) requireActivity()).dismissProgressDialog();
        // On failure the page stays open, so the user can try again.
        if (!success) {
            Toast.makeText(getContext(), R.string.backup_store_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(getContext(), R.string.backup_stored, Toast.LENGTH_SHORT).show();
        // Without an upload requested, the page closes right after the toast.
        if (!toDrive) {
            requireActivity().onBackPressed();
            return;
        }
        uploadPath = path;
        // Sign-in asks for the e-mail and for the same Drive file scope that the credential uses
        // below.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DRIVE_SCOPE))
                .build();
        startActivityForResult(GoogleSignIn.getClient(requireActivity(), options).getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_SIGN_IN) return;
        // A cancelled sign-in gets the no-connection toast; the backup file written by the core
        // stays on the device.
        if (resultCode != Activity.RESULT_OK || data == null) {
            Toast.makeText(getContext(), R.string.data_backup_no_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(account -> {
                    // The credential is limited to the Drive file scope and bound to the account
                    // that just signed in.
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                            getActivity(), Collections.singleton(DRIVE_SCOPE));
                    credential.setSelectedAccount(account.getAccount());
                    Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                            .setApplicationName(getString(R.string.app_name))
                            .build();
                    // uploadPath holds the path taken from the core's broadcast.
                    uploadToDrive(drive, new File(uploadPath));
                })
                .addOnFailureListener(e -> Toast.makeText(getContext(), R.string.data_backup_no_connection, Toast.LENGTH_SHORT).show());
    }

    private void uploadToDrive(Drive drive, File file) {
        // The Drive file is named after the local file and uploaded as generic binary data.
        com.google.api.services.drive.model.File meta = new com.google.api.services.drive.model.File().setName(file.getName());
        // The blocking execute runs on a new single-thread executor; the listeners below are
        // called back on the main thread.
        Tasks.call(Executors.newSingleThreadExecutor(), () ->
                drive.files().create(meta, new FileContent("application/octet-stream", file)).execute())
                .addOnSuccessListener(uploaded -> {
                    // AdapterBackupsRow marks this backup as the uploaded one
                    requireContext().getSharedPreferences("ssprefs", Context.MODE_PRIVATE).edit()
                            .putString("last_uploaded_backup", file.getName()).apply();
                    // The page closes only after a successful upload.
                    Toast.makeText(getContext(), R.string.backup_uploaded, Toast.LENGTH_SHORT).show();
                    requireActivity().onBackPressed();
                })
                .addOnFailureListener(e -> {
                    // On failure the error is logged, a toast is shown and the page stays open.
                    UILog.i(TAG, "upload failed, " + e);
                    Toast.makeText(getContext(), R.string.data_backup_no_connection, Toast.LENGTH_SHORT).show();
                });
    }
}
