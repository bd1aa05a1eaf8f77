/*
 * Drives a capture-and-upload flow through three successive forms tracked by formState: a camera
 * form (0), a name entry form (1) and a network choice form (2). Each form replaces the shared
 * form field, and one commandAction handles them all. Capturing fills photoData, and confirming a
 * name of at least four characters fills photoName. Sending builds uploadPayload from the stored
 * credentials plus those two fields, then starts run on a new thread. run POSTs the payload either
 * directly or through a gateway; on a non-2xx status or any exception it reopens the network form
 * with a give-up option in place of back.
 */
package defpackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

public final class PhotoUploader implements CommandListener, Runnable {

    public Player player;

    public byte[] photoData;

    public String photoName;

    public Form form;

    public TextField nameField;

    public ChoiceGroup networkChoice;

    /**
     * Index picked in the network form; 0 routes run through the gateway, and any other value
     * connects to the configured URL directly.
     */
    public int networkIndex;

    /**
     * 0 is camera, 1 is name entry and 2 is network choice; commandAction reads it only to decide
     * where back leads.
     */
    public byte formState;

    /**
     * Built at most once per reset and reused on every resend, so a retry after a failed post
     * sends the same bytes.
     */
    public byte[] uploadPayload;

    /**
     * Starts a new capture: clears the photo, name and payload left by any earlier run, then shows
     * a 160x120 blank image with capture and back commands.
     */
    public final void reset() {
        // camera form: the device camera (JSR-135 VideoControl) is not used here, the
        // viewfinder and the picture are a blank stand-in (see snapshot)
        this.photoName = null;
        this.photoData = null;
        this.uploadPayload = null;
        this.form = new Form("");
        this.form.append(new ImageItem(null, Image.createImage(160, 120), ImageItem.LAYOUT_CENTER, null));
        this.form.addCommand(new Command("拍照", Command.OK, 1));
        this.form.addCommand(new Command("返回", Command.BACK, 1));
        this.form.setCommandListener(this);
        GameMain.setScreen(this.form);
        this.formState = 0;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Every show method replaces form, so commands arriving from an earlier, replaced screen
        // fail this check and are ignored.
        if (displayable == this.form) {
            if ("返回".equals(command.getLabel())) {
                // Back from the network form returns to name entry with the current name filled
                // in; from the camera or name form it leaves the flow.
                if (this.formState == 2) {
                    showNameForm("请为照片命名(4~16字)", this.photoName);
                    return;
                }
                if (this.player != null) this.player.close();
                GameMain.setScreen(GameMain.instance);
                GameMain.loadingProgress = -1;
                return;
            }
            if ("拍照".equals(command.getLabel())) {
                try {
                    this.photoData = snapshot();
                    showNameForm("请为照片命名(4~16字)", this.photoName);
                    return;
                } catch (Exception ex) {
                    // Any failure while capturing ends the flow and queues a failure message
                    // instead of moving on to naming.
                    if (this.player != null) this.player.close();
                    GameMain.setScreen(GameMain.instance);
                    GameMain.pendingLines.addElement("<pmg>对不起，拍照失败");
                    return;
                }
            }
            if ("确定".equals(command.getLabel())) {
                this.photoName = this.nameField.getString();
                // The field holds at most 16 characters, so only the lower bound is checked here;
                // for example, a three-character name re-prompts with that text kept.
                if (this.photoName.length() < 4) {
                    showNameForm("您输入的名字太短了(4~16字)！！！", this.photoName);
                    return;
                }
                // The first option is preselected, and back rather than give-up is offered on this
                // first visit.
                showNetworkForm("请选择网络连接", 0, false);
                return;
            }
            if ("发送".equals(command.getLabel())) {
                this.networkIndex = this.networkChoice.getSelectedIndex();
                if (this.player != null) this.player.close();
                // The payload is built only on the first send; later sends from the retry form
                // reuse it.
                if (this.uploadPayload == null) {
                    buildPayload();
                }
                if (this.uploadPayload != null) {
                    GameMain.loadingProgress = 60;
                    new Thread(this).start();
                } else {
                    GameMain.loadingProgress = -1;
                    GameMain.pendingLines.addElement("<pmg>准备数据出现错误");
                }
                // Control returns to the main screen at once; the upload thread later reports
                // success or reopens the network form.
                GameMain.setScreen(GameMain.instance);
                return;
            }
            if ("放弃".equals(command.getLabel())) {
                GameMain.loadingProgress = -1;
                GameMain.setScreen(GameMain.instance);
            }
        }
    }

	/**
	 * Shows the 16-character name field, prefilled with initial when one is given, and marks state
	 * 1.
	 */
	private void showNameForm(String title, String initial) {
		this.form = new Form("");
		this.nameField = new TextField(title, "", 16, TextField.ANY);
		if (initial != null) {
			this.nameField.setString(initial);
		}
		this.form.append(this.nameField);
		this.form.addCommand(new Command("确定", Command.OK, 1));
		this.form.addCommand(new Command("返回", Command.BACK, 1));
		this.form.setCommandListener(this);
		GameMain.setScreen(this.form);
		this.formState = 1;
	}

