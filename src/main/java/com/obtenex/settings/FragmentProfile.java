/*
 * Edits the account. Each time the page starts, it posts requests for the name, e-mail and phone
 * number, and fills those fields when the replies arrive on the main thread. save validates the
 * fields and posts only values that differ from the cached core values. The avatar is picked
 * through a content chooser; the chosen file's path is posted and shown at once. Logging out goes
 * straight to AuthorizationActivity, while deleting the account waits for DeleteAccountResult
 * before it does.
 */
package com.obtenex.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.obtenex.R;
import com.obtenex.auth.AuthorizationActivity;
import com.obtenex.settings.security.ILock;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;
import com.pelravex.core.action.DeleteAccount;
import com.pelravex.core.action.DeleteAccountResult;
import com.pelravex.core.action.GetAccountEmail;
import com.pelravex.core.action.GetAccountName;
import com.pelravex.core.action.GetAccountPhoneNumber;
import com.pelravex.core.action.Logout;
import com.pelravex.core.action.OnGetAccountEmail;
import com.pelravex.core.action.OnGetAccountName;
import com.pelravex.core.action.OnGetAccountPhoneNumber;
import com.pelravex.core.action.RemoveAccountAvatar;
import com.pelravex.core.action.SetAccountAvatar;
import com.pelravex.core.action.SetAccountEmail;
import com.pelravex.core.action.SetAccountName;
import com.pelravex.core.action.SetAccountPhoneNumber;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * PROFILE_FRAG: the account's login, name, e-mail, phone and avatar; log out, delete account.
 */
public class FragmentProfile extends SettingsPage {
    private static final String TAG = "FragmentProfile";
    /**
     * Request code for the avatar picker, checked in onActivityResult.
     */
    private static final int REQUEST_AVATAR = 1;

    private ImageView avatar;
    private EditText name, email, phone;
    // Values as the core has them, to send only what changed
    private String coreName = "", coreEmail = "", corePhone = "";

    @Override
    protected int getTitle() {
        return R.string.settings_profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        avatar = v.findViewById(R.id.profile_avatar);
        name = v.findViewById(R.id.profile_name);
        email = v.findViewById(R.id.profile_email);
        phone = v.findViewById(R.id.profile_phone);
        ((TextView) v.findViewById(R.id.profile_login)).setText(iMain.getAccountLogin());
        // Shows the stored avatar file if it exists, otherwise the placeholder.
        showAvatar(AppFolders.getInstance().AVATAR_PATH);

        avatar.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(((ILock) requireActivity()).setSkipPin(intent), REQUEST_AVATAR);
        });
        v.findViewById(R.id.profile_avatar_remove).setOnClickListener(view -> {
            EventBus.getDefault().post(new RemoveAccountAvatar());
            // The placeholder is shown at once, without waiting for the core to confirm the
            // removal.
            showAvatar(null);
        });
        v.findViewById(R.id.profile_save).setOnClickListener(view -> save());
        v.findViewById(R.id.profile_logout).setOnClickListener(view -> new MaterialAlertDialogBuilder(requireContext())
                .setMessage(R.string.profile_logout_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // Leaves for the authorization screen right after posting, without waiting for
                    // any reply.
                    EventBus.getDefault().post(new Logout(false));
                    toAuthorization();
                }).show());
        v.findViewById(R.id.profile_delete).setOnClickListener(view -> deleteAccountDialog());
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers before posting the requests, so replies delivered right away are not lost. The
        // pairing with onStop means replies are handled only while the page is started.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new GetAccountName());
        EventBus.getDefault().post(new GetAccountEmail());
        EventBus.getDefault().post(new GetAccountPhoneNumber());
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAccountName(OnGetAccountName event) {
        // A null value is stored as "", so the field shows blank and the equals checks in save
        // still work.
        coreName = event.name == null ? "" : event.name;
        name.setText(coreName);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAccountEmail(OnGetAccountEmail event) {
        coreEmail = event.email == null ? "" : event.email;
        email.setText(coreEmail);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAccountPhoneNumber(OnGetAccountPhoneNumber event) {
        corePhone = event.number == null ? "" : event.number;
        phone.setText(corePhone);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountResult(DeleteAccountResult event) {
        UILog.i(TAG, "onDeleteAccountResult(), " + event.result);
        // On success the task is replaced by the authorization screen. On failure only a toast is
        // shown, and the password dialog is already closed.
        if (event.result)
            toAuthorization();
        else
            Toast.makeText(getContext(), R.string.profile_delete_wrong, Toast.LENGTH_SHORT).show();
    }

    /**
     * Values are trimmed before comparing. For example, if the core has "Ann" and the field holds
     * " Ann ", nothing is posted.
     */
    private void save() {
        String newName = name.getText().toString().trim();
        String newEmail = email.getText().toString().trim();
        String newPhone = phone.getText().toString().trim();
        // Empty fields are allowed: they clear the value
        if (!newEmail.isEmpty() && !iMain.isEmailValid(newEmail)) {
            email.setError(getString(R.string.profile_invalid_email));
            return;
        }
        if (!newPhone.isEmpty() && !iMain.isPhoneNumberValid(newPhone)) {
            phone.setError(getString(R.string.profile_invalid_phone));
            return;
        }
        // The assignment inside the argument updates the cache, so pressing save again without
        // edits posts nothing.
        if (!newName.equals(coreName)) EventBus.getDefault().post(new SetAccountName(coreName = newName));
        if (!newEmail.equals(coreEmail)) EventBus.getDefault().post(new SetAccountEmail(coreEmail = newEmail));
        if (!newPhone.equals(corePhone)) EventBus.getDefault().post(new SetAccountPhoneNumber(corePhone = newPhone));
        // The toast appears even when no value changed.
        Toast.makeText(getContext(), R.string.profile_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reuses the backup dialog's layout for its password field. The password is sent untrimmed,
     * and the outcome arrives later as DeleteAccountResult.
     */
    private void deleteAccountDialog() {
        View content = getLayoutInflater().inflate(R.layout.dialog_backup_restore, null, false);
        EditText password = content.findViewById(R.id.backup_password_input);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.profile_delete)
                .setMessage(R.string.profile_delete_confirm)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete, (d, w) ->
                        EventBus.getDefault().post(new DeleteAccount(password.getText().toString())))
                .show();
    }

    private void showAvatar(String path) {
        // A null path or a file that does not exist falls back to the placeholder image.
        if (path != null && Utilities.fileExists(path))
            avatar.setImageBitmap(BitmapFactory.decodeFile(path));
        else
            avatar.setImageResource(R.drawable.no_image_inv);
    }

    private void toAuthorization() {
        Intent intent = new Intent(getActivity(), AuthorizationActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return to the
        // settings of the account just left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        requireActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick from the avatar request that carries a URI is handled; anything
        // else is ignored.
        if (requestCode == REQUEST_AVATAR && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            String path = Utilities.getPathFromUri(data.getData());
            UILog.i(TAG, "avatar picked, " + path);
            // If the URI cannot be turned into a file path, nothing is posted and the current
            // avatar stays.
            if (path == null) return;
            EventBus.getDefault().post(new SetAccountAvatar(path));
            showAvatar(path);
        }
    }
}
