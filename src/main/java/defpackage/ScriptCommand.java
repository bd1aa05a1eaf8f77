package defpackage;

/**
 * 脚本命令类
 */
public final class ScriptCommand {

	public char opcode;

	public int time;

	public int value;

	public int extra;

	public String textA;

	public String textB;

	public String textC;

	public String textD;

	public int x;

	public int y;

	public int count;

	public int level;

	public String label;

	public final void parse(String commandData, int startTime) {

		opcode = commandData.charAt(6);
		GameMain.instance.setTokens(commandData, 8, ",");
		time = startTime + (int) Integer.parseInt(GameMain.instance.nextToken());
		if (opcode == '0') {
			value = Integer.parseInt(GameMain.instance.nextToken());
			textC = GameMain.instance.nextToken();
			textD = GameMain.instance.nextToken();
			textB = GameMain.instance.nextToken();
			textA = GameMain.instance.nextToken();
			extra = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == '1') {
			value = Integer.parseInt(GameMain.instance.nextToken());
			extra = Integer.parseInt(GameMain.instance.nextToken());
			textB = GameMain.instance.nextToken();
		} else if (opcode == '2') {
			value = Integer.parseInt(GameMain.instance.nextToken());
			textA = GameMain.instance.nextToken();
			textC = GameMain.instance.nextToken();
			textD = GameMain.instance.nextToken();
			textB = GameMain.instance.nextToken();
			extra = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == '3') {
			value = Integer.parseInt(GameMain.instance.nextToken());
			extra = Integer.parseInt(GameMain.instance.nextToken());
			textA = GameMain.instance.nextToken();
			textB = GameMain.instance.nextToken();
		} else if (opcode == '4') {
			value = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == '5') {
			value = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == '6') {
			value = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == '7') {
			textB = GameMain.instance.nextToken();
			level = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == '8') {
			textB = commandData.substring(commandData.indexOf(",") + 1);
		} else if (opcode == 'e') {
			textB = commandData.substring(commandData.indexOf(",") + 1);
		} else if (opcode == 'a') {
			textA = GameMain.instance.nextToken();
			count = Integer.parseInt(GameMain.instance.nextToken());
			value = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == 'b') {
			textA = GameMain.instance.nextToken();
			x = parseOr33(GameMain.instance.nextToken());
			y = parseOr39(GameMain.instance.nextToken());
			value = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == 'c') {
			// no arguments
		} else if (opcode == 's') {
			textB = GameMain.instance.nextToken();
			x = parseOr33(GameMain.instance.nextToken());
			y = parseOr39(GameMain.instance.nextToken());
		} else if (opcode == 'z') {
			value = Integer.parseInt(GameMain.instance.nextToken());
			textB = GameMain.instance.nextToken();
			if(textB == null || "".equals(textB))
				textB = "正常";
		} else if (opcode == 'x') {
			value = Integer.parseInt(GameMain.instance.nextToken());
			x = parseOr33(GameMain.instance.nextToken());
			y = parseOr39(GameMain.instance.nextToken());
			level = Integer.parseInt(GameMain.instance.nextToken());
			label = GameMain.instance.nextToken();
		} else if (opcode == 'r') {
			String number = GameMain.instance.nextToken();
			if(number == null || "".equals(number)) {
				value = -1;
			} else value = Integer.parseInt(number);
			level = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == 'y') {
			value = Integer.parseInt(GameMain.instance.nextToken());
			String data = GameMain.instance.nextToken();
			String flag = GameMain.instance.nextToken();
			if(flag.equals("m")) {
				textD = data;
			} else {
				textC = data;
			}
			extra = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == 'q') {
			x = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == 'h') {
			value = Integer.parseInt(GameMain.instance.nextToken());
			textB = GameMain.instance.nextToken();
		}
		
		if ("".equals(textC)) {
			textC = null;
		}
		if ("".equals(textD)) {
			textD = null;
		}

		// The queue holds key/value pairs; "key\u0015value" stores a value, a bare key looks it up
		if (textA != null) {
			int queue;
			int pos;
			if ((queue = textA.indexOf(21)) > -1) {
				if (CombatView.commandQueue.size() >= 40) {
					CombatView.commandQueue.removeElementAt(1);
					CombatView.commandQueue.removeElementAt(0);
				}

				boolean found = false;
				for (pos = 0; pos < CombatView.commandQueue.size(); pos += 2) {
					if (((String) CombatView.commandQueue.elementAt(pos)).equals(
							textA.substring(0, queue))) {
						textA = textA.substring(queue + 1);
						CombatView.commandQueue.setElementAt(textA, pos + 1);
						found = true;
						break;
					}
				}

				if (!found) {
					CombatView.commandQueue.addElement(textA.substring(0, queue));
					textA = textA.substring(queue + 1);
					CombatView.commandQueue.addElement(textA);
				}
			} else {
				for (pos = CombatView.commandQueue.size() - 2; pos >= 0; pos -= 2) {
					if (textA.equals((String) CombatView.commandQueue.elementAt(pos))) {
						break;
					}
				}

				if (pos >= 0) {
					// move the found pair to the end of the queue
					String animation = (String) CombatView.commandQueue.elementAt(pos);
					textA = (String) CombatView.commandQueue.elementAt(pos + 1);
					CombatView.commandQueue.removeElementAt(pos);
					CombatView.commandQueue.removeElementAt(pos);
					CombatView.commandQueue.addElement(animation);
					CombatView.commandQueue.addElement(textA);
				} else {
					textA = null;
				}
			}
		}
	}
	
	private static int parseOr33(String v) {
		return v == null || "".equals(v) ? 33 : Integer.parseInt(v);
	}
	
	private static int parseOr39(String v) {
		return v == null || "".equals(v) ? 39 : Integer.parseInt(v);
	}
}
