/*
 * Runs one messenger account. A network thread keeps a CoreConnection to the chosen server node
 * and reconnects after failures. A single-threaded worker runs pushes, timer ticks and background
 * sends in order, and CoreStore holds the account's contacts, chats, messages, calls and settings.
 * Public methods update the store and then send protocol requests; pushes arrive through onPush()
 * and are handled on the worker. Every outcome reaches the UI as a numbered event through emit().
 * initialize() must come before start(), and shutdown() undoes both and closes the account.
 */
package com.pelravex.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.util.Base64;
import android.util.Patterns;

import com.obtenex.R;
import com.obtenex.utilities.AppFolders;
import com.pelravex.core.action.WebClientItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The messenger core: keeps the account's data in the app's private storage, talks to the server
 * node over a socket on its own threads and reports to the UI only through
 * KryptCoreService.messageCallback.
 */
public class KryptCore {
    public static final int MESSAGE_REMOVE_TYPE_LOCAL = 0;
    public static final int MESSAGE_REMOVE_TYPE_REMOTE = 1;
    public static final int NETWORK_TYPE_WIFI = 0;
    public static final int NETWORK_TYPE_MOBILE = 1;
    public static final int NETWORK_TYPE_ROAMING = 2;

    private static final String CORE_VERSION = "1.0";
    /**
     * Number of messages getChatHistory() returns per page.
     */
    private static final int PAGE = 20;
    /**
     * 16 MiB, the largest file canSendChatFile() accepts.
     */
    private static final int MAX_FILE_SIZE = 16 * 1024 * 1024;
    private static final int PIN_MIN = 4;
    private static final int PIN_MAX = 8;
    /**
     * Milliseconds an outgoing dial rings before it is hung up; it is also the age after which an
     * incoming dial is recorded as missed instead of shown.
     */
    private static final long RING_TIME = 45000;
    /**
     * Connection states; ONLINE is reported as event 100, and the other two as event 110 with the
     * state in data0.
     */
    private static final int ONLINE = 0;
    private static final int CONNECTING = 1;
    private static final int OFFLINE = 2;
    /**
     * The column order here is the index order message() reads.
     */
    private static final String MSG_COLUMNS = "id, user, text, type, sent, time, ttl, status, ntype, title, extra";

    private final Context mContext;
    private final String mVersion;
    private final String mDeviceId;
    private final SharedPreferences mPrefs;
    private final VoiceManager mVoiceManager;
    /**
     * Address-book entries collected by syncAddContact() until syncContacts() takes and clears
     * them; guarded by a lock on the list itself.
     */
    private final List<Contact> mSyncList = new ArrayList<>();
    /**
     * Chats shown on screen: their running timers tick, and own messages sent there start their
     * timer at once.
     */
    private final Set<Integer> mMonitoredChats = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Message ids whose timer was started one at a time, so they tick even outside a monitored
     * chat.
     */
    private final Set<Integer> mLaunchedTimers = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private ScheduledExecutorService mWorker;
    private volatile boolean mInitialized;
    private volatile boolean mStarted;
    /**
     * Set once afterLogin() has finished its setup on the current connection; call() refuses to
     * send while it is false.
     */
    private volatile boolean mOnServer;
    /**
     * Published only after HELLO and VIDEO succeed; null while connecting or offline.
     */
    private volatile CoreConnection mConn;
    private Thread mNetThread;
    private volatile int mStatus = OFFLINE;
    private String mServerVersion = "";
    private String mServerCode = "";
    private String[] mVideoServers = new String[0];
    private volatile CoreStore mStore;
    private volatile String mLogin = "";
    /**
     * AES key for media files at rest, loaded from the store by openAccount().
     */
    private byte[] mKey;
    private int mNetworkType = NETWORK_TYPE_WIFI;
    /**
     * At most one call at a time; dial() or an incoming dial sets it, and only endCall() clears
     * it.
     */
    private volatile Call mCall;

    /**
     * A server exchange for net(), which turns its exceptions into error events.
     */
    private interface Net {
        void run() throws IOException, CoreConnection.ServerError;
    }

    private interface Row<T> {
        T of(Cursor c);
    }

    /**
     * peers maps each other member to a state: 0 when dialled, 1 after ringing and 2 after
     * accepting. first is the peer named in the call record and in events.
     */
    private static class Call {
        final String room;
        final String node;
        final boolean incoming;
        final long start = System.currentTimeMillis();
        final Map<String, Integer> peers = Collections.synchronizedMap(new LinkedHashMap<>());
        String first = "";
        boolean running;
        boolean declined;
        /**
         * Start of the conference, used for the duration in the call record.
         */
        long since;
        /**
         * Ring timeout task, cancelled when the conference starts or the call ends.
         */
        ScheduledFuture<?> timeout;

        Call(String room, String node, boolean incoming) {
            this.room = room;
            this.node = node;
            this.incoming = incoming;
        }
    }

    /**
     * users holds only the other members; the own login is added when a payload is sent.
     */
    private static class Chat {
        int id;
        String gid;
        List<String> users;
        String title;
        int ttl;
    }

    public KryptCore(Context context, String version, String deviceId) {
        mContext = context;
        mVersion = version;
        mDeviceId = deviceId == null ? "" : deviceId;
        // Each device id gets its own preferences file, so login, password, token and node choice
        // are kept per device id.
        mPrefs = context.getSharedPreferences(mDeviceId.isEmpty() ? "core" : "core_" + mDeviceId, Context.MODE_PRIVATE);
        mVoiceManager = new VoiceManager(context);
    }

    // Life cycle and connection

