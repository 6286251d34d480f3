/*
 * Hosts a single chat screen in the content frame, choosing the chat from the extra_chat_id of the
 * launching or newest intent. A new intent, or switchChat, replaces the fragment with one for the
 * other chat. The activity forwards its updateContent to the current fragment. Back from a
 * notification-started chat that is the task root opens MainActivity first.
 */
package com.obtenex.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;


import com.obtenex.MainActivity;
import com.obtenex.R;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.utilities.UILog;

/**
 * Hosts the ChatScreenFragment of the chat in "extra_chat_id" (from the chat list, a browser, a
 * shortcut or a notification: "is_notif_message").
 */
public class ChatActivity extends LockableActivity {
    private static final String TAG = "ChatActivity";

    /**
     * Kept so that updateContent can reach the fragment now shown.
     */
    private ChatScreenFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment itself, so only the reference
        // is looked up again.
        if (savedInstanceState == null) {
            showChat(getIntent());
        } else {
            fragment = (ChatScreenFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that onBackPressed reads is_notif_message from the newest intent.
        setIntent(intent);
        showChat(intent);
    }

    private void showChat(Intent intent) {
        // An intent without the extra opens chat 0.
        int chatId = intent.getIntExtra("extra_chat_id", 0);
        UILog.i(TAG, "showChat(), " + intent.getAction() + " #" + chatId);
        fragment = ChatScreenFragment.newInstance(chatId);
        // commitNow attaches the fragment right away, so the field and the frame agree before any
        // later updateContent.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
    }

    /**
     * Another chat (a group made by adding users) replaces the shown one.
     */
    void switchChat(int chatId) {
        // The built intent is not stored with setIntent, so back keeps using the launching
        // intent's notification flag.
        showChat(new Intent().putExtra("extra_chat_id", chatId));
    }

    @Override
    protected void updateContent() {
        if (fragment != null) fragment.updateContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // a chat opened from a notification has no main screen under it
        if (getIntent().getBooleanExtra("is_notif_message", false) && isTaskRoot()) {
            // MainActivity is started with setSkipPin applied, before the chat itself finishes.
            startActivity(setSkipPin(new Intent(this, MainActivity.class)));
        }
        super.onBackPressed();
    }
}
