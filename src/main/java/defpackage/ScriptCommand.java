/*
 * ScriptCommand parses one comma-separated script line into a timed command whose opcode decides
 * which fields are filled. It reads its tokens through the shared tokenizer on GameMain.instance.
 * Frame scripts pass through the shared CombatView.scriptCache, a Vector of alternating key and
 * script strings: a line can store a script under a key and later lines can refer to it by the key
 * alone.
 */
package defpackage;

/**
 * 脚本命令类
 */
public final class ScriptCommand {

	public char opcode;

	public int time;

	public int unitId;

	public int extra;

	public String frameScript;

	public String text;

	public String hitText;

	public String numberText;

	public int x;

	public int y;

	public int tileSize;

	public int duration;

	public String label;

	/**
	 * Only the fields that an opcode uses are assigned, so a reused instance keeps values from its
	 * earlier parse in every other field.
	 */
	public final void parse(String commandData, int startTime) {

		// The opcode is the character at index 6, and tokenizing starts at index 8, so characters
		// 0–5 and 7 are not read here.
		opcode = commandData.charAt(6);
		GameMain.instance.setTokens(commandData, 8, ",");
		// The time token is relative, e.g. startTime 100 and token "25" give time 125.
		time = startTime + Integer.parseInt(GameMain.instance.nextToken());
		if (opcode == '0') {
			unitId = Integer.parseInt(GameMain.instance.nextToken());
			hitText = GameMain.instance.nextToken();
			numberText = GameMain.instance.nextToken();
			text = GameMain.instance.nextToken();
			frameScript = GameMain.instance.nextToken();
			extra = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == '1') {
			unitId = Integer.parseInt(GameMain.instance.nextToken());
			extra = Integer.parseInt(GameMain.instance.nextToken());
			text = GameMain.instance.nextToken();
		} else if (opcode == '2') {
			unitId = Integer.parseInt(GameMain.instance.nextToken());
			frameScript = GameMain.instance.nextToken();
			hitText = GameMain.instance.nextToken();
			numberText = GameMain.instance.nextToken();
			text = GameMain.instance.nextToken();
			extra = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == '3') {
			unitId = Integer.parseInt(GameMain.instance.nextToken());
			extra = Integer.parseInt(GameMain.instance.nextToken());
			frameScript = GameMain.instance.nextToken();
			text = GameMain.instance.nextToken();
		} else if (opcode == '4') {
			unitId = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == '5') {
			unitId = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == '6') {
			unitId = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == '7') {
			text = GameMain.instance.nextToken();
			duration = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == '8') {
			// Opcodes '8' and 'e' take everything after the first comma of the whole line as text,
			// so commas inside that text are kept.
			text = commandData.substring(commandData.indexOf(",") + 1);
		} else if (opcode == 'e') {
			text = commandData.substring(commandData.indexOf(",") + 1);
		} else if (opcode == 'a') {
			frameScript = GameMain.instance.nextToken();
			tileSize = Integer.parseInt(GameMain.instance.nextToken());
			unitId = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == 'b') {
			frameScript = GameMain.instance.nextToken();
			// An empty or missing coordinate becomes 33 for x and 39 for y; opcodes 's' and 'x'
			// use the same defaults.
			x = parseOr33(GameMain.instance.nextToken());
			y = parseOr39(GameMain.instance.nextToken());
			unitId = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == 'c') {
			// no arguments
		} else if (opcode == 's') {
			text = GameMain.instance.nextToken();
			x = parseOr33(GameMain.instance.nextToken());
			y = parseOr39(GameMain.instance.nextToken());
		} else if (opcode == 'z') {
			unitId = Integer.parseInt(GameMain.instance.nextToken());
			text = GameMain.instance.nextToken();
			// An empty status text for 'z' becomes the default "正常".
			if(text == null || "".equals(text))
				text = "正常";
		} else if (opcode == 'x') {
			unitId = Integer.parseInt(GameMain.instance.nextToken());
			x = parseOr33(GameMain.instance.nextToken());
			y = parseOr39(GameMain.instance.nextToken());
			duration = Integer.parseInt(GameMain.instance.nextToken());
			label = GameMain.instance.nextToken();
		} else if (opcode == 'r') {
			String number = GameMain.instance.nextToken();
			if(number == null || "".equals(number)) {
				// An empty unit token for 'r' is stored as -1 rather than being parsed.
				unitId = -1;
			} else unitId = Integer.parseInt(number);
			duration = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == 'y') {
			unitId = Integer.parseInt(GameMain.instance.nextToken());
			String data = GameMain.instance.nextToken();
			String kind = GameMain.instance.nextToken();
			// The kind token chooses where the data goes: "m" puts it in numberText, any other
			// value puts it in hitText.
			if(kind.equals("m")) {
				numberText = data;
			} else {
				hitText = data;
			}
			extra = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == 'q') {
			x = Integer.parseInt(GameMain.instance.nextToken());
		} else if (opcode == 'h') {
			unitId = Integer.parseInt(GameMain.instance.nextToken());
			text = GameMain.instance.nextToken();
		}
		
		// Empty strings become null, so callers only need to test for null.
		if ("".equals(hitText)) {
			hitText = null;
		}
		if ("".equals(numberText)) {
			numberText = null;
		}

		// The cache holds key/script pairs; "key\u0015script" stores a script, a bare key looks it up
		if (frameScript != null) {
			int separator;
			int pos;
			if ((separator = frameScript.indexOf(21)) > -1) {
				// At 40 entries (20 pairs) the first pair is dropped before a store; removing
				// index 1 before index 0 keeps the indices valid.
				if (CombatView.scriptCache.size() >= 40) {
					CombatView.scriptCache.removeElementAt(1);
					CombatView.scriptCache.removeElementAt(0);
				}

				boolean found = false;
				// Keys sit at even indices; an existing key has its script replaced in place.
				for (pos = 0; pos < CombatView.scriptCache.size(); pos += 2) {
					if (((String) CombatView.scriptCache.elementAt(pos)).equals(
							frameScript.substring(0, separator))) {
						frameScript = frameScript.substring(separator + 1);
						CombatView.scriptCache.setElementAt(frameScript, pos + 1);
						found = true;
						break;
					}
				}

				if (!found) {
					CombatView.scriptCache.addElement(frameScript.substring(0, separator));
					frameScript = frameScript.substring(separator + 1);
					CombatView.scriptCache.addElement(frameScript);
				}
			} else {
				// A lookup scans pairs from the end, where the most recently used pairs are kept.
				for (pos = CombatView.scriptCache.size() - 2; pos >= 0; pos -= 2) {
					if (frameScript.equals(CombatView.scriptCache.elementAt(pos))) {
						break;
					}
				}

				// Moving a found pair to the end keeps the least recently used pair at the front,
				// which is the pair evicted first.
				if (pos >= 0) {
					// move the found pair to the end of the cache
					String key = (String) CombatView.scriptCache.elementAt(pos);
					frameScript = (String) CombatView.scriptCache.elementAt(pos + 1);
					CombatView.scriptCache.removeElementAt(pos);
					CombatView.scriptCache.removeElementAt(pos);
					CombatView.scriptCache.addElement(key);
					CombatView.scriptCache.addElement(frameScript);
				} else {
					// An unknown key leaves no script for this command.
					frameScript = null;
				}
			}
		}
	}
	
	/**
	 * Returns 33 for null or "", else the parsed value, e.g. "" → 33, "12" → 12.
	 */
	private static int parseOr33(String v) {
		return v == null || "".equals(v) ? 33 : Integer.parseInt(v);
	}
	
	private static int parseOr39(String v) {
		return v == null || "".equals(v) ? 39 : Integer.parseInt(v);
	}
}
