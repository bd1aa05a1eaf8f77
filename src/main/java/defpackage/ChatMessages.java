package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class ChatMessages implements Widget
{
	public int maxEntries = 22;//联系人数上限，避免记录溢出
	public Vector contacts;//全部联系人数据
	public ScoreBoard currentContact;//当前联系人
	public long oldestTimestamp, latestTimestamp;//收到的最早、最新消息时间 
	public String lastUnreadName;//最后一条未读消息的发送者名称

	////画面状态
	public byte state;
	/*
	0 无浮窗，显示普通画面。
	1 正在显示私聊消息列表框
	2 正在显示聊天窗口
	3 正在等待回复输入
	*/
	public boolean replyPending;//是否正在等待对方回复
	public int unreadTotal;

	////以下实例仅在当前状态下有效
	private MenuPage messagePanel;
	private RichTextList chatView;
	//

	////自定义API

	public ChatMessages()
	{
		this.loadRecords();
	}

	//Widget接口实现
	public void paint(Graphics g)
	{
	}

	public byte getType(Vector objs)
	{
		return 0;
	}

	public int handleKey(int key)
	{
		return 0;
	}

	public int[] handlePointer(int[] pointers)
	{
		return null;
	}

	///自定义API

	public byte handleCommand(String c)
	{
		if(c.startsWith("<imshow")) {
			GameMain.controller.phase= 2;
			if(!this.openNextChat()) GameMain.controller.phase= 0;
			GameMain.loadingProgress= -1;
			return 1;
		}
		else if(c.startsWith("<imold")) {
			return this.handleMessage(c, false);
		}
		else if(c.startsWith("<imAcc ")) {
			int i, k;
			// A command with no action word after the name closes the popup.
			if((i=c.indexOf(" ",7))<0) {
				this.state= 0;
				GameMain.controller.phase= 0;
				return 1;
			}
			else if(c.startsWith("look", i+1)) {//用户选择查看消息菜单项
				this.chatView= new RichTextList();
				this.state= 2;
				String re= this.buildReplyMenu(c.substring(7,i));
				GameMain.controller.showMenu(this.chatView, re, true);
			}
			else if(c.startsWith("info", i+1)) {//查看交友信息
				c= "~\u0016xx"+c.substring(1);
				GameMain.enqueueMessage(c);
			}
			else if(c.startsWith("photo", i+1)) {//相册
				c= "~\u0016xx"+c.substring(1);
				GameMain.enqueueMessage(c);
			}
			else if(c.startsWith("fnd", i+1)) {//加入好友
				c= "~\u0016xx"+c.substring(1);
				GameMain.enqueueMessage(c);
			}
			else if(c.startsWith("dasel", i+1)) {//用户选择删除消息。
				// The sender name sits between the "<imAcc " prefix and the last space, which
				// precedes the action word.
				String soure= c.substring(7, c.lastIndexOf(' '));//发出命令者
				ScoreBoard ss;
				for(k=0; k<this.contacts.size(); k++) {
					ss= (ScoreBoard) this.contacts.elementAt(k);
					if(soure.equals(ss.playerName)) {//删除该联系人的全部消息。
						// Unread messages of the deleted contact are subtracted before the contact
						// is removed, so unreadTotal stays consistent.
						this.unreadTotal -= ss.score;
						ChatMessages.deleteContact(ss);
						this.contacts.removeElement(ss);
						this.openNextChat();
						return 1;
					}
				}
			}
			else if(c.startsWith("dall", i+1)) {//用户选择删除全部消息
				GameMain.pendingLines.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]{ok}\u786e\u5b9a|[0]{del}\u53d6\u6d88)>\u4f60\u786e\u5b9e\u8981\u5220\u9664\u001b1\u5168\u90e8\u001ba\u7684\u4fe1\u606f\u5417\uff1f");
			}
			else if(c.startsWith("flist", i+1)) {
				this.state= 0;
				GameMain.enqueueMessage("\u001cxy_flist");
			}
			return 1;
		}
		else if(c.startsWith("<imSure")) {
			// The confirmation choice is the single character right after "<imSure". '1' deletes
			// everything and any other value returns to the list.
			if(c.charAt(7)=='1') {
				ChatMessages.deleteContact(null);
				this.contacts.removeAllElements();
				GameMain.controller.phase= 0;
				this.state= 0;
				this.unreadTotal= 0;
			}
			else
				this.openNextChat();
			return 1;
		}
		else if(c.startsWith("<imMsg ")) {
			//"<imMsg "+发信人+返回键
			if(c.charAt(c.length()-1)=='0') {//返回
				if(this.replyPending)
					this.state= 0;
				else
					this.openNextChat();
			}
			else {//点击回复
				String who= c.substring(7, c.length()-1);
				c= "<input(@)(64)(x:\u001b<im "+who+" say )>\u4f60\u8981\u8bf4\u4ec0\u4e48\uff1f(\u7a7a\u8f93\u5165\u8fd4\u56de)";
				GameMain.pendingLines.addElement(c);
				this.state= 3;
			}
			return 1;
		}
		else if(c.startsWith("<im ")) {//"<im "+来者+" say "+内容；
			int j;
			if((j=c.indexOf(" say "))>0) {
				// A reply is sent only if text follows " say ". An empty input falls back to
				// showing the existing chat view again.
				if(j < c.length()-5) {
					//直接发送到服务器
					GameMain.enqueueMessage("\u0016xx"+c.substring(1));
					//进行发送者自己的聊天记录处理
					this.oldestTimestamp -= 1;
					// The reply gets a key one below the oldest known timestamp, so each sent line
					// has a distinct negative key. loadRecords restores the minimum, so the count
					// keeps falling across restarts instead of colliding with stored rows.
					String[] ngx= new String[3];
					ngx[0]= this.oldestTimestamp+"";
					ngx[1]= "\u4f60\u56de\u590d\u9053\uff1a"+c.substring(j+5);
					ngx[2]= "0";//未读标志
					//
					if(this.currentContact!=null) {// an unknown name has no contact to record the reply in
					this.currentContact.rows.addElement(ngx);
					this.saveContact(this.currentContact);
					}
					GameMain.controller.showMenu(chatView, "<qmsg>"+ngx[1], true);
				}
				else {
					if(this.chatView==null) return 1;
					if(!GameMain.controller.pageStack.contains(this.chatView))
						GameMain.controller.pageStack.addElement(this.chatView);
				}
				this.state= 2;
			}
			return 1;
		}
		return 0;
	}

	public boolean openNextChat()
	{
		String menu= null;
		// The previous views are removed from History first so that repeated opens do not stack
		// stale panels.
		if(this.chatView!=null) {
			GameMain.controller.pageStack.removeElement(this.chatView);
			this.chatView= null;
		}
		if((menu=this.buildMenu())!=null) {
			this.state= 1;
			if(this.messagePanel!=null)
				GameMain.controller.pageStack.removeElement(this.messagePanel);
			this.messagePanel= GameMain.controller.addOptionPanel(menu, true);
			this.messagePanel.x= 8;//Margin
			this.messagePanel.top= 5;//Padding
			this.messagePanel.width= GameMain.screenWidth-this.messagePanel.x*2;
			this.messagePanel.bottom= GameMain.screenHeight-25;
			this.messagePanel.style= 2;
			return true;
		}
		// An empty contact list closes the popup and shows a notice. The caller's popupMode then
		// reverts to 0.
		GameMain.controller.phase= 0;
		this.state= 0;
		GameMain.pendingLines.addElement("<smg>{warn}\u76ee\u524d\u6ca1\u6709\u79c1\u804a\u6d88\u606f\u3002");
		return false;
	}

	public void clearCurrent()
	{
		if(this.messagePanel!=null)
			GameMain.controller.pageStack.removeElement(this.messagePanel);
		if(this.chatView!=null)
			GameMain.controller.pageStack.removeElement(this.chatView);
		this.state= 0;
	}

	public byte handleMessage(String c, boolean whisperFlag)
	{
		///body:  (im:time gn gv note say);
		String[] one= new String[7];
		int vleft, vright;
		vleft= c.indexOf("(im:");//(im:;
		vright= c.indexOf("\u001d", c.indexOf("(im:")+1);
		one[1]= c.substring(vleft+4, vright);//time
		//
		vleft= vright+1;
		vright= c.indexOf("\u001d",vleft);
		one[2]= c.substring(vleft, vright);//gn
		//
		vleft= vright+1;
		vright= c.indexOf("\u001d",vleft);
		one[3]= c.substring(vleft, vright);//gv
		//
		vleft= vright+1;
		vright= c.indexOf(")",vleft);
		one[4]= c.substring(vleft, vright);//note
		//
		vleft= vright+1;
		vright= c.indexOf(">",vleft);
		one[5]= c.substring(vright+1);//say
		///////

		//设置是否需要推送
		boolean dirty= this.state==2 && this.currentContact!=null && one[2].equals(this.currentContact.playerName);
		one[6]= dirty? "0":"1";
		// These messages are stored as read and are never pushed to the open chat.
		if(whisperFlag) {//此类消息不显示
			dirty= false;//将无后处理
			one[6]= "0";
		}

		//更新联系人数据
		ScoreBoard ce;
		if((ce=this.upsertContact(one))!=null)
			this.saveContact(ce);

		//处理后事
		if(this.state==1)//当前正在显示消息列表
			this.openNextChat();
		else {//正在显示消息详细列表
			if(dirty) {
				GameMain.controller.showMenu(this.chatView, "<qmsg>"+one[5], true);
			}
		}
		return 1;
	}

	/**
	 * Returns null when there are no contacts, and callers treat that as "nothing to show". Each
	 * call clears currentContact and recounts unreadTotal from the per-contact score.
	 */
	public String buildMenu()
	{
		int i;
		if(this.contacts.size()==0) return null;
		this.currentContact= null;
		this.unreadTotal= 0;
		///
		StringBuffer sb= new StringBuffer("<menu(x:\u001b<imAcc )(g:X)"
			+"(c:[ look]\u67e5\u770b\u6d88\u606f|[ info]\u4ea4\u53cb\u4fe1\u606f|[ photo]\u001b3\u4ea4\u53cb\u76f8\u518c|[ fnd]\u52a0\u4e3a\u597d\u53cb|[ dasel]\u5220\u9664\u6d88\u606f)>"
			+"{p}\u79c1\u804a\u8bb0\u5f55"
			+"|[ flist]\u597d\u53cb\u5217\u8868|[ dall]\u5168\u90e8\u5220\u9664");
		//
		ScoreBoard ce;
		for(i=0; i< this.contacts.size(); i++) {
			ce= (ScoreBoard) this.contacts.elementAt(i);
			this.unreadTotal += ce.score;//更新未读消息总数
			sb.append("|[").append(ce.playerName).append("]");
			// Contacts with unread messages get a different style tag, and the last one in list
			// order becomes lastUnreadName.
			if(ce.score>0) {
				sb.append("{nb} ");
				this.lastUnreadName= ce.playerName;
			}
			else sb.append("{b} ");
			//
			sb.append(ce.gameVersion).append("[").append(ce.note).append("](").append(ce.rows.size()).append(")");
			sb.append("\u0018z");
		}
		return sb.toString();
	}

	/**
	 * Returns only the header when the name matches no contact, and currentContact then stays
	 * unchanged.
	 */
	private String buildReplyMenu(String playerName)//调用此方法的条件(this.state==2)
	{
		ScoreBoard contact;
		String[] items;
		StringBuffer sb= new StringBuffer("<qmsg(x:\u001b<imMsg "+playerName+")"
			+"(c:[1]\u56de\u590d|"
			+"[0]\u8fd4\u56de)>");
		//
		contact= null;
		items= null;
		for(int i=0; i<this.contacts.size(); i++) {
			contact= (ScoreBoard) this.contacts.elementAt(i);
			if(playerName.equals(contact.playerName)) {
				int k;
				//将此条记录的所有消息打印出来
				for(k=0; k<contact.rows.size(); k++) {
					items= (String[]) contact.rows.elementAt(k);
					sb.append(items[1]).append("\u001a");
					// Rows are marked read in memory only. They reach storage only when score was
					// above zero and triggers the save below.
					if("1".equals(items[2]))
						items[2]= "0";
				}
				this.unreadTotal -= contact.score;//剩余未读消息总数
				//将此条记录的未读消息数量置零，写入磁盘。
				if(contact.score>0) {
					contact.score= 0;
					this.saveContact(contact);
				}
				this.currentContact= contact;
				break;
			}
		}
		return sb.toString();
	}

	private ScoreBoard upsertContact(String[] one)
	{
		int i, k;
		ScoreBoard ss;
		long ltmp;
		String[]ngx;
		///
		if(this.contacts==null)
			this.contacts= new Vector();
		//
		ltmp= Long.parseLong(one[1]);
		if(ltmp > this.latestTimestamp)//比收到的最新消息还要新
			this.latestTimestamp= ltmp;
		// Only negative timestamps can lower oldestTimestamp, so locally sent replies, which count
		// down from it, never reuse a value that came from the server.
		if(ltmp < 0 && this.oldestTimestamp > ltmp)
			this.oldestTimestamp= ltmp;
		//
		for(i=0; i< this.contacts.size(); i++) {
			ss= (ScoreBoard) this.contacts.elementAt(i);
			boolean find= false;
			boolean find2= false;
			if(one[2].equals(ss.playerName)) {
				find2= true;
				///
				for(k=0; k< ss.rows.size(); k++) {
					ngx= (String[]) ss.rows.elementAt(k);
					// Rows are matched on the timestamp string alone. A message already stored for
					// this sender is a duplicate.
					if(one[1].equals(ngx[0])) {
						find= true;
						break;
					}
				}
			}
			///
			if(find2) {
				if(find)//时标相同的消息
					return null;
				ngx= new String[3];
				ngx[0]= one[1];
				ngx[1]= one[5];
				ngx[2]= one[6];
				ss.rows.addElement(ngx);
				if("1".equals(one[6])) {
					ss.score++;
					this.unreadTotal++;
				}
				return ss;
			}
		}
		ss= new ScoreBoard();
		ss.playerName= one[2];
		ss.rows= new Vector();
		ss.gameVersion= one[3];
		ss.note= one[4];
		ngx= new String[3];
		ngx[0]= one[1];
		ngx[1]= one[5];
		ngx[2]= one[6];
		ss.rows.addElement(ngx);
		//
		this.contacts.addElement(ss);
		// The oldest contact, at index 0, is evicted once the list reaches maxEntries, and its
		// stored record is deleted with it.
		if(this.contacts.size() >= this.maxEntries) {
			this.unreadTotal -= ((ScoreBoard) this.contacts.elementAt(0)).score;
			ChatMessages.deleteContact((ScoreBoard) this.contacts.elementAt(0));
			this.contacts.removeElementAt(0);
		}
		if("1".equals(one[6])) {//未读消息
			ss.score= 1;
			this.unreadTotal++;
		}
		///
		return ss;
	}

	/**
	 * Rebuilds the contact cache and the timestamp bounds from every stored record. Any storage
	 * error leaves whatever was read so far.
	 */
	private void loadRecords()
	{
		ScoreBoard ce;
		RecordStore prs= null;
		RecordEnumeration myRecords= null;
		try {
			this.contacts= new Vector<ScoreBoard>();
			/////
			prs= RecordStore.openRecordStore("imkdjl02",true);
			myRecords= prs.enumerateRecords(null, null, false);
			int recID;
			byte []data;
			while(myRecords.hasNextElement()) {//逐条加入展示缓冲
				recID= myRecords.nextRecordId();
				data= prs.getRecord(recID);
				ce= new ScoreBoard();
				ce.parseRecords(data, recID);
				///
				if(this.latestTimestamp < ce.maxValue)
					this.latestTimestamp= ce.maxValue;//最新消息时间
				if(this.oldestTimestamp > ce.minValue)
					this.oldestTimestamp= ce.minValue;//最早消息时间
				this.contacts.addElement(ce);
			}
			///
		}
		catch(Exception rmse) {
		}
		finally {
			try {
				if(prs!=null)
					prs.closeRecordStore();
			}
			catch(Exception ex1) {}
			try {
				if(myRecords!=null)
					myRecords.destroy();
			}
			catch(Exception ex1) {}
		}
	}

	/**
	 * 将修改后的对象存盘。
	 * @param ce 不为null时表示只存当前项，其它项保持原样。为null表示删除原来的，将缓存中全部记录写入一个新的存盘记录中。
	 * @return 是否存盘成功
	 */
	private boolean saveContact(ScoreBoard ce)
	{
		RecordStore prs= null;
		try {
			byte []data;
			if(ce!=null) {
				prs= RecordStore.openRecordStore("imkdjl02",true);
				// This warning only informs the user. The save still goes ahead and may then fail
				// with RecordStoreFullException.
				if(prs.getSizeAvailable()< 2*1024)
					GameMain.pendingLines.addElement("<pmg(g:X)>\u60a8\u7684\u5b58\u50a8\u7a7a\u95f4\u592a\u5c0f\uff0c\u8bf7\u9a6c\u4e0a\u5220\u9664\u65e0\u7528\u4fe1\u606f\uff0c\u5426\u5219\u5c06\u4e22\u5931\u6700\u65b0\u53d1\u9001\u7ed9\u60a8\u7684\u4fe1\u606f");
				data= ce.toBytes(); //将对象写成数据包
				// loaded means the contact already owns a record id, so it is overwritten in
				// place. Otherwise a new record is added and its id kept for later updates and
				// deletes.
				if(ce.loaded)
					prs.setRecord(ce.sourceId, data, 0, data.length);
				else
					ce.sourceId= prs.addRecord(data, 0, data.length);
				ce.loaded= true;
			}
			else {//重建存储，写入全部记录
				// With a null argument the whole store is dropped and every cached contact is
				// written back as a new record, so all sourceIds are reassigned.
				RecordStore.deleteRecordStore("imkdjl02");
				prs= RecordStore.openRecordStore("imkdjl02",true);
				for(int i=0; i< this.contacts.size(); i++) {//将所有项写入磁盘
					ce= (ScoreBoard) this.contacts.elementAt(i);
					data= ce.toBytes();
					ce.sourceId= prs.addRecord(data, 0, data.length);
				}
			}
		}
		catch(Exception ex) {
			if(ex instanceof RecordStoreFullException)
				GameMain.pendingLines.addElement("<pmg(g:X)>\u624b\u673a\u5b58\u50a8\u5df2\u6ee1\u3002\u8bf7\u5220\u9664\u60a8\u7684\u90e8\u5206\u8bb0\u5f55\uff0c\u4ee5\u4fbf\u7a7a\u51fa\u7a7a\u95f4\u3002");
			return false;
		}
		finally {
			try {
				if(prs!=null)
					prs.closeRecordStore();
			}
			catch(Exception ex) {}
			try {
				if(prs!=null)
					prs.closeRecordStore();
			}
			catch(Exception ex) {}
			try {
				if(prs!=null)
					prs.closeRecordStore();
			}
			catch(Exception ex) {}
		}
		return true;
	}

	private static boolean deleteContact(ScoreBoard ce)
	{
		RecordStore prs= null;
		try {
			if(ce==null)
				RecordStore.deleteRecordStore("imkdjl02");
			else if(ce.loaded) {
				prs= RecordStore.openRecordStore("imkdjl02",true);
				prs.deleteRecord(ce.sourceId);
				prs.closeRecordStore();
			}
		}
		catch(Exception ex) {
			return false;
		}
		finally {
			try {
				if(prs!=null)
					prs.closeRecordStore();
			}
			catch(Exception ex) {}
			try {
				if(prs!=null)
					prs.closeRecordStore();
			}
			catch(Exception ex) {}
			try {
				if(prs!=null)
					prs.closeRecordStore();
			}
			catch(Exception ex) {}
		}
		////end of finally block
		return true;
	}

}
