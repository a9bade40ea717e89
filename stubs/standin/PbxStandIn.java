// Stand-in for the Synapse PBX: a small manager-protocol (AMI 1.1) server on 127.0.0.1:5038 with
// SIP peers, calls and their events, and, when given a JDBC URL, the PBX's cdr table.
// Lines on standard input do what phones would: incoming <number> <extension>, answer <uniqueid>,
// hangup <uniqueid>, restart [seconds].
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps peers, live calls keyed by unique id, and manager sessions in static state. Each accepted
 * socket gets a Session thread that collects lines up to a blank line into a packet with
 * lower-cased keys and hands it to handle. Console commands and manager actions meet in the
 * synchronized command and handle, which change calls and push events through broadcast. Hangup
 * also writes a cdr row when a JDBC URL was given. One counter feeds both the unique-id suffixes
 * and the hex channel ids.
 */
public class PbxStandIn {

    static String jdbcUrl;
    static String user;
    static String password;
    static final Map<String, String[]> peers = new HashMap<String, String[]>();
    static final Map<String, Call> calls = new LinkedHashMap<String, Call>();
    static final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    static final AtomicInteger sequence = new AtomicInteger();
    static ServerSocket server;

    /** One call: the outside leg stays, the agent leg rings the extension. */
    static class Call {
        String uniqueId;
        String outsideChannel;
        String agentChannel;
        String number;
        String extension;
        boolean inbound;
        Date start = new Date();
        Date answer;
    }

