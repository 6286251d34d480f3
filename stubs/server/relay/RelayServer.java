// Stand-in for the messaging server that the core (com.pelravex.core.KryptCore) talks to: accounts,
// profiles, relay of chat messages, files, typing and call signals (queued for offline users),
// web-client links and the video-server list, over a line protocol on TCP. JDK only.
// Start: java stubs/server/relay/RelayServer.java [port=47100] [dataDir=server-data] [videoServers]
// A web client stand-in: java stubs/server/relay/RelayServer.java web [host:port] [os] [browser]
// A notice from the service to a user's system chat: java stubs/server/relay/RelayServer.java notice [host:port] LOGIN TEXT
package relay;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

public class RelayServer {
    static final String VERSION = "1.0";

    static class Account implements Serializable {
        String password;
        final Map<String, String> profile = new HashMap<>();
        final Set<String> blocked = new HashSet<>();
        final List<String> queue = new ArrayList<>();
        final Set<String> webClients = new HashSet<>();
    }

    static class State implements Serializable {
        final Map<String, Account> accounts = new HashMap<>();
        final Map<String, String[]> webClients = new HashMap<>(); // id -> os, browser, date, login
        long seq;
    }

    private final File dir;
    private final String[] videoServers;
    private final ServerSocket socket;
    private final Map<String, Session> online = new HashMap<>();
    private final Map<String, Session> webOnline = new HashMap<>();
    private State state = new State();

    public RelayServer(int port, File dir, String... videoServers) throws IOException {
        this.dir = dir;
        this.videoServers = videoServers.length > 0 ? videoServers : new String[]{"https://127.0.0.1:8443"};
        new File(dir, "files").mkdirs();
        File f = new File(dir, "state.bin");
        if (f.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                state = (State) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "relay-accept");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void close() throws IOException {
        socket.close();
        synchronized (this) {
            for (Session s : new ArrayList<>(online.values())) s.close();
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(new Session(s), "relay-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void save() {
        File f = new File(dir, "state.bin");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(state);
        } catch (IOException e) {
            System.err.println("state not saved: " + e);
        }
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                b.append(c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c);
            } else b.append(c);
        }
        return b.toString();
    }

    static String line(List<String> fields) {
        StringBuilder b = new StringBuilder();
        for (String f : fields) b.append(b.length() > 0 ? "\t" : "").append(esc(f == null ? "" : f));
        return b.toString();
    }

