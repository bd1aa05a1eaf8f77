/*
 * Keeps the game connected to a server, either over one raw socket or by polling with HTTP POST
 * requests, chosen by GameMain.networkMode. In socket mode run() tries hosts in turn from a
 * time-based start, sends a login, and then starts a SendThread and a ReceiveThread that share
 * this object's streams and receive buffer. The sender drains GameMain.messages into packets whose
 * length field is rotated and whose bodies are xor-chained, each carrying the latest
 * acknowledgement from GameMain.pendingAcks. The receiver reads framed packets and queues the
 * first four header bytes of each as the next acknowledgement. In HTTP mode runHttp() posts the
 * queued messages and reads one response per request, resuming bodies that end early. Both paths
 * parse bodies through handlePacket, and failures go through disconnect(), which respawns a
 * worker, starts an automatic reconnect or queues a quit prompt.
 */
package defpackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

/**
 * Each instance serves one connection attempt. GameMain.worker marks the active instance, and
 * every loop here exits once it points elsewhere.
 */
public final class PacketStream extends Thread
{
    /**
     * Used in socket mode only; HTTP mode opens a new HttpConnection per request. Both worker
     * threads and closeSocket() close and null it, whichever reaches it first.
     */
    private StreamConnection socket;

    /**
     * Shared by the receive thread in socket mode. In HTTP mode it is reassigned to each
     * response's stream and closed after every request.
     */
    private InputStream input;

    /**
     * Shared by the send thread in socket mode. In HTTP mode it holds each request's body stream
     * only until the body is written.
     */
    private OutputStream output;

    /**
     * Body of the packet being read, sized from its length header, or null between packets. In
     * HTTP mode it stays allocated across requests while resumeQuery is set, so a resumed read
     * keeps filling it.
     */
    private byte[] receiveBuffer;

    /**
     * Number of bytes of receiveBuffer filled so far. Both the receive thread and readBody()
     * advance it, and it is reset for each new body.
     */
    private int receivedBytes = 0;

    /**
     * Host index where the rotation began; returning to it means every host has failed once.
     */
    private int startHostIndex;

    /**
     * Index into GameMain.hostNames of the host being tried. It wraps to 0 after the last entry.
     */
    private int hostIndex;

    /**
     * GameMain.frameCount at the last outgoing request, packet or heartbeat. It paces heartbeats
     * and HTTP polls, and it is the reference point for reconnect()'s wait.
     */
    private static int lastSendTick;

    /**
     * HTTP loop state. 0 builds a fresh request, and any other value resends requestData. The
     * values 11, 100 and 204 set below end the host loop, because it continues only while status
     * is under 10.
     */
    private int status;

    /**
     * Last HTTP request body, kept so that it can be resent unchanged when status is not 0.
     */
    private byte[] requestData;

    /**
     * Query string "?pos=N" when a response body ended after N bytes, so the next request asks for
     * the rest; null otherwise.
     */
    private String resumeQuery;

    /**
     * Body length decoded from the HTTP response header; readBody() reads until receivedBytes
     * reaches it.
     */
    private int expectedLength;

    /**
     * Shared across instances. It counts timeout retries and respawns, and each received socket
     * packet resets it. At 5 or more, disconnect() stops spawning a new worker.
     */
    private static int retryCount;

    /**
     * Automatic reconnects made so far, compared against the limit in autoConnectHosts[2].
     */
    private static int reconnectCount;

    /**
     * Frame tick when data last moved. More than 200 ticks without activity triggers the send
     * thread's timeout handling.
     */
    private static int lastActivityTick;

    /**
     * Running byte count of everything sent, saved to the "uptraffic" setting after each send.
     */
    public static int upTraffic = 0;

    /**
     * Running byte count of all received bodies, saved to the "downtraffic" setting in
     * handlePacket().
     */
    public static int downTraffic = 0;

    /**
     * Names taken from ButtonFactory.requestedName whenever a resource list arrives with zero
     * entries.
     */
    public static Vector missingSprites = new Vector<>();

    // Reads framed packets from the socket and hands them to the owning stream.
    private static class ReceiveThread extends Thread
    {
        private final PacketStream owner;

        private ReceiveThread(PacketStream owner)
        {
            this.owner = owner;
        }

