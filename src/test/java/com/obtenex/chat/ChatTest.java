/*
 * Drives the chat screen of the app's account against a peer KryptCore in the same process, with
 * native graphics so bitmaps and PNG files are real. setUp creates a numbered account, starts the
 * peer and opens the conversation from both sides. open builds ChatActivity for that chat and
 * stores it in s, which list, row, has and attach all read. Tests send from the peer, click views
 * and dialogs, and poll through the local waitFor, which idles the main looper on each check.
 * Attached files come from file, which writes a small PNG under the app's root folder.
 */
package com.obtenex.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obtenex.*;
import com.obtenex.media.explorer.*;
import com.obtenex.media.imageviewer.ImageViewerActivity;
import com.obtenex.media.video.VideoPlayerActivity;
import com.obtenex.utilities.AppFolders;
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
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
    /**
     * Static and bumped once per test, so the third test pairs chatme3 with chatpeer3.
     */
    private static int n;
    private MainService svc;
    private KryptCore peer;
    /**
     * chat is the conversation's id on the app side; pc is the id the peer uses for the same
     * conversation.
     */
    private int chat, pc;
    private ChatActivity s;

    @Before
    public void setUp() throws Exception {
        svc = AppHost.startCore();
        EventBus.getDefault().post(new CreateAccount("chatme" + (++n), "pw1234"));
        assertTrue(waitFor(svc::isAuthorized));
        peer = new KryptCore(svc, "1", "peer");
        peer.initialize();
        peer.start();
        peer.createAccount("chatpeer" + n, "pw1234");
        chat = svc.openChat(new String[]{"chatpeer" + n});
        pc = peer.openChat(new String[]{"chatme" + n});
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(svc);
        App.getInstance().getCore().shutdown();
        peer.shutdown();
    }

    private static boolean waitFor(BooleanSupplier c) {
        return AppHost.waitFor(() -> {
            // Each poll advances the main looper by 50 ms so posted UI work and delayed tasks run
            // between checks. Without this, list updates queued on the main thread would not
            // appear while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return c.getAsBoolean();
        });
    }

    private ActivityController<ChatActivity> open() {
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
                new Intent(svc, ChatActivity.class).setAction("action_chat").putExtra("extra_chat_id", chat)).setup();
        s = c.get();
        return c;
    }

    private ListView list() {
        return s.findViewById(R.id.chat_list);
    }

    private int row(Predicate<ChatCell> p) {
        // A linear scan that returns the first matching row's index, for example 2 when only the
        // third row matches, or -1 when none does.
        for (int i = 0; i < list().getCount(); i++) if (p.test((ChatCell) list().getItemAtPosition(i))) return i;
        return -1;
    }

    private void has(Predicate<ChatCell> p, boolean shown) {
        // Waits until the presence of a matching row equals shown, so has(p, false) waits for such
        // a row to disappear.
        assertTrue(waitFor(() -> (row(p) >= 0) == shown));
    }

    private void shows(String text) {
        has(x -> x.text.equals(text), true);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void yes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private Intent attach(int item) {
        s.findViewById(R.id.chat_attach).performClick();
        // The item index picks the attach option; the tests use 0 for an image and 2 for a
        // document.
        dialog().getListView().performItemClick(null, item, 0);
        // Returns the intent the screen started for a result, so the test can answer it with
        // receiveResult.
        return shadowOf(s).getNextStartedActivityForResult().intent;
    }

    private File file(String name) throws IOException {
        File f = new File(AppFolders.getInstance().ROOT_DIR, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Every file gets the same 64 by 48 PNG bytes whatever its extension, so even
            // report.pdf and clip.mp4 have content.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void chatWithPeer() {
        List<Intent> events = new ArrayList<>();
        // Records every krypt.core.chat broadcast so the test can wait for event 211 once text is
        // typed.
        LocalBroadcastManager.getInstance(svc).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                events.add(i);
            }
        }, new IntentFilter("krypt.core.chat"));
        peer.sendChatMessage(pc, "hello".getBytes(), 0, null);
        ActivityController<ChatActivity> c = open();
        shows("hello");
        EditText input = s.findViewById(R.id.chat_input);
        input.setText("hi there");
        // Event 211 must arrive after text is put in the input and before anything is sent.
        assertTrue(waitFor(() -> events.stream().anyMatch(i -> KryptCoreMessage.event(i) == 211)));
        s.findViewById(R.id.chat_send).performClick();
        shows("hi there");
        assertTrue(waitFor(() -> Arrays.stream(peer.getChatHistory(pc, 0)).anyMatch(m -> m.message().equals("hi there"))));
        peer.sendChatMessage(pc, "again".getBytes(), 0, null);
        shows("again");
        // Calls the long-click listener directly, with a null view, at the row holding the sent
        // message.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, row(x -> x.text.equals("hi there")), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_delete_local).performClick();
        has(x -> x.text.equals("hi there"), false);
        input.setText("unsent");
        // Destroying the screen with text left in the input must store it as a draft. The draft is
        // read back through restoreChatDraft, and a new screen must restore it.
        c.pause().stop().destroy();
        assertTrue(waitFor(() -> "unsent".equals(svc.restoreChatDraft(chat))));
        open();
        assertEquals("unsent", ((EditText) s.findViewById(R.id.chat_input)).getText().toString());
    }

    @Test
    public void documentFromExplorer() throws Exception {
        file("docs/report.pdf");
        open();
        Intent pick = attach(2);
        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, pick).setup().get();
        // Clicks docs/ first to enter the folder and then report.pdf; the inner loop walks the
        // rows until the name matches.
        for (String name : new String[]{"docs/", "report.pdf"}) {
            int i = 0;
            while (!((ExplorerCell) explorer.getListView().getItemAtPosition(i)).name.equals(name)) i++;
            explorer.getListView().performItemClick(null, i, 0);
        }
        // Hands the explorer's result code and intent to the chat screen the way Android would
        // deliver them.
        shadowOf(s).receiveResult(pick, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        shows("report.pdf");
        // The peer's copy must be a file with content, checked by the length of the path in the
        // message.
        assertTrue(waitFor(() -> Arrays.stream(peer.getChatHistory(pc, 0)).anyMatch(m -> new File(m.message()).length() > 0)));
    }

    @Test
    public void explorerWithoutRoot() {
        AppFolders folders = AppFolders.getInstance();
        String root = folders.ROOT_DIR;
        // ROOT_DIR is a mutable shared field, so finally puts the real root back for later tests.
        folders.ROOT_DIR = root + "/missing";
        try {
            assertEquals(0, Robolectric.buildActivity(FileExplorer.class).setup().get().getListView().getCount());
        } finally {
            folders.ROOT_DIR = root;
        }
    }

    private static long loaders() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    @Test
    public void pagedImagesLeaveNoLoaders() throws Exception {
        String pic = file("page.png").getPath();
        // Three image messages of type 1 are sent from another thread while the screen opens.
        new Thread(() -> { for (int i = 0; i < 3; i++) peer.sendChatFile(pc, pic, null, null, 1); }).start();
        open();
        // Waits until all three rows exist and the last one's file is on disk.
        assertTrue(waitFor(() -> list().getCount() == 3 && new File(((ChatCell) list().getItemAtPosition(2)).message.message()).exists()));
        long before = loaders();
        list().performItemClick(null, 0, 0);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                shadowOf(s).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(waitFor(() -> ((TextView) viewer.findViewById(R.id.image_info_who)).length() > 0));
        ViewPager pager = viewer.findViewById(R.id.image_viewer_pager);
        // Pages to the second and third images, idling one second after each so their loading
        // runs.
        for (int i = 1; i < 3; i++) {
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // At most one more Picasso-Dispatcher thread than before the viewer opened may remain.
        assertTrue(waitFor(() -> loaders() <= before + 1));
    }

    @Test
    public void imageOpensInViewer() throws Exception {
        open();
        // Answers the image picker with a file Uri, as if pic.png had been chosen.
        shadowOf(s).receiveResult(attach(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("pic.png"))));
        has(x -> x.message.type() == 1, true);
        list().performItemClick(null, row(x -> x.message.type() == 1), 0);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                shadowOf(s).getNextStartedActivityForResult().intent).setup().get();
        // The viewer must name the sender "You" for the account's own image.
        assertTrue(waitFor(() -> "You".contentEquals(((TextView) viewer.findViewById(R.id.image_info_who)).getText())));
        viewer.findViewById(R.id.btn_delete).performClick();
        // The negative button is the one pressed here; the viewer must finish and the image row
        // must be gone.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(viewer::isFinishing));
        has(x -> x.message.type() == 1, false);
    }

    @Test
    public void videoOpensInPlayer() throws Exception {
        String clip = file("clip.mp4").getPath();
        new Thread(() -> peer.sendChatFile(pc, clip, null, null, 5)).start();
        open();
        has(x -> x.message.type() == 5 && new File(x.message.message()).exists(), true);
        list().performItemClick(null, row(x -> x.message.type() == 5), 0);
        PlayerView view = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(s).getNextStartedActivity())
                .setup().get().findViewById(R.id.video_view);
        // One window in the timeline means the player loaded the single clip.
        assertTrue(waitFor(() -> view.getPlayer().getCurrentTimeline().getWindowCount() == 1));
    }

    @Test
    public void receivedImageShared() throws Exception {
        String pic = file("got.png").getPath();
        new Thread(() -> peer.sendChatFile(pc, pic, null, null, 1)).start();
        open();
        has(x -> x.message.type() == 1 && new File(x.message.message()).exists(), true);
        list().performItemClick(null, row(x -> x.message.type() == 1), 0);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
                shadowOf(s).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(waitFor(() -> ((TextView) viewer.findViewById(R.id.image_info_who)).length() > 0));
        viewer.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share chooser's inner intent carries a stream Uri that must open to a non-empty
        // file.
        assertTrue(viewer.getContentResolver().openFileDescriptor(share.getParcelableExtra(Intent.EXTRA_STREAM), "r").getStatSize() > 0);
    }

    @Test
    public void clipsPauseAtTheirEnds() throws Exception {
        // 0.1 s of A-law sound in a WAV file: no renderer takes it, so the player's own clock runs it
        ByteBuffer wav = ByteBuffer.allocate(844).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(836)
                .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 6).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(800);
        File clip = file("clip.wav");
        Files.write(clip.toPath(), wav.array());
        // Three clip messages of type 5, the type the video test also uses.
        new Thread(() -> { for (int i = 0; i < 3; i++) peer.sendChatFile(pc, clip.getPath(), null, null, 5); }).start();
        open();
        assertTrue(waitFor(() -> list().getCount() == 3 && new File(((ChatCell) list().getItemAtPosition(2)).message.message()).exists()));
        list().performItemClick(null, 0, 0);
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(s).getNextStartedActivity()).setup();
        PlayerView view = c.get().findViewById(R.id.video_view);
        Player p = view.getPlayer();
        for (int w = 0; w < 3; w++) {
            int i = w;
            // For clip i, waits until the player is on that window, not set to play, and past
            // buffering, meaning it has reached the clip's end and paused.
            assertTrue(waitFor(() -> i == p.getCurrentWindowIndex() && !p.getPlayWhenReady() && p.getPlaybackState() > Player.STATE_BUFFERING));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A further second of idling must not restart playback on its own.
            assertFalse(p.getPlayWhenReady());
            view.findViewById(R.id.exo_next).performClick();
            // exo_next turns play back on after clips 0 and 1, but not at i = 2, the last clip.
            assertEquals(i < 2, p.getPlayWhenReady());
        }
        // A stop and restart cycle must leave the player in a state other than idle.
        c.pause().stop().restart().resume();
        assertNotEquals(Player.STATE_IDLE, p.getPlaybackState());
    }

    @Test
    public void groupMenu() {
        // Adds a contact so the add-users dialog has an entry at position 0.
        App.getInstance().getCore().addContact("Carol", "carol" + n, null);
        open();
        shadowOf(s).clickMenuItem(R.id.chat_menu_add_users);
        dialog().getListView().performItemClick(null, 0, 0);
        yes();
        has(x -> x.text.contains("carol" + n), true);
        shadowOf(s).clickMenuItem(R.id.chat_menu_title);
        ((EditText) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0)).setText("Team");
        yes();
        assertTrue(waitFor(() -> "Team".contentEquals(s.getTitle())));
        shadowOf(s).clickMenuItem(R.id.chat_menu_leave);
        yes();
        assertTrue(waitFor(s::isFinishing));
    }

    @Test
    public void chatSettings() {
        open();
        shadowOf(s).clickMenuItem(R.id.chat_menu_mute);
        // Mute is stored per chat under chat_mute_state_ followed by the chat id, for example
        // chat_mute_state_5.
        assertTrue(svc.getSharedPreferences("ssprefs", 0).getBoolean("chat_mute_state_" + chat, false));
        shadowOf(s).clickMenuItem(R.id.chat_menu_timer);
        // Item 10 of the timer list must set 10 s, as the notice shown afterwards confirms.
        dialog().getListView().performItemClick(null, 10, 0);
        shows("You set the self-destruct timer to 10 s");
        shadowOf(s).clickMenuItem(R.id.chat_menu_clear);
        yes();
        // A predicate that matches every row, so this waits for the list to be empty.
        has(x -> true, false);
        shadowOf(s).clickMenuItem(R.id.chat_menu_remove);
        yes();
        assertTrue(waitFor(s::isFinishing));
    }

    @Test
    public void ownMessageSelfDestructs() {
        // Sets the chat's TTL to 2 before sending, so the message must first appear and then
        // vanish.
        App.getInstance().getCore().setChatTtl(chat, 2);
        open();
        ((EditText) s.findViewById(R.id.chat_input)).setText("gone soon");
        s.findViewById(R.id.chat_send).performClick();
        shows("gone soon");
        has(x -> x.text.equals("gone soon"), false);
    }

    @Test
    public void openChatRaisesNoNotification() {
        open();
        peer.sendChatMessage(pc, "quiet".getBytes(), 0, null);
        shows("quiet");
        // With the chat open, no notification with id 2 may be posted for the incoming message.
        assertNull(shadowOf(svc.getSystemService(NotificationManager.class)).getNotification(2));
    }
}
