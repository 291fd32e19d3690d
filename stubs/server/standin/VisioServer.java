/*
 * Stand-in for the operator's visio server, the peer of the native visio stand-in (stubs/visio-client-jni):
 * TCP on loopback, one connection per phone stack. Checks logins, lists contacts, routes calls and sessions,
 * keeps the whiteboard photos, the phone's audio and a count of its video frames, and carries the expert's
 * actions (ExpertControl) to the phones. Protocol: tab-separated text lines (tab, newline and backslash escaped
 * with a backslash); a binary payload follows the line that ends with its length. Requests from the stack get one
 * "R <ok> ..." line (contacts come first as "C ..." lines); "E <what> ..." lines are events.
 * With Twilio audio (setting audio_type 1), an expert's session start (call or accept) has the expert's client,
 * when the expert is not reached through Twilio, open the back office's conference session_<id> with the expert's
 * number and the other members' numbers, as that client would; the conference ends when the session closes.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class VisioServer {

    /** Session parameters given to the phone: width, height, fps, video in (NV21), video out (RGB565), audio in/out (PCM). */
    static final int[] SESSION_PARAMETERS = {640, 480, 15, 3, 11, 1, 1};

    static final class Session {
        final int id;
        final String caller;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> invited = new LinkedHashSet<>();
        final Set<String> joined = new LinkedHashSet<>();

        Session(int id, String caller) {
            this.id = id;
            this.caller = caller;
            members.add(caller);
        }
    }

    static final class Board {
        final int wb;
        final int session;
        final String login;
        final byte[] bytes;

        Board(int wb, int session, String login, byte[] bytes) {
            this.wb = wb;
            this.session = session;
            this.login = login;
            this.bytes = bytes;
        }
    }

    final class Conn {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        String login;
        Session session;
        boolean mcu;
        boolean wb;
        int[] params = {640, 480, 3, 11, 0, 1, 1};

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
        }

        void send(byte[] payload, Object... fields) {
            StringBuilder line = new StringBuilder();
            for (Object f : fields)
                line.append(line.length() == 0 ? "" : "\t").append(escape(String.valueOf(f)));
            line.append('\n');
            try {
                synchronized (this) {
                    out.write(line.toString().getBytes(StandardCharsets.UTF_8));
                    if (payload != null)
                        out.write(payload);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    final Data data;
    private final ServerSocket server;
    private final List<Conn> conns = new ArrayList<>();
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final Map<String, Integer> statuses = new HashMap<>();
    private final Set<String> shownVideos = new LinkedHashSet<>();
    final List<Board> whiteboard = new ArrayList<>();
    /** Where the sessions' Twilio conferences are kept (set by Main). */
    BackOffice backOffice;
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private int videoFrames;
    private int nextSession = 1;
    private Thread frames;

    VisioServer(Data data) throws IOException {
        this.data = data;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "visio server");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        drop();
        synchronized (this) {
            shownVideos.clear();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Conn conn = new Conn(server.accept());
                synchronized (this) {
                    conns.add(conn);
                }
                Thread reader = new Thread(() -> serve(conn), "visio connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Conn conn) {
        try {
            String line;
            while ((line = readLine(conn.in)) != null) {
                String[] f = line.split("\t", -1);
                for (int i = 0; i < f.length; i++)
                    f[i] = unescape(f[i]);
                byte[] payload = null;
                if (f[0].equals("VIDEO") || f[0].equals("AUDIO") || f[0].equals("IMAGE")) {
                    payload = new byte[Integer.parseInt(f[f.length - 1])];
                    conn.in.readFully(payload);
                }
                handle(conn, f, payload);
            }
        } catch (IOException | RuntimeException e) {
            // the connection ends
        }
        synchronized (this) {
            logout(conn);
            conns.remove(conn);
        }
        conn.close();
    }

    private synchronized void handle(Conn conn, String[] f, byte[] payload) {
        switch (f[0]) {
            case "LOGIN": {
                Data.Account account = data.byLogin(f[1]);
                if (account == null || !account.password.equals(f[2])) {
                    conn.send(null, "E", "ERROR", 3);
                    conn.send(null, "R", 0);
                    return;
                }
                logout(conn);
                conn.login = account.login;
                conn.send(null, "R", 1, data.setting("can_call", "1"), data.setting("max_videos", "4"),
                        data.setting("new_version", ""));
                broadcastStatus(account.login);
                return;
            }
            case "LOGOUT":
                logout(conn);
                conn.send(null, "R", 1);
                return;
            case "CONTACTS":
                for (Data.Account a : data.accounts)
                    if (!a.login.equals(conn.login))
                        conn.send(null, contactFields(a, "C"));
                conn.send(null, "R", conn.login != null ? 1 : 0);
                return;
            case "CALL": {
                Session s = conn.login == null || conn.session != null ? null : new Session(nextSession, conn.login);
                for (int i = 1; s != null && i < f.length; i++)
                    if (!f[i].equals(conn.login) && status(f[i]) == 0) {
                        s.invited.add(f[i]);
                        s.members.add(f[i]);
                    }
                if (s == null || s.invited.isEmpty()) {
                    conn.send(null, "E", "ERROR", conn.session != null ? 19 : 18);
                    conn.send(null, "R", 0);
                    return;
                }
                nextSession++;
                sessions.put(s.id, s);
                conn.session = s;
                Data.Account caller = data.byLogin(conn.login);
                for (Conn other : conns)
                    if (other != conn && s.invited.contains(other.login) && other.session == null) {
                        other.session = s;
                        other.send(null, contactFields(caller, "E", "CALLED", s.id));
                    }
                conn.send(null, "R", 1, s.id);
                return;
            }
            case "UNCALL":
                leave(conn);
                conn.send(null, "R", 1);
                return;
            case "JOIN": {
                Session s = conn.session;
                if (s == null) {
                    conn.send(null, "R", 0);
                    return;
                }
                s.invited.remove(conn.login);
                s.joined.add(conn.login);
                sendJoinedCounts(s);
                conn.send(null, "R", 1, s.id, joinedOthers(s, conn.login));
                return;
            }
            case "JOINMCU":
            case "JOINWB":
                if (conn.session == null) {
                    conn.send(null, "R", 0);
                    return;
                }
                if (f[0].equals("JOINMCU"))
                    conn.mcu = true;
                else
                    conn.wb = true;
                conn.send(null, "R", 1);
                // the videos already shown in the session
                for (String login : shownVideos)
                    if (f[0].equals("JOINMCU") && conn.session.members.contains(login))
                        conn.send(null, "E", "USER", login, 1);
                return;
            case "UNJOINMCU":
                conn.mcu = false;
                conn.send(null, "R", 1);
                return;
            case "UNJOINWB":
                conn.wb = false;
                conn.send(null, "R", 1);
                return;
            case "PARAMS":
                conn.send(null, "R", 1, SESSION_PARAMETERS[0], SESSION_PARAMETERS[1], SESSION_PARAMETERS[2],
                        SESSION_PARAMETERS[3], SESSION_PARAMETERS[4], SESSION_PARAMETERS[5], SESSION_PARAMETERS[6]);
                return;
            case "SETPARAMS":
                for (int i = 0; i < 7 && i + 1 < f.length; i++)
                    conn.params[i] = Integer.parseInt(f[i + 1]);
                conn.send(null, "R", 1);
                return;
            case "VIDEO":
                videoFrames++;
                return;
            case "AUDIO":
                if (audio.size() < (8 << 20))
                    audio.write(payload, 0, payload.length);
                return;
            case "IMAGE": {
                if (conn.login == null) {
                    conn.send(null, "R", 0);
                    return;
                }
                whiteboard.add(new Board(Integer.parseInt(f[1]), conn.session != null ? conn.session.id : 0,
                        conn.login, payload));
                conn.send(null, "R", 1);
                // upload progress: the total first, then the amounts received, then 0
                int total = payload.length;
                conn.send(null, "E", "PROGRESS", total);
                for (int step = 1; step < 4; step++)
                    conn.send(null, "E", "PROGRESS", Math.max(1, total * step / 4));
                conn.send(null, "E", "PROGRESS", 0);
                return;
            }
            case "MUTEUSER":
                conn.send(null, "R", 1);
                return;
            default:
                conn.send(null, "R", 0);
        }
    }

    /* ---- sessions and contacts ---- */

    /** 0 logged in, 1 logged out, 2 away: set by the expert control, or the phone's connection. */
    private int status(String login) {
        Integer set = statuses.get(login);
        if (set != null)
            return set;
        for (Conn c : conns)
            if (login.equals(c.login))
                return 0;
        Data.Account a = data.byLogin(login);
        return a != null && a.kind.equals("expert") ? 0 : 1;
    }

    private Object[] contactFields(Data.Account a, Object... head) {
        Object[] fields = Arrays.copyOf(head, head.length + 9);
        Object[] contact = {a.login, a.name, a.folder, a.email, a.phone, a.function, a.description,
                status(a.login), a.twilio ? 1 : 0};
        System.arraycopy(contact, 0, fields, head.length, contact.length);
        return fields;
    }

    private void broadcastStatus(String login) {
        Data.Account a = data.byLogin(login);
        if (a == null)
            return;
        for (Conn c : conns)
            if (c.login != null && !c.login.equals(login))
                c.send(null, contactFields(a, "E", "CONTACT"));
    }

    private int joinedOthers(Session s, String login) {
        int count = s.joined.size();
        return s.joined.contains(login) ? count - 1 : count;
    }

    private void sendJoinedCounts(Session s) {
        for (Conn c : conns)
            if (c.session == s)
                c.send(null, "E", "JOINED", joinedOthers(s, c.login));
    }

    private List<Conn> phonesIn(Session s) {
        List<Conn> list = new ArrayList<>();
        for (Conn c : conns)
            if (c.session == s)
                list.add(c);
        return list;
    }

    /** The phone leaves its session; the session ends for the others when fewer than two remain. */
    private void leave(Conn conn) {
        Session s = conn.session;
        conn.session = null;
        conn.mcu = false;
        conn.wb = false;
        if (s == null)
            return;
        s.members.remove(conn.login);
        s.joined.remove(conn.login);
        s.invited.remove(conn.login);
        if (s.members.size() < 2)
            close(s);
        else
            sendJoinedCounts(s);
    }

    private void close(Session s) {
        sessions.remove(s.id);
        if (backOffice != null)
            backOffice.endConference("session_" + s.id);
        for (Conn c : phonesIn(s)) {
            c.session = null;
            c.mcu = false;
            c.wb = false;
            c.send(null, "E", "CLOSE", s.id);
        }
    }

    private void logout(Conn conn) {
        String login = conn.login;
        leave(conn);
        conn.login = null;
        if (login != null)
            broadcastStatus(login);
    }

    private List<Conn> targets(String to) {
        List<Conn> list = new ArrayList<>();
        for (Conn c : conns)
            if (c.login != null && (to == null || to.equals(c.login)))
                list.add(c);
        return list;
    }

    /* ---- the expert's side (ExpertControl) ---- */

    /** The expert calls a phone; returns the session id, or -1 when the phone is not there or busy. */
    synchronized int call(String from, String to) {
        Data.Account caller = data.byLogin(from);
        for (Conn c : targets(to)) {
            if (caller == null || c.session != null)
                continue;
            Session s = new Session(nextSession++, from);
            s.joined.add(from);
            s.invited.add(to);
            s.members.add(to);
            sessions.put(s.id, s);
            c.session = s;
            c.send(null, contactFields(caller, "E", "CALLED", s.id));
            openConference(s, from);
            return s.id;
        }
        return -1;
    }

    /** The expert accepts a call from a phone: the caller gets "should join". Returns the session id or -1. */
    synchronized int accept(String login) {
        for (Session s : sessions.values()) {
            String who = login;
            if (who == null)
                for (String invited : s.invited)
                    if (targets(invited).isEmpty())
                        who = invited;
            if (who == null || !s.invited.remove(who))
                continue;
            s.joined.add(who);
            for (Conn c : phonesIn(s)) {
                if (c.login.equals(s.caller))
                    c.send(null, "E", "JOIN", s.id);
            }
            sendJoinedCounts(s);
            openConference(s, who);
            return s.id;
        }
        return -1;
    }

    /** With Twilio audio, the expert's client (not one reached through Twilio) opens the session's conference. */
    private void openConference(Session s, String expert) {
        Data.Account a = data.byLogin(expert);
        if (backOffice == null || a == null || a.twilio || !data.setting("audio_type", "0").equals("1"))
            return;
        List<String> participants = new ArrayList<>();
        for (String member : s.members)
            if (!member.equals(expert) && data.byLogin(member) != null)
                participants.add(data.byLogin(member).phone);
        backOffice.openConference("session_" + s.id, a.phone, participants);
    }

    /** The expert hangs up: every session with that login (all sessions when null) closes. */
    synchronized int hangup(String login) {
        int count = 0;
        for (Session s : new ArrayList<>(sessions.values()))
            if (login == null || s.members.contains(login)) {
                close(s);
                count++;
            }
        return count;
    }

    /** Sends an event (and its payload) to one phone or every logged-in phone; returns how many got it. */
    synchronized int send(String to, byte[] payload, Object... fields) {
        List<Conn> list = targets(to);
        for (Conn c : list)
            c.send(payload, fields);
        return list.size();
    }

    synchronized void status(String login, int status) {
        statuses.put(login, status);
        broadcastStatus(login);
    }

    /** The server logs the phone out (message 6 on the phone). */
    synchronized int disconnect(String login) {
        List<Conn> list = targets(login);
        for (Conn c : list) {
            c.send(null, "E", "DISCONNECTED");
            logout(c);
        }
        return list.size();
    }

    /** Every phone connection drops at once, as when the server goes away (message 7 on the phones). */
    synchronized int drop() {
        int count = conns.size();
        for (Conn c : conns)
            c.close();
        return count;
    }

    /** Shows or hides an expert's video on the phones, then sends its frames while shown. */
    synchronized int video(String login, boolean show, String to) {
        if (show)
            shownVideos.add(login);
        else
            shownVideos.remove(login);
        int count = send(to, null, "E", "USER", login, show ? 1 : 0);
        if (show && frames == null) {
            frames = new Thread(this::frameLoop, "expert video");
            frames.setDaemon(true);
            frames.start();
        }
        return count;
    }

    private void frameLoop() {
        for (int n = 0; ; n++) {
            synchronized (this) {
                if (shownVideos.isEmpty()) {
                    frames = null;
                    return;
                }
                for (Conn c : conns)
                    if (c.mcu && c.login != null)
                        for (String login : shownVideos) {
                            byte[] frame = frame(c.params, n);
                            c.send(frame, "E", "FRAME", login, frame.length);
                        }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A moving test pattern of the session's size, in the output format the phone set: RGB565 (11) or ARGB (17). */
    private static byte[] frame(int[] params, int n) {
        int width = SESSION_PARAMETERS[0];
        int height = SESSION_PARAMETERS[1];
        int bpp = params[3] == 17 ? 4 : 2;
        byte[] bytes = new byte[width * height * bpp];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int r = (x + n * 16) & 0xff;
                int g = (y * 255 / height) & 0xff;
                int b = ((x / 32 + y / 32 + n) & 1) * 255;
                int i = (y * width + x) * bpp;
                if (bpp == 2) {
                    int v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                    bytes[i] = (byte) v;
                    bytes[i + 1] = (byte) (v >> 8);
                } else {
                    bytes[i] = (byte) r;
                    bytes[i + 1] = (byte) g;
                    bytes[i + 2] = (byte) b;
                    bytes[i + 3] = (byte) 0xff;
                }
            }
        return bytes;
    }

    synchronized byte[] audio() {
        return audio.toByteArray();
    }

    synchronized List<Board> boards() {
        return new ArrayList<>(whiteboard);
    }

    synchronized String stateJson() {
        StringBuilder json = new StringBuilder("{\"port\":" + port() + ",\"phones\":[");
        String sep = "";
        for (Conn c : conns) {
            json.append(sep).append("{\"login\":").append(quote(c.login))
                    .append(",\"session\":").append(c.session != null ? c.session.id : 0)
                    .append(",\"mcu\":").append(c.mcu).append(",\"whiteboard\":").append(c.wb).append('}');
            sep = ",";
        }
        json.append("],\"sessions\":[");
        sep = "";
        for (Session s : sessions.values()) {
            json.append(sep).append("{\"id\":").append(s.id).append(",\"caller\":").append(quote(s.caller))
                    .append(",\"members\":").append(quoteAll(s.members))
                    .append(",\"invited\":").append(quoteAll(s.invited))
                    .append(",\"joined\":").append(quoteAll(s.joined)).append('}');
            sep = ",";
        }
        json.append("],\"whiteboard\":").append(whiteboard.size())
                .append(",\"videoFrames\":").append(videoFrames)
                .append(",\"audioBytes\":").append(audio.size()).append('}');
        return json.toString();
    }

    /* ---- text helpers ---- */

    static String quote(String s) {
        if (s == null)
            return "null";
        StringBuilder q = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\')
                q.append('\\').append(ch);
            else if (ch < 0x20)
                q.append(String.format("\\u%04x", (int) ch));
            else
                q.append(ch);
        }
        return q.append('"').toString();
    }

    private static String quoteAll(Set<String> values) {
        StringBuilder list = new StringBuilder("[");
        for (String v : values)
            list.append(list.length() > 1 ? "," : "").append(quote(v));
        return list.append(']').toString();
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                ch = s.charAt(++i);
                out.append(ch == 't' ? '\t' : ch == 'n' ? '\n' : ch);
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0)
                return line.size() > 0 ? line.toString("UTF-8") : null;
            line.write(b);
        }
        return line.toString("UTF-8");
    }
}
