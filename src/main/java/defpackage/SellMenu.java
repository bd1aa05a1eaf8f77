package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SellMenu implements Widget {
	private MenuPage menuPage;

	public String sellPrefix;

	public String sellCommand;
	// The sell command to be sent.

	public String menuParam;

	public int[] itemIds;

	public int[] itemCounts;

	public int selectedKindCount = 0;
	// Number of selected item kinds.

	public final byte handleCommand(String command) {
		if (command.startsWith("sellsure")) {
			GameMain.enqueueMessage(sellCommand);
			GameMain.controller.sellPanel = null;
			return 1;
		} else if (command.startsWith("sellback")) {
			if (!GameMain.controller.pageStack.contains(menuPage)) {
				GameMain.controller.pageStack.addElement(menuPage);
			}
			return 1;
		} else if (command.startsWith("sells ")) {
			if (command.equals("sells ?")) {
				GameMain.controller.pageStack.removeElement(menuPage);
				GameMain.controller.sellPanel = null;
				return 1;
			}
			
			char option = command.charAt(command.length() - 1);
			int sepIdx = command.lastIndexOf(' ');
			int itemId = Integer.parseInt(command.substring(6, sepIdx));
			
			if (option == 'a') { // set to all
				if (selectedKindCount >= 40) {
					if (!GameMain.controller.pageStack.contains(menuPage)) {
						GameMain.controller.pageStack.addElement(menuPage);
					}
					
					GameMain.pendingLines.addElement("<pmg>一次不能选择40种以上的物品。");
					return 1;
				}
				
				setItemCount(itemId, -1);
			}
			else if (option == 'n') { // set to a custom number
				if (selectedKindCount >= 40) {
					if (!GameMain.controller.pageStack.contains(menuPage)) {
						GameMain.controller.pageStack.addElement(menuPage);
					}
					
					GameMain.pendingLines.addElement("<pmg>一次不能选择40种以上的物品。");
					return 1;
				}
				
				GameMain.pendingLines.addElement("<input(num)(x:\u001bselln " + itemId + " )>请输入数量：");
			}
			else if (option == 'x') { // set to 0
				setItemCount(itemId, 0);
			}
			else if (option == 'o') { // finish the selection
				confirmSale();
			}
			return 1;
		} else if (command.startsWith("selln ")) {
			int sepIdx = command.lastIndexOf(' ');
			int itemId = Integer.parseInt(command.substring(6, sepIdx));
			int count = 0;
			if (sepIdx < command.length() - 1) {
				count = Integer.parseInt(command.substring(sepIdx + 1));
			}
			
			setItemCount(itemId, count);
			return 1;
		} else {
			return (byte) (command.startsWith("sell") ? 1 : 0);
		}
	}

	/**
	 * Prepare this sell menu for the given markup text.
	 * 
	 * @param markupText
	 *            menu markup text.
	 */
	public final void openMenu(String markupText) {
		// read the (x:...) command prefix from the header parameters
		int headerEnd = markupText.indexOf(">");
		int idx = 5;
		while (idx > 0 && idx < headerEnd) {
			if (markupText.startsWith("(x:", idx)) {
				sellPrefix = markupText.substring(idx + 3, markupText.indexOf(')', idx));
			}
			idx = markupText.indexOf(")", idx) + 1;
		}
		
		markupText = "<menu(x:\u001bsells )" + menuParam +
			"(c:[ a]卖出全部|[ n]卖出若干|[ x]取消卖出|[ o]结束选择)" +
			">" + markupText.substring(headerEnd + 1);

		menuPage = GameMain.controller.addOptionPanel(markupText, true);

		// each row gets a selection icon after its number and keeps its item id
		int itemCount = menuPage.entries.size() - menuPage.headerCount;
		itemIds = new int[itemCount];
		itemCounts = new int[itemCount];
		
		boolean haveNumber = false;
		for (int i = 0; i < itemCount; i++) {
			MarkupText item = (MarkupText) menuPage.entries
					.elementAt(menuPage.headerCount + i);
			
			int dotIdx = item.renderedText.indexOf('.');
			dotIdx++;
			item.renderedText = item.renderedText.substring(0, dotIdx)
					+ "\t" + "\u0001" + "94" + "\t"
					+ item.renderedText.substring(dotIdx) + "\u0018z";
			
			item.lineWidth += 16;
			itemIds[i] = Integer.parseInt(item.sourceText);
		}
		
		if (sellPrefix == null) {
			sellPrefix = "sell ";
		}
	}

	/**
	 * Set the count for the specified item id in the menu.
	 * 
	 * @param id
	 *            item id.
	 * @param count
	 *            count for the item.
	 */
	private void setItemCount(int id, int count) {
		for (int i = 0; i < itemIds.length; i++) {
			if (id == itemIds[i]) {
				if (itemCounts[i] != 0 && count == 0) {
					selectedKindCount--;
				} else if (itemCounts[i] == 0 && count != 0) {
					selectedKindCount++;
				}

				itemCounts[i] = count;
				MarkupText item = (MarkupText) menuPage.entries
						.elementAt(menuPage.headerCount + i);
				StringBuffer sb = new StringBuffer(item.renderedText);
				int dotIdx = item.renderedText.indexOf('.');
				sb.setCharAt(dotIdx + 3, count != 0? '3' : '9');
				item.renderedText = sb.toString();
				break;
			}
		}

		if (!GameMain.controller.pageStack.contains(menuPage)) {
			GameMain.controller.pageStack.addElement(menuPage);
		}
	}

	/**
	 * Confirm selling of the selected items.
	 */
	private void confirmSale() {
		StringBuffer msg = new StringBuffer("<pmg(c:[\u001bsellsure]{ok}确定|[\u001bsellback]{del}返回)>您要卖出以下物品:");
		msg.append('\u001a');
		int sepIdx;
		StringBuffer sb = new StringBuffer(sellPrefix);
		boolean hasItem = false;

		for (int i = 0; i < itemIds.length; i++) {
			if (itemCounts[i] == 0) {
				continue;
			}

			// Append displayed item name, up to the first 0x18 or
			// otherwise the whole item line.
			MarkupText item = (MarkupText) menuPage.entries
					.elementAt(menuPage.headerCount + i);
			if ((sepIdx = item.renderedText.indexOf(0x18)) > 0) {
				msg.append(item.renderedText.substring(0, sepIdx));
			} else {
				msg.append(item.renderedText);
			}

			msg.append(" ");
			if (itemCounts[i] < 0) {
				msg.append("全部");
			} else {
				msg.append(itemCounts[i]);
			}
			msg.append('\u001a');
			
			sb.append(itemIds[i]);
			sb.append(",").append(itemCounts[i]);
			sb.append(";");
			hasItem = true;
		}

		if (!hasItem) {
			msg.delete(0, msg.length());
			msg.append("<pmg(c:[\u001bsellback]{ok}确定|[\u001bsellback]{del}返回)>您选择物品的数量为0,请重新选择");
		}
		GameMain.pendingLines.addElement(msg.toString());
		sb.deleteCharAt(sb.length() - 1);
		sellCommand = sb.toString();
	}

	public final byte getType(Vector lines) {
		return 0;
	}

	public final void paint(Graphics g) {
	}
	
	public final int handleKey(int keyCode) {
		return keyCode;
	}

	public final int[] handlePointer(int[] point) {
		return null;
	}
}