    public synchronized void initialize() {
        // Repeat calls do nothing until shutdown() clears the flag.
        if (mInitialized) return;
        Log.d("-- core initialize()");
        mWorker = Executors.newSingleThreadScheduledExecutor();
        // Timers tick once a second on the worker, the same thread that handles pushes, so the two
        // never run at the same time.
        mWorker.scheduleAtFixedRate(this::tickTimers, 1, 1, TimeUnit.SECONDS);
        // Reopens the last logged-in account, or no account when no login is stored.
        openAccount(mPrefs.getString("login", ""));
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public synchronized void start() {
        // Does nothing before initialize() or while already started.
        if (!mInitialized || mStarted) return;
        Log.d("-- core start()");
        mStarted = true;
        mNetThread = new Thread(this::netLoop, "core-net");
        mNetThread.start();
    }

    public synchronized void stop(int reason) {
        Log.d("-- core stop(), reason: ", reason);
        mStarted = false;
        CoreConnection c = mConn;
        // Closing the connection wakes netLoop from awaitClosed(), and the interrupt cuts short
        // its 2-second sleep between attempts.
        if (c != null) c.close();
        if (mNetThread != null) mNetThread.interrupt();
        mNetThread = null;
        setStatus(OFFLINE);
    }

    public synchronized void shutdown() {
        stop(0);
        // endCall(null) records the call and names its first peer in event 303.
        if (mCall != null) endCall(null);
        openAccount("");
        if (mWorker != null) mWorker.shutdownNow();
        mWorker = null;
        mInitialized = false;
    }

    public void release() {
        Log.d("-- core release()");
        shutdown();
    }

    public int getStatus() {
        return mStatus;
    }

    public void useNextNode() {
        // Steps round-robin through the node list: with 3 nodes, index 2 wraps to 0. Closing the
        // current connection makes netLoop reconnect to the new choice after its pause.
        int next = (mPrefs.getInt("node", 0) + 1) % getNodes().length;
        mPrefs.edit().putInt("node", next).apply();
        Log.d("-- useNextNode(): ", getNodes()[next]);
        CoreConnection c = mConn;
        if (c != null) c.close();
    }

    public String getCoreVersion() {
        return CORE_VERSION;
    }

    public String getServerVersion() {
        return mServerVersion;
    }

    public String[] getVideoServers() {
        // Servers from the last VIDEO reply, or the built-in list when none have arrived.
        return mVideoServers.length > 0 ? mVideoServers : mContext.getResources().getStringArray(R.array.core_video_servers);
    }

    private String[] getNodes() {
        // The node list comes from the shared "core" preferences, not the per-device file, as
        // comma-separated host:port entries; when empty, the resource list is used.
        String nodes = mContext.getSharedPreferences("core", Context.MODE_PRIVATE).getString("server_nodes", "");
        return nodes.isEmpty() ? mContext.getResources().getStringArray(R.array.core_server_nodes) : nodes.split(",");
    }

    /**
     * Until stop() clears mStarted, it connects to the chosen node, greets it and logs in when
     * credentials are stored. It then blocks until the connection closes and retries after 2
     * seconds; any failure along the way is logged and leads to the same retry.
     */
    private void netLoop() {
        while (mStarted) {
            setStatus(CONNECTING);
            String[] nodes = getNodes();
            // The stored index is taken modulo the list length, so a shorter list still yields a
            // valid node.
            String node = nodes[mPrefs.getInt("node", 0) % nodes.length];
            CoreConnection c = null;
            try {
                c = new CoreConnection(node, this::onPush);
                // HELLO's reply is read as server version, then server code; the code goes to the
                // UI with event 100.
                String[] hello = c.request("HELLO", mDeviceId, mVersion);
                mServerVersion = hello[0];
                mServerCode = hello[1];
                mVideoServers = c.request("VIDEO");
                // mConn is published only after the greeting, so awaitConnection() never hands out
                // a connection that is still being set up.
                mConn = c;
                String password = getPassword();
                if (!mLogin.isEmpty() && !password.isEmpty()) {
                    CoreConnection conn = c;
                    // A failed LOGIN is reported as event 102 through net(), but the connection
                    // stays up and the status still becomes ONLINE.
                    net(() -> {
                        conn.request("LOGIN", mLogin, password);
                        afterLogin(conn);
                    });
                }
                setStatus(ONLINE);
                // With a call in progress, event 305 follows each connect and event 304 each loss
                // of the connection.
                if (mCall != null) emit(305, 0);
                // Blocks this thread until the reader thread, stop() or useNextNode() closes the
                // connection.
                c.awaitClosed();
            } catch (CoreConnection.ServerError | IOException e) {
                Log.d("-- node ", node, ": ", e.getMessage());
            } catch (InterruptedException e) {
                break;
            } finally {
                if (c != null) c.close();
                // Cleared on every exit path, so call() reports offline until the next login
                // finishes.
                mConn = null;
                mOnServer = false;
            }
            if (mCall != null) emit(304, 0);
            if (!mStarted) break;
            setStatus(CONNECTING);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void setStatus(int status) {
        // Only changes are reported, so the repeated CONNECTING of each retry emits event 110
        // once.
        if (mStatus == status) return;
        mStatus = status;
        if (status == ONLINE) emit(100, 0, mServerCode, null, 0, 0, null);
        else emit(110, status);
    }

    private CoreConnection awaitConnection() throws IOException {
        // Polls every 50 ms for up to 200 rounds, about 10 seconds, stopping early if the core is
        // stopped or the thread is interrupted.
        for (int i = 0; i < 200 && mConn == null && mStarted; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (mConn == null) throw new IOException("not connected");
        return mConn;
    }

    private String[] call(String... fields) throws IOException, CoreConnection.ServerError {
        CoreConnection c = mConn;
        // Needs both a connection and a finished login; until afterLogin() sets mOnServer, this
        // fails with "offline".
        if (c == null || !mOnServer) throw new IOException("offline");
        return c.request(fields);
    }

    /** Runs a server exchange; a failure reaches the UI as event 102. */
    private boolean net(Net n) {
        try {
            n.run();
            return true;
        } catch (CoreConnection.ServerError e) {
            error(e.code, e.getMessage());
        } catch (IOException e) {
            error(ResourceUtil.ERROR_CONNECTION, e.getMessage());
        }
        // false tells the caller the exchange failed and the error has already been reported.
        return false;
    }

    /** A request whose failure is only logged. */
    private void send(String... fields) {
        try {
            call(fields);
        } catch (Exception e) {
            // The caller gets no result; the failure appears only in the log.
            Log.d("-- ", fields[0], " not sent: ", e.getMessage());
        }
    }

    private void async(Runnable r) {
        ScheduledExecutorService w = mWorker;
        // Tasks are dropped without notice while the worker is not running, before initialize() or
        // after shutdown().
        if (w != null) w.execute(r);
    }

    private void emit(int event, int data0) {
        emit(event, data0, null, null, 0, 0, null);
    }

    private void emit(int event, int data0, String data1, String data2, int data3, int data4, String data5) {
        try {
            // Callback exceptions are caught, so a failing UI handler can't end the worker or
            // network thread.
            KryptCoreService.messageCallback(event, data0, data1, data2, data3, data4, data5);
        } catch (RuntimeException e) {
            Log.e("-- callback ", event, " failed: ", e);
        }
    }

    private void error(int code, String text) {
        Log.d("-- core error ", code, ": ", text);
        // Event 102 carries the error code in data0 and the text in data1.
        emit(102, code, text, null, 0, 0, null);
    }

    // Storage helpers: each does nothing while no account is open; openAccount() closes none under them

    private synchronized <T> List<T> rows(String sql, Row<T> row, Object... args) {
        List<T> list = new ArrayList<>();
        CoreStore s = mStore;
        if (s != null) {
            try (Cursor c = s.q(sql, args)) {
                while (c.moveToNext()) list.add(row.of(c));
            }
        }
        return list;
    }

    private synchronized int exec(String sql, Object... args) {
        CoreStore s = mStore;
        return s == null ? 0 : s.exec(sql, args);
    }

    private synchronized long insert(String sql, Object... args) {
        // Requires an open account: mStore is used without a null check.
        return mStore.insert(sql, args);
    }

    private synchronized String str(String sql, Object... args) {
        CoreStore s = mStore;
        String v = s == null ? null : s.str(sql, args);
        // Missing rows and NULL values both come back as "", never null.
        return v == null ? "" : v;
    }

    private synchronized long num(String sql, Object... args) {
        CoreStore s = mStore;
        return s == null ? 0 : s.num(sql, args);
    }

    private synchronized String kv(String key) {
        CoreStore s = mStore;
        String v = s == null ? null : s.get(key);
        return v == null ? "" : v;
    }

    private synchronized void put(String key, String value) {
        CoreStore s = mStore;
        if (s != null) s.put(key, value);
    }

    // Account

    public boolean isAuthorized() {
        return !mLogin.isEmpty();
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPrefs.getString("password", "");
    }

    public void createAccount(String login, String password) {
        emit(112, 0, login, null, 0, 0, null);
        net(() -> {
            // CREATE and the login that follows share the awaited connection; event 105 reports
            // the new account before authorize() logs in.
            CoreConnection c = awaitConnection();
            c.request("CREATE", login, password);
            emit(105, 0, login, null, 0, 0, null);
            authorize(c, login, password);
        });
    }

    public void login(String login, String password) {
        emit(112, 0, login, null, 0, 0, null);
        net(() -> authorize(awaitConnection(), login, password));
    }

    private void authorize(CoreConnection c, String login, String password) throws IOException, CoreConnection.ServerError {
        c.request("LOGIN", login, password);
        // Credentials are saved only after the server accepts LOGIN, and netLoop reuses them to
        // log in again after each reconnect.
        mPrefs.edit().putString("login", login).putString("password", password).apply();
        // Logging in again as the same user keeps the open store; another login closes it and
        // opens that user's database.
        if (!login.equals(mLogin)) openAccount(login);
        afterLogin(c);
        Log.d("-- authorized: ", login);
        emit(103, 0, login, null, 0, 0, null);
    }

    /** Brings the server up to date with this device, then takes the messages queued there. */
    private void afterLogin(CoreConnection c) throws IOException, CoreConnection.ServerError {
        // GET's reply is read by position: 0 name, 1 email, 2 phone, 3 avatar file id, 4 public
        // key, the same layout fetchProfile() uses.
        String[] own = c.request("GET", mLogin);
        String[] keys = {"name", "email", "phone"};
        for (int i = 0; i < keys.length; i++) {
            // Server values fill only empty local fields, so a name set on this device is kept.
            if (kv(keys[i]).isEmpty() && !own[i].isEmpty()) put(keys[i], own[i]);
        }
        // Uploads the local public key whenever the server's copy differs from it.
        if (!kv("pub").equals(own[4])) c.request("SET", "key", kv("pub"));
        String token = mPrefs.getString("token", "");
        if (!token.isEmpty()) c.request("SET", "token", token);
        c.request(blockRequest());
        // Set before PULL, so requests made while the pulled messages are handled on the worker,
        // such as file downloads, pass call()'s check.
        mOnServer = true;
        c.request("PULL");
    }

    public void logout(boolean eraseData) {
        Log.d("-- logout(), erase: ", eraseData);
        // LOGOUT is sent at best; the local session ends even when offline.
        send("LOGOUT");
        endSession(eraseData);
    }

    /**
     * Blocks the caller, polling every 50 ms, until the login finishes or the core is shut down.
     * The local data is erased only if DELETE succeeds.
     */
    public void deleteAccount() {
        // the server takes DELETE only once this device is signed in there again
        try {
            while (!mOnServer && mInitialized) Thread.sleep(50);
        } catch (InterruptedException e) {
            Log.d("-- deleteAccount() interrupted");
        }
        if (net(() -> call("DELETE"))) endSession(true);
    }

    private void endSession(boolean erase) {
        String login = mLogin;
        // The file and the folder are taken before openAccount("") clears mLogin, because accDir()
        // depends on it.
        File db = mStore != null ? mStore.file : null;
        File dir = accDir();
        mOnServer = false;
        // Saved credentials are removed first, so netLoop won't log in again.
        mPrefs.edit().remove("login").remove("password").apply();
        openAccount("");
        if (erase && db != null) {
            db.delete();
            // Also removes the rollback journal that SQLite keeps next to the database.
            new File(db.getPath() + "-journal").delete();
            deleteTree(dir);
        }
        // Event 104 has data0 1 when data was erased and data1 the login that ended.
        emit(104, erase ? 1 : 0, login, null, 0, 0, null);
    }

    private synchronized void openAccount(String login) {
        if (mStore != null) mStore.close();
        mStore = null;
        // the login is set once the store is open: isAuthorized() must not run ahead of it
        mLogin = "";
        if (login.isEmpty()) return;
        CoreStore s = new CoreStore(mContext.getDatabasePath("core_" + login + ".db"));
        // A database without media_key is new: it gets an EC key pair and a random 32-byte media
        // key, written last. One that has media_key keeps its keys.
        if (s.get("media_key") == null) {
            try {
                KeyPair pair = CoreCrypto.newKeyPair();
                s.put("pub", b64(pair.getPublic().getEncoded()));
                s.put("priv", b64(pair.getPrivate().getEncoded()));
            } catch (Exception e) {
                // Key generation failing is treated as unrecoverable and propagates as
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
            s.put("media_key", b64(CoreCrypto.random(32)));
        }
        mKey = unb64(s.get("media_key"));
        mStore = s;
        mLogin = login;
        // Each account has its own folder, named by login, under the external app folder.
        accDir().mkdirs();
    }

    private File accDir() {
        return new File(AppFolders.getInstance().EXT_DIR, mLogin);
    }

    public void setTokenId(String token) {
        mPrefs.edit().putString("token", token).apply();
        // The token is kept in preferences so afterLogin() can send it after every login; the send
        // here only works when already online.
        async(() -> send("SET", "token", token));
    }

    public boolean isEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public boolean isPhoneNumber(String s) {
        // An optional leading "+" and 6 to 15 digits, e.g. "+1234567".
        return s != null && s.matches("\\+?[0-9]{6,15}");
    }

    public void setAccountName(String name) {
        setProfile("name", name);
    }

    public void setAccountEmail(String email) {
        setProfile("email", email);
    }

    public void setAccountPhoneNumber(String number) {
        setProfile("phone", number);
    }

    public String getAccountName() {
        return kv("name");
    }

    public String getAccountEmail() {
        return kv("email");
    }

    public String getAccountPhoneNumber() {
        return kv("phone");
    }

    private void setProfile(String field, String value) {
        put(field, value);
        // The value is stored locally even when the SET can't be sent.
        send("SET", field, value);
    }

    public void setAccountAvatar(String filePath) {
        File avatar = new File(accDir(), mLogin + ".jpg");
        try {
            copyFile(new File(filePath), avatar);
            // PUT uploads the base64 image and returns a file id, and SET stores that id as the
            // avatar.
            call("SET", "avatar", call("PUT", b64(readFile(avatar)))[0]);
        } catch (Exception e) {
            Log.d("-- setAccountAvatar: ", e.getMessage());
        }
        // Event 114 is sent whenever the local copy exists, even if the upload failed.
        if (avatar.exists()) emit(114, 0, avatar.getName(), null, 0, 0, null);
    }

    public void removeAccountAvatar() {
        new File(accDir(), mLogin + ".jpg").delete();
        send("SET", "avatar", "");
        emit(114, 0, "", null, 0, 0, null);
    }

    public String getAccountAvatar() {
        File avatar = new File(accDir(), mLogin + ".jpg");
        return !mLogin.isEmpty() && avatar.exists() ? avatar.getPath() : "";
    }

    public String getPublicKeyDigest(String login) {
        // The own key comes from kv and a contact's from its pkey column; an unknown login gives
        // "" and so an empty digest.
        String key = login.equals(mLogin) ? kv("pub") : str("SELECT pkey FROM contacts WHERE number=?", login);
        try {
            return key.isEmpty() ? "" : CoreCrypto.digest(unb64(key));
        } catch (Exception e) {
            return "";
        }
    }

    /** Asks the server for the user: 111 when the user exists (its key is kept), 102 otherwise. */
    public void verifyUser(String username) {
        // Event 111 carries the name in data1 and the profile's first field, the name, in data2.
        net(() -> emit(111, 0, username, fetchProfile(username)[0], 0, 0, null));
    }

    /** Reads the user's profile; a contact gets its key and, when it has none, the user's avatar. */
    private String[] fetchProfile(String number) throws IOException, CoreConnection.ServerError {
        String[] p = call("GET", number);
        // Only contacts rows change; for a user who isn't a contact, the UPDATE matches nothing.
        exec("UPDATE contacts SET pkey=? WHERE number=?", p[4], number);
        // The avatar is fetched only when the server has one and the contact has no icon, so an
        // icon already set is kept.
        if (!p[3].isEmpty() && num("SELECT COUNT(*) FROM contacts WHERE number=? AND COALESCE(icon, '')=''", number) > 0) {
            File f = new File(accDir(), number + ".jpg");
            // FILE returns the data base64-encoded; the avatar is stored unencrypted as
            // <number>.jpg in the account folder.
            writeFile(f, unb64(call("FILE", p[3])[0]));
            exec("UPDATE contacts SET icon=? WHERE number=?", f.getPath(), number);
            emit(114, 0, f.getName(), null, 0, 0, null);
        }
        return p;
    }

    // Contacts and blacklist

    public Contact[] getContacts() {
        // Sorted by name ignoring case, and by number when names are equal.
        return rows("SELECT name, number, icon FROM contacts ORDER BY name COLLATE NOCASE, number",
                c -> new Contact(c.getString(0), c.getString(1), c.getString(2))).toArray(new Contact[0]);
    }

    public void addContact(String name, String number, String avatar) {
        if (mStore == null) return;
        // INSERT OR REPLACE recreates the row with pkey NULL until fetchProfile() fills it again.
        exec("INSERT OR REPLACE INTO contacts(number, name, icon) VALUES(?, ?, ?)", number, name, avatar);
        emit(111, 0, number, name, 0, 0, null);
        try {
            // Runs on the caller's thread; a failure loses only the key and avatar, and the
            // contact stays.
            fetchProfile(number);
        } catch (Exception e) {
            Log.d("-- profile of ", number, ": ", e.getMessage());
        }
    }

    public void modifyContact(String oldName, String name, String number, String avatar) {
        // oldName is matched against the number column, so it must hold the old number.
        exec("DELETE FROM contacts WHERE number=?", oldName);
        addContact(name, number, avatar);
    }

    public void removeContact(String number) {
        exec("DELETE FROM contacts WHERE number=?", number);
    }

    public void clearContacts() {
        exec("DELETE FROM contacts");
    }

    public void syncAddContact(Contact contact) {
        synchronized (mSyncList) {
            mSyncList.add(contact);
        }
    }

    /** Looks the collected address-book numbers up on the server and adds the users found. */
    public void syncContacts() {
        List<Contact> book;
        synchronized (mSyncList) {
            // Copying and clearing under the lock lets new entries be added while the FIND request
            // is running.
            book = new ArrayList<>(mSyncList);
            mSyncList.clear();
        }
        List<String> find = new ArrayList<>(Collections.singletonList("FIND"));
        for (Contact c : book) find.add(c.number());
        // Stays -1 if FIND fails, which event 120 reports as a failed sync.
        int[] added = {-1};
        net(() -> {
            String[] found = call(find.toArray(new String[0]));
            added[0] = 0;
            // FIND's reply is pairs of the number asked for and the login found; {"+123","user1"}
            // adds user1 under the address-book name given for +123.
            for (int i = 0; i + 1 < found.length; i += 2) {
                for (Contact c : book) {
                    // Skips the own login and users already in contacts, so a second sync of the
                    // same book adds nothing.
                    if (c.number().equals(found[i]) && !found[i + 1].equals(mLogin)
                            && num("SELECT COUNT(*) FROM contacts WHERE number=?", found[i + 1]) == 0) {
                        addContact(c.name(), found[i + 1], null);
                        added[0]++;
                    }
                }
            }
        });
        // 120: address-book sync done, data0 = contacts added (-1 failed)
        emit(120, added[0]);
    }

    public int getRandomNumber(String value, int min, int max) {
        if (value == null) return min;
        int n = max - min + 1;
        // Maps the hash into [min, max], and the double modulo handles negative hash codes. For
        // hash -7, min 0, max 4: -7 % 5 = -2, +5 = 3, 3 % 5 = 3.
        return min + ((value.hashCode() % n) + n) % n;
    }

    public Contact[] getBlacklist() {
        // Blocked numbers with the contact's name where there is one, else the number, sorted by
        // that shown name.
        return rows("SELECT COALESCE(c.name, b.number), b.number, c.icon FROM blacklist b LEFT JOIN contacts c ON c.number=b.number ORDER BY 1",
                c -> new Contact(c.getString(0), c.getString(1), c.getString(2))).toArray(new Contact[0]);
    }

    public void addToBlacklist(String user) {
        exec("INSERT OR IGNORE INTO blacklist(number) VALUES(?)", user);
        sendBlacklist();
    }

    public void removeFromBlacklist(String user) {
        exec("DELETE FROM blacklist WHERE number=?", user);
        sendBlacklist();
    }

    public void clearBlacklist() {
        exec("DELETE FROM blacklist");
        sendBlacklist();
    }

    private void sendBlacklist() {
        // BLOCK carries the full current list, not just the change.
        send(blockRequest());
        // 121: blacklist changed
        emit(121, 0);
    }

    private String[] blockRequest() {
        List<String> block = new ArrayList<>(Collections.singletonList("BLOCK"));
        for (Contact b : getBlacklist()) block.add(b.number());
        return block.toArray(new String[0]);
    }

    // Chats

    public int openChat(String[] users) {
        // Sorting and removing duplicates makes the member set independent of the order passed in.
        TreeSet<String> set = new TreeSet<>(Arrays.asList(users));
        set.remove(mLogin);
        if (mStore == null || set.isEmpty()) return 0;
        if (set.size() == 1) {
            String peer = set.first();
            // A one-to-one id joins both logins in sorted order, so a pair gives the same "p:" id
            // whichever login is smaller.
            String gid = "p:" + (mLogin.compareTo(peer) < 0 ? mLogin + ":" + peer : peer + ":" + mLogin);
            Chat c = chatByGid(gid);
            return c != null ? c.id : createChat(gid, set);
        }
        // A group with exactly these members is reused; a new group is made only when none
        // matches.
        for (Chat c : chats("gid LIKE 'g:%'")) {
            if (new TreeSet<>(c.users).equals(set)) return c.id;
        }
        // A new group's id is "g:", the creator's login and a random UUID.
        return createChat("g:" + mLogin + ":" + UUID.randomUUID(), set);
    }

    private int createChat(String gid, Collection<String> users) {
        // Members are stored separated by newlines; the rowid is cut to int.
        return (int) insert("INSERT INTO chats(gid, users, created) VALUES(?, ?, ?)", gid, join(users), System.currentTimeMillis());
    }

    private List<Chat> chats(String where, Object... args) {
        // where is pasted into the SQL, so callers pass fixed text and give values through ?
        // placeholders.
        return rows("SELECT id, gid, users, title, ttl FROM chats WHERE " + where, c -> {
            Chat chat = new Chat();
            chat.id = c.getInt(0);
            chat.gid = c.getString(1);
            chat.users = new ArrayList<>(Arrays.asList(c.getString(2).split("\n")));
            // Removes the empty entry that split gives for an empty users column.
            chat.users.remove("");
            chat.title = c.getString(3);
            chat.ttl = c.getInt(4);
            return chat;
        }, args);
    }

    private Chat chat(int id) {
        List<Chat> c = chats("id=?", id);
        return c.isEmpty() ? null : c.get(0);
    }

    private Chat chatByGid(String gid) {
        List<Chat> c = chats("gid=?", gid);
        return c.isEmpty() ? null : c.get(0);
    }

    /** The chat a peer's message belongs to; made when new, its users taken from the sender's list. */
    private Chat chatFor(String gid, String members, String from) {
        // For gid "g:x", members "a\nb\nme" and sender "a", users becomes [a, b]. An existing
        // group takes the sender's list each time, while a one-to-one chat keeps the list it was
        // made with.
        List<String> users = new ArrayList<>(Arrays.asList(members.split("\n")));
        users.remove(mLogin);
        if (!users.contains(from)) users.add(from);
        Chat c = chatByGid(gid);
        if (c == null) createChat(gid, users);
        else if (gid.startsWith("g:")) exec("UPDATE chats SET users=? WHERE id=?", join(users), c.id);
        // Read again so a newly created row comes back with its id.
        return chatByGid(gid);
    }

    public String[] listChatUsers(int chatID) {
        Chat c = chat(chatID);
        return c == null ? new String[0] : c.users.toArray(new String[0]);
    }

    public boolean isGroupChat(int chatID) {
        return num("SELECT COUNT(*) FROM chats WHERE id=? AND gid LIKE 'g:%'", chatID) > 0;
    }

    public boolean isSystemChat(int chatID) {
        return num("SELECT COUNT(*) FROM chats WHERE id=? AND gid LIKE 's:%'", chatID) > 0;
    }

    public ChatList[] getChatList() {
        // One row per chat, joined to its newest message by highest id, with its unread count; a
        // chat without messages sorts by its creation time.
        return rows("SELECT c.id, c.gid, m.user, m.text, m.type, m.sent, COALESCE(m.time, c.created) AS t,"
                + " (SELECT COUNT(*) FROM messages u WHERE u.chat=c.id AND u.unread=1), m.ntype, m.title"
                + " FROM chats c LEFT JOIN messages m ON m.id=(SELECT MAX(id) FROM messages WHERE chat=c.id) ORDER BY t DESC",
                c -> new ChatList(c.getInt(0), c.isNull(2) ? "" : c.getString(2), c.isNull(3) ? "" : c.getString(3),
                        c.getInt(4), c.getInt(5) == 1, c.getLong(6), c.getInt(7), c.isNull(8) ? -1 : c.getInt(8),
                        c.getString(9), c.getString(1).startsWith("g:"), c.getString(1).startsWith("s:"))).toArray(new ChatList[0]);
    }

    public int getChatsUnreadCount() {
        // Muted chats are left out of the total.
        return (int) num("SELECT COUNT(*) FROM messages m JOIN chats c ON c.id=m.chat WHERE m.unread=1 AND c.muted=0");
    }

    public void removeChat(int chatID) {
        // Files go first, while the message rows that name them still exist.
        clearChatHistory(chatID);
        exec("DELETE FROM chats WHERE id=?", chatID);
    }

    public void clearChatHistory(int chatID) {
        for (Integer id : rows("SELECT id FROM messages WHERE chat=?", c -> c.getInt(0), chatID)) deleteMessageFiles(id);
        exec("DELETE FROM messages WHERE chat=?", chatID);
    }

    public void muteChat(int chatID, boolean mute) {
        exec("UPDATE chats SET muted=? WHERE id=?", mute ? 1 : 0, chatID);
    }

    public void storeChatDraft(int chatID, String draft) {
        exec("UPDATE chats SET draft=? WHERE id=?", draft, chatID);
    }

    public String restoreChatDraft(int chatID) {
        return str("SELECT draft FROM chats WHERE id=?", chatID);
    }

    public String getChatTitle(int chatID) {
        return str("SELECT title FROM chats WHERE id=?", chatID);
    }

    public String getChatImage(int chatID) {
        return str("SELECT image FROM chats WHERE id=?", chatID);
    }

    public int getChatTtl(int chatID) {
        return (int) num("SELECT ttl FROM chats WHERE id=?", chatID);
    }

    public void setChatTitle(int chatID, String title) {
        Chat c = chat(chatID);
        if (c == null) return;
        exec("UPDATE chats SET title=? WHERE id=?", title, chatID);
        addNotice(c.id, mLogin, true, 0, title);
        // Sent on the worker, after the local change and notice are already stored.
        async(() -> sendGroup(c, "title", title, ""));
    }

    public void setChatImage(int chatID, String image) {
        Chat c = chat(chatID);
        if (c == null) return;
        exec("UPDATE chats SET image=? WHERE id=?", image, chatID);
        addNotice(c.id, mLogin, true, 1, null);
        async(() -> {
            try {
                // image is a file name in the account folder; its bytes are uploaded, and the file
                // id goes in the G payload.
                sendGroup(c, "image", image, call("PUT", b64(readFile(new File(accDir(), image))))[0]);
            } catch (Exception e) {
                Log.d("-- chat image not sent: ", e.getMessage());
            }
        });
    }

    public int addUsersToChat(int chatID, String[] userNumbers) {
        Chat c = chat(chatID);
        if (c == null) return chatID;
        List<String> users = new ArrayList<>(c.users);
        for (String u : userNumbers) if (!users.contains(u) && !u.equals(mLogin)) users.add(u);
        int id = chatID;
        // A group gains the new members; a one-to-one chat stays as it is, and a new group is made
        // with the peer plus the added users.
        if (c.gid.startsWith("g:")) exec("UPDATE chats SET users=? WHERE id=?", join(users), chatID);
        else id = createChat("g:" + mLogin + ":" + UUID.randomUUID(), users);
        Chat group = chat(id);
        String added = join(Arrays.asList(userNumbers));
        addSystemMessage(id, mLogin, true, KryptCoreService.addUserString("", added));
        async(() -> sendGroup(group, "add", added, ""));
        // Event 214 marks the chat as changed; the returned id may belong to a newly made group.
        emit(214, id);
        return id;
    }

    public void leaveAndDeleteChat(int chatID) {
        Chat c = chat(chatID);
        if (c == null) return;
        // Runs on the caller's thread; the chat is removed even if leave could not be sent.
        if (c.gid.startsWith("g:")) sendGroup(c, "leave", "", "");
        removeChat(chatID);
        emit(214, chatID);
    }

    public void setChatTtl(int chatID, int seconds) {
        Chat c = chat(chatID);
        if (c == null) return;
        exec("UPDATE chats SET ttl=? WHERE id=?", seconds, chatID);
        addSystemMessage(chatID, mLogin, true, KryptCoreService.timerString(mLogin, seconds > 0 ? seconds : -1));
        sendGroup(c, "ttl", String.valueOf(seconds), "");
        emit(214, chatID);
    }

    /** G payload: gid, members, title, action, value, file id. */
    private void sendGroup(Chat c, String action, String value, String fileId) {
        List<String> members = new ArrayList<>(c.users);
        members.add(mLogin);
        // Recipients are the other members, comma-separated, while the member list inside the
        // payload also includes the sender.
        send("SEND", commas(c.users), "G", c.gid, join(members), c.title, action, value, fileId);
    }

    private void receiveGroup(String from, String[] p) throws Exception {
        String action = p[3];
        // A leave for an unknown group is ignored instead of creating the group.
        if (action.equals("leave") && chatByGid(p[0]) == null) return;
        Chat c = chatFor(p[0], p[1], from);
        switch (action) {
            case "add":
                addSystemMessage(c.id, from, false, KryptCoreService.addUserString(from, p[4]));
                break;
            case "leave":
                c.users.remove(from);
                exec("UPDATE chats SET users=? WHERE id=?", join(c.users), c.id);
                addSystemMessage(c.id, from, false, KryptCoreService.leaveChatString(from));
                break;
            case "title":
                exec("UPDATE chats SET title=? WHERE id=?", p[4], c.id);
                addNotice(c.id, from, false, 0, p[4]);
                break;
            case "image":
                File f = new File(accDir(), c.id + ".jpg");
                // p[5] is the file id from the sender's PUT; the image is kept as <chat id>.jpg.
                writeFile(f, unb64(call("FILE", p[5])[0]));
                exec("UPDATE chats SET image=? WHERE id=?", f.getName(), c.id);
                addNotice(c.id, from, false, 1, null);
                break;
            case "ttl":
                exec("UPDATE chats SET ttl=? WHERE id=?", Integer.parseInt(p[4]), c.id);
                // A ttl of "0" is passed to timerString as -1, as setChatTtl() does for 0 or less.
                addSystemMessage(c.id, from, false, KryptCoreService.timerString(from, p[4].equals("0") ? -1 : Integer.parseInt(p[4])));
                break;
        }
        emit(214, c.id);
    }

    private void addSystemMessage(int chatID, String user, boolean sent, String text) {
        // Type 12 system text stored with status 2; event 212 carries the chat in data0, the
        // message id in data3 and the status in data4.
        long id = insert("INSERT INTO messages(chat, user, sent, type, text, status, time) VALUES(?, ?, ?, 12, ?, 2, ?)",
                chatID, user, sent ? 1 : 0, text, System.currentTimeMillis());
        emit(212, chatID, null, null, (int) id, 2, null);
    }

    private void addNotice(int chatID, String user, boolean sent, int noticeType, String title) {
        // Type 11 notices store no text; ntype is 0 for a title change and 1 for an image change,
        // as the callers pass it.
        long id = insert("INSERT INTO messages(chat, user, sent, type, text, status, time, ntype, title) VALUES(?, ?, ?, 11, '', 2, ?, ?, ?)",
                chatID, user, sent ? 1 : 0, System.currentTimeMillis(), noticeType, title);
        emit(212, chatID, null, null, (int) id, 2, null);
    }

    public void sendChatTyping(int chatID, int state) {
        Chat c = chat(chatID);
        if (c != null) send("SEND", commas(c.users), "T", c.gid, String.valueOf(state));
    }

    // Messages

    public ChatMessage[] getChatHistory(int chatID, int count) {
        // count is the number of messages already loaded. The inner query takes the next 20 going
        // back from the newest, and the outer one returns them in ascending id order; count 20
        // gives the 21st to 40th newest.
        List<ChatMessage> list = rows("SELECT * FROM (SELECT " + MSG_COLUMNS + " FROM messages WHERE chat=? ORDER BY id DESC LIMIT ? OFFSET ?) ORDER BY id",
                this::message, chatID, PAGE, count);
        // Loading any page marks the whole chat as read.
        exec("UPDATE messages SET unread=0 WHERE chat=? AND unread=1", chatID);
        return list.toArray(new ChatMessage[0]);
    }

    private ChatMessage message(Cursor c) {
        return new ChatMessage(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4) == 1, c.getLong(5),
                c.getInt(6), c.getInt(7), c.getInt(8), c.getString(9), extra(c.getString(10)));
    }

    private static ChatExtra extra(String line) {
        ChatExtra extra = new ChatExtra();
        // extra is a tab-joined list of keys and values; a last key without a value is dropped.
        List<String> e = line == null ? new ArrayList<>() : CoreConnection.split(line);
        for (int i = 0; i + 1 < e.size(); i += 2) extra.put(e.get(i), e.get(i + 1));
        return extra;
    }

    /** Asks the server for this account's messages still queued there and waits until they are stored. */
    public void queryChatHistory(int chatID) {
        Log.d("-- queryChatHistory(), chat: ", chatID);
        // Must not run on the worker itself, or get() waits the full 15 seconds for a task queued
        // behind the caller.
        ScheduledExecutorService w = mWorker;
        try {
            // The messages the pull brings are queued on the worker before the second task.
            if (w != null) w.submit(() -> send("PULL")).get(15, TimeUnit.SECONDS);
            if (w != null) w.submit(() -> { }).get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.d("-- queryChatHistory: ", e.getMessage());
        }
    }

    public void sendChatMessage(int chatID, byte[] message, int type, ChatExtra chatExtra) {
        Chat c = chat(chatID);
        // The text bytes are read as UTF-8 before storing.
        if (c != null) deliver((int) insertOwn(c, type, new String(message, StandardCharsets.UTF_8), chatExtra), false);
    }

    private long insertOwn(Chat c, int type, String text, ChatExtra extra) {
        // Own messages start with status 0 and the chat's current ttl; the timer starts at 0 when
        // the chat is on screen and at -1 otherwise.
        long id = insert("INSERT INTO messages(chat, user, sent, type, text, extra, ttl, status, time, timer) VALUES(?, ?, 1, ?, ?, ?, ?, 0, ?, ?)",
                c.id, mLogin, type, text, extra == null ? null : extraLine(extra), c.ttl, System.currentTimeMillis(),
                mMonitoredChats.contains(c.id) ? 0 : -1);
        // gmid, "login:rowid", is the id peers use to drop duplicates and to match a remote
        // removal.
        exec("UPDATE messages SET gmid=? WHERE id=?", mLogin + ":" + id, id);
        return id;
    }

    /** M payload: gid, members, title, gmid, type, text (UTF-16, base64), extra, ttl, time, file id, file name. */
    private void deliver(int id, boolean file) {
        // Stays 3 when the send fails; a sent message becomes 2 when the reply's second field is
        // "0" and 1 otherwise.
        int status = 3;
        Chat c = null;
        try (Cursor m = mStore.q("SELECT chat, gmid, type, text, extra, ttl, time, file FROM messages WHERE id=?", id)) {
            // A missing message or chat returns before any status update or event.
            if (!m.moveToFirst() || (c = chat(m.getInt(0))) == null) return;
            String fileId = m.isNull(7) ? "" : m.getString(7);
            // A file message sends no text; its local path is used only for the file name field.
            String text = fileId.isEmpty() ? m.getString(3) : "";
            List<String> members = new ArrayList<>(c.users);
            members.add(mLogin);
            ChatExtra extra = extra(m.getString(4));
            extra.remove("preview"); // a local file of this device (set on a failed message before its resend)
            // Text travels as UTF-16 bytes in base64, which receiveMessage() decodes the same way.
            String[] r = call("SEND", commas(c.users), "M", c.gid, join(members), c.title, m.getString(1), m.getString(2),
                    b64(text.getBytes("UTF-16")), extraLine(extra), m.getString(5), m.getString(6), fileId,
                    fileId.isEmpty() ? "" : new File(m.getString(3)).getName());
            status = r[1].equals("0") ? 2 : 1;
        } catch (CoreConnection.ServerError e) {
            error(e.code, e.getMessage());
        } catch (IOException e) {
            Log.d("-- message ", id, " not sent: ", e.getMessage());
        }
        exec("UPDATE messages SET status=? WHERE id=?", status, id);
        // A file message that was sent reports event 231 for its chat; text messages and failed
        // sends report event 212 with the new status.
        if (file && status != 3) emit(231, c.id);
        else emit(212, c == null ? 0 : c.id, null, null, id, status, null);
    }

    private void receiveMessage(String from, String[] p) {
        Chat c = chatFor(p[0], p[1], from);
        // A gmid already stored is ignored, so a message pulled twice is kept once.
        if (num("SELECT COUNT(*) FROM messages WHERE gmid=?", p[3]) > 0) return;
        int type = Integer.parseInt(p[4]);
        String text = KryptCoreService.bytesToUtf16(unb64(p[5]));
        boolean file = !p[9].isEmpty();
        // A file message stores a local path instead of text: the account folder, then the gmid
        // with every character outside letters, digits, ".", "_" and "-" turned into "_", then the
        // sender's file name. "u1:42" with "a.jpg" gives "u1_42_a.jpg".
        if (file) text = new File(accDir(), p[3].replaceAll("[^A-Za-z0-9._-]", "_") + "_" + new File(p[10]).getName()).getPath();
        long id = insert("INSERT INTO messages(chat, gmid, user, sent, type, text, extra, ttl, status, unread, time, file)"
                        + " VALUES(?, ?, ?, 0, ?, ?, ?, ?, ?, 1, ?, ?)", c.id, p[3], from, type, text, p[6].isEmpty() ? null : p[6],
                Integer.parseInt(p[7]), file ? 4 : 2, System.currentTimeMillis(), file ? p[9] : null);
        // Automatic download follows the option for the current network and message type;
        // otherwise event 210 announces the message, with the file name as text for files.
        if (file && getDownloadOptions(mNetworkType, type)) download((int) id);
        else emit(210, c.id, from, file ? new File(p[10]).getName() : text, (int) id, 0, null);
    }

    /** Fetches a received file: the thumb is made from the plain data, the file kept encrypted. */
    private void download(int id) {
        int chat = 0, type = 0;
        // sent=0 limits this to received files; on failure, status 4 marks the file as still to be
        // fetched, and resumeChatMessage() can try again.
        try (Cursor m = mStore.q("SELECT chat, type, text, file FROM messages WHERE id=? AND sent=0", id)) {
            if (!m.moveToFirst()) return;
            chat = m.getInt(0);
            type = m.getInt(1);
            String path = m.getString(2);
            byte[] data = unb64(call("FILE", m.getString(3))[0]);
            // The plain data goes to the cache only for the thumbnail and the media-folder copy
            // and is deleted afterwards.
            File plain = new File(mContext.getCacheDir(), new File(path).getName());
            writeFile(plain, data);
            // Types 1 and 5 get a thumbnail, with mode 2 for type 5 and mode 1 for type 1.
            if (type == 1 || type == 5) KryptCoreService.createThumb(plain.getPath(), path + KryptCoreService.THUMB_SUFFIX, type == 5 ? 2 : 1, false);
            // With the media storage type set, documents and voice go to their media folders too.
            if (!kv("media_gallery").isEmpty() && (type == 6 || type == 7))
                copyFile(plain, new File(KryptCoreService.getStringValue(type == 6 ? 24 : 23), plain.getName()));
            plain.delete();
            CoreCrypto.encryptFile(mKey, new ByteArrayInputStream(data), new File(path));
            exec("UPDATE messages SET status=2 WHERE id=?", id);
            // Event 230 carries the type in data0, the path in data1, the thumbnail path in data2
            // and the chat in data3.
            emit(230, type, path, path + KryptCoreService.THUMB_SUFFIX, chat, 0, null);
        } catch (Exception e) {
            Log.d("-- download of ", id, " failed: ", e.getMessage());
            exec("UPDATE messages SET status=4 WHERE id=?", id);
            // If the query failed before reading the row, chat is still 0 in this event.
            emit(212, chat, null, null, id, 4, null);
        }
    }

    public void sendChatFile(int chatID, String filePath, String thumbPath, ChatExtra chatExtra, int type) {
        Chat c = chat(chatID);
        File src = new File(filePath);
        if (c == null || !src.isFile()) return;
        // Lengths above Integer.MAX_VALUE are capped so they fail the 16 MiB check instead of
        // overflowing to a negative size.
        if (!canSendChatFile((int) Math.min(src.length(), Integer.MAX_VALUE))) {
            error(ResourceUtil.ERROR_FILE_TOO_BIG, src.getName());
            return;
        }
        File target = new File(accDir(), src.getName());
        // Picks a free name by adding 1_, 2_ and so on in front; a source already in the account
        // folder keeps its own name.
        for (int i = 1; target.exists() && !target.equals(src); i++) target = new File(accDir(), i + "_" + src.getName());
        File thumb = new File(target.getPath() + KryptCoreService.THUMB_SUFFIX);
        if (thumbPath != null && new File(thumbPath).exists()) new File(thumbPath).renameTo(thumb);
        if (!thumb.exists() && (type == 1 || type == 5)) KryptCoreService.createThumb(filePath, thumb.getPath(), type == 5 ? 2 : 1, false);
        try {
            // read first: a source in the account folder is encrypted in place
            CoreCrypto.encryptFile(mKey, new ByteArrayInputStream(readFile(src)), target);
        } catch (Exception e) {
            Log.e("-- sendChatFile: ", e);
            return;
        }
        // The message row is inserted only after encryption succeeded; upload() then decrypts the
        // file again for PUT.
        upload((int) insertOwn(c, type, target.getPath(), chatExtra));
    }

    private void upload(int id) {
        try {
            // The stored file is decrypted into memory and uploaded whole as base64; the file id
            // is saved so a resend can skip the upload.
            String[] r = call("PUT", b64(decryptMediaFile(str("SELECT text FROM messages WHERE id=?", id))));
            exec("UPDATE messages SET file=? WHERE id=?", r[0], id);
            deliver(id, true);
        } catch (Exception e) {
            Log.d("-- upload of ", id, " failed: ", e.getMessage());
            exec("UPDATE messages SET status=3 WHERE id=?", id);
            emit(212, (int) num("SELECT chat FROM messages WHERE id=?", id), null, null, id, 3, null);
        }
    }

    public void resendChatMessage(int chatID, int messageID) {
        // A message that isn't found or isn't own gives type 0, and the COUNT check below then
        // skips it.
        int type = (int) num("SELECT type FROM messages WHERE id=? AND chat=? AND sent=1", messageID, chatID);
        // A file without a server file id is uploaded again; any other own message is only
        // delivered again.
        if (isFileType(type) && str("SELECT file FROM messages WHERE id=?", messageID).isEmpty()) upload(messageID);
        else if (num("SELECT COUNT(*) FROM messages WHERE id=? AND chat=? AND sent=1", messageID, chatID) > 0) deliver(messageID, isFileType(type));
    }

    private static boolean isFileType(int type) {
        return type == 1 || type == 5 || type == 6 || type == 7;
    }

    public void resumeChatMessage(int chatID, int messageID) {
        download(messageID);
    }

    public void removeChatMessage(int chatID, int messageID, int removeType) {
        deleteMessageFiles(messageID);
        if (removeType == MESSAGE_REMOVE_TYPE_LOCAL) {
            exec("DELETE FROM messages WHERE id=? AND chat=?", messageID, chatID);
            return;
        }
        Chat c = chat(chatID);
        String gmid = str("SELECT gmid FROM messages WHERE id=?", messageID);
        // A remote removal keeps the row as a type 10 placeholder and sends a D push with the gmid
        // to the other members.
        exec("UPDATE messages SET type=10, text='', extra=NULL, file=NULL WHERE id=?", messageID);
        if (c != null && !gmid.isEmpty()) send("SEND", commas(c.users), "D", c.gid, gmid);
    }

    private void receiveRemove(String from, String[] p) {
        Chat c = chatByGid(p[0]);
        // The push's sender must match the message's user, so a D from another member finds no id
        // and is ignored.
        int id = c == null ? 0 : (int) num("SELECT id FROM messages WHERE chat=? AND gmid=? AND user=?", c.id, p[1], from);
        if (id == 0) return;
        deleteMessageFiles(id);
        exec("UPDATE messages SET type=10, text='', extra=NULL, file=NULL WHERE id=?", id);
        emit(212, c.id, null, null, id, 2, null);
    }

    private void deleteMessageFiles(int messageID) {
        // Types 1, 5, 6 and 7 keep a file path in text; for other types, nothing is deleted here.
        String path = str("SELECT text FROM messages WHERE id=? AND type IN (1, 5, 6, 7)", messageID);
        if (!path.isEmpty()) {
            new File(path).delete();
            new File(path + KryptCoreService.THUMB_SUFFIX).delete();
        }
        // A link preview image stored under extra's "preview" key is deleted too.
        String preview = extra(str("SELECT extra FROM messages WHERE id=?", messageID)).get("preview");
        if (preview != null) new File(preview).delete();
    }

    /** Keeps the link preview image of a message encrypted in the account folder; the plain image is removed. */
    public void setLinkPreviewData(int chatID, int messageID, String fileName) {
        File target = new File(accDir(), "preview_" + messageID + "_" + new File(fileName).getName());
        try (InputStream in = new FileInputStream(fileName)) {
            CoreCrypto.encryptFile(mKey, in, target);
        } catch (Exception e) {
            Log.d("-- link preview: ", e.getMessage());
            return;
        }
        new File(fileName).delete();
        ChatExtra extra = extra(str("SELECT extra FROM messages WHERE id=? AND chat=?", messageID, chatID));
        extra.put("preview", target.getPath());
        exec("UPDATE messages SET extra=? WHERE id=?", extraLine(extra), messageID);
        emit(212, chatID, null, null, messageID, 2, null);
    }

    // Self-destruct timers

    public void toggleDestrTimerMonitoring(int chatID, boolean toggle) {
        if (!toggle) {
            mMonitoredChats.remove(chatID);
            return;
        }
        mMonitoredChats.add(chatID);
        // Received images and videos start their timer in the image viewer, the rest when seen here.
        exec("UPDATE messages SET timer=0 WHERE chat=? AND ttl>0 AND timer<0 AND NOT (sent=0 AND type IN (1, 5))", chatID);
    }

    public void launchDestrTimerForMessage(int chatID, int messageID) {
        exec("UPDATE messages SET timer=0 WHERE id=? AND chat=? AND ttl>0 AND timer<0", messageID, chatID);
        // Listed here so tickTimers() advances it even when its chat isn't monitored.
        mLaunchedTimers.add(messageID);
    }

    /**
     * Each second, every running timer (timer >= 0) in a monitored chat or launched alone moves
     * ahead by 1000 ms. With ttl 10, timer 4000 becomes 5000, progress 5000*100/10000 = 50; at
     * 10000 progress is 100, and the message and its files are deleted.
     */
    private void tickTimers() {
        try {
            for (long[] m : rows("SELECT id, chat, ttl, timer FROM messages WHERE ttl>0 AND timer>=0",
                    c -> new long[]{c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3)})) {
                int id = (int) m[0], chat = (int) m[1];
                // Timers of chats off screen pause and later resume from their stored value.
                if (!mMonitoredChats.contains(chat) && !mLaunchedTimers.contains(id)) continue;
                long timer = m[3] + 1000;
                int progress = (int) Math.min(100, timer * 100 / (m[2] * 1000));
                if (progress >= 100) {
                    deleteMessageFiles(id);
                    exec("DELETE FROM messages WHERE id=?", id);
                    mLaunchedTimers.remove(id);
                } else exec("UPDATE messages SET timer=? WHERE id=?", timer, id);
                emit(213, chat, null, null, id, progress, null);
                if (progress >= 100) emit(212, chat, null, null, id, 2, null);
            }
        } catch (RuntimeException e) {
            Log.d("-- timers: ", e.getMessage());
        }
    }

    // Files at rest

    public byte[] decryptMediaFile(String filePath) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            CoreCrypto.decryptFile(mKey, new File(filePath), out);
        } catch (Exception e) {
            Log.d("-- decryptMediaFile: ", e.getMessage());
            // An empty array means the file was missing, too short or unreadable.
            return new byte[0];
        }
        return out.toByteArray();
    }

    public void decryptChatFileToFile(String filePath, String outputFilePath) {
        try (OutputStream out = new FileOutputStream(outputFilePath)) {
            CoreCrypto.decryptFile(mKey, new File(filePath), out);
        } catch (Exception e) {
            Log.d("-- decryptChatFileToFile: ", e.getMessage());
        }
    }

    public int getChatFileSize(String filePath) {
        File f = new File(filePath);
        // The plain size is the file length minus the 16-byte IV, since CTR adds no padding.
        return f.exists() ? (int) Math.max(0, f.length() - CoreCrypto.IV) : 0;
    }

    public boolean canSendChatFile(int fileSize) {
        return fileSize > 0 && fileSize <= MAX_FILE_SIZE;
    }

    public void setMediaStorageType(boolean toGallery) {
        // Any stored value turns the media-folder copy on; null removes the key and turns it off.
        put("media_gallery", toGallery ? "1" : null);
    }

    public void networkTypeChanged(int type) {
        Log.d("-- networkTypeChanged: ", type);
        mNetworkType = type;
    }

    public void setDownloadOptions(int networkType, int messageType, boolean value) {
        put("dl_" + networkType + "_" + messageType, value ? "1" : "0");
    }

    public boolean getDownloadOptions(int networkType, int messageType) {
        // Defaults to true: only a stored "0" turns automatic download off.
        return !"0".equals(kv("dl_" + networkType + "_" + messageType));
    }

    // Calls

    public VoiceManager getVoiceManager() {
        return mVoiceManager;
    }

    public void dial(String[] numbers, String roomId, String node) {
        Call r = mCall;
        // During a running call, dialling invites the numbers into the same room instead of
        // starting a new call.
        if (r != null && r.running) {
            // during a conference the numbers are invited into it
            for (String n : numbers) r.peers.put(n, 0);
            List<String> members = new ArrayList<>(r.peers.keySet());
            members.add(mLogin);
            async(() -> send("SEND", commas(Arrays.asList(numbers)), "C", "dial", r.room, r.node, join(members), String.valueOf(System.currentTimeMillis())));
            emit(300, 0);
            return;
        }
        // A call that is ringing but not yet answered blocks a second dial.
        if (mCall != null || numbers.length == 0) return;
        Call c = new Call(roomId, node, false);
        for (String n : numbers) c.peers.put(n, 0);
        c.first = numbers[0];
        mCall = c;
        List<String> members = new ArrayList<>(c.peers.keySet());
        members.add(mLogin);
        // If the dial can't be sent, the call ends at once and is recorded.
        if (!net(() -> call("SEND", commas(c.peers.keySet()), "C", "dial", roomId, node, join(members), String.valueOf(System.currentTimeMillis())))) {
            endCall(c.first);
            return;
        }
        // With no answer within RING_TIME, all peers get a hangup and the call is recorded.
        c.timeout = mWorker.schedule(() -> {
            if (mCall == c && !c.running) {
                sendCall(c, "hangup");
                endCall(c.first);
            }
        }, RING_TIME, TimeUnit.MILLISECONDS);
    }

    public void acceptCall() {
        Call c = mCall;
        if (c == null || c.running) return;
        // the caller is in the conference this side joins; 300 redraws a drawer built before this
        c.peers.put(c.first, 2);
        startConference(c);
        sendCall(c, "accept");
        emit(300, 0);
    }

    public void declineCall() {
        Call c = mCall;
        if (c == null) {
            emit(303, 0);
            return;
        }
        c.declined = true;
        // An incoming call not yet answered is declined; any other call, including an outgoing one
        // still ringing, is hung up.
        sendCall(c, c.incoming && !c.running ? "decline" : "hangup");
        endCall(null);
    }

    public boolean isCallSpeaking() {
        Call c = mCall;
        return c != null && c.running;
    }

    public ConferenceUser[] getConferenceUsers() {
        Call c = mCall;
        List<ConferenceUser> list = new ArrayList<>();
        if (c != null) {
            // Iterating a synchronizedMap needs a lock on the map itself.
            synchronized (c.peers) {
                // The last argument tells each entry whether it is the only peer.
                for (Map.Entry<String, Integer> e : c.peers.entrySet())
                    list.add(new ConferenceUser(e.getKey(), e.getValue(), c.peers.size() == 1));
            }
        }
        return list.toArray(new ConferenceUser[0]);
    }

    private void sendCall(Call c, String action) {
        List<String> to;
        synchronized (c.peers) {
            to = new ArrayList<>(c.peers.keySet());
        }
        // Sent on the worker with an empty member field; there is nothing to send when no peers
        // remain.
        if (!to.isEmpty()) async(() -> send("SEND", commas(to), "C", action, c.room, c.node, "", String.valueOf(System.currentTimeMillis())));
    }

    private void startConference(Call c) {
        c.running = true;
        c.since = System.currentTimeMillis();
        if (c.timeout != null) c.timeout.cancel(false);
        // Event 302 carries the first peer in data1, the room in data2 and the video node in
        // data5.
        emit(302, 0, c.first, c.room, 0, 0, c.node);
    }

    /** C payload: action, room, video node, members, time. */
    private void receiveCall(String from, String[] p) {
        String action = p[0];
        Call c = mCall;
        if (action.equals("dial")) {
            // p[4] is the sender's clock in ms; a dial older than RING_TIME is only recorded as a
            // missed call (type 2, unread) and never rings.
            long time = Long.parseLong(p[4]);
            if (c != null) {
                // Busy: another call is running.
                if (!c.room.equals(p[1])) send("SEND", from, "C", "decline", p[1], p[2], "", String.valueOf(System.currentTimeMillis()));
            } else if (System.currentTimeMillis() - time > RING_TIME) {
                addRecentCall(from, time, 2, 0);
            } else {
                Call in = new Call(p[1], p[2], true);
                in.first = from;
                in.peers.put(from, 1);
                // The dial's other members become peers in state 0, leaving out the own login and
                // the caller.
                for (String m : p[3].split("\n")) if (!m.isEmpty() && !m.equals(mLogin) && !m.equals(from)) in.peers.put(m, 0);
                mCall = in;
                in.timeout = mWorker.schedule(() -> {
                    if (mCall == in && !in.running) endCall(from);
                }, RING_TIME, TimeUnit.MILLISECONDS);
                emit(301, 0, from, p[1], 0, 0, p[2]);
            }
            return;
        }
        // Any other action counts only for the current call's room.
        if (c == null || !c.room.equals(p[1])) return;
        if (action.equals("ring") && c.peers.containsKey(from)) c.peers.put(from, 1);
        if (action.equals("accept")) c.peers.put(from, 2);
        if (action.equals("decline") || action.equals("hangup")) c.peers.remove(from);
        // When the last peer is gone the call ends, the first accept starts the conference, and
        // any other change redraws with event 300.
        if (c.peers.isEmpty()) endCall(from);
        else if (action.equals("accept") && !c.running) startConference(c);
        else emit(300, 0);
    }

    private void endCall(String peer) {
        Call c = mCall;
        if (c == null) return;
        mCall = null;
        if (c.timeout != null) c.timeout.cancel(false);
        // Record type 0 is outgoing, 1 incoming and answered or declined, and 2 incoming and
        // missed.
        int type = !c.incoming ? 0 : c.running || c.declined ? 1 : 2;
        // Duration in whole seconds from the conference start; 0 if it never started.
        int duration = c.running ? (int) ((System.currentTimeMillis() - c.since) / 1000) : 0;
        if (mStore != null) addRecentCall(c.first, c.start, type, duration);
        emit(303, 0, peer != null ? peer : c.first, c.room, 0, 0, null);
    }

    // Recent calls, newest first; an index counts in that order

    private void addRecentCall(String number, long when, int type, int duration) {
        // Only missed calls (type 2) start out unread.
        insert("INSERT INTO calls(number, time, type, duration, read) VALUES(?, ?, ?, ?, ?)", number, when, type, duration, type == 2 ? 0 : 1);
    }

    public RecentCall[] getRecentCalls() {
        return rows("SELECT number, time, type, duration, read FROM calls ORDER BY time DESC, id DESC",
                c -> new RecentCall(c.getString(0), c.getLong(1), c.getInt(2), c.getInt(3), c.getInt(4) == 1)).toArray(new RecentCall[0]);
    }

    private long recentCallId(int index) {
        // Turns a list index into a row id using the same order as getRecentCalls(); a negative
        // index gives -1, which matches no row.
        return index < 0 ? -1 : num("SELECT id FROM calls ORDER BY time DESC, id DESC LIMIT 1 OFFSET ?", index);
    }

    public void removeRecentCall(int index) {
        exec("DELETE FROM calls WHERE id=?", recentCallId(index));
    }

    public void clearRecentCalls() {
        exec("DELETE FROM calls");
    }

    public void markMissedCallAsRead(int index) {
        exec("UPDATE calls SET read=1 WHERE id=?", recentCallId(index));
    }

    public void markAllMissedCallsAsRead() {
        exec("UPDATE calls SET read=1 WHERE read=0");
    }

    // Application PIN

    public int setApplicationPin(String pin) {
        // Returns 1 when no account is open or the PIN isn't 4 to 8 digits, and 0 once it is
        // stored.
        if (mStore == null || pin == null || !pin.matches("[0-9]{" + PIN_MIN + "," + PIN_MAX + "}")) return 1;
        String salt = b64(CoreCrypto.random(16));
        // Stored as "salt:hash", with the hash being the base64 SHA-256 of the salt text followed
        // by the PIN.
        put("pin", salt + ":" + pinHash(salt, pin));
        put("pin_tries", null);
        return 0;
    }

    public int verifyApplicationPin(String pin) {
        String[] saltHash = kv("pin").split(":");
        // Without a stored PIN this returns 1 and doesn't count a try.
        if (saltHash.length < 2) return 1;
        if (pin != null && saltHash[1].equals(pinHash(saltHash[0], pin))) {
            put("pin_tries", null);
            return 0;
        }
        // Failures are counted in kv and reset by a correct PIN or a new one.
        put("pin_tries", String.valueOf(getPinTriesCount() + 1));
        return 1;
    }

    public void clearApplicationPin() {
        put("pin", null);
        put("pin_tries", null);
    }

    public int getPinTriesCount() {
        String tries = kv("pin_tries");
        return tries.isEmpty() ? 0 : Integer.parseInt(tries);
    }

    public boolean isApplicationPinSet() {
        return !kv("pin").isEmpty();
    }

    public int getApplicationPinMinSize() {
        return PIN_MIN;
    }

    public int getApplicationPinMaxSize() {
        return PIN_MAX;
    }

    private static String pinHash(String salt, String pin) {
        try {
            return b64(MessageDigest.getInstance("SHA-256").digest((salt + pin).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Backups: the account's database, with media also the account folder and the media folders

    public int storeBackup(String filePath, String password, boolean withMedia) {
        CoreStore s = mStore;
        if (s == null) return 1;
        try (ZipOutputStream zip = new ZipOutputStream(CoreCrypto.backupOut(password, new FileOutputStream(filePath)))) {
            // The database file is read under the core lock, so this core's own writes don't
            // interleave with the copy.
            synchronized (this) {
                zipFile(zip, "db", s.file);
            }
            if (withMedia) {
                zipFolder(zip, "acc/", accDir());
                // Media folders 21 to 24 come from KryptCoreService and are stored as m21/ to
                // m24/.
                for (int t = 21; t <= 24; t++) zipFolder(zip, "m" + t + "/", new File(KryptCoreService.getStringValue(t)));
            }
            return 0;
        } catch (Exception e) {
            Log.e("-- storeBackup: ", e);
            // A partial backup file is deleted on any failure.
            new File(filePath).delete();
            return 1;
        }
    }

    /** A wrong password or a damaged file returns 1 before anything is changed. */
    public int restoreBackup(String filePath, String password) {
        if (mStore == null) return 1;
        File tmp = new File(mContext.getCacheDir(), "restore");
        deleteTree(tmp);
        try (InputStream in = CoreCrypto.backupIn(password, new FileInputStream(filePath))) {
            if (in == null) return 1;
            ZipInputStream zip = new ZipInputStream(in);
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().contains("..")) continue;
                File f = new File(tmp, e.getName());
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    CoreCrypto.copy(zip, out);
                }
            }
            File db = new File(tmp, "db");
            // Without a db entry, 1 is returned while only the temporary folder has been written.
            if (!db.isFile()) return 1;
            synchronized (this) {
                String login = mLogin;
                File target = mStore.file;
                // The store is closed before its file is replaced and reopened under the same
                // login, all under the core lock.
                openAccount("");
                new File(target.getPath() + "-journal").delete();
                copyFile(db, target);
                openAccount(login);
                copyFolder(new File(tmp, "acc"), accDir());
                for (int t = 21; t <= 24; t++) copyFolder(new File(tmp, "m" + t), new File(KryptCoreService.getStringValue(t)));
            }
            // The restored blacklist is sent to the server on the worker.
            async(this::sendBlacklist);
            return 0;
        } catch (Exception e) {
            Log.e("-- restoreBackup: ", e);
            return 1;
        } finally {
            // The extracted plain files are deleted on every path.
            deleteTree(tmp);
        }
    }

    private static void zipFile(ZipOutputStream zip, String name, File f) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) {
            CoreCrypto.copy(in, zip);
        }
        zip.closeEntry();
    }

