package com.obtenex.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtenex.*;
import com.obtenex.media.imageviewer.ImageViewerActivity;
import com.obtenex.media.video.VideoPlayerActivity;
import com.pelravex.core.*;
import com.pelravex.core.action.CreateAccount;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.util.*;
import java.util.function.Predicate;

/** Chat screens of the app's account with a peer core, both on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
    private static int n;
    private Application app;
    private MainService service;
    private KryptCore peer;
    private String me, other;
    private int chat, peerChat;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = AppHost.startCore();
        me = "chatme" + (++n);
        other = "chatpeer" + n;
        EventBus.getDefault().post(new CreateAccount(me, "secret1"));
        assertTrue(AppHost.waitFor(() -> App.getInstance().getCore().isAuthorized()));
        peer = new KryptCore(app, "1", "peer");
        peer.initialize();
        peer.start();
        peer.createAccount(other, "secret2");
        chat = service.openChat(new String[]{other});
        peerChat = peer.openChat(new String[]{me});
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(service);
        App.getInstance().getCore().shutdown();
        peer.shutdown();
    }

    private ActivityController<ChatActivity> open() {
        Intent intent = new Intent(app, ChatActivity.class).setAction("action_chat").putExtra("extra_chat_id", chat);
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        AppHost.pump();
        return c;
    }

    private static int row(Activity a, Predicate<ChatCell> p) {
        Adapter rows = ((ListView) a.findViewById(R.id.chat_list)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) if (p.test((ChatCell) rows.getItem(i))) return i;
        return -1;
    }

    private static boolean waitRow(Activity a, String text) {
        return AppHost.waitFor(() -> row(a, c -> c.text.equals(text)) >= 0);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private ChatMessage lastAtPeer() {
        ChatMessage[] h = peer.getChatHistory(peerChat, 0);
        return h.length == 0 ? null : h[h.length - 1];
    }

    @Test
    public void chatWithPeer() {
        List<Intent> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                events.add(i);
            }
        }, new IntentFilter("krypt.core.chat"));
        peer.sendChatMessage(peerChat, "hello".getBytes(), 0, null);
        ActivityController<ChatActivity> c = open();
        ChatActivity screen = c.get();
        assertTrue(waitRow(screen, "hello"));
        EditText input = screen.findViewById(R.id.chat_input);
        input.setText("hi there");
        assertTrue(AppHost.waitFor(() -> events.stream().anyMatch(i -> KryptCoreMessage.event(i) == 211 && me.equals(KryptCoreMessage.data1(i)))));
        screen.findViewById(R.id.chat_send).performClick();
        assertTrue(waitRow(screen, "hi there"));
        assertTrue(AppHost.waitFor(() -> lastAtPeer() != null && lastAtPeer().message().equals("hi there")));
        peer.sendChatMessage(peerChat, "again".getBytes(), 0, null);
        assertTrue(waitRow(screen, "again"));

        ListView list = screen.findViewById(R.id.chat_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(screen, x -> x.text.equals("hi there")), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_delete_local).performClick();
        assertTrue(AppHost.waitFor(() -> row(screen, x -> x.text.equals("hi there")) < 0));

        input.setText("unsent");
        c.pause().stop().destroy();
        assertTrue(AppHost.waitFor(() -> "unsent".equals(service.restoreChatDraft(chat))));
        assertEquals("unsent", ((EditText) open().get().findViewById(R.id.chat_input)).getText().toString());
    }

    private File file(String name, boolean image) throws IOException {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (image) Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write(new byte[4000]);
        }
        return f;
    }

    @Test
    public void imageReachesPeerAndOpensInViewer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ChatActivity screen = open().get();
        screen.findViewById(R.id.chat_attach).performClick();
        dialog().getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("pic.png", true))));
        assertTrue(AppHost.waitFor(() -> row(screen, x -> x.message.type() == 1) >= 0));
        assertTrue(AppHost.waitFor(() -> lastAtPeer() != null && lastAtPeer().type() == 1 && new File(lastAtPeer().message()).exists()));

        ((ListView) screen.findViewById(R.id.chat_list)).performItemClick(null, row(screen, x -> x.message.type() == 1), 0);
        Intent view = shadowOf(screen).getNextStartedActivityForResult().intent;
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, view).setup().get();
        assertTrue(AppHost.waitFor(() -> "You".equals(((TextView) viewer.findViewById(R.id.image_info_who)).getText().toString())));
        viewer.findViewById(R.id.btn_delete).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.waitFor(viewer::isFinishing));
        assertTrue(AppHost.waitFor(() -> row(screen, x -> x.message.type() == 1) < 0));
    }

    @Test
    public void receivedVideoOpensInPlayer() throws Exception {
        String clip = file("clip.mp4", false).getPath();
        new Thread(() -> peer.sendChatFile(peerChat, clip, null, null, 5)).start();
        ChatActivity screen = open().get();
        assertTrue(AppHost.waitFor(() -> row(screen, x -> x.message.type() == 5 && new File(x.message.message()).exists()) >= 0));
        ((ListView) screen.findViewById(R.id.chat_list)).performItemClick(null, row(screen, x -> x.message.type() == 5), 0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, play.getStringArrayListExtra(VideoPlayerActivity.VIDEO_FILE_PATHS).size());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        com.google.android.exoplayer2.Player p = ((com.google.android.exoplayer2.ui.PlayerView) player.findViewById(R.id.video_view)).getPlayer();
        assertTrue(AppHost.waitFor(() -> p.getCurrentTimeline().getWindowCount() == 1));
    }

    @Test
    public void groupChatMenu() {
        App.getInstance().getCore().addContact("Carol", "carol" + n, null);
        ChatActivity screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.chat_menu_add_users);
        dialog().getListView().performItemClick(null, 0, 0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> row(screen, x -> x.text.contains("carol" + n)) >= 0));
        assertEquals(other + ", Carol", screen.getTitle().toString());
        shadowOf(screen).clickMenuItem(R.id.chat_menu_title);
        ((EditText) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0)).setText("Team");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> "Team".contentEquals(screen.getTitle())));
        shadowOf(screen).clickMenuItem(R.id.chat_menu_leave);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(screen::isFinishing));
    }

    @Test
    public void chatSettingsMenu() {
        ChatActivity screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.chat_menu_mute);
        assertTrue(app.getSharedPreferences("ssprefs", 0).getBoolean("chat_mute_state_" + chat, false));
        shadowOf(screen).clickMenuItem(R.id.chat_menu_timer);
        dialog().getListView().performItemClick(null, 10, 0);
        assertTrue(waitRow(screen, "You set the self-destruct timer to 10 s"));
        assertEquals(10, service.getChatTtl(chat));
        shadowOf(screen).clickMenuItem(R.id.chat_menu_clear);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> row(screen, x -> true) < 0));
        shadowOf(screen).clickMenuItem(R.id.chat_menu_remove);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(screen::isFinishing));
        assertTrue(Arrays.stream(service.getChatList()).noneMatch(l -> l.group() == chat));
    }
}