        /**
         * The method is synchronized so that wait(10L) below holds this thread object's monitor,
         * which wait requires.
         */
        public final synchronized void run()
        {
            try {
                // The header is declared outside the loop so that it is still available after the
                // body is read, for the xor key and the acknowledgement.
                byte[] header = null;
                owner.receivedBytes = 0;
                // && binds tighter than ||, so this loops while this stream is the current worker
                // with an open input, or while NetworkSelector.active is set and
                // NetworkSelector.connecting is not.
                while (GameMain.worker == owner && owner.input != null
                        || NetworkSelector.active && !NetworkSelector.connecting) {
                    if (owner.receiveBuffer == null) {
                        header = new byte[6];
                        int got = 0;
                        do {
                            // A single read may return fewer bytes, so reads repeat until all six
                            // header bytes arrive or the stream ends.
                            int count = owner.input.read(header, got, header.length - got);
                            if (count == -1)
                                break;
                            got += count;
                        } while (got < header.length);
                        // End of stream in the middle of a header leaves the loop, and the streams
                        // are then closed below.
                        if (got != header.length)
                            break;
                        // An all-zero header carries no body; the loop skips it without allocating
                        // a buffer.
                        if (header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 0 && header[4] == 0
                                && header[5] == 0) {
                            owner.receivedBytes = 0;
                            continue;
                        }
                        // body length is stored little-endian and masked with 0xa5a5
                        int length = ((header[4] & 0xff) + ((header[5] & 0xff) << 8)) ^ 0xa5a5;
                        // A zero length gives an empty body, which passes the completeness check
                        // at once and is still acknowledged.
                        owner.receiveBuffer = new byte[length];
                        owner.receivedBytes = 0;
                    }
                    if (owner.receivedBytes < owner.receiveBuffer.length) {
                        do {
                            int count = owner.input.read(owner.receiveBuffer, owner.receivedBytes,
                                    owner.receiveBuffer.length - owner.receivedBytes);
                            if (count == -1)
                                break;
                            owner.receivedBytes += count;
                        } while (owner.receivedBytes < owner.receiveBuffer.length);
                    }
                    if (owner.receivedBytes >= owner.receiveBuffer.length) {
                        // The first length byte as it arrived on the wire is passed as the key to
                        // GameMain.chainXorBytes before parsing.
                        GameMain.chainXorBytes(owner.receiveBuffer, header[4]);
                        owner.handlePacket(owner.receiveBuffer);
                        // The first four header bytes become the next acknowledgement. The sender
                        // later trims pendingAcks to its newest entry and echoes that entry back.
                        byte[] ack = new byte[4];
                        System.arraycopy(header, 0, ack, 0, ack.length);
                        GameMain.pendingAcks.addElement(ack);
                        // Any complete packet clears the timeout retry count and restarts the
                        // inactivity clock.
                        retryCount = 0;
                        lastActivityTick = GameMain.frameCount;
                    }
                    // The buffer is cleared on every pass, so a body cut short by end of stream is
                    // dropped, and the next header read then sees the end and exits.
                    owner.receiveBuffer = null;
                    yield();
                    wait(10L);
                }
                // The input and socket are closed only when the loop ends normally; an exception
                // goes to disconnect() instead.
                if (owner.input != null) {
                    owner.input.close();
                    owner.input = null;
                }
                if (owner.socket != null) {
                    owner.socket.close();
                    owner.socket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                owner.disconnect();
            }
        }
    }

    // Sends queued messages and heartbeats over the socket and watches for timeouts.
    private static class SendThread extends Thread
    {
        private final PacketStream owner;

        private SendThread(PacketStream owner)
        {
            this.owner = owner;
        }

        public final synchronized void run()
        {
            try {
                // Heartbeat spacing in ticks backs off after each heartbeat, from 20 up to 300,
                // and returns to 20 whenever a packet carrying messages is sent.
                int[] intervals = {20, 20, 20, 20, 20, 60, 300};
                int step = 0;
                while (GameMain.worker == owner && owner.output != null
                        || NetworkSelector.active && !NetworkSelector.connecting) {
                    // Builds a packet when messages are waiting or more than 20 ticks have passed
                    // since the last send. buildPacket() updates lastSendTick even when it returns
                    // null.
                    if (GameMain.messages.size() > 0 || GameMain.frameCount - lastSendTick > 20) {
                        byte[] packet = buildPacket();
                        // A null result means there was nothing to send; writing an empty array
                        // puts nothing on the wire.
                        if (packet == null)
                            packet = new byte[0];
                        upTraffic += packet.length;
                        GameMain.putSetting("uptraffic", upTraffic + "");
                        owner.output.write(packet);
                        owner.output.flush();
                        // Six bytes is just the acknowledgement and length field, so anything
                        // longer carried at least one message.
                        if (packet.length > 6) {
                            lastActivityTick = GameMain.frameCount;
                            step = 0;
                        }
                    }
                    // Sends a heartbeat once the current interval has passed since the last send,
                    // then moves one step further along the back-off table.
                    if (GameMain.frameCount - lastSendTick >= intervals[step]) {
                        byte[] heartbeat = buildHeartbeat();
                        if (heartbeat != null) {
                            owner.output.write(heartbeat);
                            owner.output.flush();
                        }
                        lastSendTick = GameMain.frameCount;
                        if (step < intervals.length - 1)
                            step++;
                    }
                    // More than 200 ticks with no received packet and no message packet sent
                    // counts as a timeout.
                    if (GameMain.frameCount - lastActivityTick > 200) {
                        lastActivityTick = GameMain.frameCount;
                        // Timeouts matter only while loadingProgress is positive. Up to five of
                        // them call GameMain.handleTimeout with a countdown of 210, and the sixth
                        // disconnects.
                        if (GameMain.loadingProgress > 0) {
                            if (retryCount < 5) {
                                GameMain.connectCountdown = 210;
                                GameMain.handleTimeout();
                                retryCount++;
                            } else {
                                owner.disconnect();
                            }
                        }
                    }
                    yield();
                    wait(10L);
                }
                if (owner.output != null) {
                    owner.output.close();
                    owner.output = null;
                }
                if (owner.socket != null) {
                    owner.socket.close();
                    owner.socket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                owner.disconnect();
            }
        }
    }