    private static void zipFolder(ZipOutputStream zip, String prefix, File dir) throws IOException {
        File[] files = dir.listFiles();
        // Adds only plain files directly in dir; subfolders are skipped, and a missing folder adds
        // nothing.
        if (files != null) for (File f : files) if (f.isFile()) zipFile(zip, prefix + f.getName(), f);
    }

    private static void copyFolder(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files != null) for (File f : files) copyFile(f, new File(to, f.getName()));
    }

    private static void copyFile(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            CoreCrypto.copy(in, out);
        }
    }

    // Web clients, in the order they were linked

    public void addWebClient(String qrcode) {
        // A code starting with "id:" is reduced to what follows the prefix.
        String id = qrcode.startsWith("id:") ? qrcode.substring(3) : qrcode;
        try {
            String[] w = call("WEBLINK", id);
            // WEBLINK's reply is the OS, the browser and the link time in ms.
            exec("INSERT OR REPLACE INTO webclients(id, os, browser, date) VALUES(?, ?, ?, ?)", id, w[0], w[1], Long.parseLong(w[2]));
            emit(113, 0);
        } catch (CoreConnection.ServerError e) {
            // Any server error is shown as the "not found" text with code 0.
            error(0, mContext.getString(R.string.core_web_client_not_found));
        } catch (IOException e) {
            error(ResourceUtil.ERROR_CONNECTION, e.getMessage());
        }
    }

    public WebClientItem[] getWebClients() {
        return rows("SELECT os, browser, date FROM webclients ORDER BY date, id",
                c -> new WebClientItem(c.getString(0), c.getString(1), c.getLong(2))).toArray(new WebClientItem[0]);
    }

    public void removeWebClient(int index) {
        // Indexes follow the same date, id order as getWebClients(); an index past the end finds
        // no id and nothing happens.
        String id = str("SELECT id FROM webclients ORDER BY date, id LIMIT 1 OFFSET ?", index);
        if (id.isEmpty()) return;
        exec("DELETE FROM webclients WHERE id=?", id);
        async(() -> send("WEBUNLINK", id));
    }

    public void removeWebClients() {
        exec("DELETE FROM webclients");
        // WEBUNLINK without an id follows the local removal of every linked client.
        async(() -> send("WEBUNLINK"));
    }

    public boolean hasActiveWebClients() {
        return num("SELECT COUNT(*) FROM webclients") > 0;
    }

    public void playSound(String sound) {
        try (AssetFileDescriptor fd = mContext.getAssets().openFd(sound)) {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The player releases itself when playback ends.
            player.setOnCompletionListener(MediaPlayer::release);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.d("-- playSound ", sound, ": ", e.getMessage());
        }
    }

    // Pushes from the server, handled one by one on the worker

    private void onPush(String[] f) {
        async(() -> {
            try {
                // Only MSG pushes with sender, kind and payload are handled, and none while no
                // account is open.
                if (mStore == null || !f[0].equals("MSG") || f.length < 4) return;
                String from = f[1];
                String[] p = Arrays.copyOfRange(f, 3, f.length);
                // Everything from a blocked sender is dropped, calls included.
                if (num("SELECT COUNT(*) FROM blacklist WHERE number=?", from) > 0) return;
                switch (f[2]) {
                    case "M":
                        receiveMessage(from, p);
                        break;
                    case "T":
                        Chat c = chatByGid(p[0]);
                        // Typing: event 211 carries the chat in data0, the sender in data1 and the
                        // state in data3.
                        if (c != null) emit(211, c.id, from, null, Integer.parseInt(p[1]), 0, null);
                        break;
                    case "D":
                        receiveRemove(from, p);
                        break;
                    case "G":
                        receiveGroup(from, p);
                        break;
                    case "C":
                        receiveCall(from, p);
                        break;
                }
            } catch (Exception e) {
                Log.e("-- push ", Arrays.toString(f), " failed: ", e);
            }
        });
    }

    // Helpers

    private static String join(Collection<String> list) {
        StringBuilder b = new StringBuilder();
        // Newline-separated, the form in which member lists are stored and sent in payloads.
        for (String s : list) b.append(b.length() > 0 ? "\n" : "").append(s);
        return b.toString();
    }

    private static String commas(Collection<String> list) {
        // The comma form used for the recipient field of SEND.
        return join(list).replace('\n', ',');
    }

    private static String extraLine(ChatExtra extra) {
        List<String> e = new ArrayList<>();
        for (Map.Entry<String, String> x : extra.entrySet()) {
            e.add(x.getKey());
            e.add(x.getValue());
        }
        // Keys and values alternate in one escaped tab-separated line, which extra() reads back
        // into pairs.
        return CoreConnection.join(e);
    }

    private static String b64(byte[] data) {
        // NO_WRAP keeps the text on one line, as the protocol and the kv values need.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] unb64(String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }

    private static byte[] readFile(File f) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(f)) {
            CoreCrypto.copy(in, out);
        }
        return out.toByteArray();
    }

    private static void writeFile(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    private static void deleteTree(File f) {
        File[] files = f.listFiles();
        if (files != null) for (File c : files) deleteTree(c);
        // Children are deleted before the folder itself, since a folder is only removed once
        // empty.
        f.delete();
    }
}
