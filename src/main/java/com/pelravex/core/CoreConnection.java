/*
 * Keeps one line-based request and reply channel to a server node. The constructor connects and
 * starts a reader thread that splits each incoming line. Pushes go to the Listener, and each reply
 * goes into the one-slot queue that request() registered under the reply's id. request() numbers
 * each request, writes it under a lock on the writer and waits up to the timeout for its queue to
 * fill. close() shuts the socket, wakes every waiting request with an empty reply and releases
 * awaitClosed(); the reader thread calls it when its stream ends or fails. join() and split()
 * escape fields so tabs, newlines and backslashes survive the line format.
 */
package com.pelravex.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One socket to a server node. A line holds tab-separated escaped fields: requests are
 * "id CMD args", replies "id OK values" or "id ERR code text", pushes "* KIND values".
 */
class CoreConnection {
    /**
     * Called on the reader thread with the push's fields after the leading "*", so a handler that
     * blocks holds up every later reply.
     */
    interface Listener {
        void onPush(String[] fields);
    }

    /**
     * Thrown by request() for an ERR reply; code is the parsed numeric field, and the message is
     * the reply's text, or empty when the reply has none.
     */
    static class ServerError extends Exception {
        final int code;

        ServerError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /**
     * Milliseconds request() waits for its reply before failing with an IOException.
     */
    private static final long TIMEOUT = 15000;
    private final Socket mSocket;
    private final Writer mOut;
    /**
     * Reply queues keyed by request id. request() adds one, and either the reader thread or
     * request() removes it, so a reply that arrives after its timeout finds no queue and is
     * dropped.
     */
    private final Map<String, BlockingQueue<String[]>> mPending = new ConcurrentHashMap<>();
    private final AtomicInteger mSeq = new AtomicInteger();
    private final CountDownLatch mClosed = new CountDownLatch(1);

    CoreConnection(String node, Listener listener) throws IOException {
        // The node must be "host:port"; without a colon, hostPort[1] throws
        // ArrayIndexOutOfBoundsException, and a non-numeric port makes parseInt throw.
        String[] hostPort = node.trim().split(":");
        mSocket = new Socket();
        // The connect waits at most 5 seconds, but no read timeout is set, so the reader blocks
        // until data arrives, the stream ends or close() runs.
        mSocket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 5000);
        mOut = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
        new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] f = split(line).toArray(new String[0]);
                    // Lines starting with "*" are pushes; any other line is a reply whose first
                    // field is the request id.
                    if (f[0].equals("*")) listener.onPush(Arrays.copyOfRange(f, 1, f.length));
                    else {
                        BlockingQueue<String[]> q = mPending.remove(f[0]);
                        // offer() cannot block: the queue holds one element, and it has just been
                        // removed from the map, so at most one reply is put in.
                        if (q != null) q.offer(Arrays.copyOfRange(f, 1, f.length));
                    }
                }
            } catch (IOException e) {
                Log.d("-- connection read: ", e.getMessage());
            }
            // Also runs on a normal end of stream, so waiting requests are released as soon as the
            // server hangs up.
            close();
        }, "core-reader").start();
    }

    /** Sends a request and waits for its reply; returns the values after OK. */
    String[] request(String... fields) throws IOException, ServerError {
        String id = String.valueOf(mSeq.incrementAndGet());
        BlockingQueue<String[]> q = new ArrayBlockingQueue<>(1);
        // The queue is registered before the line is written, so a reply that comes back at once
        // still finds it.
        mPending.put(id, q);
        List<String> all = new ArrayList<>();
        all.add(id);
        all.addAll(Arrays.asList(fields));
        // Locking the writer keeps lines written by several threads from interleaving.
        synchronized (mOut) {
            mOut.write(join(all) + "\n");
            mOut.flush();
        }
        String[] r;
        try {
            r = q.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt is handled like a timeout and ends in the "no reply" IOException below.
            r = null;
        }
        mPending.remove(id);
        // close() offers an empty array, so a dropped connection also ends here as an IOException.
        if (r == null || r.length == 0) throw new IOException("no reply to " + fields[0]);
        // For a reply "5 ERR 7 text", r is {"ERR","7","text"}; a non-numeric code makes parseInt
        // throw NumberFormatException.
        if (r[0].equals("ERR")) throw new ServerError(Integer.parseInt(r[1]), r.length > 2 ? r[2] : "");
        // Drops the status field, so "5 OK a b" returns {"a","b"}; any first field other than ERR
        // counts as success.
        return Arrays.copyOfRange(r, 1, r.length);
    }

    boolean isClosed() {
        return mClosed.getCount() == 0;
    }

    void awaitClosed() throws InterruptedException {
        mClosed.await();
    }

    void close() {
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
        // Requests still waiting get an empty reply now instead of sitting out the 15-second
        // timeout.
        for (BlockingQueue<String[]> q : mPending.values()) q.offer(new String[0]);
        mClosed.countDown();
    }

    static String join(List<String> fields) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            // A null field is sent as an empty string.
            String s = fields.get(i) == null ? "" : fields.get(i);
            if (i > 0) b.append('\t');
            // Backslashes are doubled first; otherwise the backslash added for a tab would itself
            // be escaped a second time.
            b.append(s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r"));
        }
        return b.toString();
    }

    static List<String> split(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\t') {
                out.add(b.toString());
                b.setLength(0);
            } else if (c == '\\' && i + 1 < line.length()) {
                c = line.charAt(++i);
                b.append(c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c);
            } else b.append(c);
        }
        // The last field is always added, so "a\t" splits into {"a",""} and an empty line into
        // {""}.
        out.add(b.toString());
        return out;
    }
}
