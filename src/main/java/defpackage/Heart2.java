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
		if(uid != null && pwd != null && uid.charAt(0) != 31) {
			adURL += "?u=" + uid + "&p=" + pwd; 
		}
		try {
			platformRequest(adURL);
			notifyDestroyed();
		} catch (ConnectionNotFoundException e) {
			Alert aa = new Alert(""); 
			aa.setTimeout(3000); 
			aa.setString("访问失败"); 
			Display.getDisplay(this).setCurrent(aa); 
			return;
		}
	}

}
