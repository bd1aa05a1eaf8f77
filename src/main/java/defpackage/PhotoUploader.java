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
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

public final class PhotoUploader implements CommandListener, Runnable {

    public Player player;

    public byte[] photoData;

    public String photoName;

    public Form form;

    public TextField nameField;

    public ChoiceGroup networkChoice;

    public int networkIndex;

    public byte formState;

    public byte[] uploadPayload;

    public final void reset() {
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this.form) {
            if ("返回".equals(command.getLabel())) {
                if (this.formState == 2) {
                    showNameForm("请为照片命名(4~16字)", this.photoName);
                    return;
                }
                game.setScreen(game.mainScreen);
                game.timeout = -1;
                return;
            }
            if ("拍照".equals(command.getLabel())) {
                try {
                    showNameForm("请为照片命名(4~16字)", this.photoName);
                    return;
                } catch (Exception ex) {
                    this.player.close();
                    game.setScreen(game.mainScreen);
                    game.messages.addElement("<pmg>对不起，拍照失败");
                    return;
                }
            }
            if ("确定".equals(command.getLabel())) {
                this.photoName = this.nameField.getString();
                if (this.photoName.length() < 4) {
                    showNameForm("您输入的名字太短了(4~16字)！！！", this.photoName);
                    return;
                }
                showNetworkForm("请选择网络连接", 0, false);
                return;
            }
            if ("发送".equals(command.getLabel())) {
                this.networkIndex = this.networkChoice.getSelectedIndex();
                this.player.close();
                if (this.uploadPayload == null) {
                    buildPayload();
                }
                if (this.uploadPayload != null) {
                    game.timeout = 60;
                    new Thread(this).start();
                } else {
                    game.timeout = -1;
                    game.messages.addElement("<pmg>准备数据出现错误");
                }
                game.setScreen(game.mainScreen);
                return;
            }
            if ("放弃".equals(command.getLabel())) {
                game.timeout = -1;
                game.setScreen(game.mainScreen);
            }
        }
    }

	private void showNameForm(String title, String initial) {
		this.form = new Form("");
		this.nameField = new TextField(title, "", 16, 0);
		if (initial != null) {
			this.nameField.setString(initial);
		}
		this.form.append(this.nameField);
		this.form.addCommand(new Command("确定", 4, 1));
		this.form.addCommand(new Command("返回", 2, 1));
		this.form.setCommandListener(this);
		game.setScreen(this.form);
		this.formState = 1;
	}

    private void showNetworkForm(String title, int selected, boolean retry) {
        this.form = new Form("");
        String[] modes = { "网络A", "网络B" };
        this.networkChoice = new ChoiceGroup(title, Choice.EXCLUSIVE, modes, null);
        for (int i = 0; i < 2; ++i) {
            this.networkChoice.setSelectedIndex(i, i == selected);
        }
        this.form.append(this.networkChoice);
        this.form.addCommand(new Command("发送", 4, 1));
        if (retry) {
            this.form.addCommand(new Command("放弃", 2, 1));
        } else {
            this.form.addCommand(new Command("返回", 2, 1));
        }
        this.form.setCommandListener(this);
        game.setScreen(this.form);
        this.formState = 2;
    }

    public final void run() {
        HttpConnection conn = null;
        OutputStream out = null;
        try {
            String url = game.getProperty("photo");
            String directIp = "10.0.0.172";
            String host = null;
            int slash = url.indexOf("/", 8);
            if (slash > 0) {
                host = url.substring(7, slash);
            } else {
                host = url.substring(7);
            }
            String mobileUrl = "http://" + directIp + ":80/" + url.substring(url.indexOf("/", 8));
            game.timeout = 60;
            if (this.networkIndex == 0) {
                // first network goes through the gateway, naming the real host in X-Online-Host
                conn = (HttpConnection) Connector.open(mobileUrl, 3, true);
                conn.setRequestProperty("X-Online-Host", host);
            } else {
                conn = (HttpConnection) Connector.open(url, 3, true);
            }
            configureRequest(conn);
            conn.setRequestProperty("Content-Length", "" + this.uploadPayload.length);
            out = conn.openOutputStream();
            out.write(this.uploadPayload);
            out.close();
            int statusCode = conn.getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                game.setScreen(game.mainScreen);
                game.timeout = -1;
                game.messages.addElement("<pmg>照片发送成功");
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
            ex.printStackTrace();
            showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
        }
    }

    private static void configureRequest(HttpConnection conn) throws IOException {
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("accept", "text/plain");
    }

    // layout: user 0x1D password 0x1A name 0x00 length (low, high byte) photo bytes
    private void buildPayload() {
        String username = game.getProperty("usr");
        String password = game.getProperty("pwd");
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
            payload.write(this.photoData.length & 0xFF);
            payload.write((this.photoData.length >> 8) & 0xFF);
            payload.write(this.photoData);
            this.uploadPayload = payload.toByteArray();
            game.setUploadData(this.uploadPayload);
        } catch (Exception ex) {
            this.uploadPayload = null;
        }
    }
}
