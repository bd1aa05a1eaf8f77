package defpackage;

import java.util.Vector;

/**
 * 自动跳转选网 - 依次尝试3种联网方式，采用第一个连通的方式
 */
public final class NetworkSelector {

	public static int mode;

	public static long timeoutMillis = 20000L;

	public static boolean active;
	public static int attemptIndex;
	public static int[] stepOrder = {0, 1, 2};
	public static long startTime;
	private static PacketReceiver packetStream;
	public static boolean connecting;
	public static String lastMessage;

	/**
	 * 超时监视线程：当前方式超时后切换到下一种联网方式
	 */
	private static class TimeoutWatcher extends Thread {
		public final void run() {
			do {
				if (!NetworkSelector.active) {
					return;
				}
				try {
					Thread.sleep(100L);
				} catch (Exception e) {}
			} while (System.currentTimeMillis() - NetworkSelector.startTime <= NetworkSelector.timeoutMillis);
			NetworkSelector.connecting = true;
			if (NetworkSelector.attemptIndex < 2) {
				NetworkSelector.attemptIndex++;
				NetworkSelector.dispatchStep(NetworkSelector.stepOrder[NetworkSelector.attemptIndex]);
				return;
			}
			NetworkSelector.showConnectResult(100);
			NetworkSelector.active = false;
		}
	}

	public NetworkSelector() {
		GameMain.commandHandler.missionPending = false;
		GameMain.commandHandler.pageStack.removeAllElements();
		// 加空消息
		if (mode == 3) {
			GameMain.messages.addElement("");
		} else {
			GameMain.addField("");
			GameMain.addField("");
			GameMain.messages.addElement("");
		}
		GameMain.frameTicks = 1;
		attemptIndex = 0;
		active = true;
		if (mode == 2) {
			lastMessage = "(c:[userwt]确定)";
		}
		if (mode == 0) {
			if (GameMain.netSetting == 1) {
				stepOrder = new int[] { 1, 0, 2 };
			} else if (GameMain.netSetting == 2) {
				stepOrder = new int[] { 2, 0, 1 };
			}
		}
		dispatchStep(stepOrder[attemptIndex]);
	}

	public static void dispatchStep(int step) {
		switch (step) {
		case 0:
			connectProxy();
			return;
		case 1:
			sendUserAgent(step - 1, 20000);
			return;
		case 2:
			sendUserAgent(step - 1, 20000);
			return;
		}
	}

	private static void connectProxy() {
		GameMain.netSetting = 0;
		startTime = System.currentTimeMillis();
		connecting = false;
		sendLoginState();
		String proxy = GameMain.readSetting("newproxy");
		GameMain.serverList = GameMain.readSetting("listsvr");

		String serverPath = GameMain.serverList.substring(GameMain.serverList.indexOf("#"));
		if (GameMain.network.connect(proxy, serverPath)) {
			packetStream = new PacketReceiver();
			packetStream.start();
			new TimeoutWatcher().start();
		}
	}

	/**
	 * 发送客户端UA信息
	 * 
	 * @param toWhere 联网方式序号
	 * @param timeout 超时时间（毫秒）
	 */
	private static void sendUserAgent(int toWhere, int timeout) {
		Vector dataVector = new Vector();
		String s = "";
		String serverPath;
		if ((serverPath = GameMain.getLocalId(null)).length() < 30) {
			s = s + "" + serverPath;
		} else {
			s = s + "";
		}
		dataVector.addElement(s);
		new ConnectionHandler(dataVector, "CLIENTUA", toWhere, timeout);
	}

