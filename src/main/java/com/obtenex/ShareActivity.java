/*
 * Lists the chats from the bound service and, when one is tapped, sends the incoming share into
 * that chat and opens it. updateContent() fills the list once the service binds and keeps `chats`
 * and the adapter's titles in the same order, so a clicked position indexes the right chat. Images
 * are sent through MediaHelper with the EXTRA_STREAM uri; anything else is posted as a
 * SendChatMessage built from EXTRA_TEXT.
 */
package com.obtenex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelravex.core.ChatList;
import com.pelravex.core.Contact;
import com.pelravex.core.action.SendChatMessage;
import com.obtenex.chat.ChatActivity;
import com.obtenex.media.MediaHelper;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.utilities.UILog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Sends a text or an image shared from another app (ACTION_SEND, forwarded by LoadingActivity)
 * into the chat the user picks, then opens that chat.
 */
public class ShareActivity extends LockableActivity {

    private static final String TAG = "ShareActivity";

    private ListView chatList;
    /**
     * Starts empty so the click listener and the title loop have an array to use before the bind.
     */
    private ChatList[] chats = new ChatList[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_browser);
        chatList = findViewById(android.R.id.list);
        // The position indexes `chats` directly, which is correct only because the adapter is
        // built from `chats` in the same order.
        chatList.setOnItemClickListener((parent, view, position, id) -> share(chats[position].group()));
        ((TextView) findViewById(R.id.no_data)).setText(R.string.chat_no_data);
        findViewById(R.id.cancel).setOnClickListener(v -> finish());
        ((FloatingActionButton) findViewById(R.id.tab_fab_video_call)).hide();
    }

    @Override
    public void updateContent() {
        ChatList[] list = service.getChatList();
        // A null list from the service is treated as having no chats, which makes the no-data view
        // visible.
        chats = list != null ? list : new ChatList[0];
        ArrayList<String> titles = new ArrayList<>();
        for (ChatList chat : chats) {
            titles.add(getChatTitle(chat));
        }
        findViewById(R.id.no_data).setVisibility(titles.isEmpty() ? View.VISIBLE : View.GONE);
        chatList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    private String getChatTitle(ChatList chat) {
        // The system chat is always titled with the app name.
        if (chat.isSystemChat()) return getString(R.string.app_name);
        String title = service.getChatTitle(chat.group());
        if (title != null && !title.isEmpty()) return title;
        // With no stored title, the name is built from the members. For example, user "a" with the
        // contact name Ann and user "b" with no contact give "Ann, b".
        StringBuilder names = new StringBuilder();
        for (String user : service.listChatUsers(chat.group())) {
            Contact contact = service.getContact(user);
            names.append(names.length() > 0 ? ", " : "").append(contact != null ? contact.name() : user);
        }
        return names.toString();
    }

    private void share(int chatId) {
        Intent intent = getIntent();
        UILog.i(TAG, "share(), " + intent.getType() + " to chat " + chatId);
        // Only a MIME type starting with "image/" is sent as an image, and a null type takes the
        // text path.
        if (intent.getType() != null && intent.getType().startsWith("image/")) {
            MediaHelper.getInstance().sendImage((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM), chatId);
        } else {
            EventBus.getDefault().post(new SendChatMessage(chatId, intent.getStringExtra(Intent.EXTRA_TEXT), 0, null));
        }
        startActivity(setSkipPin(new Intent(this, ChatActivity.class).putExtra("extra_chat_id", chatId)));
        // Finishing drops the picker, so back from the chat does not return to it.
        finish();
    }
}
