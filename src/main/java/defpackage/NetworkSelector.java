/*
 * Finds a working network mode by trying up to three connection steps in the order held in
 * stepOrder and keeping the first one that succeeds. The constructor resets the UI, builds that
 * order and dispatches the first step. Step 0 queues a login message and starts a PacketStream
 * watched by TimeoutWatcher; steps 1 and 2 pass a user-agent URL to ConnectionHandler. Replies
 * come back through handleServerReply: a cache or finish_getua reply ends the search, while a
 * <jump>timeout reply, like the watcher's timeout, advances attemptIndex. After the third failure
 * showConnectResult falls back to mode 0, and applySetting saves the chosen mode.
 */
package defpackage;

import java.util.Vector;

/**
 * 自动跳转选网 - 依次尝试3种联网方式，采用第一个连通的方式
 */
public final class NetworkSelector {

	/**
	 * Selects the behaviour: 0 reorders the steps by the last network mode, 2 and 3 end with a
	 * result message, and 3 keeps the temporary usr/pwd settings.
	 */
	public static int mode;

	public static long timeoutMillis = 20000L;

	/**
	 * Shared with TimeoutWatcher; clearing it makes the watcher thread return at its next 100 ms
	 * poll.
	 */
	public static volatile boolean active;
	/**
	 * Position in stepOrder, from 0 to 2; it never passes 2 because both advancing paths check it
	 * first.
	 */
	public static volatile int attemptIndex;
	/**
	 * A permutation of the step codes understood by dispatchStep.
	 */
	public static int[] stepOrder = {0, 1, 2};
	/**
	 * Set only by connectProxy, so the watcher measures its timeout from the start of the proxy
	 * step.
	 */
	public static long startTime;
	private static PacketStream packetStream;
	public static boolean connecting;
	/**
	 * Option tag placed inside the next success message; showConnectResult clears it so it is used
	 * once.
	 */
	public static String resultOptions = "";

