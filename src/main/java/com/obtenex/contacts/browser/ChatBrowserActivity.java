/*
 * Lists the service's contacts under letter headers, with multiple choice, and a button that acts
 * on the checked contacts. updateContent rebuilds the cells from service.getContacts() and keeps
 * them in the cells field. Its positions match the list's checked positions, which getPickedUsers
 * reads. getFabIcon and onUsersPicked are the hooks a subclass overrides; CallBrowserActivity uses
 * them to call instead of opening a chat.
 */
package com.obtenex.contacts.browser;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obtenex.R;
import com.obtenex.chat.ChatActivity;
import com.obtenex.contacts.adapter.ContactBaseCell;
import com.obtenex.contacts.adapter.ContactSingleChoiceAdapter;
import com.obtenex.contacts.adapter.IContactBaseAdapter;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.utilities.UILog;

import java.util.ArrayList;

/**
 * Picks one or more contacts and opens the chat with them.
 */
public class ChatBrowserActivity extends LockableActivity implements IContactBaseAdapter {

    private static final String TAG = "ChatBrowserActivity";

    protected ListView contactList;
    private ContactSingleChoiceAdapter browserAdapter;
    /**
     * The same list the adapter shows, so index i here is list position i.
     */
    private ArrayList<ContactBaseCell> cells = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_browser);

        contactList = findViewById(android.R.id.list);
        // Several contacts can be checked. Header rows are disabled in the adapter and so can't be
        // checked.
        contactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        browserAdapter = new ContactSingleChoiceAdapter(this);

        TextView icNoData = findViewById(R.id.no_data);
        icNoData.setText(R.string.contacts_no_data);
        icNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_contacts_no_data, 0, 0);

        findViewById(R.id.cancel).setOnClickListener(v -> finish());
        FloatingActionButton fab = findViewById(R.id.tab_fab_video_call);
        fab.setImageResource(getFabIcon());
        fab.setOnClickListener(v -> {
            String[] users = getPickedUsers();
            // With nothing checked, the button does nothing and the screen stays open.
            if (users.length > 0) {
                onUsersPicked(users);
                finish();
            }
        });
    }

    @Override
    public void updateContent() {
        UILog.i(TAG, "updateContent()");
        cells = ContactBaseCell.sections(service.getContacts());
        findViewById(R.id.no_data).setVisibility(cells.isEmpty() ? View.VISIBLE : View.GONE);
        browserAdapter.setCells(cells);
        contactList.setAdapter(browserAdapter);
    }

    protected int getFabIcon() {
        return R.drawable.ic_fluent_comment_add_24_filled;
    }

    /**
     * Opens the chat with the picked users (a group chat for several).
     */
    protected void onUsersPicked(String[] users) {
        int chatId = service.openChat(users);
        UILog.i(TAG, "openChat(), " + chatId);
        startActivity(setSkipPin(new Intent(this, ChatActivity.class).putExtra("extra_chat_id", chatId)));
    }

    private String[] getPickedUsers() {
        ArrayList<String> users = new ArrayList<>();
        SparseBooleanArray checked = contactList.getCheckedItemPositions();
        // Each checked index holds a ContactCell, since headers can't be checked. For example,
        // with cells A, Anna, B, Bob and Bob checked, position 3 gives Bob's username.
        for (int i = 0; i < cells.size(); i++) {
            if (checked.get(i)) {
                users.add(((ContactBaseCell.ContactCell) cells.get(i)).username);
            }
        }
        return users.toArray(new String[0]);
    }

    @Override
    public int getAvatarColorFilter(String login) {
        return service.getRandomNumber(login);
    }
}
