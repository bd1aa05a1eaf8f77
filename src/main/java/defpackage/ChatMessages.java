/*
 * Keeps private-chat conversations in memory, one ScoreBoard per sender holding String[] rows of
 * {time key, text, unread flag}, stores one record per contact in an RMS record store, and turns
 * them into menu and chat-view markup for GameMain.controller. handleCommand dispatches command
 * lines by prefix. Incoming messages go through handleMessage, which calls upsertContact and then
 * saveContact, and refreshes whichever popup state shows. unreadTotal is kept as the sum of every
 * contact's unreadCount by incremental updates, and buildMenu recounts it. The Widget methods draw
 * nothing and handle no input.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class ChatMessages implements Widget
{
	/**
	 * After upsertContact adds a new contact, index 0 is evicted once the size reaches this value,
	 * so the list drops back to 21 entries.
	 */
	public int maxEntries = 22;//联系人数上限，避免记录溢出
	public Vector contacts;//全部联系人数据
	public ScoreBoard currentContact;//当前联系人
	/**
	 * oldestTimestamp starts at 0 and only negative times lower it, so each local reply key made
	 * by decrementing it (0, then -1, then -2) stays below every time seen.
	 */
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
	/**
	 * Sum of unreadCount over contacts. It is adjusted in place on add, read and delete, and
	 * rebuilt from scratch by buildMenu.
	 */
	public int unreadTotal;

	////以下实例仅在当前状态下有效
	private MenuPage messagePanel;
	/**
	 * The conversation page pushed by showMenu. openNextChat and clearCurrent take it off
	 * pageStack.
	 */
	private RichTextList chatView;

	////自定义API

	public ChatMessages()
	{
		// contacts is created before the store is opened, so it is non-null even when loading
		// fails.
		this.loadRecords();
	}

	//Widget接口实现
	public void paint(Graphics g)
	{
	}

	public byte getType(Vector lines)
	{
		return 0;
	}

	public int handleKey(int key)
	{
		return 0;
	}

	public int[] handlePointer(int[] point)
	{
		return null;
	}

	///自定义API

	public byte handleCommand(String line)
	{
		if(line.startsWith("<imshow")) {
			// Phase 2 opens the popup, and it falls back to 0 when there are no contacts to list.
			GameMain.controller.phase= 2;
			if(!this.openNextChat()) GameMain.controller.phase= 0;
			GameMain.loadingProgress= -1;
			return 1;
		}
		else if(line.startsWith("<imold")) {
			return this.handleMessage(line, false);
		}
		else if(line.startsWith("<imAcc ")) {
			int space, k;
			// The search starts after the 7-character "<imAcc " prefix. For "<imAcc bob look"
			// space is 10, the name is "bob", and the key is tested at 11. A line with no second
			// space closes the popup.
			if((space=line.indexOf(" ",7))<0) {
				this.state= 0;
				GameMain.controller.phase= 0;
				return 1;
			}
			else if(line.startsWith("look", space+1)) {//用户选择查看消息菜单项
				this.chatView= new RichTextList();
				this.state= 2;
				GameMain.controller.showMenu(this.chatView, this.buildReplyMenu(line.substring(7,space)), true);
			}
			else if(line.startsWith("info", space+1)) {//查看交友信息
				// The info, photo and fnd branches replace the leading '<' with a fixed prefix and
				// forward the whole command line unchanged.
				line= "~\u0016xx"+line.substring(1);
				GameMain.enqueueMessage(line);
			}
			else if(line.startsWith("photo", space+1)) {//相册
				line= "~\u0016xx"+line.substring(1);
				GameMain.enqueueMessage(line);
			}
			else if(line.startsWith("fnd", space+1)) {//加入好友
				line= "~\u0016xx"+line.substring(1);
				GameMain.enqueueMessage(line);
			}
			else if(line.startsWith("dasel", space+1)) {//用户选择删除消息。
				// The name runs from index 7 to the last space, so "<imAcc bob dasel" gives "bob".
				// If no contact matches, the method falls through to return 1 without changes.
				String sender= line.substring(7, line.lastIndexOf(' '));//发出命令者
				ScoreBoard contact;
				for(k=0; k<this.contacts.size(); k++) {
					contact= (ScoreBoard) this.contacts.elementAt(k);
					if(sender.equals(contact.playerName)) {//删除该联系人的全部消息。
						this.unreadTotal -= contact.unreadCount;
						ChatMessages.deleteContact(contact);
						this.contacts.removeElement(contact);
						this.openNextChat();
						return 1;
					}
				}
			}
			else if(line.startsWith("dall", space+1)) {//用户选择删除全部消息
				// Queues a confirmation popup whose two choices come back as "<imSure1" and
				// "<imSure0".
				GameMain.pendingLines.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]{ok}\u786e\u5b9a|[0]{del}\u53d6\u6d88)>\u4f60\u786e\u5b9e\u8981\u5220\u9664\u001b1\u5168\u90e8\u001ba\u7684\u4fe1\u606f\u5417\uff1f");
			}
			else if(line.startsWith("flist", space+1)) {
				this.state= 0;
				GameMain.enqueueMessage("\u001cxy_flist");
			}
			return 1;
		}
		else if(line.startsWith("<imSure")) {
			// Index 7 is the character just after the 7-character "<imSure". '1' wipes the whole
			// store and the memory list. Any other value reopens the contact list.
			if(line.charAt(7)=='1') {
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
		else if(line.startsWith("<imMsg ")) {
			//"<imMsg "+发信人+返回键
			if(line.charAt(line.length()-1)=='0') {//返回
				// The last character is the button key. When going back while waiting for a reply,
				// only the state resets, and the list is not rebuilt.
				if(this.replyPending)
					this.state= 0;
				else
					this.openNextChat();
			}
			else {//点击回复
				// For "<imMsg bob1", who is "bob". The queued input prompt returns its text as
				// "<im bob say text", which the "<im " branch handles, while state 3 marks the
				// wait.
				String who= line.substring(7, line.length()-1);
				line= "<input(@)(64)(x:\u001b<im "+who+" say )>\u4f60\u8981\u8bf4\u4ec0\u4e48\uff1f(\u7a7a\u8f93\u5165\u8fd4\u56de)";
				GameMain.pendingLines.addElement(line);
				this.state= 3;
			}
			return 1;
		}
		else if(line.startsWith("<im ")) {//"<im "+来者+" say "+内容；
			int sayPos;
			if((sayPos=line.indexOf(" say "))>0) {
				// Checks that some text follows " say ". For "<im bob say hi", sayPos 7 is below
				// 14-5, so the reply is sent. For an empty input "<im bob say ", 7 is not below 7,
				// so nothing is sent.
				if(sayPos < line.length()-5) {
					//直接发送到服务器
					GameMain.enqueueMessage("\u0016xx"+line.substring(1));
					//进行发送者自己的聊天记录处理
					this.oldestTimestamp -= 1;
					String[] row= new String[3];
					row[0]= this.oldestTimestamp+"";
					row[1]= "\u4f60\u56de\u590d\u9053\uff1a"+line.substring(sayPos+5);
					row[2]= "0";//未读标志
					if(this.currentContact!=null) {// an unknown name has no contact to record the reply in
					this.currentContact.rows.addElement(row);
					this.saveContact(this.currentContact);
					}
					GameMain.controller.showMenu(chatView, "<qmsg>"+row[1], true);
				}
				else {
					// Empty input sends nothing and only puts the existing chat view back on
					// pageStack if it has been removed.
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
		// The previous views are removed from pageStack first so that repeated opens do not stack
		// stale panels.
		if(this.chatView!=null) {
			GameMain.controller.pageStack.removeElement(this.chatView);
			this.chatView= null;
		}
		// The list panel is also replaced rather than stacked. Its layout is fixed after creation,
		// so it must follow addOptionPanel.
		if((menu=this.buildMenu())!=null) {
			this.state= 1;
			if(this.messagePanel!=null)
				GameMain.controller.pageStack.removeElement(this.messagePanel);
			this.messagePanel= GameMain.controller.addOptionPanel(menu, true);
			this.messagePanel.x= 8;//Margin
			this.messagePanel.top= 5;//Padding
			// The x margin is taken on both sides, so a 176-pixel screen gives a width of 160.
			this.messagePanel.width= GameMain.screenWidth-this.messagePanel.x*2;
			this.messagePanel.bottom= GameMain.screenHeight-25;
			this.messagePanel.style= 2;
			return true;
		}
		// An empty contact list closes the popup (phase 0) and shows a notice.
		GameMain.controller.phase= 0;
		this.state= 0;
		GameMain.pendingLines.addElement("<smg>{warn}\u76ee\u524d\u6ca1\u6709\u79c1\u804a\u6d88\u606f\u3002");
		return false;
	}

	public void clearCurrent()
	{
		// Both pages leave the stack, but the references are kept, so a later openNextChat still
		// removes chatView.
		if(this.messagePanel!=null)
			GameMain.controller.pageStack.removeElement(this.messagePanel);
		if(this.chatView!=null)
			GameMain.controller.pageStack.removeElement(this.chatView);
		this.state= 0;
	}

	public byte handleMessage(String line, boolean whisperFlag)
	{
		///body:  (im:time gn gv note say);
		String[] fields= new String[7];
		int start, end;
		start= line.indexOf("(im:");//(im:;
		end= line.indexOf("\u001d", line.indexOf("(im:")+1);
		fields[1]= line.substring(start+4, end);//time
		start= end+1;
		end= line.indexOf("\u001d",start);
		fields[2]= line.substring(start, end);//gn
		start= end+1;
		end= line.indexOf("\u001d",start);
		fields[3]= line.substring(start, end);//gv
		start= end+1;
		end= line.indexOf(")",start);
		fields[4]= line.substring(start, end);//note
		start= end+1;
		end= line.indexOf(">",start);
		fields[5]= line.substring(end+1);//say

		//设置是否需要推送
		boolean showInView= this.state==2 && this.currentContact!=null && fields[2].equals(this.currentContact.playerName);
		fields[6]= showInView? "0":"1";
		if(whisperFlag) {//此类消息不显示
			showInView= false;//将无后处理
			fields[6]= "0";
		}

		//更新联系人数据
		ScoreBoard contact;
		// A null result means the sender already has a row with this timestamp. Nothing is saved,
		// but the refresh below still runs.
		if((contact=this.upsertContact(fields))!=null)
			this.saveContact(contact);

		//处理后事
		if(this.state==1)//当前正在显示消息列表
			this.openNextChat();
		else {//正在显示消息详细列表
			if(showInView) {
				GameMain.controller.showMenu(this.chatView, "<qmsg>"+fields[5], true);
			}
		}
		return 1;
	}

	/**
	 * Returns null when there are no contacts, and callers treat that as "nothing to show". Each
	 * call clears currentContact and recounts unreadTotal from the per-contact unreadCount.
	 */
	public String buildMenu()
	{
		int i;
		if(this.contacts.size()==0) return null;
		this.currentContact= null;
		this.unreadTotal= 0;
		StringBuffer sb= new StringBuffer("<menu(x:\u001b<imAcc )(g:X)"
			+"(c:[ look]\u67e5\u770b\u6d88\u606f|[ info]\u4ea4\u53cb\u4fe1\u606f|[ photo]\u001b3\u4ea4\u53cb\u76f8\u518c|[ fnd]\u52a0\u4e3a\u597d\u53cb|[ dasel]\u5220\u9664\u6d88\u606f)>"
			+"{p}\u79c1\u804a\u8bb0\u5f55"
			+"|[ flist]\u597d\u53cb\u5217\u8868|[ dall]\u5168\u90e8\u5220\u9664");
		ScoreBoard contact;
		for(i=0; i< this.contacts.size(); i++) {
			contact= (ScoreBoard) this.contacts.elementAt(i);
			this.unreadTotal += contact.unreadCount;//更新未读消息总数
			sb.append("|[").append(contact.playerName).append("]");
			if(contact.unreadCount>0) {
				sb.append("{nb} ");
				// lastUnreadName ends as the last unread contact in list order.
				this.lastUnreadName= contact.playerName;
			}
			else sb.append("{b} ");
			sb.append(contact.displayName).append("[").append(contact.note).append("](").append(contact.rows.size()).append(")");
			sb.append("\u0018z");
		}
		return sb.toString();
	}

	private String buildReplyMenu(String playerName)//调用此方法的条件(this.state==2)
	{
		ScoreBoard contact;
		String[] row;
		StringBuffer sb= new StringBuffer("<qmsg(x:\u001b<imMsg "+playerName+")"
			+"(c:[1]\u56de\u590d|"
			+"[0]\u8fd4\u56de)>");
		contact= null;
		row= null;
		for(int i=0; i<this.contacts.size(); i++) {
			contact= (ScoreBoard) this.contacts.elementAt(i);
			if(playerName.equals(contact.playerName)) {
				int k;
				//将此条记录的所有消息打印出来
				for(k=0; k<contact.rows.size(); k++) {
					row= (String[]) contact.rows.elementAt(k);
					sb.append(row[1]).append("\u001a");
					// Rows are marked read in memory only. They reach storage only when unreadCount
					// was above zero and triggers the save below.
					if("1".equals(row[2]))
						row[2]= "0";
				}
				// This must come before unreadCount is zeroed, or the total would not drop.
				this.unreadTotal -= contact.unreadCount;//剩余未读消息总数
				//将此条记录的未读消息数量置零，写入磁盘。
				if(contact.unreadCount>0) {
					contact.unreadCount= 0;
					this.saveContact(contact);
				}
				this.currentContact= contact;
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Appends the message to the sender's contact, or creates one with display name and note taken
	 * from this message. Existing contacts keep their first display name and note. It returns null
	 * on a duplicate time key.
	 */
	private ScoreBoard upsertContact(String[] fields)
	{
		int i, k;
		ScoreBoard contact;
		long time;
		String[]row;
		if(this.contacts==null)
			this.contacts= new Vector();
		time= Long.parseLong(fields[1]);
		if(time > this.latestTimestamp)//比收到的最新消息还要新
			this.latestTimestamp= time;
		// Only negative times lower the oldest mark, which keeps local reply keys below them.
		if(time < 0 && this.oldestTimestamp > time)
			this.oldestTimestamp= time;
		for(i=0; i< this.contacts.size(); i++) {
			contact= (ScoreBoard) this.contacts.elementAt(i);
			boolean duplicate= false;
			boolean sameSender= false;
			if(fields[2].equals(contact.playerName)) {
				sameSender= true;
				for(k=0; k< contact.rows.size(); k++) {
					row= (String[]) contact.rows.elementAt(k);
					if(fields[1].equals(row[0])) {
						duplicate= true;
						break;
					}
				}
			}
			if(sameSender) {
				if(duplicate)//时标相同的消息
					return null;
				row= new String[3];
				row[0]= fields[1];
				row[1]= fields[5];
				row[2]= fields[6];
				contact.rows.addElement(row);
				if("1".equals(fields[6])) {
					contact.unreadCount++;
					this.unreadTotal++;
				}
				return contact;
			}
		}
		contact= new ScoreBoard();
		contact.playerName= fields[2];
		contact.rows= new Vector();
		contact.displayName= fields[3];
		contact.note= fields[4];
		row= new String[3];
		row[0]= fields[1];
		row[1]= fields[5];
		row[2]= fields[6];
		contact.rows.addElement(row);
		this.contacts.addElement(contact);
		// The oldest contact, at index 0, is evicted once the list reaches maxEntries, and its
		// stored record is deleted with it.
		if(this.contacts.size() >= this.maxEntries) {
			this.unreadTotal -= ((ScoreBoard) this.contacts.elementAt(0)).unreadCount;
			ChatMessages.deleteContact((ScoreBoard) this.contacts.elementAt(0));
			this.contacts.removeElementAt(0);
		}
		if("1".equals(fields[6])) {//未读消息
			contact.unreadCount= 1;
			this.unreadTotal++;
		}
		return contact;
	}

	private void loadRecords()
	{
		ScoreBoard contact;
		RecordStore store= null;
		RecordEnumeration records= null;
		try {
			this.contacts= new Vector();
			store= RecordStore.openRecordStore("imkdjl02",true);
			// Each record becomes one ScoreBoard with its record id. The oldest and latest marks
			// widen to cover every loaded contact. An exception stops loading and keeps the
			// contacts read so far.
			records= store.enumerateRecords(null, null, false);
			int recID;
			byte []data;
			while(records.hasNextElement()) {//逐条加入展示缓冲
				recID= records.nextRecordId();
				data= store.getRecord(recID);
				contact= new ScoreBoard();
				contact.parseRecords(data, recID);
				if(this.latestTimestamp < contact.newestTime)
					this.latestTimestamp= contact.newestTime;//最新消息时间
				if(this.oldestTimestamp > contact.oldestTime)
					this.oldestTimestamp= contact.oldestTime;//最早消息时间
				this.contacts.addElement(contact);
			}
		}
		catch(Exception e) {
		}
		finally {
			try {
				if(store!=null)
					store.closeRecordStore();
			}
			catch(Exception ex1) {}
			try {
				if(records!=null)
					records.destroy();
			}
			catch(Exception ex1) {}
		}
	}

	/**
	 * 将修改后的对象存盘。
	 * @param contact 不为null时表示只存当前项，其它项保持原样。为null表示删除原来的，将缓存中全部记录写入一个新的存盘记录中。
	 * @return 是否存盘成功
	 */
	private boolean saveContact(ScoreBoard contact)
	{
		RecordStore store= null;
		try {
			byte []data;
			if(contact!=null) {
				store= RecordStore.openRecordStore("imkdjl02",true);
				// Below 2 KB free, a warning is queued, but the write still goes ahead.
				if(store.getSizeAvailable()< 2*1024)
					GameMain.pendingLines.addElement("<pmg(g:X)>\u60a8\u7684\u5b58\u50a8\u7a7a\u95f4\u592a\u5c0f\uff0c\u8bf7\u9a6c\u4e0a\u5220\u9664\u65e0\u7528\u4fe1\u606f\uff0c\u5426\u5219\u5c06\u4e22\u5931\u6700\u65b0\u53d1\u9001\u7ed9\u60a8\u7684\u4fe1\u606f");
				data= contact.toBytes(); //将对象写成数据包
				// loaded means recordId is valid, so the record is updated in place. Otherwise the
				// new id is remembered for later updates and deletes.
				if(contact.loaded)
					store.setRecord(contact.recordId, data, 0, data.length);
				else
					contact.recordId= store.addRecord(data, 0, data.length);
				contact.loaded= true;
			}
			else {//重建存储，写入全部记录
				// Deletes the whole store and writes every contact again, giving each one a new
				// record id.
				RecordStore.deleteRecordStore("imkdjl02");
				store= RecordStore.openRecordStore("imkdjl02",true);
				for(int i=0; i< this.contacts.size(); i++) {//将所有项写入磁盘
					contact= (ScoreBoard) this.contacts.elementAt(i);
					data= contact.toBytes();
					contact.recordId= store.addRecord(data, 0, data.length);
				}
			}
		}
		catch(Exception ex) {
			// A full store queues a notice. Any failure makes the method return false, and callers
			// ignore that result.
			if(ex instanceof RecordStoreFullException)
				GameMain.pendingLines.addElement("<pmg(g:X)>\u624b\u673a\u5b58\u50a8\u5df2\u6ee1\u3002\u8bf7\u5220\u9664\u60a8\u7684\u90e8\u5206\u8bb0\u5f55\uff0c\u4ee5\u4fbf\u7a7a\u51fa\u7a7a\u95f4\u3002");
			return false;
		}
		finally {
			try {
				if(store!=null)
					store.closeRecordStore();
			}
			catch(Exception ex) {}
			try {
				if(store!=null)
					store.closeRecordStore();
			}
			catch(Exception ex) {}
			try {
				if(store!=null)
					store.closeRecordStore();
			}
			catch(Exception ex) {}
		}
		return true;
	}

	/**
	 * null deletes the entire store. A contact never saved (loaded false) has no record, so
	 * nothing is removed. It returns false on any exception.
	 */
	private static boolean deleteContact(ScoreBoard contact)
	{
		RecordStore store= null;
		try {
			if(contact==null)
				RecordStore.deleteRecordStore("imkdjl02");
			else if(contact.loaded) {
				store= RecordStore.openRecordStore("imkdjl02",true);
				store.deleteRecord(contact.recordId);
				store.closeRecordStore();
			}
		}
		catch(Exception ex) {
			return false;
		}
		finally {
			try {
				if(store!=null)
					store.closeRecordStore();
			}
			catch(Exception ex) {}
			try {
				if(store!=null)
					store.closeRecordStore();
			}
			catch(Exception ex) {}
			try {
				if(store!=null)
					store.closeRecordStore();
			}
			catch(Exception ex) {}
		}
		return true;
	}

}
