/*
 * Runs two KryptCore instances against the server node recorded in the "core" preferences after
 * AppHost.startCore(). The app's own core is driven mostly through MainService methods and
 * EventBus posts, and a second core built here acts as the peer. One receiver collects every local
 * broadcast on the chat, image_viewer and message channels into events. ev() waits for one with a
 * given event code and matching data, so tests assert on what the other side sees after each
 * action. tearDown unregisters the service from EventBus and shuts both cores down.
 */
package com.pelravex.core;

import static com.pelravex.core.KryptCoreMessage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtenex.*;
import com.obtenex.media.MediaHelper;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.Utilities;
import com.pelravex.core.action.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.net.Socket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.*;

import relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class KryptCoreTest {
    /**
     * Incremented once per setUp and appended to both logins, so a test does not reuse an account
     * an earlier one registered.
     */
    private static int n;
    /**
     * Copy-on-write lets ev() stream the list while the receiver appends to it without a
     * ConcurrentModificationException.
     */
    private final List<Intent> events = new CopyOnWriteArrayList<>();
    private Application app;
    private MainService svc;
    private KryptCore a, b;
    private String la, lb, node;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        };
        // The same receiver listens on all three channels, so events holds intents from each in
        // arrival order.
        for (String ch : of("chat", "image_viewer", "message"))
            LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter("krypt.core." + ch));
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_CONNECT");
        svc = AppHost.startCore();
        node = app.getSharedPreferences("core", 0).getString("server_nodes", "");
        a = App.getInstance().getCore();
        la = "alice" + ++n;
        lb = "bob" + n;
        svc.createAccount(new CreateAccount(la, "pass1"));
        // The peer core is initialized and started, in that order, before it registers the second
        // login.
        b = new KryptCore(app, "1", "peer");
        b.initialize();
        b.start();
        b.createAccount(lb, "pass2");
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is a process-wide singleton, so the service is unregistered to
        // keep later posts away from it.
        EventBus.getDefault().unregister(svc);
        a.shutdown();
        b.shutdown();
    }

    private static void post(Object o) {
        EventBus.getDefault().post(o);
    }

    private static void until(BooleanSupplier c) {
        assertTrue(AppHost.waitFor(c));
    }

    private Intent ev(int e, Predicate<Intent> m) {
        Intent[] f = new Intent[1];
        // Re-scans the whole list on each poll. peek sets f[0] for every match, so the last
        // matching intent wins, and count() drives the stream through every element. Events from
        // earlier actions stay in the list and can also satisfy a later wait.
        until(() -> events.stream().filter(i -> event(i) == e && m.test(i)).peek(i -> f[0] = i).count() > 0);
        return f[0];
    }

    private static String[] of(String... s) {
        return s;
    }

    private String ringing() {
        Intent[] i = new Intent[1];
        // Both cores share this application, so activities started by either side appear here. The
        // returned caller and room are joined into one string for a single assertEquals.
        until(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        return i[0].getStringExtra("caller_username") + i[0].getStringExtra("room_id");
    }

    @Test
    public void messages() {
        int chat = svc.openChat(of(lb));
        // Opening a chat with the same single member returns the existing id instead of creating a
        // second chat.
        assertEquals(chat, svc.openChat(of(lb)));
        post(new SendChatMessage(chat, "hello", 0, null));
        int bc = data0(ev(210, i -> la.equals(data1(i)) && "hello".equals(data2(i))));
        assertEquals(1, b.getChatsUnreadCount());
        // Reading the history on the peer drops its unread count from 1 to 0.
        assertEquals("hello", b.getChatHistory(bc, 0)[0].message());
        assertEquals(0, b.getChatsUnreadCount());
        post(new ChatTypingBegin(chat));
        ev(211, i -> la.equals(data1(i)));
        // Removing the sender's newest message must turn the peer's newest message into type 10.
        post(new RemoveChatMessage(chat, svc.getChatHistory(chat, 0)[0].id(), false));
        until(() -> b.getChatHistory(bc, 0)[0].type() == 10);
    }

    @Test
    public void files() throws Exception {
        File f = new File(app.getCacheDir(), "d");
        Files.write(f.toPath(), "plain".getBytes());
        int chat = svc.openChat(of(lb));
        post(new SendChatFile(chat, f.getPath(), "doc.txt", 6));
        ev(231, i -> data0(i) == chat);
        int bc = b.openChat(of(la));
        ChatMessage[] m = new ChatMessage[1];
        // The peer's copy must reach status 2, and its message holds a path to a file that
        // decryptMediaFile turns back into the original bytes. The raw file does not contain them,
        // and getChatFileSize reports the 5 plaintext bytes.
        until(() -> b.getChatHistory(bc, 0).length > 0 && (m[0] = b.getChatHistory(bc, 0)[0]).status() == 2);
        String path = m[0].message();
        assertArrayEquals("plain".getBytes(), b.decryptMediaFile(path));
        assertFalse(new String(Files.readAllBytes(new File(path).toPath())).contains("plain"));
        assertEquals(5, b.getChatFileSize(path));
    }

    @Test
    public void sentDocumentLeavesNoPlainCopy() throws Exception {
        File f = new File(app.getCacheDir(), "n.txt");
        Files.write(f.toPath(), "plain".getBytes());
        int chat = svc.openChat(of(lb));
        MediaHelper.getInstance().sendDoc(f.getPath(), chat);
        ev(231, i -> data0(i) == chat);
        // After sendDoc, ACC_FOLDER must hold exactly one .txt file, so no second plain copy sits
        // beside the stored one.
        assertEquals(1, new File(AppFolders.getInstance().ACC_FOLDER).list((d, name) -> name.endsWith(".txt")).length);
    }

    @Test
    public void groupAndSelfDestruct() {
        String lc = "carol" + n;
        // The peer registers a third login and then logs back into the second, so the third
        // account exists for addUsersToChat.
        b.createAccount(lc, "pass3");
        b.login(lb, "pass2");
        int chat = svc.openChat(of(lb));
        // Adding a user yields a group id. The peer sees it as its only chat and picks up the
        // title, and after the peer leaves, this side lists one user.
        int group = svc.addUsersToChat(chat, of(lc));
        until(() -> b.getChatList().length == 1);
        int bg = b.getChatList()[0].group();
        svc.setChatTitle(group, "Team");
        until(() -> "Team".equals(b.getChatTitle(bg)));
        b.leaveAndDeleteChat(bg);
        until(() -> svc.listChatUsers(group).length == 1);
        // A TTL of 2 set on the one-to-one chat must reach the peer. The peer then starts the
        // destruct timer on the received message, event 213 with data4 100 is awaited, and the
        // message must end as type 12.
        post(new SetChatTtl(chat, 2));
        int bc = b.openChat(of(la));
        until(() -> b.getChatTtl(bc) == 2);
        post(new SendChatMessage(chat, "secret", 0, null));
        int id = data3(ev(210, i -> "secret".equals(data2(i))));
        b.launchDestrTimerForMessage(bc, id);
        ev(213, i -> data3(i) == id && data4(i) == 100);
        assertEquals(12, b.getChatHistory(bc, 0)[0].type());
    }

    @Test
    public void contactsAndBlacklist() {
        b.setAccountPhoneNumber("+15550100");
        // Contact sync matches the peer by phone number, so the synced contact gets the stored
        // name and the same public key digest as the peer reports.
        a.syncAddContact(new Contact("Bob", "+15550100", null));
        svc.syncContacts(new SyncContacts());
        assertEquals("Bob", svc.getContact(lb).name());
        assertEquals(b.getPublicKeyDigest(lb), svc.getPublicKeyDigest(lb));
        // A message sent while the peer is blacklisted is not kept: after unblocking, the chat
        // holding the second message has exactly one entry.
        svc.addToBlacklist(new AddToBlackList(of(lb)));
        int bc = b.openChat(of(la));
        b.sendChatMessage(bc, "spam".getBytes(), 0, null);
        svc.removeFromBlacklist(new RemoveFromBlackList(lb));
        b.sendChatMessage(bc, "hi".getBytes(), 0, null);
        assertEquals(1, svc.getChatHistory(data0(ev(210, i -> "hi".equals(data2(i)))), 0).length);
    }

    @Test
    public void systemNotice() throws Exception {
        b.createAccount("new" + n, "pass3");
        b.login(lb, "pass2");
        // RelayServer.main is called with "notice", the node, the new login and a text. When the
        // peer logs into that account, the text arrives in a chat that isSystemChat must report as
        // a system chat.
        RelayServer.main(of("notice", node, "new" + n, "Welcome"));
        b.login("new" + n, "pass3");
        assertTrue(b.isSystemChat(data0(ev(210, i -> "Welcome".equals(data2(i))))));
    }

    @Test
    public void calls() {
        post(new Dial(of(lb), "room1"));
        assertEquals(la + "room1", ringing());
        // The peer accepts only after the conference lists a user with code 1.
        until(() -> Arrays.stream(svc.getConferenceUsers()).anyMatch(u -> u.code() == 1));
        b.acceptCall();
        until(svc::isCallRunning);
        post(new DeclineCall());
        // Declining through EventBus ends the running call, after which the peer has one recent
        // call and is not speaking.
        until(() -> b.getRecentCalls().length == 1 && !b.isCallSpeaking());
        b.dial(of(la), "room2", "n");
        assertEquals(lb + "room2", ringing());
        b.declineCall();
        // A call the peer dials and then declines leaves one unread recent call here. Marking all
        // read brings the count to 0, and RemoveRecentCalls(1, 2) empties the list.
        until(() -> svc.getRecentCallsUnreadCount() == 1);
        svc.markAllMissedCallsAsRead(new MarkAllMissedCallsAsRead());
        assertEquals(0, svc.getRecentCallsUnreadCount());
        svc.removeRecentCalls(new RemoveRecentCalls(1, 2));
        assertEquals(0, svc.getRecentCalls().length);
    }

    @Test
    public void accountAndPin() {
        post(new Login(la, "wrong"));
        // A wrong password yields event 102 with data0 2. Registering the same login again from
        // the peer yields data0 3.
        ev(102, i -> data0(i) == 2);
        b.createAccount(la, "pass4");
        ev(102, i -> data0(i) == 3);
        // A three-digit PIN is refused and a four-digit one accepted, and one failed verify counts
        // one try.
        assertFalse(svc.setApplicationPin("123"));
        assertTrue(svc.setApplicationPin("1234"));
        assertFalse(svc.verifyApplicationPin("9999"));
        assertEquals(1, svc.getPinTriesCount());
        // Deletion needs the account password, so a wrong one leaves the account authorized.
        // Afterwards verifyUser on the deleted login yields event 102 with data0 4.
        svc.deleteAccount(new DeleteAccount("wrong"));
        assertTrue(svc.isAuthorized());
        svc.deleteAccount(new DeleteAccount("pass1"));
        assertFalse(svc.isAuthorized());
        b.verifyUser(la);
        ev(102, i -> data0(i) == 4);
    }

    @Test
    public void backupAndRestart() {
        svc.addContact(new AddContact("Bob", lb, null));
        String path = app.getCacheDir() + "/b";
        svc.storeBackup(new StoreBackup(path, "pw", true, false));
        svc.clearContacts(new ClearContacts());
        // A bad password restores nothing, so the contacts cleared above stay at zero; the right
        // password restores them.
        svc.restoreBackup(new RestoreBackup(path, "bad"));
        assertEquals(0, svc.getContacts().length);
        svc.restoreBackup(new RestoreBackup(path, "pw"));
        a.release();
        // A new KryptCore with the device's Android ID must read the state left after release,
        // including the login and the restored contact.
        KryptCore again = new KryptCore(app, "1", Utilities.getAndroidID());
        again.initialize();
        assertEquals(la, again.getLogin());
        assertEquals("Bob", again.getContacts()[0].name());
        again.shutdown();
    }

    @Test
    public void webClientsAndNodes() throws Exception {
        // The server code is "local:" followed by the node's port.
        assertEquals("local:" + node.split(":")[1], svc.getServerCode());
        Socket web = new Socket("127.0.0.1", Integer.parseInt(node.split(":")[1]));
        web.getOutputStream().write("1\tWEBREG\tLinux\tFirefox\n".getBytes());
        BufferedReader in = new BufferedReader(new InputStreamReader(web.getInputStream()));
        // The reply's third tab field is the client id. Linking it pushes LINKED with the login on
        // the same socket, and removing index 0 pushes UNLINKED.
        svc.addWebClient(new AddWebClient("id:" + in.readLine().split("\t")[2]));
        assertEquals("*\tLINKED\t" + la, in.readLine());
        assertEquals(1, svc.getWebClients().length);
        svc.removeWebClient(0);
        assertEquals("*\tUNLINKED", in.readLine());
        // A second node at port 1 is appended. The first useNextNode must bring the status to 1,
        // and the next one brings it back to 0.
        app.getSharedPreferences("core", 0).edit().putString("server_nodes", node + ",127.0.0.1:1").commit();
        svc.useNextNode();
        until(() -> a.getStatus() == 1);
        svc.useNextNode();
        until(() -> a.getStatus() == 0);
    }

    private File png(String name) throws IOException {
        // Bare names go to the cache directory, and names containing a slash are used as given.
        // Files.copy without REPLACE_EXISTING throws if the target already exists.
        File f = new File(name.contains("/") ? name : app.getCacheDir() + "/" + name);
        Files.copy(new File("src/main/res/drawable/ic_backup.png").toPath(), f.toPath());
        return f;
    }

    @Test
    public void resendPreviewRedownload() throws Exception {
        int chat = svc.openChat(of(lb));
        a.stop(0);
        post(new SendChatMessage(chat, "see x.org", 0, null));
        Supplier<ChatMessage> m0 = () -> svc.getChatHistory(chat, 0)[0];
        // With the core stopped, the sent message stays at status 3 while it takes a link preview.
        until(() -> m0.get().status() == 3);
        File l = png("l.jpg");
        long size = l.length();
        post(new LinkPreviewData(chat, m0.get().id(), l.getPath()));
        until(() -> m0.get().extra().containsKey("preview"));
        // The stored preview decrypts to the source file's size, and the source file itself is
        // removed.
        assertEquals(size, svc.decryptMediaFile(m0.get().extra().get("preview")).length);
        assertFalse(l.exists());
        a.start();
        until(() -> a.getStatus() == 0);
        post(new ResendChatMessage(chat, m0.get().id()));
        // After the restart, resending delivers the text to the peer without the preview extra.
        int bc = data0(ev(210, i -> "see x.org".equals(data2(i))));
        assertTrue(b.getChatHistory(bc, 0)[0].extra().isEmpty());
        // Options 0 to 2 are set off with 1. A redownload request on the image the peer then sends
        // must bring it to status 2 with a non-empty .thumb file beside it.
        for (int t = 0; t < 3; t++) svc.setDownloadOptions(new SetDownloadOptions(t, 1, false));
        b.sendChatFile(bc, png("p.png").getPath(), png("t").getPath(), null, 1);
        post(new RedownloadChatMessage(chat, data3(ev(210, i -> "p.png".equals(data2(i))))));
        until(() -> svc.getChatHistory(chat, 0)[1].status() == 2);
        assertTrue(new File(svc.getChatHistory(chat, 0)[1].message() + ".thumb").length() > 0);
    }

    @Test
    public void avatarsAndChatImage() throws Exception {
        post(new SetAccountAvatar(png("a.png").getPath()));
        // Setting an avatar announces event 114 with the login plus .jpg, and the peer's contact
        // for this login then has a non-empty icon file.
        ev(114, i -> (la + ".jpg").equals(data1(i)));
        b.addContact("Alice", la, null);
        assertTrue(new File(b.getContacts()[0].icon()).length() > 0);
        int chat = svc.openChat(of(lb));
        // setChatImage is given only the file name of a picture placed in ACC_FOLDER. The peer
        // stores it under EXT_DIR in a folder named for its own login.
        png(AppFolders.getInstance().ACC_FOLDER + "c.jpg");
        svc.setChatImage(chat, "c.jpg");
        int bc = b.openChat(of(la));
        until(() -> b.getChatImage(bc).endsWith(".jpg"));
        assertTrue(new File(AppFolders.getInstance().EXT_DIR + "/" + lb, b.getChatImage(bc)).length() > 0);
        // Another account's avatar and a contact for it must leave this account's avatar at
        // AVATAR_PATH. Removing the avatar announces 114 with an empty value and empties
        // getAccountAvatar.
        b.createAccount(la + "x", "pass5");
        b.setAccountAvatar(png("x.png").getPath());
        svc.addContact(new AddContact("X", la + "x", null));
        assertEquals(svc.getAccountAvatar(), AppFolders.getInstance().AVATAR_PATH);
        post(new RemoveAccountAvatar());
        ev(114, i -> "".equals(data1(i)));
        assertEquals("", svc.getAccountAvatar());
    }
}