    /**
     * Chooses the transport. HTTP mode runs entirely on this thread, while socket mode connects
     * here and then hands the streams to two helper threads.
     */
    public final void run()
    {
        if (GameMain.networkMode >= 1) {
            // The current time modulo the host count picks the first host; for example, 1001 ms
            // with 3 hosts starts at index 2.
            this.hostIndex = (int)(System.currentTimeMillis() % GameMain.hostNames.length);
            this.startHostIndex = this.hostIndex;
            runHttp();
            return;
        }
        this.hostIndex = (int)(System.currentTimeMillis() % GameMain.hostNames.length);
        this.startHostIndex = this.hostIndex;
        // On each failure the index advances and wraps. Coming back to the start index means all
        // hosts failed, and retryCount = 5 then stops disconnect() from spawning another socket
        // worker.
        while (!connectSocket()) {
            this.hostIndex++;
            if (this.hostIndex > GameMain.hostNames.length - 1)
                this.hostIndex = 0;
            if (this.hostIndex == this.startHostIndex) {
                retryCount = 5;
                disconnect();
                return;
            }
        }
        // The helper threads start only after connectSocket() has sent the login, so the first
        // packet either of them handles follows it.
        new SendThread(this).start();
        new ReceiveThread(this).start();
    }

    /**
     * Each pass of the outer loop serves one host. An exception moves on to the next host, and the
     * loop ends only when status reaches 10 or more, or when this stream is no longer the worker.
     */
    private void runHttp()
    {
        do
        {
            // Only the part of cityId before any '#' is used as the URL path; "abc#2" becomes
            // "abc".
            String path = GameMain.cityId;
            if (path.indexOf('#') >= 0)
                path = path.substring(0, path.indexOf('#'));
            String directUrl = "http://" + GameMain.hostNames[this.hostIndex] + "/" + path;
            String host = GameMain.hostNames[this.hostIndex];
            // Mode 1 sends requests to the gateway address and names the real host in the
            // X-Online-Host header; other HTTP modes go straight to the host.
            String proxyUrl = "http://" + gateway() + "/" + path;
            HttpConnection connection = null;
            // The key byte is declared outside the inner loop, so a body finished through a resume
            // request is still decoded with the key byte from the original response.
            byte keyByte = 0;
            try
            {
                while (GameMain.worker == this)
                {
                    // A resume request sends no body. The response continues filling receiveBuffer
                    // from receivedBytes.
                    if (this.resumeQuery != null)
                    {
                        if (GameMain.networkMode == 1)
                        {
                            connection = (HttpConnection)Connector.open(proxyUrl + "/" + GameMain.sessionId + ".jsp" + this.resumeQuery, 3, true);
                            connection.setRequestProperty("X-Online-Host", host);
                        } else
                        {
                            connection = (HttpConnection)Connector.open(directUrl + "/" + GameMain.sessionId + ".jsp" + this.resumeQuery, 3, true);
                        }
                        preparePost(connection);
                        int code = connection.getResponseCode();
                        // Codes of 300 or more skip the read; the connection is closed below and
                        // the next pass sends the same resume query again.
                        if (code < 300)
                        {
                            if (code == 204)
                            {
                                this.status = 204;
                                break;
                            }
                            this.input = connection.openDataInputStream();
                            readBody(this.input);
                        }
                    } else
                    if (GameMain.frameCount - lastSendTick >= 13 || GameMain.messages.size() > 0)
                    {
                        // Polls every 13 ticks, or sooner when messages are waiting. The tick is
                        // recorded before the request so that a slow request does not cause an
                        // immediate second one.
                        lastSendTick = GameMain.frameCount;
                        if (GameMain.networkMode == 1)
                        {
                            connection = (HttpConnection)Connector.open(proxyUrl + "/" + GameMain.sessionId + ".jsp?sn=" + GameMain.requestSerial, 3, true);
                            connection.setRequestProperty("X-Online-Host", host);
                        } else
                        {
                            connection = (HttpConnection)Connector.open(directUrl + "/" + GameMain.sessionId + ".jsp?sn=" + GameMain.requestSerial, 3, true);
                        }
                        preparePost(connection);
                        // When status is not 0, the previous requestData is sent again instead of
                        // taking more messages from the queue.
                        if (this.status == 0)
                        {
                            this.requestData = buildRequest();
                        }
                        upTraffic += this.requestData.length;
                        GameMain.putSetting("uptraffic", upTraffic + "");
                        connection.setRequestProperty("Content-Length", "" + this.requestData.length);
                        this.output = connection.openDataOutputStream();
                        this.output.write(this.requestData);
                        // The request body has to be written and its stream closed before
                        // getResponseCode() sends the request and waits for the reply.
                        this.output.close();
                        this.output = null;
                        int code = connection.getResponseCode();
                        if (code == 204)
                        {
                            this.status = 204;
                            break;
                        }
                        // Any other error status closes the connection and goes round again,
                        // leaving status as it is.
                        if (code >= 300)
                        {
                            connection.close();
                            connection = null;
                            continue;
                        }
                        this.input = connection.openDataInputStream();
                        // The first two response bytes are the body length in little-endian order,
                        // xored with the session key; the first byte is also the key for
                        // chainXorBytes.
                        keyByte = (byte)this.input.read();
                        // For example, with sessionKey 0 the bytes 0x05 0x00 give a 5-byte body.
                        int length = ((keyByte & 0xff) + ((this.input.read() & 0xff) << 8)) ^ GameMain.sessionKey;
                        // the body starts with "<?" instead of a length
                        if (GameMain.sessionKey == 0 && keyByte == 60 && length == 16188)
                        {
                            // Moving lastSendTick back 100 ticks makes the next pass send at once,
                            // and status 1 makes it resend the same requestData.
                            lastSendTick = -100;
                            this.status = 1;
                            continue;
                        }
                        // The length value 65535 ends the session: status 11 stops the host loop,
                        // and disconnect() follows.
                        if (length == 65535)
                        {
                            this.status = 11;
                            break;
                        }
                        this.expectedLength = length;
                        this.receiveBuffer = new byte[length];
                        this.receivedBytes = 0;
                        readBody(this.input);
                    }
                    // The body is handled only once it is complete. With resumeQuery set, it waits
                    // for the next pass.
                    if (this.receiveBuffer != null && this.resumeQuery == null)
                    {
                        GameMain.chainXorBytes(this.receiveBuffer, keyByte);
                        handlePacket(this.receiveBuffer);
                        this.receiveBuffer = null;
                        this.receivedBytes = 0;
                    }
                    if (this.output != null)
                    {
                        this.output.close();
                        this.output = null;
                    }
                    if (this.input != null)
                    {
                        this.input.close();
                        this.input = null;
                    }
                    if (connection != null)
                    {
                        connection.close();
                        connection = null;
                    }
                    // A pass that finished without an exception clears status, so the next poll
                    // builds a fresh request.
                    this.status = 0;
                    yield();
                    Thread.sleep(150L);
                }
            }
            catch (Exception exception)
            {
                // The nested handlers try to close the streams again after each failed attempt and
                // adjust status on the way. Afterwards control falls to the host rotation below.
                exception.printStackTrace();
                // Status 100 marks a stream that is no longer the worker; the check below then
                // returns.
                if (GameMain.worker != this)
                    this.status = 100;
                try
                {
                    if (this.input != null)
                    {
                        this.input.close();
                        this.input = null;
                    }
                    if (this.output != null)
                    {
                        this.output.close();
                        this.output = null;
                    }
                    if (connection != null)
                    {
                        connection.close();
                    }
                }
                catch (Exception exception1)
                {
                    try
                    {
                        if (this.input != null)
                        {
                            this.input.close();
                            this.input = null;
                        }
                        if (this.output != null)
                        {
                            this.output.close();
                            this.output = null;
                        }
                        if (connection != null)
                        {
                            connection.close();
                        }
                        this.status++;
                    }
                    catch (Exception exception2)
                    {
                        try
                        {
                            if (this.input != null)
                            {
                                this.input.close();
                                this.input = null;
                            }
                            if (this.output != null)
                            {
                                this.output.close();
                                this.output = null;
                            }
                            if (connection != null)
                            {
                                connection.close();
                            }
                        }
                        catch (Exception exception3)
                        {
                            this.status += 12;
                            try
                            {
                                if (this.input != null)
                                {
                                    this.input.close();
                                    this.input = null;
                                }
                                if (this.output != null)
                                {
                                    this.output.close();
                                    this.output = null;
                                }
                                if (connection != null)
                                {
                                    connection.close();
                                }
                            }
                            catch (Exception exception4)
                            {
                                this.status = 13;
                                try
                                {
                                    if (this.input != null)
                                    {
                                        this.input.close();
                                        this.input = null;
                                    }
                                    if (this.output != null)
                                    {
                                        this.output.close();
                                        this.output = null;
                                    }
                                    if (connection != null)
                                    {
                                        connection.close();
                                    }
                                }
                                catch (Exception exception5)
                                {
                                    try
                                    {
                                        if (this.input != null)
                                        {
                                            this.input.close();
                                            this.input = null;
                                        }
                                        if (this.output != null)
                                        {
                                            this.output.close();
                                            this.output = null;
                                        }
                                        if (connection != null)
                                        {
                                            connection.close();
                                        }
                                    }
                                    catch (Exception exception6)
                                    {
                                        try
                                        {
                                            if (this.input != null)
                                            {
                                                this.input.close();
                                                this.input = null;
                                            }
                                            if (this.output != null)
                                            {
                                                this.output.close();
                                                this.output = null;
                                            }
                                            if (connection != null)
                                                connection.close();
                                        }
                                        catch (Exception exception7) { }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A replaced stream leaves without calling disconnect(), so it cannot touch the new
            // worker.
            if (GameMain.worker != this)
                return;
            // Moves on to the next host, wrapping to 0, before trying again.
            this.hostIndex++;
            if (this.hostIndex == GameMain.hostNames.length)
                this.hostIndex = 0;
        } while (this.status < 10);
        // Reached when status is 10 or more, for example after a 204 reply or a 65535 length.
        disconnect();
    }

    /**
     * Builds an HTTP request body: two header bytes, then as many queued messages as fit, each as
     * a UTF-8 line. Messages it sends are removed from GameMain.messages.
     */
    private static byte[] buildRequest()
        throws Exception
    {
        ByteArrayOutputStream stream;
        stream = new ByteArrayOutputStream();
        // Two placeholder bytes, filled in with the encoded length once the body size is known.
        stream.write(0);
        stream.write(0);
        int remaining = GameMain.messages.size();
        while (remaining > 0) {
            if (GameMain.messages.size() <= 0)
                break;
            byte[] line = ((String)GameMain.messages.elementAt(0)).getBytes("UTF-8");
            // The total is capped at 512 bytes. A message that would pass the cap stays at the
            // head of the queue for the next request.
            if (stream.size() + line.length > 512)
                break;
            stream.write(line);
            stream.write(10);
            GameMain.messages.removeElementAt(0);
            remaining--;
        }
        byte[] request = stream.toByteArray();
        stream.close();
        // - and + bind tighter than ^, so this is (body length) ^ (sessionKey + requestSerial).
        // For example, a 3-byte body with key 0 and serial 5 gives 3 ^ 5 = 6, written as bytes 6,
        // 0.
        int header = request.length - 2 ^ GameMain.sessionKey + (int)GameMain.requestSerial;
        request[0] = (byte)(header & 255);
        request[1] = (byte)(header >> 8 & 255);
        // each body byte is xored with the previous encoded byte
        byte previous = request[0];
        // Starting from request[0] = 0x06, a first body byte 'a' (0x61) becomes 0x67, and 0x67
        // then keys the following byte.
        for (int j = 2; j < request.length; j++) {
            request[j] ^= previous;
            previous = request[j];
        }
        lastSendTick = GameMain.frameCount;
        return request;
    }

    /**
     * Fills receiveBuffer up to expectedLength and returns how many bytes it now holds. An early
     * end of stream sets resumeQuery so the next request asks for the rest.
     */
    private int readBody(InputStream stream)
        throws IOException
    {
        while (this.receivedBytes < this.expectedLength) {
            int count = this.expectedLength - this.receivedBytes;
            // Reads at most 128 bytes per call.
            if (count > 128)
                count = 128;
            count = stream.read(this.receiveBuffer, this.receivedBytes, count);
            if (count < 0) {
                // The query records how far the body got, so a body that stopped after 300 bytes
                // resumes with "?pos=300".
                this.resumeQuery = "?pos=" + this.receivedBytes;
                break;
            }
            this.receivedBytes += count;
        }
        // A complete buffer clears any earlier resume request, which lets runHttp() hand the body
        // to handlePacket.
        if (this.receivedBytes >= this.receiveBuffer.length)
            this.resumeQuery = null;
        return this.receivedBytes;
    }

    // "host:port" of the HTTP gateway used by network mode 1 (setting "gateway")
    static String gateway()
    {
        String gateway = GameMain.getSetting("gateway");
        return gateway != null ? gateway : "10.0.0.172:80";
    }

    /**
     * All of these must be set while the connection is still in its setup state, before its output
     * stream is written or a response code is asked for.
     */
    private static void preparePost(HttpConnection connection)
        throws IOException
    {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("accept", "*/*");
    }

    /**
     * Opens the socket and its streams to the current host and sends the login. It returns false
     * on any exception, and run() then tries the next host.
     */
    private boolean connectSocket()
    {
        try {
            this.socket = (StreamConnection)Connector.open("socket://" + GameMain.hostNames[this.hostIndex]);
            this.output = this.socket.openOutputStream();
            this.input = this.socket.openInputStream();
            String path = GameMain.cityId;
            if (path.indexOf('#') >= 0)
                path = path.substring(0, path.indexOf('#'));
            // When the "servertype" setting is anything but "105", the socket first sends a
            // "CONNECT <path>" line and waits one second before the login.
            if (!"105".equals(GameMain.getSetting("servertype"))) {
                String request = "CONNECT " + path + "\n";
                this.output.write(request.getBytes());
                this.output.flush();
                Thread.sleep(1000L);
            }
            // Resetting the seed restarts the length-rotation sequence used by buildPacket and
            // buildHeartbeat for this connection.
            GameMain.packetSeed = 0;
            this.output.write(buildLogin());
            this.output.flush();
            return true;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the login bytes. pendingAcks is left holding exactly one entry, and that entry is
     * appended when a session id exists.
     */
    private static byte[] buildLogin()
        throws IOException
    {
        // An all-zero acknowledgement is added when none is queued, so firstElement() below and in
        // buildPacket always finds one.
        if (GameMain.pendingAcks.size() == 0) {
            byte[] emptyAck = {0, 0, 0, 0};
            GameMain.pendingAcks.addElement(emptyAck);
        }
        while (GameMain.pendingAcks.size() > 1)
            GameMain.pendingAcks.removeElementAt(0);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(-128);
        stream.write(94);
        // The two marker bytes depend on whether sessionId has at least two characters. The same
        // test decides whether the session line and acknowledgement are added.
        if (GameMain.sessionId.length() < 2) {
            stream.write(120);
            stream.write(120);
        } else {
            stream.write(114);
            stream.write(114);
        }
        stream.write(-128);
        stream.write("kawa".getBytes());
        stream.write(10);
        if (GameMain.sessionId.length() > 1) {
            stream.write(GameMain.sessionId.getBytes());
            stream.write(10);
            stream.write((byte[])GameMain.pendingAcks.firstElement());
        }
        byte[] login = stream.toByteArray();
        stream.close();
        return login;
    }

    /**
     * Called from both worker threads and from runHttp(); the method is synchronized so that two
     * failures happening together are handled one after the other.
     */
    private synchronized void disconnect()
    {
        GameMain.controller.netReady = false;
        closeSocket();
        // Only the current worker chooses what happens next; a stream that has already been
        // replaced just closes its own resources.
        if (GameMain.worker == this) {
            // Socket mode starts a fresh PacketStream up to five times. Each received packet
            // resets that count.
            if (retryCount < 5 && GameMain.networkMode == 0) {
                retryCount++;
                GameMain.worker = new PacketStream();
                GameMain.worker.start();
                return;
            }
            // With automatic connect configured, a prompt line is queued and reconnect() waits
            // before connecting again.
            if (GameMain.controller.autoConnectHosts != null) {
                GameMain.pendingLines.addElement("<pmg(c:[]\u786e\u5b9a|[\u001b<quitgame]\u9000\u51fa)>\u51c6\u5907\u542f\u52a8\u81ea\u52a8\u8fde\u63a5");
                reconnect();
                return;
            }
            // Otherwise loading is marked failed, the worker is cleared, and a prompt line with a
            // quitgame action is queued.
            GameMain.loadingProgress = -1;
            GameMain.worker = null;
            GameMain.pendingLines.addElement("<pmg(c:[\u001b<quitgame]\u786e\u5b9a|)>\u8fde\u63a5\u4e2d\u65ad\uff0c\u9000\u51fa\u7a0b\u5e8f\u3002");
        }
    }

    /**
     * Returns true and clears the message queue once autoConnectHosts[2] attempts have been used.
     * Otherwise it waits, starts a new connection and returns false.
     */
    private static boolean reconnect()
    {
        int maxAttempts = Integer.parseInt(GameMain.controller.autoConnectHosts[2]);
        if (reconnectCount >= maxAttempts) {
            GameMain.messages.removeAllElements();
            GameMain.pendingLines.addElement("<pmg>\u767b\u5f55\u6b21\u6570\u5df2\u6ee1\uff0c\u8bf7\u7535\u8bdd\u8054\u7cfb\u5ba2\u670d\uff0c\u786e\u8ba4\u5f53\u524d\u6b64\u670d\u6b64\u7ebf\u662f\u5426\u6b63\u5728\u7ef4\u62a4\uff0c\u6216\u8005\u786e\u8ba4\u672c\u673a\u7684\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38\u3002");
            return true;
        }
        try {
            // The delay in autoConnectHosts[1] is multiplied by 10 to give ticks, so "3" waits
            // until 30 ticks have passed since lastSendTick.
            int waitTicks = Integer.parseInt(GameMain.controller.autoConnectHosts[1]) * 1000 / 100;
            while (GameMain.frameCount - lastSendTick < waitTicks)
                Thread.sleep(150L);
        }
        catch (Exception exception) { }
        // The worker is cleared first, so the old stream's loops see that they have been replaced
        // before GameMain.connectTo runs.
        GameMain.worker = null;
        GameMain.connectTo(GameMain.controller.autoConnectHosts[0]);
        reconnectCount++;
        return false;
    }

    /**
     * Closes whichever of socket, output and input are still open, ignoring any exception.
     */
    private void closeSocket()
    {
        try {
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
        }
        catch (Exception exception) { }
    }

    /**
     * Builds one socket packet: the newest acknowledgement, a two-byte rotated body length, then
     * UTF-8 message lines capped at 512 bytes in total. It returns null when this would be just an
     * all-zero acknowledgement.
     */
    private static byte[] buildPacket()
        throws IOException
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Only the newest acknowledgement is sent; older ones are discarded.
        while (GameMain.pendingAcks.size() > 1)
            GameMain.pendingAcks.removeElementAt(0);
        byte[] ack = (byte[])GameMain.pendingAcks.firstElement();
        stream.write(ack);
        stream.write(0);
        stream.write(0);
        int remaining = GameMain.messages.size();
        while (remaining > 0) {
            if (GameMain.messages.size() <= 0)
                break;
            String message = (String)GameMain.messages.elementAt(0);
            byte[] line = message.getBytes("UTF-8");
            // Each message is printed to standard output as it is taken.
            System.out.println(message);
            if (stream.size() + line.length > 512)
                break;
            stream.write(line);
            stream.write(10);
            GameMain.messages.removeElementAt(0);
            remaining--;
        }
        byte[] packet = stream.toByteArray();
        stream.close();
        // When there is nothing to send, lastSendTick still moves forward, so the send thread
        // waits again before the next attempt.
        if (packet.length == 6 && packet[0] == 0 && packet[1] == 0 && packet[2] == 0 && packet[3] == 0 && packet[4] == 0 && packet[5] == 0) {
            lastSendTick = GameMain.frameCount;
            return null;
        }
        // the body length is rotated by an amount taken from a linear congruential sequence
        GameMain.packetSeed = GameMain.packetSeed * 214013 + 2531011;
        // + binds tighter than &, so the shift is (seed bits 16 to 19 + ack[0]) & 0xf, a value
        // from 0 to 15.
        int shift = ((GameMain.packetSeed & 0xf0000) >>> 16) + ack[0] & 0xf;
        int length = packet.length - 6;
        // A 16-bit right rotation: a 10-byte body with shift 3 gives 0x4001, stored low byte first
        // as 0x01, 0x40. With shift 0 the length is stored as it is.
        length = length >>> shift | length << 16 - shift;
        packet[4] = (byte)(length & 255);
        packet[5] = (byte)(length >> 8 & 255);
        // The body is chained from the encoded low length byte, the same way buildRequest chains
        // from its first byte.
        byte previous = packet[4];
        for (int j = 6; j < packet.length; j++) {
            packet[j] ^= previous;
            previous = packet[j];
        }
        lastSendTick = GameMain.frameCount;
        return packet;
    }

    /**
     * Walks a body made of records, queuing text lines as Strings and other records as byte arrays
     * onto GameMain.pendingLines. Images and resources go to their own stores. Each call advances
     * requestSerial.
     */
    private void handlePacket(byte[] data)
    {
        downTraffic += data.length;
        GameMain.putSetting("downtraffic", downTraffic + "");
        int pos = 0;
        // A binary record needs its two length bytes and a type byte, so parsing stops when fewer
        // than three bytes remain.
        while (pos < data.length - 2) {
            // A first byte outside 0 to 8 starts a text line ending in '\n'.
            if (data[pos] < 0 || data[pos] > 8) {
                // a text line terminated by '\n'
                int end = pos;
                while (end < data.length) {
                    if (data[end] != 10) {
                        end++;
                        continue;
                    }
                    // A line is kept when its first byte is ASCII above 8, or a UTF-8 lead byte
                    // from 0xC0 to 0xEF (-64 to -17 as signed bytes). Lines starting with any
                    // other negative byte are skipped.
                    if (data[pos] <= -17 && data[pos] >= -64 || data[pos] > 8) {
                        byte[] text = new byte[end - pos];
                        System.arraycopy(data, pos, text, 0, text.length);
                        String line;
                        try {
                            line = new String(text, "UTF-8");
                        } catch (Exception exception) {
                            line = new String(text);
                        }
                        StringBuffer cleaned = new StringBuffer(line);
                        int i = 0;
                        while (i < cleaned.length()) {
                            // Characters below '\n' are removed. Removal does not advance the
                            // index, so two such characters in a row are both removed.
                            if (cleaned.charAt(i) < '\n') {
                                cleaned.deleteCharAt(i);
                                continue;
                            }
                            i++;
                        }
                        line = cleaned.toString();
                        GameMain.pendingLines.addElement(line.trim());
                    }
                    pos = end + 1;
                    break;
                }
                // Text with no closing '\n' ends parsing of the whole body.
                if (end >= data.length)
                    break;
                continue;
            }
            // The third byte chooses the record type. The reader methods parse their own lengths
            // from the byte after it.
            if (data[pos + 2] == 127) {
                pos = readResource(data, pos + 3);
                continue;
            }
            if (data[pos + 2] == 126) {
                pos = readImage(data, pos + 3);
                continue;
            }
            if (data[pos + 2] == 125) {
                pos = readResourceList(data, pos + 3);
                continue;
            }
            if (data[pos + 2] == 124) {
                // Type 124 records are skipped, using the same big-endian length as below.
                pos += data[pos] * 256 + (data[pos + 1] & 255) + 2;
                continue;
            }
            // The high byte is signed, and the two length bytes are counted in; bytes 0x00 0x03
            // give a 5-byte record.
            int length = data[pos] * 256 + (data[pos + 1] & 255) + 2;
            // A record running past the end of the buffer ends parsing.
            if (pos + length > this.receiveBuffer.length)
                break;
            byte[] message = new byte[length];
            System.arraycopy(data, pos, message, 0, length);
            GameMain.pendingLines.addElement(message);
            pos += length;
        }
        // The serial advances once per handled body. It is sent as sn= in HTTP URLs and mixed into
        // the request header.
        GameMain.requestSerial += 1L;
    }

    /**
     * Reads a zero-terminated name, a little-endian length and image bytes, then caches the
     * decoded Image under that name. It returns the position after the record, or data.length when
     * the record is cut short.
     */
    private static int readImage(byte[] data, int pos)
    {
        int end = pos;
        for (; end < data.length && data[end] != 0; end++) {}
        // A name of exactly one byte clears the whole image cache and stores nothing.
        if (end == pos + 1) {
            GameMain.imageCache.clear();
            pos = end + 1;
        } else {
            if (end + 2 >= data.length)
                return data.length;
            byte[] nameBytes = new byte[end - pos];
            System.arraycopy(data, pos, nameBytes, 0, nameBytes.length);
            String name = new String(nameBytes);
            pos = end + 1;
            // Length is little-endian, so 0x10 0x02 means 528 bytes.
            int length = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
            pos += 2;
            if (length > data.length - pos)
                return data.length;
            // Data that Image.createImage cannot decode throws out of handlePacket; in socket mode
            // the receive thread's catch then disconnects.
            GameMain.imageCache.put(name, Image.createImage(data, pos, length));
            pos += length;
        }
        return pos;
    }

    /**
     * Reads a zero-terminated name, a little-endian length and that many bytes into GameMain's
     * single pending map slot. It returns the next position, or data.length when the record is cut
     * short.
     */
    private static int readResource(byte[] data, int pos)
    {
        int end;
        for (end = pos; end < data.length && data[end] != 0; end++) {}
        if (end + 2 >= data.length)
            return data.length;
        byte[] nameBytes = new byte[end - pos];
        System.arraycopy(data, pos, nameBytes, 0, nameBytes.length);
        // There is only one pending slot, so each record replaces the key and data left by the one
        // before.
        GameMain.pendingMapKey = new String(nameBytes);
        pos = end + 1;
        int length = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
        pos += 2;
        if (length > data.length - pos)
            return data.length;
        byte[] content = new byte[length];
        System.arraycopy(data, pos, content, 0, length);
        GameMain.pendingMapData = content;
        // The counter on TAG is increased once for each resource stored.
        TAG.resourceCount++;
        pos += length;
        return pos;
    }

    /**
     * Reads a count followed by that many entries and stores each entry's bytes with ButtonFactory
     * under its numeric id. In every case that reaches the count byte, ButtonFactory.requestedName
     * ends up cleared.
     */
    private static int readResourceList(byte[] data, int pos)
    {
        if (pos >= data.length)
            return data.length;
        // The count byte is signed, so values from 0x80 up are negative and read no entries.
        byte count = data[pos];
        // A count of zero means nothing arrived for the requested name, which is then recorded in
        // missingSprites.
        if (count == 0) {
            missingSprites.addElement(ButtonFactory.requestedName);
            ButtonFactory.requestedName = null;
            pos++;
            return pos;
        }
        pos++;
        for (int n = 0; n < count; n++) {
            if (pos + 4 > data.length) {
                pos = data.length;
                break;
            }
            // Each entry starts with a little-endian length and id; bytes 0x03 0x00 0x0A 0x00 mean
            // a 3-byte entry stored under key "10".
            int length = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
            int id = (data[pos + 2] & 0xff) + ((data[pos + 3] & 0xff) << 8);
            if (length > data.length - pos - 4) {
                pos = data.length;
                break;
            }
            String key = "" + id;
            byte[] chunk = new byte[length];
            System.arraycopy(data, pos + 4, chunk, 0, length);
            pos += length + 4;
            ButtonFactory.storeBytes(key, chunk);
        }
        ButtonFactory.requestedName = null;
        return pos;
    }

    /**
     * Builds a six-byte heartbeat: the newest acknowledgement and a zero body length. It returns
     * null when that acknowledgement is all zero.
     */
    private static byte[] buildHeartbeat()
    {
        while (GameMain.pendingAcks.size() > 1)
            GameMain.pendingAcks.removeElementAt(0);
        byte[] heartbeat = new byte[6];
        byte[] ack = (byte[])GameMain.pendingAcks.firstElement();
        System.arraycopy(ack, 0, heartbeat, 0, ack.length);
        if (heartbeat.length == 6 && heartbeat[0] == 0 && heartbeat[1] == 0 && heartbeat[2] == 0 && heartbeat[3] == 0 && heartbeat[4] == 0 && heartbeat[5] == 0)
            return null;
        // The seed advances here too, so heartbeats and packets draw from one rotation sequence in
        // the order they are sent.
        GameMain.packetSeed = GameMain.packetSeed * 214013 + 2531011;
        int shift = ((GameMain.packetSeed & 0xf0000) >>> 16) + ack[0] & 0xf;
        // A zero length stays zero under any rotation, so bytes 4 and 5 are always 0.
        int length = heartbeat.length - 6;
        length = length >>> shift | length << 16 - shift;
        heartbeat[4] = (byte)(length & 255);
        heartbeat[5] = (byte)(length >> 8 & 255);
        return heartbeat;
    }

    // accessors for the unused copies ConnectionPump (SendThread) and PacketReader (ReceiveThread)
    static OutputStream getOutput(PacketStream s) { return s.output; }
    static void setOutput(PacketStream s, OutputStream out) { s.output = out; }
    static InputStream getInput(PacketStream s) { return s.input; }
    static void setInput(PacketStream s, InputStream in) { s.input = in; }
    static byte[] getBuffer(PacketStream s) { return s.receiveBuffer; }
    static void setBuffer(PacketStream s, byte[] buffer) { s.receiveBuffer = buffer; }
    static int getReceived(PacketStream s) { return s.receivedBytes; }
    static void setReceived(PacketStream s, int count) { s.receivedBytes = count; }
    static void addReceived(PacketStream s, int count) { s.receivedBytes += count; }
    static void handlePacket(PacketStream s, byte[] data) { s.handlePacket(data); }
    /**
     * The exception is ignored; the call only runs disconnect().
     */
    static void handleError(PacketStream s, Exception e) { s.disconnect(); }
    /**
     * The stream argument is ignored, because the packet is built from shared GameMain state.
     */
    static byte[] takeOutgoing(PacketStream s) throws IOException { return buildPacket(); }
    static byte[] takePing(PacketStream s) { return buildHeartbeat(); }
    static int getLastSendTick() { return lastSendTick; }
    static void setLastSendTick(int tick) { lastSendTick = tick; }
    static int getLastActivityTick() { return lastActivityTick; }
    static void setLastActivityTick(int tick) { lastActivityTick = tick; }
    /**
     * Sets the same field as setLastActivityTick.
     */
    static void setLastPacketTick(int tick) { lastActivityTick = tick; }
    static int getRetryCount() { return retryCount; }
    static void setRetryCount(int count) { retryCount = count; }
    static void countRetry() { retryCount++; }
}
