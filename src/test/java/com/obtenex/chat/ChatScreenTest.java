package com.obtenex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtenex.AppHost;
import com.obtenex.R;
import com.pelravex.core.ChatMessage;
import com.pelravex.core.KryptCoreMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest extends ChatTestBase {

    private String lastAtPeer(int chat) {
        ChatMessage[] history = peer.getChatHistory(chat, 0);
        return history.length == 0 ? "" : history[history.length - 1].message();
    }

    @Test
    public void chatWithPeer() {
        List<Intent> events = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                events.add(i);
            }
        }, new IntentFilter("krypt.core.chat"));
        int peerChat = peer.openChat(new String[]{me});
        peer.sendChatMessage(peerChat, "hello".getBytes(), 0, null);
        int chat = service.openChat(new String[]{other});
        ChatActivity screen = open(chat);
        assertTrue(waitRow(screen, "hello"));

        EditText input = screen.findViewById(R.id.chat_input);
        input.setText("hi there");
        assertTrue(AppHost.waitFor(() -> events.stream().anyMatch(i -> KryptCoreMessage.event(i) == 211
                && me.equals(KryptCoreMessage.data1(i)) && KryptCoreMessage.data3(i) == 0)));
        screen.findViewById(R.id.chat_send).performClick();
        assertEquals("", input.getText().toString());
        assertTrue(waitRow(screen, "hi there"));
        assertTrue(AppHost.waitFor(() -> lastAtPeer(peerChat).equals("hi there")));

        peer.sendChatMessage(peerChat, "again".getBytes(), 0, null);
        assertTrue(waitRow(screen, "again"));

        ListView list = list(screen);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(screen, "hi there"), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_delete_local).performClick();
        assertTrue(AppHost.waitFor(() -> row(screen, "hi there") < 0));

        input.setText("unsent");
        screen.finish();
        AppHost.waitFor(() -> "unsent".equals(service.restoreChatDraft(chat)));
        assertEquals("unsent", ((EditText) open(chat).findViewById(R.id.chat_input)).getText().toString());
    }
}
