/*
 * StandInChat: the part of the stand-in game server (see StandInServer) for chat: public channels and private messages.
 *
 * On entering the world (the client's "update menu") it adds the channel list <channel>NAME,ID|... after the core's
 * scene. It relays what a client says to the clients in the world (to itself as well: one client is enough):
 *   chatfb 1 NAME TEXT   whisper from a chat line  -> NAME gets <msg(chnl:3)(name:ME)(id:ME_ID)(im:...)>TEXT, the sender an echo
 *   chatfb 2 NAME        add a friend               -> <smg> notice, <delc>xy_flist (the client's cached friend list is stale)
 *   chatfb 3 ID          view items                 -> <pmg> with the items of that player
 *   SYN xxim NAME say T  private message (reply)    -> NAME gets <imold(im:TIME GS ME GS ME GS NOTE)>T
 *   SYN xximAcc NAME info|photo|fnd                -> <cnt> (ends the spinner) and a <pmg> / the friend notice
 *   cache xy_flist       the friend list           -> <cache>xy_flist:<menu(x:ESC<imAcc )...>|[NAME look]NAME…, then <cache>xy_flist
 *   cache 9              the key-9 menu             -> any <cache>9:<menu…: the client puts its own menu (channels, fight modes) in its place
 * The SYN of SYN-lines is gone here: the core trims each received line.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class StandInChat {
    static final String CHANNELS = "All,0|World,1|Team,2|Whisper,3";
    static final String WHISPER = "3";
    static final char GS = '\u001d';
    /** Friends by account name. */
    static final Map<String, List<String>> friends = new ConcurrentHashMap<String, List<String>>();

    static void register() {
        StandInServer.on("update menu", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            next("update menu", this).handle(s, a);           // the core's answer: the scene
            if (s.ch != null) s.line("<channel>" + CHANNELS);
        } });
        StandInServer.on("chatfb 1 ", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            int sp = a.indexOf(' ');
            String to = sp < 0 ? a : a.substring(0, sp), text = sp < 0 ? "" : a.substring(sp + 1);
            String me = name(s);
            boolean found = false;
            for (StandInServer.Session t : online(to)) {
                found = true;
                long time = System.currentTimeMillis();
                t.line("<msg(chnl:" + WHISPER + ")(name:" + me + ")(id:" + StandInServer.PLAYER_ID + ")(im:" + time + GS + me + GS + me
                        + GS + "whisper)>" + me + " whispers: " + text);
                if (t != s) t.flush();
            }
            if (!found) s.line("<smg>" + to + " is not online.");
            else if (!to.equals(me)) s.line("<msg(chnl:" + WHISPER + ")(name:" + to + ")>You whisper to " + to + ": " + text);
        } });
        StandInServer.on("chatfb 2 ", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            befriend(s, a);
        } });
        StandInServer.on("chatfb 3 ", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            StandInServer.Session t = a.equals("" + StandInServer.PLAYER_ID) ? s : null;
            s.line(t == null ? "<pmg>Nobody with id " + a + " is here." : "<pmg>" + name(t) + " carries: a wooden sword, 3 bread.");
        } });
        StandInServer.on("xximAcc ", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            int sp = a.lastIndexOf(' ');
            String who = sp < 0 ? a : a.substring(0, sp), what = sp < 0 ? "" : a.substring(sp + 1);
            s.line("<cnt>");
            if (what.equals("fnd")) befriend(s, who);
            else if (what.equals("photo")) s.line("<pmg>" + who + " has no photos yet.");
            else {
                List<StandInServer.Session> on = online(who);
                s.line("<pmg>" + who + ": " + (on.isEmpty() ? "not online." : "online, at " + StandInServer.where(on.get(0)) + "."));
            }
        } });
        StandInServer.on("xxim ", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            int say = a.indexOf(" say ");
            String to = say < 0 ? a : a.substring(0, say), text = say < 0 ? "" : a.substring(say + 5);
            String me = name(s);
            List<StandInServer.Session> on = online(to);
            if (on.isEmpty()) s.line("<smg>" + to + " is not online.");
            for (StandInServer.Session t : on) {
                t.line("<imold(im:" + System.currentTimeMillis() + GS + me + GS + me + GS + "online)>" + text);
                if (t != s) t.flush();
            }
        } });
        StandInServer.on("cache xy_flist", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            StringBuilder b = new StringBuilder("<cache>xy_flist:<menu(x:" + StandInServer.ESC + "<imAcc )(g:X)>Friends");
            for (String f : friendsOf(s)) b.append("|[").append(f).append(" look]").append(f);
            b.append("|[x]Close");                             // "<imAcc x": no action word, closes the popup
            s.line(b.toString());
            s.line("<cache>xy_flist");                         // no ':' : the client shows the stored menu
        } });
        StandInServer.on("cache 9", new StandInServer.Handler() { public void handle(StandInServer.Session s, String a) {
            s.line("<cache>9:<menu>|[x]");                     // replaced by the client's own key-9 menu
            s.line("<cache>9");
        } });
    }

    /** The handler that would answer prefix if h were not registered (first match after h). */
    static StandInServer.Handler next(String prefix, StandInServer.Handler h) {
        int i = StandInServer.handlers.indexOf(h) + 1;
        for (; i < StandInServer.prefixes.size(); i++)
            if (prefix.startsWith(StandInServer.prefixes.get(i))) return StandInServer.handlers.get(i);
        return StandInServer.SILENT;
    }

    static String name(StandInServer.Session s) { return s.ch == null ? "someone" : s.ch.name; }

    /** The world sessions whose character is named name. */
    static List<StandInServer.Session> online(String name) {
        List<StandInServer.Session> r = new ArrayList<StandInServer.Session>();
        for (StandInServer.Session t : StandInServer.sessions.values())
            if (!t.list && t.stage == 2 && t.ch != null && t.ch.name.equals(name)) r.add(t);
        return r;
    }

    static List<String> friendsOf(StandInServer.Session s) {
        String key = s.acc == null ? "" : s.acc.usr;
        List<String> l = friends.get(key);
        if (l == null) { l = new ArrayList<String>(); friends.put(key, l); }
        return l;
    }

    static void befriend(StandInServer.Session s, String who) {
        List<String> l = friendsOf(s);
        if (!l.contains(who)) l.add(who);
        s.line("<delc>xy_flist");
        s.line("<smg>" + who + " is now your friend.");
    }
}
