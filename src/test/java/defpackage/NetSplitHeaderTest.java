package defpackage;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** A server frame whose 6-byte header comes in two TCP segments (a slow network) is still read whole. */
public class NetSplitHeaderTest {

    @Test
    public void headerSplitAcrossTwoReadsStillDeliversTheFrame() throws Exception {
        // Port 0 lets the system pick a free port.
        ServerSocket server = new ServerSocket(0);
        try {
            Emu.startGame();
            Emu.press('5');
            // The #q entry sends city tag q to this listener.
            GameMain.putSetting("newproxy", "#q_h127.0.0.1:" + server.getLocalPort());
            GameMain.cityId = "sv11#q";
            GameMain.enqueueMessage("hello");                     // opens a socket connection to this server
            Socket s = server.accept();
            java.io.InputStream in = s.getInputStream();
            // Reads until two newlines or the end of the stream (b is -1).
            for (int lines = 0, b = 0; lines < 2 && b >= 0; ) {   // "CONNECT sv11\n", then the login bytes
                if ((b = in.read()) == '\n') lines++;
            }
            Thread.sleep(300);                                    // the client now waits for a frame
            byte[] text = "<pmg>split header\n".getBytes("UTF-8");
            // The length 18 ^ 0xA5A5 = 0xA5B7, so byte 4 is 0xB7 and byte 5 is 0xA5, low byte
            // first.
            int x = text.length ^ 0xA5A5;
            byte[] frame = new byte[6 + text.length];
            frame[3] = 1;                                         // the ack: not all zero
            frame[4] = (byte) x;
            frame[5] = (byte) (x >> 8);
            byte prev = frame[4];
            // Each body byte is XORed with the previous encoded byte, starting from byte 4.
            for (int i = 0; i < text.length; i++) {
                prev = frame[6 + i] = (byte) (text[i] ^ prev);
            }
            OutputStream out = s.getOutputStream();
            // Three bytes, then a 500 ms pause, so the client's first read gets only part of the
            // header.
            out.write(frame, 0, 3);                               // the first half of the header ...
            out.flush();
            Thread.sleep(500);
            out.write(frame, 3, frame.length - 3);                // ... then the rest with the body
            out.flush();
            NetKit.waitDialog("split header");
            s.close();
        } finally {
            // Frees the listening port even when the test fails.
            server.close();
        }
    }
}
