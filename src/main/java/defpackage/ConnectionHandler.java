/*
 * Downloads each URL in order on a background thread and, only when all of them succeed, appends
 * their trimmed non-blank lines to GameMain.pendingLines. The waiting flag is shared with
 * TimeoutWatchdog: once it is cleared, a later body or error is dropped, so each request reports
 * one outcome. Either way the request ends with a marker: CLIENTUA mode queues "<ua>finish_0" on
 * success or "<ua>finish_1" on failure, and other modes set GameMain.loadingProgress to -1.
 */
package defpackage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Fetches a list of URLs with HTTP GET on its own thread: the client UA report ("CLIENTUA")
// or a server-given URL list. The response lines go to GameMain.pendingLines.
public final class ConnectionHandler extends Thread
{
    public long timeout;

    public boolean waiting;

    public long lastActivity;

    public boolean hasInput;

    private final Vector urls;

    private final String mode;

    private final int toWhere;

    public ConnectionHandler(Vector urls, String mode, int toWhere, long timeout)
    {
        this.urls = urls;
        this.mode = mode;
        this.toWhere = toWhere;
        this.timeout = timeout;
        this.waiting = true;
        this.lastActivity = System.currentTimeMillis();
        // The thread starts only after every field is set, since run reads urls, mode and toWhere
        // at once.
        start();
        // A timeout of zero or less starts no watchdog, so only a failure or the end of the stream
        // ends the request.
        if (timeout > 0L)
            new TimeoutWatchdog(this, null).start();
    }

    public static String getMode(ConnectionHandler handler)
    {
        return handler.mode;
    }

    // "timeout", "noinput" (from TimeoutWatchdog) or "error": the request failed
    public static void raiseEvent(ConnectionHandler handler, String event)
    {
        if ("CLIENTUA".equals(handler.mode))
            GameMain.pendingLines.addElement("<ua>finish_1");
        else
            GameMain.loadingProgress = -1;
    }

    public final void run()
    {
        Vector lines = new Vector();
        try {
            for (int i = 0; i < this.urls.size(); i++) {
                String url = (String)this.urls.elementAt(i);
                HttpConnection connection;
                if (this.toWhere == 0) {
                    // through the gateway, naming the real host in X-Online-Host
                    int slash = url.indexOf("/", 8);
                    String host = slash > 0 ? url.substring(7, slash) : url.substring(7);
                    String path = slash > 0 ? url.substring(slash) : "/";
                    connection = (HttpConnection)Connector.open("http://" + PacketStream.gateway() + path, Connector.READ, true);
                    connection.setRequestProperty("X-Online-Host", host);
                } else {
                    connection = (HttpConnection)Connector.open(url, Connector.READ, true);
                }
                connection.setRequestMethod(HttpConnection.GET);
                connection.setRequestProperty("Connection", "close");
                // Any status of 300 or more, redirects included, ends every remaining URL through
                // the catch below.
                if (connection.getResponseCode() >= 300)
                    throw new Exception("HTTP " + connection.getResponseCode());
                InputStream input = connection.openInputStream();
                this.hasInput = true;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] chunk = new byte[128];
                int count;
                // The loop also stops as soon as waiting is cleared. lastActivity records when the
                // last chunk arrived.
                while (this.waiting && (count = input.read(chunk)) >= 0) {
                    body.write(chunk, 0, count);
                    this.lastActivity = System.currentTimeMillis();
                }
                input.close();
                connection.close();
                // Trimming drops a trailing '\r' from CRLF bodies, and blank lines are skipped.
                String[] text = GameMain.splitString(new String(body.toByteArray(), "UTF-8"), "\n");
                for (int j = 0; j < text.length; j++) {
                    if (text[j].trim().length() > 0)
                        lines.addElement(text[j].trim());
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            // The error is only reported if the watchdog has not already given up.
            if (this.waiting) {
                this.waiting = false;
                if (NetworkSelector.active)
                    GameMain.pendingLines.addElement("<jump>timeout");
                else
                    raiseEvent(this, "error");
            }
            // Lines gathered from earlier URLs are discarded, so a partial list never reaches
            // pendingLines.
            return;
        }
        // the watchdog has given up on this request: drop the result
        if (!this.waiting)
            return;
        this.waiting = false;
        for (int i = 0; i < lines.size(); i++)
            GameMain.pendingLines.addElement(lines.elementAt(i));
        if ("CLIENTUA".equals(this.mode))
            GameMain.pendingLines.addElement("<ua>finish_0");
        else
            GameMain.loadingProgress = -1;
    }
}
