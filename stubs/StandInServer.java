/*
 * StandInServer: a plain stand-in for the game's server, which can't be had.
 *
 * It speaks the wire protocol exactly as the client code implements it (defpackage.PacketStream):
 * socket mode (CONNECT preamble, login bytes, LCG-rotated client frames, 0xA5A5-masked server
 * frames with a non-zero header the client echoes as its ack, keep-alives, session resume by <cid>)
 * and HTTP mode (settings 1 and 2) on the same port. It answers what the client sends, computed
 * from what the client sent: there is no fixed transcript. Tag values are the proposals of
 * ../shared/notes/blanks.md (<enter> = login accepted, <mp> = pilot map, usr/pwd accounts).
 *
 * Roles: a connection whose city path starts with "list" is the list server (answers the network
 * probe with the server list); every other path is a game server.
 *
 * Run: mvn -q test-compile exec:java@server [-Dexec.args=PORT]
 *      (default port 5926, listens on 127.0.0.1). The other parts: StandInPages, StandInChat, StandInBattle.
 *      The outside web services (UA report, photo upload, URL list) on the same port: StandInWeb.
 * In-process: StandInServer.start(port); ... StandInServer.stop();
 * Log: STANDIN_LOG=1 (env) or -Dstandin.log=true prints each received (and sent) line to stderr.
 * New behaviour: add a handler with on(prefix, handler) in the static block (battle, chat, pages).
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StandInServer {
    static final String TAG = System.getProperty("standin.tag", "a");   // the "#tag" of cityIds
    static final boolean LOG = "1".equals(System.getenv("STANDIN_LOG")) || Boolean.getBoolean("standin.log");
    static final int PLAYER_ID = 101;                    // below 1000: ImageCodec steps only actors with id < 1000
    static final char ESC = '\u001b', FS = '\u001c', NAK = '\u0015', SYN = '\u0016', ETB = '\u0017';

    static volatile boolean running;
    static ServerSocket listener;
    static final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
    static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    static final Map<String, Session> anonHttp = new ConcurrentHashMap<String, Session>();
    static final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    static int frameCounter, idCounter;

    // ---------------------------------------------------------------- start / stop

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 5926);
        System.err.println("stand-in server on 127.0.0.1:" + listener.getLocalPort());
        while (running) Thread.sleep(1000);                   // the server threads are daemons
    }

    public static synchronized void start(int port) throws IOException {
        stop();
        sessions.clear(); anonHttp.clear(); accounts.clear(); received.clear();
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        final ServerSocket ss = listener;
        Thread t = new Thread(new Runnable() { public void run() {
            while (running) {
                try {
                    final Socket s = ss.accept();
                    sockets.add(s);
                    Thread c = new Thread(new Runnable() { public void run() { new Conn(s).run(); } }, "standin-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) { if (running) log("accept: " + e); }
            }
        } }, "standin-accept");
        t.setDaemon(true);
        t.start();
    }

    public static synchronized void stop() {
        running = false;
        try { if (listener != null) listener.close(); } catch (IOException e) { }
        listener = null;
        synchronized (sockets) {
            for (Socket s : sockets) try { s.close(); } catch (IOException e) { }
            sockets.clear();
        }
    }

    static void log(String s) { if (LOG) System.err.println(s); }

    // ---------------------------------------------------------------- world data

    static class Char { int slot, code, x, y, facing, fromX, fromY; String name, map; }

    static class Account { String usr, pwd; List<Char> chars = new ArrayList<Char>();
        Char find(String slot) { for (Char c : chars) if (("" + c.slot).equals(slot.trim())) return c; return null; } }

    static class Npc { int id, sprite, x, y, facing; String name, script; }

    /** A door: event code on a cell; target map null = locked (the player is put back, then <r>noenter). */
    static class Door { int code, x, y, toX, toY; String to; }

    static class MapDef {
        String name, title, tns; int cols = 15, rows = 20, startX, startY, monster, node;
        List<Npc> npcs = new ArrayList<Npc>(); List<Door> doors = new ArrayList<Door>();
        String key() { return name.substring(0, name.length() - 2) + "sj"; }
        Door door(int code) { for (Door d : doors) if (d.code == code) return d; return null; }
    }

    static final Map<String, MapDef> MAPS = new LinkedHashMap<String, MapDef>();

    static MapDef map(String name, String title, int node, int sx, int sy, int monster, String tns) {
        MapDef m = new MapDef();
        m.name = name; m.title = title; m.node = node; m.startX = sx; m.startY = sy; m.monster = monster; m.tns = tns;
        MAPS.put(name, m);
        return m;
    }

    static void door(MapDef m, int code, int x, int y, String to, int tx, int ty) {
        Door d = new Door(); d.code = code; d.x = x; d.y = y; d.to = to; d.toX = tx; d.toY = ty; m.doors.add(d);
    }

    static void npc(MapDef m, int id, String name, int sprite, int x, int y, String script) {
        Npc n = new Npc(); n.id = id; n.name = name; n.sprite = sprite; n.x = x; n.y = y; n.script = script; m.npcs.add(n);
    }

    static {
        // Event codes: > 2000 and not divisible by 10 fire "t l <code>" on a step; code/100 names it in <r>tns.
        MapDef town = map("town00", "Town", 1, 7, 10, 0, "20|Field,21|Locked house");
        door(town, 2011, 7, 7, "field00", 7, 17);              // three steps up from the start
        door(town, 2111, 9, 10, null, 0, 0);                   // two steps right: locked
        npc(town, 2001, "Elder", 600, 5, 8, "abcd;[bye]Bye");   // menu built by the client
        npc(town, 2002, "Merchant", 610, 9, 8, "z");            // not a..r: the client sends "o 1 2002"
        npc(town, 102, "Traveller", 600, 11, 12, "");          // another player (id < 1000): a long * hides him
        MapDef field = map("field00", "Field", 2, 7, 17, 6, "22|Town,23|Shed");
        door(field, 2211, 7, 18, "town00", 7, 8);
        door(field, 2311, 9, 17, null, 0, 0);                  // the shed: locked
        map("cave00", "Cave", 3, 7, 10, 4, "");
    }

    // ---------------------------------------------------------------- sessions and output

    static class Session {
        String sid, path; boolean list; int stage;            // stage 0 login, 1 characters, 2 world
        Account acc; Char ch; Conn conn;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<byte[]> unacked = new ArrayList<byte[]>();      // socket frames not yet acked
        byte[] lastHttp = new byte[0];

        Session(String path, String id) {
            synchronized (StandInServer.class) { sid = id != null ? id : "S" + (++idCounter) + (100 + (int) (Math.random() * 900)); }
            this.path = path == null || path.length() == 0 ? "sv11" : path;
            list = this.path.startsWith("list");
            sessions.put(sid, this);
        }

        synchronized void line(String s) {
            log("[" + sid + "] > " + s);
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
            out.write('\n');
        }

        synchronized void rec(byte[] r) { log("[" + sid + "] > record type " + r[2] + ", " + r.length + " bytes"); out.write(r, 0, r.length); }

        /** Socket mode: sends what is pending as one frame. HTTP mode keeps it for the next response. */
        synchronized void flush() {
            if (out.size() == 0 || conn == null) return;
            byte[] f = frame(out.toByteArray());
            out.reset();
            unacked.add(f);
            conn.write(f);
        }

        /** Sends r in a body of its own (for records the client parser must see last). */
        synchronized void alone(byte[] r) { flush(); rec(r); flush(); }

        synchronized void ack(byte[] h) {
            if (h[0] != 1) return;
            int a = (h[1] & 0xff) << 16 | (h[2] & 0xff) << 8 | (h[3] & 0xff);
            while (unacked.size() > 0 && counter(unacked.get(0)) <= a) unacked.remove(0);
        }
    }

    static int counter(byte[] f) { return (f[1] & 0xff) << 16 | (f[2] & 0xff) << 8 | (f[3] & 0xff); }

    /** Server frame: [01 c c c][X0 X1][body]; n = X ^ 0xA5A5; body chained from X0. */
    static byte[] frame(byte[] body) {
        int c;
        synchronized (StandInServer.class) { c = ++frameCounter & 0xffffff; }
        int x = body.length ^ 0xa5a5;
        byte[] f = new byte[6 + body.length];
        f[0] = 1; f[1] = (byte) (c >> 16); f[2] = (byte) (c >> 8); f[3] = (byte) c;
        f[4] = (byte) x; f[5] = (byte) (x >> 8);
        chain(body, f[4], f, 6);
        return f;
    }

    /** e[0] = p[0] ^ seed, e[i] = p[i] ^ e[i-1] (the client undoes it with GameMain.chainXorBytes). */
    static void chain(byte[] p, byte seed, byte[] dst, int at) {
        byte prev = seed;
        for (int i = 0; i < p.length; i++) { prev = (byte) (p[i] ^ prev); dst[at + i] = prev; }
    }

    static void unchain(byte[] e, byte seed) {
        for (int i = e.length - 1; i > 0; i--) e[i] ^= e[i - 1];
        if (e.length > 0) e[0] ^= seed;
    }

    // ---------------------------------------------------------------- binary records

    /** Number: one byte 0..126, else 7F lo hi. */
    static void num(ByteArrayOutputStream b, int v) {
        if (v >= 0 && v < 127) b.write(v); else { b.write(127); b.write(v & 0xff); b.write(v >> 8 & 0xff); }
    }

    /** String: [128+n+1][n UTF-8 bytes][terminator]. */
    static void str(ByteArrayOutputStream b, String s) {
        byte[] u = s.getBytes(StandardCharsets.UTF_8);
        b.write(128 + u.length + 1); b.write(u, 0, u.length); b.write(0);
    }

    /** Game record: [lenHi][lenLo][type][payload], len = total - 2. */
    static byte[] record(int type, byte[] payload) {
        int n = payload.length + 1;
        byte[] r = new byte[n + 2];
        r[0] = (byte) (n >> 8); r[1] = (byte) n; r[2] = (byte) type;
        System.arraycopy(payload, 0, r, 3, payload.length);
        return r;
    }

    /** Resource record (127 map blob): [0][0][7F] name 00 lenLo lenHi data. */
    static byte[] resource(String name, byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0); b.write(0); b.write(127);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        b.write(n, 0, n.length); b.write(0);
        b.write(data.length & 0xff); b.write(data.length >> 8 & 0xff);
        b.write(data, 0, data.length);
        return b.toByteArray();
    }

    /** Map blob (formats.md 5): no tile sets, one tile entry, walls on the border, the doors as events. */
    static byte[] mapBlob(MapDef m) {
        int cells = m.cols * m.rows * 4, entries = 20 + cells, events = entries + 3;
        byte[] b = new byte[events + m.doors.size() * 4];
        b[4] = (byte) entries; b[5] = (byte) (entries >> 8);        // tile-set table (empty)
        b[6] = 1; b[8] = (byte) entries; b[9] = (byte) (entries >> 8);
        b[14] = (byte) m.doors.size(); b[16] = (byte) events; b[17] = (byte) (events >> 8);
        b[18] = (byte) m.cols; b[19] = (byte) m.rows;
        for (int y = 0; y < m.rows; y++)
            for (int x = 0; x < m.cols; x++) {
                int i = 20 + (y * m.cols + x) * 4;
                boolean wall = x == 0 || y == 0 || x == m.cols - 1 || y == m.rows - 1;
                b[i] = 0x0f; b[i + 1] = 0; b[i + 2] = (byte) 255; b[i + 3] = (byte) (wall ? 0 : 0x0f);
            }
        for (int i = 0; i < m.doors.size(); i++) {
            Door d = m.doors.get(i);
            b[events + i * 4] = (byte) d.x; b[events + i * 4 + 1] = (byte) d.y;
            b[events + i * 4 + 2] = (byte) d.code; b[events + i * 4 + 3] = (byte) (d.code >> 8);
        }
        return b;
    }

    /** Sprite chunks record (125): count 0 = not available, else one chunk with a placeholder sheet. */
    static byte[] sprites(String name) {
        if (!"60".equals(name)) return new byte[] {0, 0, 125, 0};
        byte[] png = png(16, 24);
        byte[] sheet = new byte[24 + png.length];
        sheet[2] = 16; sheet[3] = 24; sheet[6] = 8;
        for (int i = 0; i <= 8; i++) sheet[7 + i] = (byte) i;
        System.arraycopy(png, 0, sheet, 24, png.length);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0); b.write(0); b.write(125); b.write(1);
        b.write(sheet.length & 0xff); b.write(sheet.length >> 8); b.write(60); b.write(0);
        b.write(sheet, 0, sheet.length);
        return b.toByteArray();
    }

    /** Indexed PNG (colour type 3, PLTE second): a filled box on a transparent ground. */
    static byte[] png(int w, int h) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) raw.write(x > 3 && x < w - 4 && y > 4 ? 1 : 0);
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray()); d.finish();
        byte[] z = new byte[4096];
        byte[] idat = new byte[d.deflate(z)];
        System.arraycopy(z, 0, idat, 0, idat.length);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x89); b.write('P'); b.write('N'); b.write('G'); b.write(13); b.write(10); b.write(26); b.write(10);
        chunk(b, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 3, 0, 0, 0});
        chunk(b, "PLTE", new byte[] {0, 0, 0, (byte) 200, (byte) 160, 80});
        chunk(b, "tRNS", new byte[] {0});
        chunk(b, "IDAT", idat);
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(ByteArrayOutputStream b, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        b.write(n >>> 24); b.write(n >> 16); b.write(n >> 8); b.write(n);
        b.write(t, 0, 4); b.write(data, 0, n);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        long c = crc.getValue();
        b.write((int) (c >> 24)); b.write((int) (c >> 16)); b.write((int) (c >> 8)); b.write((int) c);
    }

    // ---------------------------------------------------------------- handlers

    interface Handler { void handle(Session s, String arg); }

    static final List<String> prefixes = new ArrayList<String>();
    static final List<Handler> handlers = new ArrayList<Handler>();

    static final Handler SILENT = new Handler() { public void handle(Session s, String a) { } };

    static {
        // the other parts of the stand-in, registered first so that their more specific prefixes win
        StandInPages.register();
        StandInChat.register();
        StandInBattle.register();
    }

    /** Registers a handler for lines starting with prefix (first match in registration order wins). */
    static void on(String prefix, Handler h) { prefixes.add(prefix); handlers.add(h); }

    /** Seeds an account with one character in the town (the tests use it to start in the world). */
    public static void account(String usr, String pwd, String name) {
        Account a = new Account(); a.usr = usr; a.pwd = pwd; accounts.put(usr, a);
        Char c = new Char(); MapDef m = MAPS.get("town00");
        c.slot = 1; c.code = 54; c.name = name; c.map = m.name; c.x = m.startX; c.y = m.startY;
        a.chars.add(c);
    }

    /** Every line the clients sent, in order (the tests read it). */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** Sends a line to every game session in the world at once (the tests use it to open a page). */
    public static void push(String line) {
        for (Session s : sessions.values()) if (!s.list && s.stage == 2) { s.line(line); s.flush(); }
    }

    static void dispatch(Session s, String line) {
        log("[" + s.sid + "] < " + line);
        received.add(line);
        if (s.list) return;                                    // the list server only answers the probe
        if (s.stage == 1 && line.matches("\\d+")) { create(s, line, ""); return; }   // bare look code (LoginMenu:98)
        for (int i = 0; i < prefixes.size(); i++)
            if (line.startsWith(prefixes.get(i))) { handlers.get(i).handle(s, line.substring(prefixes.get(i).length()).trim()); return; }
        s.line("<cnt>");                                       // unknown: at least end the client's wait
    }

    static {
        // reports that need no answer
        on("#maps ", SILENT); on("#chs ", SILENT); on("crash", SILENT); on("?", SILENT); on("sc ?", SILENT);
        // characters
        on("<create>", new Handler() { public void handle(Session s, String a) {
            int c = a.indexOf(':');
            create(s, c < 0 ? a : a.substring(0, c), c < 0 ? "" : a.substring(c + 1)); } });
        on("sel ", new Handler() { public void handle(Session s, String a) {
            Char c = s.acc == null ? null : s.acc.find(a);
            if (c == null) { charList(s); return; }
            s.line("<login>" + s.path + "#" + TAG + "|" + c.slot); } });
        on("del ", new Handler() { public void handle(Session s, String a) {
            if (s.acc != null) s.acc.chars.remove(s.acc.find(a));
            charList(s); } });
        // the world
        on("update menu", new Handler() { public void handle(Session s, String a) { if (s.ch == null) s.line("<cnt>"); else scene(s); } });
        on("#map ", new Handler() { public void handle(Session s, String a) {   // "#map 60 <key>"
            String key = a.substring(a.indexOf(' ') + 1);
            MapDef m = MAPS.get("town00");
            for (MapDef d : MAPS.values()) if (d.key().equals(key)) m = d;
            s.rec(resource(key, mapBlob(m))); } });
        on("#ch ", new Handler() { public void handle(Session s, String a) { s.alone(sprites(a.substring(a.indexOf(' ') + 1))); } });
        on("#", new Handler() { public void handle(Session s, String a) { step(s, a); } });
        on("t l ", new Handler() { public void handle(Session s, String a) { door(s, a); } });
        on("o 1 ", new Handler() { public void handle(Session s, String a) { touch(s, a); } });
        on("npc ", new Handler() { public void handle(Session s, String a) { npcOption(s, a); } });
        on("kill", new Handler() { public void handle(Session s, String a) {
            s.line("<smg>Something moves in the grass at " + where(s) + ", then runs off."); } });   // battle: add here
        on("5", new Handler() { public void handle(Session s, String a) {      // key 5 (exactly "5")
            s.line(a.length() > 0 ? "<cnt>" : "<pmg>You look around. " + where(s) + "."); } });
        on("cache ", new Handler() { public void handle(Session s, String a) { shortcut(s, a); } });
        on("sc ", new Handler() { public void handle(Session s, String a) { shortcutAction(s, a); } });
        on("storyend", new Handler() { public void handle(Session s, String a) {
            s.line("<r>cnt");
            s.line("<smg>The story" + (a.length() > 0 ? " '" + a + "'" : "") + " is over."); } });
        on("rest done", new Handler() { public void handle(Session s, String a) { s.line("<pmg>You feel rested. " + where(s) + "."); } });
        on("map move ", new Handler() { public void handle(Session s, String a) { mapMove(s, a); } });
        on("map ", new Handler() { public void handle(Session s, String a) {   // "map look area <node>" etc.
            MapDef m = byNode(a.substring(a.lastIndexOf(' ') + 1));
            s.line("<pmg>" + (m == null ? "Nothing known about that place." : m.title + ": " + m.npcs.size() + " people, "
                    + m.doors.size() + " doors.")); } });
        on("mps e ", new Handler() { public void handle(Session s, String a) { worldMap(s); } });
    }

    // ---------------------------------------------------------------- login and characters

    /** The first body of a fresh connection: line 1 credentials, line 2 version "...|ROLE", line 3 #maps. */
    static int login(Session s, List<String> lines) {
        String creds = lines.get(0), role = "";
        int used = 1;
        if (lines.size() > 1) {
            String v = lines.get(1);
            role = v.lastIndexOf('|') >= 0 ? v.substring(v.lastIndexOf('|') + 1).trim() : "";
            used = 2;
            if (lines.size() > 2 && lines.get(2).matches("\\d+")) used = 3;
        }
        for (int i = 0; i < used; i++) { log("[" + s.sid + "] < " + lines.get(i)); received.add(lines.get(i)); }
        s.stage = 1;
        if (s.list) { listServer(s); return used; }
        Account acc;
        if (creds.startsWith("new")) {
            acc = new Account();
            synchronized (StandInServer.class) { acc.usr = "user" + (++idCounter); }
            acc.pwd = "" + (1000 + (int) (Math.random() * 9000));
            accounts.put(acc.usr, acc);
            s.line("<cid>" + s.sid);
            s.line("<newacc>" + acc.usr + ":" + acc.pwd);
        } else {
            int sp = creds.indexOf(' ');
            String usr = sp < 0 ? creds : creds.substring(0, sp), pwd = sp < 0 ? "" : creds.substring(sp + 1).trim();
            acc = accounts.get(usr);
            if (acc == null) { acc = new Account(); acc.usr = usr; acc.pwd = pwd; accounts.put(usr, acc); }
            else if (!acc.pwd.equals(pwd)) { s.line("<pmg>Wrong password for " + usr + "."); s.line("<cover"); return used; }
            s.line("<cid>" + s.sid);
        }
        s.acc = acc;
        Char c = role.length() > 0 ? acc.find(role) : null;
        if (c == null) { charList(s); return used; }
        s.ch = c;
        s.stage = 2;
        s.line("<enter>");
        return used;
    }

    static void listServer(Session s) {
        String c1 = "sv11#" + TAG, c2 = "sv21#" + TAG, c3 = "sv31#" + TAG;
        s.line("<cache>more:<menu(b)(rate:1)(line:1)>More servers|[1" + c3 + "]Server Three");
        // (line:…) one status digit 0..4 a line: Server One has 2 lines, Server Two 10 (line 10 is "sv2a")
        s.line("<cache>borough:<menu(b)(rate:210)(line:12,0123401234,1)>Choose a server|[1" + c1 + "]Server One|[1" + c2
                + "]Server Two|[" + FS + "more]More servers");
        s.line("<cache>ok");                                   // a <cach line without ':' ends the probe
    }

    static void charList(Session s) {
        s.stage = 1;
        if (s.acc == null || s.acc.chars.isEmpty()) { s.line("<r>create"); return; }
        StringBuilder b = new StringBuilder("<r>charset");
        for (Char c : s.acc.chars) b.append("|[").append(c.slot).append(']').append(c.code).append(':').append(c.name);
        s.line(b.toString());
    }

    static void create(Session s, String code, String name) {
        if (s.acc == null || !code.matches("\\d+")) { s.line("<r>cnt"); return; }
        int slot = 1;
        while (s.acc.find("" + slot) != null) slot++;
        if (slot > 3) { s.line("<r>cnt"); charList(s); return; }
        Char c = new Char();
        MapDef m = MAPS.get("town00");
        c.slot = slot; c.code = Integer.parseInt(code); c.name = name.length() > 0 ? name : "Hero" + slot;
        c.map = m.name; c.x = m.startX; c.y = m.startY;
        s.acc.chars.add(c);
        charList(s);
    }

    // ---------------------------------------------------------------- world

    static String where(Session s) {
        if (s.ch == null) return "Nowhere";
        String[] dirs = {"down", "", "up", "", "left", "", "right"};
        return MAPS.get(s.ch.map).title + " (" + s.ch.x + "," + s.ch.y + "), facing " + dirs[s.ch.facing & 6];
    }

    /** The map scene: type 1 (name), type 4 (actors), then the lines that need the map. */
    static void scene(Session s) {
        Char c = s.ch;
        MapDef m = MAPS.get(c.map);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        str(b, m.name);
        s.rec(record(1, b.toByteArray()));
        b.reset();
        actor(b, c.name, c.code * 10, c.facing, PLAYER_ID, c.x, c.y);
        for (Npc n : m.npcs) actor(b, n.name, n.sprite, n.facing, n.id, n.x, n.y);
        s.rec(record(4, b.toByteArray()));
        s.line("<r>walk " + PLAYER_ID);
        if (m.tns.length() > 0) s.line("<r>tns " + m.tns);
        s.line("<title>" + m.title);
        s.line("<r>monster " + m.monster);
        if (m.monster > 0) s.line("<r>killcycle 3");
        s.line("<cachX>a:Talk"); s.line("<cachX>b:Story"); s.line("<cachX>c:Rest"); s.line("<cachX>d:World map");
        for (Npc n : m.npcs) s.line("<r>npc " + n.id + ":" + n.script);
    }

    static void actor(ByteArrayOutputStream b, String label, int sprite, int facing, int id, int x, int y) {
        str(b, label); num(b, sprite); num(b, facing); num(b, id); num(b, x); num(b, y);
    }

    /** #1-#4 steps, #5/#6/#8/#9/#11/#12/#14/#15 slides, #7/#10/#13/#16 turns (ButtonFactory.moveTo). */
    static void step(Session s, String a) {
        if (s.ch == null || !a.matches("\\d+")) return;
        int n = Integer.parseInt(a);
        if (n < 1 || n > 16) return;
        int[] dx = {0, 0, 0, -1, 1, -1, 1, 0, -1, 1, 0, 0, 0, 0, 0, 0, 0};
        int[] dy = {0, -1, 1, 0, 0, 0, 0, 0, 0, 0, 0, -1, 1, 0, -1, 1, 0};
        int[] face = {0, 2, 0, 4, 6, 2, 2, 2, 0, 0, 0, 4, 4, 4, 6, 6, 6};
        MapDef m = MAPS.get(s.ch.map);
        if (dx[n] != 0 || dy[n] != 0) { s.ch.fromX = s.ch.x; s.ch.fromY = s.ch.y; }
        s.ch.x = Math.max(0, Math.min(m.cols - 1, s.ch.x + dx[n]));
        s.ch.y = Math.max(0, Math.min(m.rows - 1, s.ch.y + dy[n]));
        s.ch.facing = face[n];
    }

    static void door(Session s, String a) {
        if (s.ch == null) { s.line("<r>noenter"); return; }
        Door d = a.matches("\\d+") ? MAPS.get(s.ch.map).door(Integer.parseInt(a)) : null;
        if (d == null || d.to == null) {
            if (d != null && s.ch.x == d.x && s.ch.y == d.y) {   // locked, on its cell: back where he came from (type 7)
                s.ch.x = s.ch.fromX; s.ch.y = s.ch.fromY;
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                num(b, PLAYER_ID); num(b, s.ch.x); num(b, s.ch.y); num(b, 0); num(b, 0); num(b, s.ch.facing);
                s.rec(record(7, b.toByteArray()));
            }
            s.line("<r>noenter"); s.line("<smg>That way is closed."); return;
        }
        s.ch.map = d.to; s.ch.x = d.toX; s.ch.y = d.toY;
        scene(s);
    }

    static Npc findNpc(Session s, String id) {
        if (s.ch == null) return null;
        for (Npc n : MAPS.get(s.ch.map).npcs) if (("" + n.id).equals(id)) return n;
        return null;
    }

    /** "o 1 <id>": an NPC whose script is not a client menu; the server sends the menu. */
    static void touch(Session s, String id) {
        Npc n = findNpc(s, id);
        s.line("<r>cnt");
        if (n == null) { s.line("<pmg>Nobody is there."); return; }
        s.line("<menu(g:a)>" + n.name + "|[npc " + n.id + " a]Talk|[npc " + n.id + " w]Where am I|[npc " + n.id + " d]World map");
    }

    /** "npc <id> <option>" from the NPC menu. */
    static void npcOption(Session s, String a) {
        int sp = a.indexOf(' ');
        Npc n = findNpc(s, sp < 0 ? a : a.substring(0, sp));
        String opt = sp < 0 ? "" : a.substring(sp + 1);
        s.line("<r>cnt");
        if (n == null) { s.line("<pmg>Nobody is there."); return; }
        if (opt.equals("a")) s.line("<pmg>" + n.name + ": Hello, " + s.ch.name + ". You stand at " + where(s) + ".");
        else if (opt.equals("w")) s.line("<pmg>" + n.name + ": This is " + where(s) + ".");
        else if (opt.equals("b")) story(s, n);
        else if (opt.equals("c")) s.line("<r>wait 3,rest done,Resting * s");
        else if (opt.equals("d")) worldMap(s);
        else if (!opt.equals("bye")) s.line("<pmg>" + n.name + " does not know '" + opt + "'.");
    }

    /** A short cut-scene next to the player; the client answers "storyend <name>". */
    static void story(Session s, Npc n) {
        int gy = s.ch.y + 1 < MAPS.get(s.ch.map).rows - 1 ? s.ch.y + 1 : s.ch.y - 1;
        s.line("<a>s 20 <pmg>" + n.name + ": Watch the guide.");
        s.line("<a>c Guide 610 0 901 " + s.ch.x + " " + gy);
        s.line("<a>m 901 4433");
        s.line("<a>w 10");
        s.line("<a>d 901");
        s.line("<a>l");
        s.line("<a>n " + n.name.toLowerCase());
    }

    static void shortcut(Session s, String key) {
        if (key.equals("9") || key.length() == 0) { s.line("<cnt>"); return; }   // key 9 is the client's own menu
        s.line("<cache>" + key + ":<menu(u)(x:sc )>Shortcuts " + key
                + "|[where]Where am I|[look]Look around|[map]World map|[home]Back to town");
        s.line("<cache>" + key);                                // no ':' : the client shows the stored menu
    }

    static void shortcutAction(Session s, String a) {
        if (s.ch == null) { s.line("<cnt>"); return; }
        if (a.equals("where")) s.line("<pmg>" + where(s) + ".");
        else if (a.equals("look")) {
            StringBuilder b = new StringBuilder("<pmg>Here:");
            for (Npc n : MAPS.get(s.ch.map).npcs) b.append(' ').append(n.name).append(" (").append(n.x).append(',').append(n.y).append(')');
            s.line(b.toString());
        } else if (a.equals("map")) worldMap(s);
        else if (a.equals("home")) { MapDef m = MAPS.get("town00"); s.ch.map = m.name; s.ch.x = m.startX; s.ch.y = m.startY; scene(s); }
        else s.line("<cnt>");
    }

    static MapDef byNode(String id) {
        for (MapDef m : MAPS.values()) if (("" + m.node).equals(id)) return m;
        return null;
    }

    /** Pilot map (protocol.md 9): one node per map; the cave is undiscovered (flags 5). */
    static void worldMap(Session s) {
        s.line("<pilot>menu:<menu(x:" + ESC + "map )>|[move]Go there|[look]Look");
        int here = s.ch == null ? 65535 : MAPS.get(s.ch.map).node;
        s.line("<mp>world" + ETB + "World|3,22000001Town$Where you start,82300002Field$Monsters roam,86450003Cave$Not yet explored"
                + "|22828286|-&-&-" + SYN + here + "|65535|area");
    }

    static void mapMove(Session s, String a) {                 // "area <node>"
        MapDef m = byNode(a.substring(a.lastIndexOf(' ') + 1));
        if (s.ch == null || m == null) { s.line("<r>noenter"); return; }
        s.line("<pilot>delete");
        s.ch.map = m.name; s.ch.x = m.startX; s.ch.y = m.startY;
        scene(s);
    }

    /** One body from the client: the login first on a fresh session, then one handler per line. */
    static void process(Session s, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        List<String> lines = new ArrayList<String>();
        for (String l : text.split("\n")) if (l.trim().length() > 0) lines.add(l.trim());
        if (lines.isEmpty()) return;
        synchronized (s) {
            int i = s.stage == 0 ? login(s, lines) : 0;
            for (; i < lines.size(); i++) dispatch(s, lines.get(i));
            s.flush();
        }
    }

    // ---------------------------------------------------------------- connections

    static class Conn {
        final Socket sock; InputStream in; OutputStream os; Session ses; int seed; long lastWrite;

        Conn(Socket s) { sock = s; }

        void run() {
            try {
                sock.setSoTimeout(1000);
                sock.setTcpNoDelay(true);
                in = sock.getInputStream(); os = sock.getOutputStream();
                int b = read1();
                if (b == 'P' || b == 'G') { http(b); return; }
                String path = "";
                if (b == 'C') { path = readLine().trim(); path = path.substring(path.indexOf(' ') + 1).trim(); b = read1(); }
                byte[] l = new byte[10];
                l[0] = (byte) b;
                readFully(l, 1, 9);
                if (l[0] != (byte) 0x80 || l[1] != '^') throw new IOException("bad login bytes");
                if (l[2] == 'r') {
                    String sid = readLine();
                    byte[] ack = new byte[4];
                    readFully(ack, 0, 4);
                    Session s = sessions.get(sid);
                    log("resume " + sid + (s == null ? " (unknown)" : ""));
                    if (s == null) { s = new Session(path, null); s.stage = 2; attach(s); s.line("<rule0"); s.flush(); }
                    else {
                        attach(s);
                        synchronized (s) { s.ack(new byte[] {ack[0], ack[1], ack[2], ack[3]}); for (byte[] f : s.unacked) write(f); }
                    }
                } else {
                    attach(new Session(path, null));
                    log("[" + ses.sid + "] connect " + path);
                }
                byte[] h = new byte[6];
                while (running) {
                    readFully(h, 0, 6);
                    seed = seed * 214013 + 2531011;
                    int shift = (((seed >>> 16) & 0xf) + h[0]) & 0xf;
                    int rot = (h[4] & 0xff) | (h[5] & 0xff) << 8;
                    int n = ((rot << shift) | (rot >>> (16 - shift))) & 0xffff;
                    byte[] body = new byte[n];
                    readFully(body, 0, n);
                    unchain(body, h[4]);
                    ses.ack(h);
                    process(ses, body);
                }
            } catch (Exception e) {
                log("connection closed: " + e);
            } finally {
                if (ses != null) synchronized (ses) { if (ses.conn == this) ses.conn = null; }
                try { sock.close(); } catch (IOException e) { }
                sockets.remove(sock);
            }
        }

        void attach(Session s) { ses = s; synchronized (s) { s.conn = this; } }

        void write(byte[] f) {
            try { os.write(f); os.flush(); lastWrite = System.currentTimeMillis(); }
            catch (IOException e) { log("write: " + e); }
        }

        /** Between reads: an empty frame every 5 s keeps a waiting client from timing out. */
        void idle() {
            if (ses != null && ses.conn == this && System.currentTimeMillis() - lastWrite > 5000)
                synchronized (ses) { write(frame(new byte[0])); }
        }

        int read1() throws IOException { byte[] b = new byte[1]; readFully(b, 0, 1); return b[0] & 0xff; }

        String readLine() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = read1()) != '\n') b.write(c);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }

        void readFully(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                try {
                    int n = in.read(b, off, len);
                    if (n < 0) throw new EOFException();
                    off += n; len -= n;
                } catch (SocketTimeoutException e) {
                    if (!running) throw e;
                    idle();
                }
            }
        }

        /** HTTP mode: POST /<path>/<sid>.jsp?sn=N (or ?pos=N); body [H0 H1][lines], H = len ^ (key + sn). */
        void http(int first) throws IOException {
            StringBuilder head = new StringBuilder().append((char) first);
            while (head.indexOf("\r\n\r\n") < 0 && head.indexOf("\n\n") < 0) head.append((char) read1());
            String[] hl = head.toString().split("\r?\n");
            String url = hl[0].split(" ")[1];
            int length = 0;
            boolean chunked = false;
            for (String h : hl) {
                if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                if (h.toLowerCase().startsWith("transfer-encoding:") && h.toLowerCase().contains("chunked")) chunked = true;
            }
            ByteArrayOutputStream rb = new ByteArrayOutputStream();
            while (true) {                                   // Content-Length, or chunks until a 0-size chunk
                int n = chunked ? Integer.parseInt(readLine().trim().split(";")[0], 16) : length;
                byte[] part = new byte[n];
                readFully(part, 0, n);
                rb.write(part, 0, n);
                if (chunked) readLine();
                if (!chunked || n == 0) break;
            }
            byte[] req = rb.toByteArray();
            if (StandInWeb.answer(hl, req, os)) return;           // the outside web services (UA, photo, URLs)
            String q = url.indexOf('?') >= 0 ? url.substring(url.indexOf('?') + 1) : "";
            String p = url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url;
            String sid = p.substring(p.lastIndexOf('/') + 1).replace(".jsp", "");
            String path = p.substring(0, p.lastIndexOf('/'));
            path = path.substring(path.lastIndexOf('/') + 1);
            int key = 0;
            for (int i = 0; i < sid.length(); i++) key += sid.charAt(i);
            if (q.startsWith("pos=")) {                      // resume a cut response: the raw rest
                Session s = sid.length() > 0 ? sessions.get(sid) : anonHttp.get(path);
                byte[] last = s == null ? new byte[0] : s.lastHttp;
                int pos = Math.min(last.length, Integer.parseInt(q.substring(4)));
                byte[] rest = new byte[last.length - pos];
                System.arraycopy(last, pos, rest, 0, rest.length);
                respond(rest);
                return;
            }
            int sn = q.startsWith("sn=") ? Integer.parseInt(q.substring(3)) : 0;
            byte[] body = new byte[Math.max(0, req.length - 2)];
            if (req.length >= 2) {
                int n = ((req[0] & 0xff) | (req[1] & 0xff) << 8) ^ ((key + sn) & 0xffff);
                if (n != body.length) log("http: length field " + n + " != " + body.length + " (key mismatch?)");
                System.arraycopy(req, 2, body, 0, body.length);
                unchain(body, req[0]);
            }
            String text = new String(body, StandardCharsets.UTF_8);
            String[] lines = text.split("\n");
            boolean isLogin = lines.length >= 2 && lines[1].indexOf('|') >= 0 && sid.length() == 0;
            Session s = sid.length() > 0 ? sessions.get(sid) : anonHttp.get(path);
            if (s == null && sid.length() > 0) { s = new Session(path, sid); s.stage = 2; s.line("<rule0"); }
            if (s == null || isLogin) { s = new Session(path, null); anonHttp.put(path, s); }
            process(s, body);
            byte[] out;
            synchronized (s) { out = s.out.toByteArray(); s.out.reset(); }
            int k = out.length ^ key;
            byte[] enc = new byte[out.length];
            chain(out, (byte) k, enc, 0);
            s.lastHttp = enc;
            byte[] resp = new byte[enc.length + 2];
            resp[0] = (byte) k; resp[1] = (byte) (k >> 8);
            System.arraycopy(enc, 0, resp, 2, enc.length);
            respond(resp);
        }

        void respond(byte[] data) throws IOException {
            String h = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + data.length
                    + "\r\nConnection: close\r\n\r\n";
            os.write(h.getBytes(StandardCharsets.US_ASCII));
            os.write(data);
            os.flush();
        }
    }
}