	/**
	 * 读取服务器端传出的信息，并根据协议相应的做处理；已处理返回1，否则返回0
	 */
	public static int handleServerReply(String reply) {
		if (reply.startsWith("<cach")) {
			if (reply.startsWith("<cache>9:<menu")) {
				reply = "";
			}
			int index;
			if ((index = reply.indexOf(':', 7)) > 0) {
				String key = reply.substring(7, index);
				String value = reply.substring(index + 1);
				if ('e' == reply.charAt(5)) {
					GameMain.putSetting(key, value);
				} else {
					GameMain.storeValue(key, value);
				}
				GameMain.messages.addElement("<setv>");
				GameMain.commandHandler.missionPending = false;
				GameMain.commandHandler.pageStack.removeAllElements();
			} else {
				if (mode == 3 || mode == 2) {
					showConnectResult(0);
				} else {
					System.out.println("--------------------------- socket success");
					applySetting(stepOrder[attemptIndex]);
					GameMain.serverList = null;
					GameMain.messages.addElement("<r>finish_getua");
				}
				active = false;
			}
			return 1;
		} else if (reply.startsWith("<r>finish_getua")) {
			if (mode == 3 || mode == 2) {
				showConnectResult(stepOrder[attemptIndex]);
			} else {
				GameMain.serverList = null;
				applySetting(stepOrder[attemptIndex]);
				if (GameMain.serverList != null) {
					String formatData = GameMain.readSetting("borough");
					GameMain.loginMenu.applyLine(formatData, GameMain.serverList);
				} else if (LoginMenu.loggedIn) {
					String formatData = GameMain.readSetting("borough");
					GameMain.messages.addElement(formatData);
				} else {
					GameMain.loginMenu.applyLine(GameMain.readSetting("borough"), null);
					// 自动选线
					GameMain.sendCommand("\033selectLine" + (LoginMenu.lineNo + 1));
				}
			}
			active = false;
			return 1;
		} else if (reply.startsWith("<jump>timeout")) {
			if (attemptIndex < 2) {
				attemptIndex++;
				dispatchStep(stepOrder[attemptIndex]);
			} else {
				showConnectResult(100);
				active = false;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * 组装登录信息并加入发送队列
	 */
	private static void sendLoginState() {
		String pName;
		if ((pName = GameMain.playerName) == null)
			pName = "";
		GameMain.commandHandler.channelActive = false;
		GameMain.menuItems.removeAllElements();
		GameMain.sendQueue.removeAllElements();
		GameMain.commandHandler.missionPending = false;

		String userKey;
		if ((userKey = GameMain.readOptional("")) == null)
			userKey = GameMain.readSetting("");

		String userCode;
		if ((userCode = GameMain.readOptional("")) == null)
			userCode = GameMain.readSetting("");

		String localId = GameMain.getLocalId(null) + "." + GameMain.readSetting("") + ""
				+ CommandHandler.gameState.version;

		String sendData = "new";
		if (userKey != null && userCode != null)
			sendData = "" + userKey + "" + userCode + "";
		else
			sendData = "" + sendData + " " + LoginMenu.menuKind;

		localId += "";
		// 用户名非空且与上次记录的用户名或账号不同时追加1，否则追加0
		if (pName != null && !pName.equals("")
				&& (!pName.equals(GameMain.readSetting("lastID")) || !userKey.equals(GameMain.readSetting(""))))
			localId += "1";
		else
			localId += "0";
		if (!"".equals(pName)) {
			GameMain.putSetting("lastID", pName);
			GameMain.putSetting("", userKey);
		}
		if (pName != null) {
			localId += "|" + pName;
		}
		sendData += "\n" + localId;

		String keyItem = GameMain.readSetting("#maps");
		if (keyItem == null) {
			keyItem = "60";
		}
		sendData += "" + keyItem + "";

		GameMain.sendQueue.addElement(sendData);
		GameMain.pendingText = "";
		GameMain.frameCount = 0;
		GameMain.frameTicks = 60;
		GameMain.commandHandler.pageStack.removeAllElements();
	}

	/**
	 * 显示与服务器连接的结果
	 */
	public static void showConnectResult(int netMode) {
		GameMain.commandHandler.missionPending = false;
		GameMain.commandHandler.pageStack.removeAllElements();
		switch (netMode) {
		case 0:
			GameMain.messages.addElement("" + lastMessage + "> 联网成功,将您的联网方式设置为\0333高速\033a");
			break;
		case 1:
			GameMain.messages.addElement("" + lastMessage + "> 联网成功,将您的联网方式设置为\0333普通A\033a");
			break;
		case 2:
			GameMain.messages.addElement("" + lastMessage + "> 联网成功,将您的联网方式设置为\0333普通B\033a");
			break;
		default:
			GameMain.messages.addElement("");
			break;
		}
		if (netMode <= 2) {
			GameMain.netSetting = netMode;
		} else {
			GameMain.netSetting = 0;
		}
		lastMessage = "";
		applySetting(GameMain.netSetting);
	}

	private static void applySetting(int netMode) {
		GameMain.netSetting = netMode;
		GameMain.putSetting("setting", "" + GameMain.netSetting);
		GameMain.flushSettings();
	}
}
