package com.pelravex.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtenex.App;
import com.obtenex.AppHost;
import com.obtenex.MainService;
import com.obtenex.utilities.Utilities;
import com.pelravex.core.action.*;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.net.Socket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.*;

import relay.RelayServer;

/** The core through KryptCoreService with the server stand-in; the second account runs on a peer core. */
@RunWith(RobolectricTestRunner.class)
public class KryptCoreTest {
    private static RelayServer server;
    private static int n;
    private final List<Intent> events = new CopyOnWriteArrayList<>();
    private final List<Boolean> deleted = new CopyOnWriteArrayList<>();
    private Application app;
    private MainService service;
    private KryptCore a, b;
    private String la, lb;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new RelayServer(0, Files.createTempDirectory("relay").toFile());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("core", 0).edit().putString("server_nodes", "127.0.0.1:" + server.port()).commit();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        };
        for (String ch : new String[]{"message", "chat", "call", "image_viewer"})
            LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter("krypt.core." + ch));
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_CONNECT");
        service = AppHost.service();
        EventBus.getDefault().register(this);
        a = App.getInstance().getCore();
        MainService.launch(app);
        la = "alice" + ++n;
        lb = "bob" + n;
        until(() -> a.getStatus() == 0);
        post(new CreateAccount(la, "secret1"));
        until(a::isAuthorized);
        b = new KryptCore(app, "1", "peer");
        b.initialize();
        b.start();
        b.createAccount(lb, "secret2");
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(service);
        EventBus.getDefault().unregister(this);
        a.shutdown();
        b.shutdown();
    }

    @Subscribe
    public void onDeleted(DeleteAccountResult r) {
        deleted.add(r.result);
    }

    private static void post(Object o) {
        EventBus.getDefault().post(o);
    }

    private static void until(BooleanSupplier c) {
        assertTrue(AppHost.waitFor(c));
    }

    private Intent ev(int event, Predicate<Intent> match) {
        Intent[] found = new Intent[1];
        until(() -> events.stream().filter(i -> KryptCoreMessage.event(i) == event && match.test(i)).peek(i -> found[0] = i).count() > 0);
        return found[0];
    }

    private static String d1(Intent i) {
        return KryptCoreMessage.data1(i);
    }

    @Test
    public void messagesTypingDraftAndRemoteRemove() {
        int chat = service.openChat(new String[]{lb});
        assertEquals(chat, service.openChat(new String[]{lb}));
        post(new ChatTypingBegin(chat));
        ev(211, i -> la.equals(d1(i)));
        post(new SendChatMessage(chat, "hello", 0, null));
        int bchat = KryptCoreMessage.data0(ev(210, i -> "hello".equals(KryptCoreMessage.data2(i))));
        assertEquals(1, b.getChatsUnreadCount());
        assertEquals("hello", b.getChatHistory(bchat, 0)[0].message());
        assertEquals(0, b.getChatsUnreadCount());
        post(new StoreChatDraft(chat, "draft"));
        until(() -> "draft".equals(service.restoreChatDraft(chat)));
        post(new RemoveChatMessage(chat, service.getChatHistory(chat, 0)[0].id(), false));
        until(() -> b.getChatHistory(bchat, 0)[0].type() == 10);
    }

    @Test
    public void fileIsKeptEncryptedAtThePeer() throws Exception {
        File f = new File(app.getCacheDir(), "doc.txt");
        Files.write(f.toPath(), "plain".getBytes());
        int chat = service.openChat(new String[]{lb});
        post(new SendChatFile(chat, f.getPath(), "doc.txt", 6));
        ev(231, i -> KryptCoreMessage.data0(i) == chat);
        int bchat = b.openChat(new String[]{la});
        until(() -> b.getChatHistory(bchat, 0).length == 1 && b.getChatHistory(bchat, 0)[0].status() == 2);
        ChatMessage m = b.getChatHistory(bchat, 0)[0];
        assertEquals("doc.txt", m.extra().get("name"));
        assertArrayEquals("plain".getBytes(), b.decryptMediaFile(m.message()));
        assertNotEquals("plain", new String(Files.readAllBytes(new File(m.message()).toPath())).substring(16));
        assertEquals(5, b.getChatFileSize(m.message()));
    }

    @Test
    public void groupChatAndSelfDestruct() {
        String lc = "carol" + n;
        b.createAccount(lc, "secret3");
        b.login(lb, "secret2");
        int chat = service.openChat(new String[]{lb});
        int group = service.addUsersToChat(chat, new String[]{lc});
        assertEquals(12, service.getChatHistory(group, 0)[0].type());
        until(() -> b.getChatList().length == 1);
        int bg = b.getChatList()[0].group();
        assertTrue(b.isGroupChat(bg));
        assertEquals(2, b.listChatUsers(bg).length);
        service.setChatTitle(group, "Team");
        until(() -> "Team".equals(b.getChatTitle(bg)));
        b.leaveAndDeleteChat(bg);
        until(() -> service.listChatUsers(group).length == 1);
        post(new SetChatTtl(chat, 2));
        int bchat = b.openChat(new String[]{la});
        until(() -> b.getChatTtl(bchat) == 2);
        post(new SendChatMessage(chat, "secret", 0, null));
        int id = KryptCoreMessage.data3(ev(210, i -> "secret".equals(KryptCoreMessage.data2(i))));
        b.launchDestrTimerForMessage(bchat, id);
        ev(213, i -> KryptCoreMessage.data3(i) == id && KryptCoreMessage.data4(i) == 100);
        assertEquals(12, b.getChatHistory(bchat, 0)[0].type());
    }

    @Test
    public void contactSyncKeysAndBlacklist() {
        b.setAccountPhoneNumber("+15550100");
        a.syncAddContact(new Contact("Bob", "+15550100", null));
        post(new SyncContacts());
        ev(120, i -> KryptCoreMessage.data0(i) == 1);
        assertEquals("Bob", service.getContact(lb).name());
        assertEquals(b.getPublicKeyDigest(lb), service.getPublicKeyDigest(lb));
        post(new AddToBlackList(new String[]{lb}));
        ev(121, i -> true);
        int bchat = b.openChat(new String[]{la});
        b.sendChatMessage(bchat, "spam".getBytes(), 0, null);
        events.clear();
        post(new RemoveFromBlackList(lb));
        ev(121, i -> true);
        b.sendChatMessage(bchat, "hi".getBytes(), 0, null);
        ev(210, i -> "hi".equals(KryptCoreMessage.data2(i)));
        assertEquals(1, service.getChatHistory(service.openChat(new String[]{lb}), 0).length);
    }

    @Test
    public void callsAndRecentCalls() {
        post(new Dial(new String[]{lb}, "room1"));
        Intent in = ev(301, i -> la.equals(d1(i)));
        assertEquals("room1", KryptCoreMessage.data2(in));
        assertEquals("https://127.0.0.1:8443", KryptCoreMessage.data5(in));
        until(() -> service.getConferenceUsers()[0].code() == 1);
        b.acceptCall();
        until(service::isCallRunning);
        post(new DeclineCall());
        until(() -> b.getRecentCalls().length == 1 && !b.isCallSpeaking());
        assertEquals(0, service.getRecentCalls()[0].type());
        assertEquals(1, b.getRecentCalls()[0].type());
        b.dial(new String[]{la}, "room2", "https://127.0.0.1:8443");
        ev(301, i -> lb.equals(d1(i)));
        b.declineCall();
        until(() -> service.getRecentCallsUnreadCount() == 1);
        post(new MarkAllMissedCallsAsRead());
        until(() -> service.getRecentCallsUnreadCount() == 0);
        post(new RemoveRecentCalls(1, 2));
        until(() -> service.getRecentCalls().length == 0);
    }

    @Test
    public void accountRules() {
        post(new Login(la, "wrong"));
        assertEquals(app.getString(com.obtenex.R.string.core_error_wrong_credentials), d1(ev(102, i -> KryptCoreMessage.data0(i) == 2)));
        b.createAccount(la, "secret4");
        ev(102, i -> KryptCoreMessage.data0(i) == 3);
        post(new SetAccountName("Alice"));
        until(() -> "Alice".equals(service.getAccountName()));
        post(new DeleteAccount("wrong"));
        until(() -> deleted.contains(false));
        post(new DeleteAccount("secret1"));
        until(() -> deleted.contains(true) && !service.isAuthorized());
        b.verifyUser(la);
        ev(102, i -> KryptCoreMessage.data0(i) == 4);
    }

    @Test
    public void pinRules() {
        assertFalse(service.setApplicationPin("123"));
        assertFalse(service.setApplicationPin("123456789"));
        assertTrue(service.setApplicationPin("1234"));
        assertFalse(service.verifyApplicationPin("9999"));
        assertEquals(1, service.getPinTriesCount());
        assertTrue(service.verifyApplicationPin("1234"));
        assertEquals(0, service.getPinTriesCount());
        service.clearApplicationPin();
        assertFalse(service.isApplicationPinSet());
    }

    @Test
    public void backupRestoreAndDataKept() {
        post(new AddContact("Bob", lb, null));
        until(() -> service.getContacts().length == 1);
        String path = new File(app.getCacheDir(), "b.bak").getPath();
        post(new StoreBackup(path, "pw", true, false));
        until(() -> events.stream().anyMatch(i -> KryptCoreMessage.event(i) == 401 && KryptCoreMessage.data0(i) == 1));
        events.clear();
        post(new ClearContacts());
        until(() -> service.getContacts().length == 0);
        post(new RestoreBackup(path, "bad"));
        ev(401, i -> KryptCoreMessage.data0(i) == 0);
        assertEquals(0, service.getContacts().length);
        post(new RestoreBackup(path, "pw"));
        ev(401, i -> KryptCoreMessage.data0(i) == 1);
        a.release();
        KryptCore again = new KryptCore(app, "1", Utilities.getAndroidID());
        again.initialize();
        assertEquals(la, again.getLogin());
        assertEquals("Bob", again.getContacts()[0].name());
        again.shutdown();
    }

    @Test
    public void webClientsStatusAndNodes() throws Exception {
        assertEquals("local:" + server.port(), service.getServerCode());
        assertEquals("1.0", service.getServerVersion());
        Socket web = new Socket("127.0.0.1", server.port());
        web.getOutputStream().write("1\tWEBREG\tLinux\tFirefox\n".getBytes());
        BufferedReader in = new BufferedReader(new InputStreamReader(web.getInputStream()));
        post(new AddWebClient("id:" + in.readLine().split("\t")[2]));
        assertEquals("*\tLINKED\t" + la, in.readLine());
        until(a::hasActiveWebClients);
        assertEquals("Firefox", service.getWebClients()[0].getBrowser());
        service.removeWebClient(0);
        assertEquals("*\tUNLINKED", in.readLine());
        app.getSharedPreferences("core", 0).edit().putString("server_nodes", "127.0.0.1:" + server.port() + ",127.0.0.1:1").commit();
        service.useNextNode();
        until(() -> service.getStatus() == KryptCoreService.Status.CONNECTING);
        service.useNextNode();
        until(() -> service.getStatus() == KryptCoreService.Status.ONLINE);
    }
}
