package com.obtenex.chat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.obtenex.App;
import com.obtenex.AppHost;
import com.obtenex.MainService;
import com.obtenex.R;
import com.pelravex.core.KryptCore;
import com.pelravex.core.action.CreateAccount;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import relay.RelayServer;

/** The app's own account and a peer core on the server stand-in; chats opened as the chat list opens them. */
public abstract class ChatTestBase {
    private static RelayServer server;
    private static int n;
    protected Application app;
    protected MainService service;
    protected KryptCore peer;
    protected String me, other;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) server = new RelayServer(0, Files.createTempDirectory("relay").toFile());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("core", Context.MODE_PRIVATE).edit().putString("server_nodes", "127.0.0.1:" + server.port()).commit();
        service = AppHost.service();
        MainService.launch(app);
        AppHost.pump();
        me = "chatme" + (++n);
        other = "chatpeer" + n;
        assertTrue(AppHost.waitFor(() -> App.getInstance().getCore().getStatus() == 0));
        EventBus.getDefault().post(new CreateAccount(me, "secret1"));
        assertTrue(AppHost.waitFor(() -> App.getInstance().getCore().isAuthorized()));
        peer = new KryptCore(app, "1", "peer");
        peer.initialize();
        peer.start();
        peer.createAccount(other, "secret2");
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(service);
        App.getInstance().getCore().shutdown();
        peer.shutdown();
    }

    protected ChatActivity open(int chatId) {
        Intent intent = new Intent(app, ChatActivity.class).setAction("action_chat").putExtra("extra_chat_id", chatId);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        AppHost.pump();
        return activity;
    }

    protected static ListView list(Activity activity) {
        return activity.findViewById(R.id.chat_list);
    }

    /** The row showing the text, -1 when none does. */
    protected static int row(Activity activity, String text) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((ChatCell) list.getAdapter().getItem(i)).text)) return i;
        }
        return -1;
    }

    protected static boolean waitRow(Activity activity, String text) {
        return AppHost.waitFor(() -> row(activity, text) >= 0);
    }
}
