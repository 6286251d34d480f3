/*
 * Shows one contact's form. onCreate reads the extras set by ContactIntentAdapter, fills the name
 * and login fields and decides which buttons are visible. updateContent draws the avatar and the
 * key fingerprint from the service. Changes leave the screen as EventBus posts: save sends
 * AddContact or ModifyContact, the remove dialog sends RemoveContact and verify sends VerifyUser.
 * Save, remove and chat then finish the screen; verify and call keep it open.
 */
package com.obtenex.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelravex.core.action.AddContact;
import com.pelravex.core.action.ModifyContact;
import com.pelravex.core.action.RemoveContact;
import com.pelravex.core.action.VerifyUser;
import com.obtenex.R;
import com.obtenex.chat.ChatActivity;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.utilities.UILog;

import org.greenrobot.eventbus.EventBus;

/**
 * Adds a contact, or shows one to edit, remove, verify, chat with or call; the extras are
 * ContactIntentAdapter's, none means a new contact.
 */
public class ContactDetailsActivity extends LockableActivity {

    private static final String TAG = "ContactDetailsActivity";

    /**
     * True for the new-contact form; it enables the login field, hides remove and picks AddContact
     * over ModifyContact on save.
     */
    private boolean isNew;
    private String username;
    private String name;
    private String avatar;
    private EditText nameInput;
    private EditText usernameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);

        Intent intent = getIntent();
        // The default of true makes an intent without extras open the empty new-contact form.
        isNew = intent.getBooleanExtra(ContactIntentAdapter.EXTRA_IS_NEW, true);
        username = intent.getStringExtra(ContactIntentAdapter.EXTRA_USERNAME);
        name = intent.getStringExtra(ContactIntentAdapter.EXTRA_NAME);
        avatar = intent.getStringExtra(ContactIntentAdapter.EXTRA_AVATAR);
        // A missing login becomes "" so that the isEmpty checks below and in updateContent never
        // meet null.
        if (username == null) username = "";

        nameInput = findViewById(R.id.contact_name);
        usernameInput = findViewById(R.id.contact_username);
        nameInput.setText(name);
        usernameInput.setText(username);
        // the login is the contact's key: it can only be typed for a new contact
        usernameInput.setEnabled(isNew);

        findViewById(R.id.contact_save).setOnClickListener(v -> save());
        findViewById(R.id.contact_remove).setOnClickListener(v -> removeDialog());
        findViewById(R.id.contact_chat).setOnClickListener(v -> {
            // Opens a chat with just this one login and hands its id to the chat screen; finish
            // then drops this screen from the back stack.
            Intent chat = new Intent(this, ChatActivity.class)
                    .putExtra("extra_chat_id", service.openChat(new String[]{username}));
            startActivity(setSkipPin(chat));
            finish();
        });
        // Chat id 0 goes to the call screen, since this call is not started from a chat.
        findViewById(R.id.contact_call).setOnClickListener(v -> ContactIntentAdapter.dial(this, username, 0));
        findViewById(R.id.contact_verify).setOnClickListener(v -> {
            EventBus.getDefault().post(new VerifyUser(username));
            Toast.makeText(this, R.string.lists_verify_sent, Toast.LENGTH_SHORT).show();
        });

        // Chat, call, verify and fingerprint need a login: a blank new-contact form hides all
        // four, while a new form opened with a login, e.g. "bob", shows them and still hides
        // remove.
        int known = username.isEmpty() ? View.GONE : View.VISIBLE;
        for (int id : new int[]{R.id.contact_chat, R.id.contact_call, R.id.contact_verify, R.id.contact_fingerprint}) {
            findViewById(id).setVisibility(known);
        }
        findViewById(R.id.contact_remove).setVisibility(isNew ? View.GONE : View.VISIBLE);
    }

    @Override
    public void updateContent() {
        UILog.i(TAG, "updateContent(), " + username);
        // The avatar path may be null or missing; setAvatar then shows the default image tinted
        // with the number the service gives for this login.
        ContactColorizer.setAvatar(findViewById(R.id.view_avatar), avatar,
                service.getRandomNumber(username));
        // A blank login has no key, so the fingerprint text is left unset.
        if (!username.isEmpty()) {
            ((TextView) findViewById(R.id.contact_fingerprint)).setText(
                    getString(R.string.lists_key_fingerprint, service.getPublicKeyDigest(username)));
        }
    }

    private void save() {
        String newName = nameInput.getText().toString().trim();
        String newUsername = usernameInput.getText().toString().trim();
        // Both fields are trimmed first, so input of only spaces counts as empty and nothing is
        // posted.
        if (newName.isEmpty() || newUsername.isEmpty()) {
            Toast.makeText(this, R.string.lists_contact_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (isNew) {
            EventBus.getDefault().post(new AddContact(newName, newUsername, avatar));
        } else {
            // The login passed in is the one the screen opened with, used in both login places;
            // only name and avatar change.
            EventBus.getDefault().post(new ModifyContact(username, newName, username, avatar));
        }
        finish();
    }

    private void removeDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.lists_contact_remove)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(getString(R.string.lists_contact_remove_confirm, name))
                .setPositiveButton(android.R.string.no, null)
                .setNegativeButton(android.R.string.yes, (dialog, id) -> {
                    EventBus.getDefault().post(new RemoveContact(username));
                    finish();
                })
                .show();
    }
}
