/*
 * Lists local backup files and lets the user restore, delete, share or create them, or download
 * the newest file from Google Drive. refreshList rebuilds the backupsRows list the adapter
 * displays, and popup taps return through onPopupClickListener to open an action dialog for that
 * row. A restore posts a RestoreBackup event, and the progress dialog stays up until
 * onBackupRestored or onBackupRestoreFailed is called. The Drive path runs sign-in, then a file
 * query and a download on a single-thread executor, writes the bytes into backup storage,
 * refreshes the list and signs out.
 */
package com.obtenex.settings.backups;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.pelravex.core.BackupItem;
import com.pelravex.core.action.RestoreBackup;
import com.obtenex.App;
import com.obtenex.IBaseActivity;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.utilities.FirebaseController;
import com.obtenex.utilities.MediaStorage;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class FragmentBackups extends ListFragment implements AdapterBackupsRow.PopupClickListener {

    private static final String TAG = "FragmentBackups";

    private static final int REQUEST_CODE_SIGN_IN = 1;

    /**
     * The adapter holds this same list instance, and refreshList clears and refills it in place,
     * so the adapter sees the changes after notifyDataSetChanged.
     */
    private final ArrayList<AdapterBackupsRow.BackupsRow> backupsRows = new ArrayList<>();
    /**
     * Created with this fragment as the listener, so popup taps reach onPopupClickListener.
     */
    private final AdapterBackupsRow adapterBackups = new AdapterBackupsRow(this);

    private Context ctx;
    private IBaseActivity iBase;
    /**
     * Both are set in onAttach from the same host activity.
     */
    private MainInterface iMain;

    private TextView icNoData;
    /**
     * Holds the restore dialog so onBackupRestored can close it after a successful restore.
     */
    private AlertDialog dialog;

    // Drive related stuff
    private Drive driveService = null;
    /**
     * With one worker thread, the Drive query and the later download never overlap and run in
     * submission order.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Kept so download can sign out once the file is saved.
     */
    private GoogleSignInClient client = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);

        icNoData = view.findViewById(R.id.no_data);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ctx is assigned here, so the dialogs and toasts that use it depend on onActivityCreated
        // having run.
        ctx = getActivity();
        getActivity().setTitle(R.string.settings_backups);

        // When the permission is missing, a grant comes back through onRequestPermissionsResult,
        // which also calls refreshList.
        checkStoragePermission();

        // Without a core connection the list is not loaded here.
        if (iMain.isCoreConnected()) {
            refreshList();
        }

        icNoData.setText(R.string.data_backup_no_data);
        icNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_backups_no_data, 0, 0);
    }

    @Override
    public void onDestroy() {
        iBase.dismissProgressDialog();
        super.onDestroy();
    }

    // load backup items from external directory
    void refreshList() {
        // Clearing also empties what the adapter shows, since the adapter holds this same list.
        backupsRows.clear();

        BackupItem[] backupItems = MediaStorage.getBackupList(getContext());
        // With no backups the adapter keeps the now empty list, so notifyDataSetChanged below
        // clears any stale rows.
        if ((backupItems == null) || (backupItems.length == 0)) {
            icNoData.setVisibility(View.VISIBLE);
        } else {
            Utilities.arrayReverse(backupItems);
            String fmt = "%s KB"; // file size in KB
            for (BackupItem backupItem : backupItems) {
                File file = new File(backupItem.filePath());
                // The size uses integer division by 1000, so a 2500-byte file shows as 2 KB and
                // anything under 1000 bytes shows as 0 KB.
                AdapterBackupsRow.BackupsRow backupsRow = new AdapterBackupsRow.BackupsRow(
                        backupItem.fileName(),
                        Utilities.representDate(ctx, backupItem.fileDate()),
                        backupItem.filePath(),
                        String.format(fmt, (file.length() / 1000)));
                backupsRows.add(backupsRow);
            }
            adapterBackups.setRows(backupsRows);
            // Set again on each non-empty load; it is always the same adapter instance.
            setListAdapter(adapterBackups);
            icNoData.setVisibility(View.GONE);
        }

        adapterBackups.notifyDataSetChanged();
    }

    public void backupDialog(final AdapterBackupsRow.BackupsRow row) {
        // A local dialog for the row's actions, separate from the dialog field that holds the
        // restore dialog.
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_backup);
        Button btnRestore = dialog.findViewById(R.id.backup_restore);
        Button btnDelete = dialog.findViewById(R.id.backup_delete);
        Button btnShare = dialog.findViewById(R.id.backup_share);

        // Set button listeners
        btnRestore.setOnClickListener(v -> {
            // Restore is refused while a call runs, and the action dialog stays open so another
            // action can be chosen.
            if (iMain.isCallRunning()) {
                Toast.makeText(ctx, R.string.warning_active_call, Toast.LENGTH_SHORT).show();
            } else {
                showBackupRestoreDialog(row.path);
                dialog.dismiss();
            }
        });

        btnDelete.setOnClickListener(v -> {
            showBackupDeleteDialog(row.path, row.name);
            dialog.dismiss();
        });

        btnShare.setOnClickListener(v -> {
            shareBackup(row.path, row.name);
            dialog.dismiss();
        });

        dialog.show();
    }

    private void showBackupRestoreDialog(String backupFilePath) {
        @SuppressLint("InflateParams")
        View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.dialog_backup_restore, null, false);
        TextInputLayout layoutPassword = dialogContent.findViewById(R.id.backup_password_input_layout);
        TextInputEditText inputPassword = dialogContent.findViewById(R.id.backup_password_input);
        layoutPassword.setErrorEnabled(true);

        // Stored in the field so onBackupRestored can close it; a failed restore leaves it open
        // for another attempt.
        dialog = new MaterialAlertDialogBuilder(getActivity())
                .setTitle(getString(R.string.data_backup_restore_dialog_title))
                .setView(dialogContent)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Dialog buttons will be overriden here because of not automatic dismissing after click
        dialog.setOnShowListener(dialog -> {
            // getButton returns the buttons only once the dialog is shown, which is why they are
            // wired in the show listener; the lambda parameter here shadows the dialog field.
            Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                // The dialog stays open after OK, and the password is trimmed, so leading and
                // trailing spaces are not sent.
                validateBackupPassword(backupFilePath, inputPassword.getText().toString().trim());
            });

            Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(view -> dialog.dismiss());
        });

        // The keyboard's Done action submits the same way as OK, and returning true consumes the
        // action.
        inputPassword.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateBackupPassword(backupFilePath, inputPassword.getText().toString().trim());
                return true;
            }
            return false;
        });

        if (dialog.getWindow() != null) {
            // Opens the keyboard together with the dialog so the password can be typed at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    private void validateBackupPassword(String backupFilePath, String password) {
        FirebaseController.logEvent(getActivity(), "restore_backup");

        // The progress dialog stays up until onBackupRestored or onBackupRestoreFailed dismisses
        // it, or until onDestroy runs.
        iBase.showProgressDialog(getString(R.string.data_backup_restore) + "…");
        // The request goes out on the default EventBus, and this method returns without waiting
        // for a result.
        EventBus.getDefault().post(new RestoreBackup(backupFilePath, password));
    }

    private void showBackupDeleteDialog(String backupPath, String backupName) {
        AlertDialog.Builder confirmDialog = new MaterialAlertDialogBuilder(ctx);
        // The yes label sits on the negative button, which deletes the file; the no label sits on
        // the positive button, which only cancels.
        confirmDialog.setTitle(R.string.delete)
                .setIcon(R.drawable.ic_action_warning)
                .setCancelable(true)
                .setMessage(String.format(getString(R.string.data_backup_delete_confirm), backupName))
                .setPositiveButton(android.R.string.no, (dialog, which) -> dialog.cancel())

                .setNegativeButton(android.R.string.yes, (dialog, which) -> {
                    MediaStorage.deleteBackup(getContext(), backupPath);
                    // Reloads so the deleted entry disappears, or the empty view shows if it was
                    // the last one.
                    refreshList();
                    dialog.cancel();
                });
        AlertDialog alert = confirmDialog.create();
        alert.show();
    }

    /**
     * Backup restore callbacks.
     **/
    public void onBackupRestored() {
        iBase.dismissProgressDialog();
        // The restore dialog may already be closed or never have been opened, so it is dismissed
        // only when present and showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Toast.makeText(getActivity(), R.string.data_backup_restore_success, Toast.LENGTH_SHORT).show();
    }

    public void onBackupRestoreFailed() {
        // The restore dialog is left open so another password can be tried.
        iBase.dismissProgressDialog();
        Toast.makeText(getActivity(), R.string.data_backup_restore_fail, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.backups_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The two menu entries handled in onOptionsItemSelected.
        int[] ids = new int[]{R.id.backups_new, R.id.download_backup};
        iMain.hideMenuItems(menu, ids, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.backups_new) {
            // Creating a new backup is blocked during a call, as restore is.
            if (iMain.isCallRunning()) {
                Toast.makeText(ctx, R.string.warning_active_call, Toast.LENGTH_SHORT).show();
            } else {
                iMain.onShowFragment("BACKUPS_NEW_FRAG", 102);
            }
        } else if (id == R.id.download_backup) {
            // Starts the Drive download chain; the download itself begins only after sign-in
            // returns in onActivityResult.
            requestSignIn();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Both casts sit in one try, so a host lacking either interface fails here with
            // ClassCastException before iBase or iMain is used.
            iBase = (IBaseActivity) activity;
            iMain = (MainInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MainInterface");
        }
    }

    /**
     * Before API 23 permissions are granted at install time, so there is nothing to request at
     * runtime.
     */
    public void checkStoragePermission() {
        // Marshmallow onwards we need to ask for permission programatically
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (!PermissionUtils.canWriteExternalStorage(getActivity())) {
            // Request code 1 matches the check in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a grant of the first requested permission triggers a reload; a denial or an empty
        // result leaves the list as it is.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            refreshList();
        }
    }

    /**
     * Request a sign-in
     **/
    private void requestSignIn() {
        Log.d(TAG, "Requesting sign-in");

        // The drive.file scope limits access to files the app created or the user opened with it,
        // and the same scope is given to the credential in handleSignInResult.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();
        client = GoogleSignIn.getClient(getActivity(), signInOptions);
        // we use start Activity for result
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Handle the response of a sign in request
     **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                // A cancelled or failed sign-in, or a missing result Intent, only shows the
                // no-connection toast.
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.data_backup_no_connection), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the {@code result} of a completed sign-in activity initiated from {@link
     * #requestSignIn()}.
     */
    private void handleSignInResult(Intent result) {
        // On success the Drive client is built and the query starts; on failure only a log entry
        // and a toast follow.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    Log.d(TAG, "Signed in as " + googleAccount.getEmail());

                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    getActivity(), Collections.singleton("https://www.googleapis.com/auth/drive.file"));
                    credential.setSelectedAccount(googleAccount.getAccount());
                    // driveService must be set before queryLastFile, whose executor task reads it.
                    driveService =
                            new Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName("Sample Drive API Migration")
                                    .build();

                    // Query and download file
                    queryLastFile();
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "Unable to sign in.", exception);
                    Toast.makeText(ctx, R.string.data_backup_no_connection, Toast.LENGTH_SHORT).show();
                });
    }

    private void streamToFile(OutputStream stream, String fileName) throws IOException {
        // getName keeps only the last path segment, so a remote name such as dir/backup.zip or
        // ../backup.zip is saved as backup.zip.
        String baseName = fileName == null ? "" : new File(fileName).getName();
        // These names cannot form a file inside the backup folder, so the method returns without
        // writing and without throwing.
        if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
            Log.e(TAG, "Invalid backup file name.");
            return;
        }
        String backupPath = MediaStorage.getBackupPath(getContext(), baseName);
        File backupFile = new File(backupPath);
        backupFile.setLastModified(new Date().getTime());
        // try-with-resources closes fos even when writing fails, and an existing file with the
        // same name is overwritten.
        try (FileOutputStream fos = new FileOutputStream(backupFile)) {
            // The stream must be a ByteArrayOutputStream. Any other type throws
            // ClassCastException, which the catch below passes on, so the download fails.
            ByteArrayOutputStream byteStream = (ByteArrayOutputStream) stream;
            byte[] b = byteStream.toByteArray();

            fos.write(b);
            fos.flush();

            // The in-memory stream is closed only after its bytes have been written.
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is rethrown as IOException so the download task fails.
            throw new IOException(e);
        }
    }

    /**
     * Lists the Drive files ordered by creation time and downloads the most recent one.
     */
    private void queryLastFile() {
        // Sorted by creation time in descending order, so the first element of the first page
        // is the newest file.
        Tasks.call(mExecutor, () -> driveService.files().list()
                        .setSpaces("drive")
                        .setOrderBy("createdTime desc")
                        .execute()
                )
                .addOnSuccessListener(fileList -> {
                    // The newest file is taken whatever its name or type, and a null or empty list
                    // shows the no-backups toast instead.
                    if (fileList.getFiles() != null && fileList.getFiles().size() > 0) {
                        download(fileList.getFiles().get(0).getId());
                    } else {
                        Toast.makeText(ctx, R.string.data_backup_no_backups, Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "Unable to query files.", exception);
                    Toast.makeText(ctx, R.string.data_backup_no_connection, Toast.LENGTH_SHORT).show();
                });
    }

    private void download(String fileId) {
        // The whole file is buffered in memory before streamToFile writes it out; a failed task is
        // only logged, with no toast.
        final OutputStream outputStream = new ByteArrayOutputStream();

        // An IOException fails the task, so the success listener runs only when the download and
        // write succeeded.
        Tasks.call(mExecutor, () -> {
            try {
                // Retrieve the metadata as a File object.
                Drive.Files.Get request = driveService.files().get(fileId);
                // This metadata call supplies the remote name used for the local file.
                com.google.api.services.drive.model.File file = request.execute();

                // Stream the file contents to the local file.
                request.executeMediaAndDownloadTo(outputStream);

                streamToFile(outputStream, file.getName());
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

            // Tasks.call needs a return value, and this string is ignored.
            return "";
        }).addOnSuccessListener(s -> {
            // Listeners added without an executor run on the main thread, so the list and the
            // toast can be updated here; signing out clears the chosen account for the next
            // download.
            refreshList();
            client.signOut();
            Toast.makeText(ctx, R.string.data_backup_downloaded, Toast.LENGTH_SHORT).show();
        }).addOnFailureListener(e ->
                Log.e(TAG, "Unable to download backup.", e)
        );
    }

    @Override
    public void onPopupClickListener(AdapterBackupsRow.BackupsRow row) {
        // Each popup tap opens a new action dialog for that row.
        backupDialog(row);
    }

    // Share secure backup file via common sharing mechanism
    private void shareBackup(String filePath, String shareName) {
        File shareFile = new File(filePath); // backup file
        // If the file no longer exists, nothing happens and no message is shown.
        if (shareFile.exists()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND); // normal sharing paradigm
            shareIntent.setType("application/zip"); // sharing zipped backup

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Lets the receiving app read the content URI.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority is the package name plus .provider and has to match a FileProvider
                // declared by the app.
                Uri fileUri = FileProvider.getUriForFile(getActivity(), App
                        .getInstance().getPackageName() + ".provider", shareFile);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            } else {
                // Before API 24 a plain file URI is used instead of a FileProvider URI.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            }
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing " + shareName + "...");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Sharing " + shareName + "...");

            // The chooser lets the user pick the receiving app each time.
            startActivity(Intent.createChooser(shareIntent, "Share " + shareName));
        }
    }
}
