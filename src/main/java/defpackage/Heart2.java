/*
 * Heart2 is a second MIDlet that loads the saved records, reads the stored "usr" and "pwd"
 * settings, and opens a fixed web address through the platform; when both settings exist it adds
 * them as encoded query values. If the request fails it shows a three-second alert and stays open.
 */
package defpackage;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart2 extends MIDlet{

	public void destroyApp(boolean unconditional)throws MIDletStateChangeException {
	}
	public void pauseApp(){
	}
	public void startApp() throws MIDletStateChangeException{
		GameMain.loadRecords();
		String uid = GameMain.getSetting("usr");
		String pwd = GameMain.getSetting("pwd");
		String adURL = "http://dl.portal.example/ad/fwdkd.jsp";
		// The login is added only when both settings are present and the first character of uid is
		// not code 31.
		if(uid != null && pwd != null && uid.charAt(0) != 31) {
			adURL += "?u=" + encode(uid) + "&p=" + encode(pwd); 
		}
		try {
			// On success the MIDlet closes at once; the platform handles the opened address.
			platformRequest(adURL);
			notifyDestroyed();
		} catch (ConnectionNotFoundException e) {
			Alert alert = new Alert(""); 
			alert.setTimeout(3000); 
			alert.setString("访问失败"); 
			Display.getDisplay(this).setCurrent(alert); 
			return;
		}
	}

	// percent-encodes a query value (UTF-8), keeping only the unreserved characters
	private static String encode(String value) {
		StringBuffer out = new StringBuffer();
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			bytes = value.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xFF;
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '~') {
				out.append((char) c);
			} else {
				// Each other byte becomes two uppercase hex digits, e.g. a space (0x20) gives
				// "%20" and byte 0xE4 gives c>>4 = 14 → 'E' and c&15 = 4 → '4', so "%E4".
				out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return out.toString();
	}
}