    /** One manager connection. */
    static class Session extends Thread {
        final Socket socket;
        Writer out;
        String challenge;
        boolean loggedIn;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                synchronized (this) {
                    out.write("Asterisk Call Manager/1.1\r\n");
                    out.flush();
                }
                Map<String, String> packet = new LinkedHashMap<String, String>();
                String line;
                while ((line = in.readLine()) != null) {
                    int colon = line.indexOf(": ");
                    if (colon > 0) {
                        packet.put(line.substring(0, colon).toLowerCase(), line.substring(colon + 2));
                    } else if (line.isEmpty() && !packet.isEmpty()) {
                        handle(this, packet);
                        packet = new LinkedHashMap<String, String>();
                    }
                }
            } catch (IOException ex) {
                // connection gone
            } finally {
                sessions.remove(this);
                close();
            }
        }

        synchronized void send(Map<String, String> message) {
            try {
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, String> field : message.entrySet()) {
                    text.append(field.getKey()).append(": ").append(field.getValue()).append("\r\n");
                }
                out.write(text.append("\r\n").toString());
                out.flush();
            } catch (IOException ex) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ex) {
                // already closed
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start(args);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            command(line);
        }
    }

    /** Arguments: [jdbc-url] user password peer:context:status... */
    public static void start(String[] args) throws IOException {
        int first = 0;
        if (args.length > 0 && args[0].startsWith("jdbc:")) {
            jdbcUrl = args[0];
            first = 1;
        }
        if (args.length < first + 2) {
            throw new IllegalArgumentException("usage: PbxStandIn [jdbc-url] user password peer:context:status...");
        }
        user = args[first];
        password = args[first + 1];
        for (int i = first + 2; i < args.length; i++) {
            String[] peer = args[i].split(":");
            peers.put(peer[0], new String[]{peer[1], peer[2]});
        }
        listen();
        System.out.println("PBX stand-in listening on 127.0.0.1:5038, peers " + peers.keySet());
    }

    /** Takes manager connections on 127.0.0.1:5038. */
    static void listen() throws IOException {
        final ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 5038));
        server = listener;
        Thread acceptor = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Session session = new Session(listener.accept());
                        sessions.add(session);
                        session.start();
                    } catch (IOException ex) {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Does what the phones would for one line of standard input. */
    public static synchronized void command(String line) {
        String[] word = line.trim().split("\\s+");
        if (word[0].equals("incoming") && word.length == 3) {
            Call call = newCall(word[1], word[2], true);
            call.outsideChannel = "SIP/trunk-" + channelId();
            call.agentChannel = "SIP/" + call.extension + "-" + channelId();
            dialBegin(call, call.outsideChannel, call.agentChannel, call.number, call.extension);
        } else if (word[0].equals("answer") && word.length == 2 && calls.containsKey(word[1])) {
            answer(calls.get(word[1]));
        } else if (word[0].equals("hangup") && word.length == 2 && calls.containsKey(word[1])) {
            hangup(calls.get(word[1]));
        } else if (word[0].equals("restart")) {
            // the manager port is closed for the given seconds; calls go on meanwhile
            final long seconds = word.length > 1 ? Long.parseLong(word[1]) : 0;
            try {
                server.close();
            } catch (IOException ex) {
                // already closed
            }
            for (Session session : sessions) {
                session.close();
            }
            System.out.println("PBX restarting: manager connections dropped for " + seconds + " s");
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(seconds * 1000);
                        listen();
                        System.out.println("PBX restarted");
                    } catch (Exception ex) {
                        System.out.println("PBX restart failed: " + ex.getMessage());
                    }
                }
            }.start();
        } else {
            System.out.println("commands: incoming <number> <extension> | answer <uniqueid> | hangup <uniqueid> | restart [seconds]");
        }
    }

    static synchronized void handle(Session session, Map<String, String> action) {
        System.out.println("PBX < " + action);
        String name = String.valueOf(action.get("action")).toLowerCase();
        Map<String, String> response = new LinkedHashMap<String, String>();
        response.put("Response", "Success");
        if (action.containsKey("actionid")) {
            response.put("ActionID", action.get("actionid"));
        }
        String error = null;
        if (name.equals("challenge")) {
            session.challenge = String.valueOf(100000000 + new Random().nextInt(900000000));
            response.put("Challenge", session.challenge);
        } else if (name.equals("login")) {
            String key = session.challenge == null ? null : md5(session.challenge + password);
            if (user.equals(action.get("username"))
                    && (password.equals(action.get("secret")) || (key != null && key.equalsIgnoreCase(action.get("key"))))) {
                session.loggedIn = true;
                response.put("Message", "Authentication accepted");
            } else {
                error = "Authentication failed";
            }
        } else if (name.equals("logoff")) {
            response.put("Response", "Goodbye");
            response.put("Message", "Thanks for all the fish.");
            session.send(response);
            session.close();
            return;
        } else if (name.equals("ping")) {
            response.put("Ping", "Pong");
        } else if (!session.loggedIn) {
            error = "Permission denied";
        } else if (name.equals("sipshowpeer")) {
            String[] peer = peers.get(action.get("peer"));
            if (peer == null) {
                error = "Peer " + action.get("peer") + " not found.";
            } else {
                response.put("ObjectName", action.get("peer"));
                response.put("Context", peer[0]);
                // An OK peer always reports a fixed 5 ms in this stub, where a real manager server
                // reports the measured round trip.
                response.put("Status", peer[1].equals("OK") ? "OK (5 ms)" : peer[1]);
            }
        } else if (name.equals("originate") && action.get("channel") != null && action.get("exten") != null) {
            response.put("Message", "Originate successfully queued");
            session.send(response);
            String channel = action.get("channel");
            Call call = newCall(action.get("exten"), channel.substring(channel.indexOf('/') + 1), false);
            call.agentChannel = channel + "-" + channelId();
            call.outsideChannel = "SIP/trunk-" + channelId();
            String callerId = action.get("callerid") == null ? call.extension : action.get("callerid");
            dialBegin(call, call.agentChannel, call.outsideChannel, callerId, call.number);
            // The stub bridges the call at once, so a Bridge event always follows the queued reply
            // with no ringing and no way to fail. A real originate rings the channel first and may
            // never be answered.
            answer(call);
            return;
        } else if (name.equals("hangup") || name.equals("redirect")) {
            Call call = callOf(action.get("channel"));
            if (call == null) {
                error = "No such channel";
            } else if (name.equals("hangup")) {
                session.send(response);
                hangup(call);
                return;
            } else {
                response.put("Message", "Redirect successful");
                session.send(response);
                // the outside leg now rings the new extension
                call.extension = action.get("exten");
                call.agentChannel = "SIP/" + call.extension + "-" + channelId();
                call.inbound = true;
                call.answer = null;
                dialBegin(call, call.outsideChannel, call.agentChannel, call.number, call.extension);
                return;
            }
        } else {
            // Any action not handled above, including many a real manager server supports, gets
            // this error here.
            error = "Invalid/unknown command";
        }
        if (error != null) {
            response.put("Response", "Error");
            response.put("Message", error);
        }
        session.send(response);
    }

    static Call newCall(String number, String extension, boolean inbound) {
        Call call = new Call();
        call.uniqueId = (System.currentTimeMillis() / 1000) + "." + sequence.incrementAndGet();
        call.number = number;
        call.extension = extension;
        call.inbound = inbound;
        calls.put(call.uniqueId, call);
        return call;
    }

    static Call callOf(String channel) {
        for (Call call : calls.values()) {
            if (call.outsideChannel.equals(channel) || call.agentChannel.equals(channel)) {
                return call;
            }
        }
        return null;
    }

    static String channelId() {
        return String.format("%08x", sequence.incrementAndGet());
    }

    static void dialBegin(Call call, String channel, String destination, String callerIdNum, String dialString) {
        Map<String, String> event = event("Dial");
        event.put("SubEvent", "Begin");
        event.put("Channel", channel);
        event.put("Destination", destination);
        event.put("CallerIDNum", callerIdNum);
        event.put("UniqueID", call.uniqueId);
        event.put("Dialstring", dialString);
        broadcast(event);
    }

    static void answer(Call call) {
        call.answer = new Date();
        Map<String, String> event = event("Bridge");
        event.put("Bridgestate", "Link");
        event.put("Channel1", call.inbound ? call.outsideChannel : call.agentChannel);
        event.put("Channel2", call.inbound ? call.agentChannel : call.outsideChannel);
        event.put("Uniqueid1", call.uniqueId);
        broadcast(event);
    }

    static void hangup(Call call) {
        calls.remove(call.uniqueId);
        int billable = call.answer == null ? 0 : (int) ((System.currentTimeMillis() - call.answer.getTime()) / 1000);
        String source = call.inbound ? call.number : call.extension;
        String destination = call.inbound ? call.extension : call.number;
        Map<String, String> event = event("Cdr");
        event.put("Source", source);
        event.put("Destination", destination);
        event.put("Channel", call.inbound ? call.outsideChannel : call.agentChannel);
        event.put("DestinationChannel", call.inbound ? call.agentChannel : call.outsideChannel);
        event.put("LastApplication", "Dial");
        event.put("StartTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(call.start));
        event.put("BillableSeconds", String.valueOf(billable));
        event.put("UniqueID", call.uniqueId);
        broadcast(event);
        if (jdbcUrl != null) {
            try (Connection db = DriverManager.getConnection(jdbcUrl);
                    PreparedStatement insert = db.prepareStatement("INSERT INTO cdr (calldate, src, dst, lastapp, billsec, uniqueid) VALUES (?, ?, ?, ?, ?, ?)")) {
                insert.setTimestamp(1, new Timestamp(call.start.getTime() / 1000 * 1000));
                insert.setString(2, source);
                insert.setString(3, destination);
                insert.setString(4, "Dial");
                insert.setInt(5, billable);
                insert.setString(6, call.uniqueId);
                insert.executeUpdate();
            } catch (Exception ex) {
                System.out.println("PBX cdr not written: " + ex.getMessage());
            }
        }
    }

    static Map<String, String> event(String name) {
        Map<String, String> event = new LinkedHashMap<String, String>();
        event.put("Event", name);
        event.put("Privilege", "call,all");
        return event;
    }

    static void broadcast(Map<String, String> event) {
        System.out.println("PBX > " + event);
        for (Session session : new ArrayList<Session>(sessions)) {
            // Every logged-in session gets every event in this stub, whereas a real manager server
            // filters events by the session's event mask.
            if (session.loggedIn) {
                session.send(event);
            }
        }
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