	/**
	 * 超时监视线程：当前方式超时后切换到下一种联网方式
	 */
	private static class TimeoutWatcher extends Thread {
		public final void run() {
			// Polls every 100 ms until either active is cleared or timeoutMillis has passed since
			// startTime.
			do {
				if (!NetworkSelector.active) {
					return;
				}
				try {
					Thread.sleep(100L);
				} catch (Exception e) {}
			} while (System.currentTimeMillis() - NetworkSelector.startTime <= NetworkSelector.timeoutMillis);
			NetworkSelector.connecting = true;
			// On timeout this moves to the next step, the same way a <jump>timeout reply does;
			// after the third step it reports failure.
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
		GameMain.controller.dialogOpen = false;
		GameMain.controller.pageStack.removeAllElements();
		// 加空消息
		if (mode == 3) {
			GameMain.pendingLines.addElement("<smg>");
		} else {
			// Other modes drop the temporary credentials, so sendLoginState falls back to the
			// stored usr and pwd.
			GameMain.removeTempSetting("usr");
			GameMain.removeTempSetting("pwd");
			GameMain.pendingLines.addElement("<smg>");
		}
		GameMain.loadingProgress = 1;
		attemptIndex = 0;
		active = true;
		if (mode == 2) {
			resultOptions = "(c:[\033userwt]确定)";
		}
		stepOrder = new int[] { 0, 1, 2 };
		// Puts the previously used mode first, for example networkMode 2 gives the order 2, 0, 1.
		if (mode == 0) {
			if (GameMain.networkMode == 1) {
				stepOrder = new int[] { 1, 0, 2 };
			} else if (GameMain.networkMode == 2) {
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
			// Step 1 becomes toWhere 0 and step 2 becomes toWhere 1.
			sendUserAgent(step - 1, 20000);
			return;
		case 2:
			sendUserAgent(step - 1, 20000);
			return;
		}
	}

	private static void connectProxy() {
		GameMain.networkMode = 0;
		startTime = System.currentTimeMillis();
		connecting = false;
		sendLoginState();
		String proxy = GameMain.getSetting("newproxy");
		GameMain.cityId = GameMain.getSetting("listsvr");

		// Keeps the server list from its '#' onward, with the '#' included.
		String serverPath = GameMain.cityId.substring(GameMain.cityId.indexOf("#"));
		if (GameMain.instance.parseTagged(proxy, serverPath)) {
			packetStream = new PacketStream();
			packetStream.start();
			new TimeoutWatcher().start();
		} else {
			// Queues the same reply that handleServerReply treats as a timeout, so the next step
			// runs.
			GameMain.pendingLines.addElement("<jump>timeout");
		}
	}

	/**
	 * 发送客户端UA信息
	 * 
	 * @param toWhere 联网方式序号
	 * @param timeout 超时时间（毫秒）
	 */
	private static void sendUserAgent(int toWhere, int timeout) {
		Vector urls = new Vector();
		String url = GameMain.getSetting("uaurl");
		String version;
		// The ua parameter is added only when the version string is shorter than 30 characters;
		// otherwise the URL is left as it is.
		if ((version = GameMain.buildVersion(null)).length() < 30) {
			url = url + "?ua=" + version;
		} else {
			url = url + "";
		}
		urls.addElement(url);
		new ConnectionHandler(urls, "CLIENTUA", toWhere, timeout);
	}

	/**
	 * 读取服务器端传出的信息，并根据协议相应的做处理；已处理返回1，否则返回0
	 */
	public static int handleServerReply(String reply) {
		if (reply.startsWith("<cach")) {
			// A menu entry for key 9 is replaced as a whole by a fixed menu, whatever the server
			// sent.
			if (reply.startsWith("<cache>9:<menu")) {
				reply = "<cache>9:<menu>|[\u001cchannelSet]|[\u001cfModeSet]|[\u001b<quitgame]";
			}
			int index;
			// Keys start after the 7-character prefix, for example "<cache>9:x" gives key "9" and
			// value "x"; indexOf returns -1 or at least 7, so a reply with no colon takes the else
			// branch.
			if ((index = reply.indexOf(':', 7)) > 0) {
				String key = reply.substring(7, index);
				String value = reply.substring(index + 1);
				// A reply starting with "<cache" is stored permanently; any other letter in that
				// position is stored only temporarily.
				if ('e' == reply.charAt(5)) {
					GameMain.putSetting(key, value);
				} else {
					GameMain.putTempSetting(key, value);
				}
				GameMain.pendingLines.addElement("<setv>");
				GameMain.controller.dialogOpen = false;
				GameMain.controller.pageStack.removeAllElements();
			} else {
				// A prefix with no colon marks success on the current step; clearing active stops
				// the watcher.
				if (mode == 3 || mode == 2) {
					showConnectResult(0);
				} else {
					System.out.println("--------------------------- socket success");
					applySetting(stepOrder[attemptIndex]);
					GameMain.cityId = null;
					GameMain.pendingLines.addElement("<r>finish_getua");
				}
				active = false;
			}
			return 1;
		} else if (reply.startsWith("<r>finish_getua")) {
			if (mode == 3 || mode == 2) {
				showConnectResult(stepOrder[attemptIndex]);
			} else {
				GameMain.cityId = null;
				applySetting(stepOrder[attemptIndex]);
				if (GameMain.cityId != null) {
					String borough = GameMain.getSetting("borough");
					GameMain.mainScreen.applyLine(borough, GameMain.cityId);
				} else if (LoginMenu.loggedIn) {
					String borough = GameMain.getSetting("borough");
					GameMain.pendingLines.addElement(borough);
				} else {
					GameMain.mainScreen.applyLine(GameMain.getSetting("borough"), null);
					// 自动选线
					GameMain.enqueueMessage("\033selectLine" + LoginMenu.lineNo);
				}
			}
			active = false;
			return 1;
		} else if (reply.startsWith("<jump>timeout")) {
			// Advances to the next step, or after the third step reports failure through the
			// default case.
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
		String roleName;
		// roleName is never null after this, so the check below always appends "|", followed by an
		// empty name when there is no suffix.
		if ((roleName = GameMain.loginSuffix) == null)
			roleName = "";
		GameMain.controller.netReady = false;
		GameMain.recentData.removeAllElements();
		GameMain.messages.removeAllElements();
		GameMain.controller.dialogOpen = false;

		String account;
		if ((account = GameMain.getTempSetting("usr")) == null)
			account = GameMain.getSetting("usr");

		String password;
		if ((password = GameMain.getTempSetting("pwd")) == null)
			password = GameMain.getSetting("pwd");

		String clientInfo = GameMain.buildVersion(null) + "." + GameMain.getSetting("setting") + "."
				+ CommandHandler.chatMessages.latestTimestamp;

		// With both credentials present the first line is "account password", otherwise "new"
		// followed by menuKind.
		String loginLine = "new";
		if (account != null && password != null)
			loginLine = "" + account + " " + password + "";
		else
			loginLine = "" + loginLine + " " + LoginMenu.menuKind;

		clientInfo += ",";
		// 用户名非空且与上次记录的用户名或账号不同时追加1，否则追加0
		if (roleName != null && !roleName.equals("")
				&& (!roleName.equals(GameMain.getSetting("lastID")) || account != null && !account.equals(GameMain.getSetting("usr"))))
			clientInfo += "1";
		else
			clientInfo += "0";
		if (!"".equals(roleName)) {
			GameMain.putSetting("lastID", roleName);
			GameMain.putSetting("usr", account);
		}
		if (roleName != null) {
			clientInfo += "|" + roleName;
		}
		loginLine += "\n" + clientInfo;

		// Example result: "a b\nV.1.5,1|r\n60", where 60 is used when no #maps setting exists.
		String mapKeys = GameMain.getSetting("#maps");
		if (mapKeys == null) {
			mapKeys = "60";
		}
		loginLine += "\n" + mapKeys + "";

		GameMain.messages.addElement(loginLine);
		GameMain.sessionId = "";
		GameMain.sessionKey = 0;
		GameMain.loadingProgress = 60;
		GameMain.controller.pageStack.removeAllElements();
	}

	/**
	 * 显示与服务器连接的结果
	 */
	public static void showConnectResult(int netMode) {
		GameMain.controller.dialogOpen = false;
		GameMain.controller.pageStack.removeAllElements();
		// Codes 0, 1 and 2 name the high-speed, normal A and normal B modes; any other code, such
		// as 100 for failure, shows a plain message and falls back to mode 0.
		switch (netMode) {
		case 0:
			GameMain.pendingLines.addElement("<pmg" + resultOptions + "> 联网成功,将您的联网方式设置为\0333高速\033a");
			break;
		case 1:
			GameMain.pendingLines.addElement("<pmg" + resultOptions + "> 联网成功,将您的联网方式设置为\0333普通A\033a");
			break;
		case 2:
			GameMain.pendingLines.addElement("<pmg" + resultOptions + "> 联网成功,将您的联网方式设置为\0333普通B\033a");
			break;
		default:
			GameMain.pendingLines.addElement("<pmg>");
			break;
		}
		if (netMode <= 2) {
			GameMain.networkMode = netMode;
		} else {
			GameMain.networkMode = 0;
		}
		resultOptions = "";
		applySetting(GameMain.networkMode);
	}

	private static void applySetting(int netMode) {
		GameMain.networkMode = netMode;
		// Stored as the "setting" value that sendLoginState sends in the client info.
		GameMain.putSetting("setting", "" + GameMain.networkMode);
		GameMain.saveRecords();
	}
}