    /**
     * Builds a two-option exclusive choice with only the selected index checked; retry swaps back
     * for give-up, which ends the flow instead of returning to name entry.
     */
    private void showNetworkForm(String title, int selected, boolean retry) {
        this.form = new Form("");
        String[] modes = { "网络A", "网络B" };
        this.networkChoice = new ChoiceGroup(title, Choice.EXCLUSIVE, modes, null);
        for (int i = 0; i < 2; ++i) {
            this.networkChoice.setSelectedIndex(i, i == selected);
        }
        this.form.append(this.networkChoice);
        this.form.addCommand(new Command("发送", Command.OK, 1));
        if (retry) {
            this.form.addCommand(new Command("放弃", Command.BACK, 1));
        } else {
            this.form.addCommand(new Command("返回", Command.BACK, 1));
        }
        this.form.setCommandListener(this);
        GameMain.setScreen(this.form);
        this.formState = 2;
    }

    /**
     * Runs on its own thread, so the outcome is reported by switching screens and queuing lines
     * from here.
     */
    public final void run() {
        HttpConnection conn = null;
        OutputStream out = null;
        try {
            String url = GameMain.getSetting("photo");
            String gateway = PacketStream.gateway();
            String host = null;
            int slash = url.indexOf("/", 8);
            if (slash > 0) {
                host = url.substring(7, slash);
            } else {
                host = url.substring(7);
            }
            // The gateway URL keeps the configured path but uses the gateway's address; if there
            // is no slash after the host, indexOf gives -1, substring throws, and the catch shows
            // the retry form.
            String gatewayUrl = "http://" + gateway + url.substring(url.indexOf("/", 8));
            GameMain.loadingProgress = 60;
            if (this.networkIndex == 0) {
                // first network goes through the gateway, naming the real host in X-Online-Host
                conn = (HttpConnection) Connector.open(gatewayUrl, Connector.READ_WRITE, true);
                conn.setRequestProperty("X-Online-Host", host);
            } else {
                conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            }
            configureRequest(conn);
            // Content-Length carries the full payload size, which is sent below in a single write.
            conn.setRequestProperty("Content-Length", "" + this.uploadPayload.length);
            out = conn.openOutputStream();
            out.write(this.uploadPayload);
            out.close();
            int statusCode = conn.getResponseCode();
            // Only a 2xx status counts as success; for example, 404 or 500 reopens the network
            // form with the same network still selected.
            if (statusCode >= 200 && statusCode < 300) {
                GameMain.setScreen(GameMain.instance);
                GameMain.loadingProgress = -1;
                GameMain.pendingLines.addElement("<pmg>照片发送成功");
            } else {
                showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
            }
            try {
                if (null != out) {
                    out.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (null != conn) {
                    conn.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (null != out) {
                    out.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (null != conn) {
                    conn.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (null != out) {
                    out.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (null != conn) {
                    conn.close();
                }
            } catch (Exception ignore) {
            }
        } catch (Exception ex) {
            // Any exception, from URL parsing through reading the status, lands here and offers a
            // retry with the last network preselected.
            ex.printStackTrace();
            showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
        }
    }

    /**
     * Sets the fixed POST headers shared by both routes; it is called before Content-Length and
     * the body are added.
     */
    private static void configureRequest(HttpConnection conn) throws IOException {
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("accept", "text/plain");
    }

    // layout: user 0x1D password 0x1A name 0x00 length (low, high byte) photo bytes
    private void buildPayload() {
        // Both credentials must be present; if either is missing, uploadPayload stays null and the
        // send path reports an error.
        String username = GameMain.getSetting("usr");
        String password = GameMain.getSetting("pwd");
        if (username == null || password == null) {
            this.uploadPayload = null;
            return;
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        try {
            payload.write(username.getBytes("UTF-8"));
            payload.write(29);
            payload.write(password.getBytes("UTF-8"));
            payload.write(26);
            payload.write(this.photoName.getBytes("UTF-8"));
            payload.write(0);
            // The length takes two bytes, low byte first, so only the low 16 bits are kept; for
            // example, 5000 bytes (0x1388) writes 0x88 then 0x13.
            payload.write(this.photoData.length & 0xFF);
            payload.write((this.photoData.length >> 8) & 0xFF);
            payload.write(this.photoData);
            this.uploadPayload = payload.toByteArray();
        } catch (Exception ex) {
            // An encoding or write failure also leaves the payload null.
            this.uploadPayload = null;
        }
    }

    // stand-in snapshot: a blank (white) 8x8 greyscale baseline JPEG
    private static byte[] snapshot() {
        // Assembles head, then 64 bytes of 0xFF, then tail, so the result holds head.length + 64 +
        // tail.length bytes.
        int[] head = { 0xFF, 0xD8, 0xFF, 0xDB, 0x00, 0x43, 0x00 };
        int[] tail = { 0xFF, 0xC0, 0x00, 0x0B, 0x08, 0x00, 0x08, 0x00, 0x08, 0x01, 0x01, 0x11, 0x00,
                0xFF, 0xC4, 0x00, 0x14, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x03,
                0xFF, 0xC4, 0x00, 0x14, 0x10, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x00,
                0xFF, 0xDA, 0x00, 0x08, 0x01, 0x01, 0x00, 0x00, 0x3F, 0x00, 0x47, 0xFF, 0xD9 };
        byte[] jpeg = new byte[head.length + 64 + tail.length];
        for (int i = 0; i < jpeg.length; i++) {
            // k is the offset into tail; it is negative across the 64 middle bytes, which take
            // 0xFF.
            int k = i - head.length - 64;
            jpeg[i] = (byte) (i < head.length ? head[i] : k < 0 ? 0xFF : tail[k]);
        }
        return jpeg;
    }
}
