/*
 * StandInWeb: a plain stand-in for the game's outside web services, which can't be had.
 *
 * The core (StandInServer) hands it every HTTP request it reads, before its own game handling:
 * answer() serves the requests that are not game requests (a game request is a POST to
 * /<path>/<sid>.jsp) and answers each from what it was sent:
 *  - the UA report   GET <uaurl>[?ua=CLIENTID]     (setting uaurl; CommandHandler.sendUserAgent, NetworkSelector
 *                    steps 1 and 2): one line "<setv>UAVER", UAVER being the field of the client id it was sent
 *                    between the 4th and 5th dot (GameMain.buildVersion), i.e. the version it has on record;
 *  - the photo upload POST <photo>                  (setting photo; PhotoUploader): the body is
 *                    usr 1D pwd 1A name 00 lenLo lenHi picture; 200 "saved NAME" when the account is one the
 *                    game server knows with that password and the picture is a JPEG of that length, else 403;
 *  - any other URL   GET (the URL-list tag <fetch>, <getua>N?URL): one notice line naming the path it was asked
 *                    for and the tdusrname it was sent ("<smg>PATH for USER").
 * A request through the gateway (network mode A) names the real host in X-Online-Host; the same port serves both.
 * Every HTTP request (game ones too) is noted in `seen` as "METHOD URL [X-Online-Host]" for the tests.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInWeb {
    /** "METHOD URL" of every HTTP request, with " via HOST" when it came through the gateway. */
    public static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    /** Pictures received: "NAME:LENGTH". */
    public static final List<String> photos = Collections.synchronizedList(new ArrayList<String>());

    /** Answers a web request and returns true; returns false for a game request (left to the core). */
    static boolean answer(String[] head, byte[] body, OutputStream os) throws IOException {
        String[] first = head[0].split(" ");
        String method = first[0], url = first[1], via = null;
        for (String h : head)
            if (h.toLowerCase().startsWith("x-online-host:")) via = h.substring(14).trim();
        seen.add(method + " " + url + (via != null ? " via " + via : ""));
        String path = url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url;
        String query = url.indexOf('?') >= 0 ? url.substring(url.indexOf('?') + 1) : "";
        if (method.equals("POST") && path.endsWith(".jsp")) return false;
        StandInServer.log("web < " + method + " " + url + (via != null ? " via " + via : ""));
        if (path.endsWith("/ua")) {
            String[] id = param(query, "ua").split("\\.");
            reply(os, 200, "<setv>" + (id.length > 4 ? id[4] : ""));
        }
        else if (method.equals("POST") && path.endsWith("/photo")) photo(body, os);
        else {
            String user = param(query, "tdusrname");
            reply(os, 200, "<smg>" + path + (user.length() > 0 ? " for " + user : ""));
        }
        return true;
    }

    static String param(String query, String name) {
        for (String p : query.split("&"))
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        return "";
    }

    /** usr 1D pwd 1A name 00 lenLo lenHi picture (PhotoUploader.buildPayload). */
    static void photo(byte[] b, OutputStream os) throws IOException {
        int u = indexOf(b, 0x1d, 0), p = indexOf(b, 0x1a, u + 1), n = indexOf(b, 0, p + 1);
        if (u < 0 || p < 0 || n < 0 || n + 3 > b.length) { reply(os, 400, "bad upload"); return; }
        String usr = new String(b, 0, u, StandardCharsets.UTF_8), pwd = new String(b, u + 1, p - u - 1, StandardCharsets.UTF_8);
        String name = new String(b, p + 1, n - p - 1, StandardCharsets.UTF_8);
        int len = (b[n + 1] & 0xff) | (b[n + 2] & 0xff) << 8, at = n + 3;
        StandInServer.Account acc = StandInServer.accounts.get(usr);
        boolean jpeg = b.length - at == len && len > 2 && (b[at] & 0xff) == 0xff && (b[at + 1] & 0xff) == 0xd8;
        if (acc == null || !acc.pwd.equals(pwd) || !jpeg) { reply(os, 403, "refused"); return; }
        photos.add(name + ":" + len);
        reply(os, 200, "saved " + name);
    }

    static int indexOf(byte[] b, int v, int from) {
        for (int i = Math.max(0, from); i < b.length; i++) if ((b[i] & 0xff) == v) return i;
        return -1;
    }

    static void reply(OutputStream os, int code, String text) throws IOException {
        byte[] data = (text + "\n").getBytes(StandardCharsets.UTF_8);
        String h = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Refused") + "\r\nContent-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
        os.write(h.getBytes(StandardCharsets.US_ASCII));
        os.write(data);
        os.flush();
        StandInServer.log("web > " + code + " " + text);
    }
}