    static String hash(String login, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((login + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    class Session implements Runnable {
        private final Socket s;
        private Writer out;
        private String login;
        private String webId;

        Session(Socket s) {
            this.s = s;
        }

        synchronized void send(List<String> fields) {
            try {
                out.write(line(fields) + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String l;
                while ((l = in.readLine()) != null) {
                    List<String> f = new ArrayList<>();
                    for (String p : l.split("\t", -1)) f.add(unesc(p));
                    if (f.size() < 2) continue;
                    List<String> reply = new ArrayList<>();
                    reply.add(f.get(0));
                    try {
                        handle(f.get(1), f.subList(2, f.size()), reply);
                    } catch (RuntimeException e) {
                        reply.subList(1, reply.size()).clear();
                        reply.addAll(Arrays.asList("ERR", "0", String.valueOf(e)));
                    }
                    send(reply);
                }
            } catch (IOException ignored) {
            } finally {
                synchronized (RelayServer.this) {
                    if (login != null && online.get(login) == this) online.remove(login);
                    if (webId != null) webOnline.remove(webId);
                }
                close();
            }
        }

        private void handle(String cmd, List<String> a, List<String> r) {
            synchronized (RelayServer.this) {
                Account acc = login == null ? null : state.accounts.get(login);
                if (acc == null && login != null) login = null;
                switch (cmd) {
                    case "HELLO":
                        ok(r, VERSION, "local:" + port());
                        return;
                    case "CREATE":
                        if (!a.get(0).matches("[A-Za-z0-9._@+-]{3,64}")) err(r, 5, "invalid login");
                        else if (a.get(1).length() < 4) err(r, 6, "short password");
                        else if (state.accounts.containsKey(a.get(0))) err(r, 3, "login taken");
                        else {
                            Account n = new Account();
                            n.password = hash(a.get(0), a.get(1));
                            state.accounts.put(a.get(0), n);
                            save();
                            ok(r);
                        }
                        return;
                    case "LOGIN": {
                        Account n = state.accounts.get(a.get(0));
                        if (n == null || !n.password.equals(hash(a.get(0), a.get(1)))) {
                            err(r, 2, "wrong login or password");
                            return;
                        }
                        if (login != null) online.remove(login, this);
                        login = a.get(0);
                        online.put(login, this);
                        ok(r);
                        return;
                    }
                    case "VIDEO":
                        ok(r, videoServers);
                        return;
                    case "WEBREG":
                        webId = Long.toString(Math.abs(new Random().nextLong()), 36);
                        state.webClients.put(webId, new String[]{a.get(0), a.get(1), String.valueOf(System.currentTimeMillis() / 1000), ""});
                        webOnline.put(webId, this);
                        save();
                        ok(r, webId);
                        return;
                    case "NOTICE":
                        // The service's own notice: an incoming message in the user's system chat ("s:" id)
                        relay("system", Arrays.asList(a.get(0), "M", "s:system", "system", "", UUID.randomUUID().toString(), "0",
                                Base64.getEncoder().encodeToString(a.get(1).getBytes(StandardCharsets.UTF_16)), "", "0", "0", "", ""), r);
                        return;
                }
                if (acc == null) {
                    err(r, 8, "not authorized");
                    return;
                }
                switch (cmd) {
                    case "LOGOUT":
                        online.remove(login);
                        login = null;
                        ok(r);
                        break;
                    case "DELETE":
                        for (String id : acc.webClients) unlink(id);
                        state.accounts.remove(login);
                        online.remove(login);
                        login = null;
                        save();
                        ok(r);
                        break;
                    case "SET":
                        acc.profile.put(a.get(0), a.get(1));
                        save();
                        ok(r);
                        break;
                    case "GET": {
                        Account n = state.accounts.get(a.get(0));
                        if (n == null) err(r, 4, "user not found");
                        else ok(r, n.profile.get("name"), n.profile.get("email"), n.profile.get("phone"), n.profile.get("avatar"), n.profile.get("key"));
                        break;
                    }
                    case "FIND":
                        ok(r);
                        for (String number : a) {
                            for (Map.Entry<String, Account> e : state.accounts.entrySet()) {
                                if (number.equals(e.getKey()) || number.equals(e.getValue().profile.get("phone"))) {
                                    r.add(number);
                                    r.add(e.getKey());
                                    break;
                                }
                            }
                        }
                        break;
                    case "BLOCK":
                        acc.blocked.clear();
                        acc.blocked.addAll(a);
                        save();
                        ok(r);
                        break;
                    case "SEND":
                        relay(login, a, r);
                        break;
                    case "PULL":
                        ok(r);
                        flush(acc);
                        break;
                    case "PUT": {
                        String id = Long.toString(++state.seq);
                        try (OutputStream o = new FileOutputStream(new File(dir, "files/" + id))) {
                            o.write(Base64.getDecoder().decode(a.get(0)));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                        save();
                        ok(r, id);
                        break;
                    }
                    case "FILE": {
                        File f = new File(dir, "files/" + a.get(0).replaceAll("[^0-9]", ""));
                        if (!f.isFile()) err(r, 4, "no such file");
                        else {
                            try (InputStream in = new FileInputStream(f)) {
                                ByteArrayOutputStream b = new ByteArrayOutputStream();
                                byte[] buf = new byte[65536];
                                int n;
                                while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
                                ok(r, Base64.getEncoder().encodeToString(b.toByteArray()));
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        }
                        break;
                    }
                    case "WEBLINK": {
                        String[] w = state.webClients.get(a.get(0));
                        if (w == null || !w[3].isEmpty()) {
                            err(r, 4, "web client not found");
                            break;
                        }
                        w[3] = login;
                        acc.webClients.add(a.get(0));
                        save();
                        Session ws = webOnline.get(a.get(0));
                        if (ws != null) ws.send(Arrays.asList("*", "LINKED", login));
                        ok(r, w[0], w[1], w[2]);
                        break;
                    }
                    case "WEBUNLINK":
                        for (String id : a.isEmpty() ? new ArrayList<>(acc.webClients) : a) {
                            if (acc.webClients.remove(id)) unlink(id);
                        }
                        save();
                        ok(r);
                        break;
                    default:
                        err(r, 0, "unknown command " + cmd);
                }
            }
        }

        private void unlink(String id) {
            state.webClients.remove(id);
            Session ws = webOnline.get(id);
            if (ws != null) ws.send(Arrays.asList("*", "UNLINKED"));
        }

        // SEND recipients(comma separated) kind payload...: each recipient gets "* MSG from kind payload...".
        // Typing ("T") only reaches online users; a dial to an online user makes it ring at the caller.
        private void relay(String from, List<String> a, List<String> r) {
            int delivered = 0, queued = 0, known = 0;
            for (String to : a.get(0).split(",")) {
                Account n = state.accounts.get(to);
                if (n == null) continue;
                known++;
                if (n.blocked.contains(from)) continue;
                List<String> msg = new ArrayList<>(Arrays.asList("*", "MSG", from));
                msg.addAll(a.subList(1, a.size()));
                Session peer = online.get(to);
                if (peer != null) {
                    peer.send(msg);
                    delivered++;
                    if (a.get(1).equals("C") && a.get(2).equals("dial"))
                        send(Arrays.asList("*", "MSG", to, "C", "ring", a.get(3)));
                } else if (!a.get(1).equals("T")) {
                    n.queue.add(line(msg));
                    queued++;
                }
            }
            if (known == 0) err(r, 4, "user not found");
            else {
                if (queued > 0) save();
                ok(r, String.valueOf(delivered), String.valueOf(queued));
            }
        }

        private void flush(Account acc) {
            for (String l : acc.queue) {
                List<String> f = new ArrayList<>();
                for (String p : l.split("\t", -1)) f.add(unesc(p));
                send(f);
            }
            if (!acc.queue.isEmpty()) {
                acc.queue.clear();
                save();
            }
        }
    }

    static void ok(List<String> r, String... values) {
        r.add("OK");
        r.addAll(Arrays.asList(values));
    }

    static void err(List<String> r, int code, String text) {
        r.addAll(Arrays.asList("ERR", String.valueOf(code), text));
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 2 && args[0].equals("notice")) {
            String[] node = (args.length > 3 ? args[1] : "127.0.0.1:47100").split(":");
            try (Socket s = new Socket(node[0], Integer.parseInt(node[1]))) {
                String request = line(Arrays.asList("1", "NOTICE", args[args.length - 2], args[args.length - 1])) + "\n";
                s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
                System.out.println(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine().substring(2));
            }
            return;
        }
        if (args.length > 0 && args[0].equals("web")) {
            String[] node = (args.length > 1 ? args[1] : "127.0.0.1:47100").split(":");
            try (Socket s = new Socket(node[0], Integer.parseInt(node[1]))) {
                Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                w.write(line(Arrays.asList("1", "WEBREG", args.length > 2 ? args[2] : "Linux", args.length > 3 ? args[3] : "Firefox")) + "\n");
                w.flush();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String l;
                while ((l = in.readLine()) != null) {
                    String[] f = l.split("\t");
                    System.out.println(f[0].equals("1") ? "id:" + unesc(f[2]) : unesc(l));
                }
            }
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 47100;
        File dir = new File(args.length > 1 ? args[1] : "server-data");
        RelayServer server = new RelayServer(port, dir, args.length > 2 ? args[2].split(",") : new String[0]);
        System.out.println("relay server on 127.0.0.1:" + server.port() + ", data in " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }
}
