/*
 * Shows a lucky roll that scrolls MarkupText items past a highlighted middle row, slows down near
 * the end, then shows a continue prompt. Each paint call both draws and advances the roll by one
 * step, using cursor, stepIndex and stepLimit as shared state. handleKey closes the screen and
 * posts "lucky over" once the roll has stopped, and paint calls it itself after enough idle
 * frames.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LuckyRollScreen implements Widget {   //抽奖滚动
    public MarkupText title;  //标题  多图文本
	public Vector items = new Vector();    //显示的抽奖项目
    public String background;  //背景图片(tou3/tou5/tou7)
    public int stepIndex = 0;  //当前侧滚步数
    public int stepLimit = 1;  //最大侧滚步数
    public int cursor = 1;      //当前显示位置
    public String buttonCode;   //继续按钮的索引
    public SpriteSheet buttonIcon;  //继续按钮
    public int idleFrames = 0;   //闲置帧数统计
    //按下按键  按下5键
    public int handleKey(int key) {
    	// This only closes once the roll has stopped, and key -1000 is ignored here, so that code
    	// never closes the screen.
    	if(cursor >= items.size() - 2 && key != -1000){   //滚动已到末尾且按键不是-1000时关闭
    		GameMain.controller.pageStack.removeElement(this);
    		GameMain.enqueueMessage("lucky over"); 
    	}
	
        // Returns -1000 whether or not the screen closed.
        return -1000;
    }

    public int[] handlePointer(final int[] coords) {
        return null;
    }

    //获取屏幕类型
    public byte getType(final Vector lines) {
        return 0;
    }
  
    //画图   
    public void paint(final Graphics g) {
      	if(cursor >= items.size() - 2){
    		idleFrames++;
    		// 10000/100 is 100 painted frames after the roll stops, after which the screen closes
    		// as if key 100 were pressed.
    		if(idleFrames >= 10000/100){ //自动结束
    			handleKey(100);
    		}
    	}
//  	清屏  填充屏幕为上一页的内容
    	if (background != null) {
            GameMain.instance.drawTiledBackground(g, background, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
        }
        final int y = (GameMain.screenHeight-150)/2;
        //绘制title
        GameMain.instance.drawPanel(g, 5, y, GameMain.screenWidth-10, 29, 1); 
        title.clipWidth = GameMain.screenWidth - 10;
        title.drawText(g, 0xffffff, GameMain.screenWidth/2 - title.lineWidth/2, y + (29 - title.lineHeight)/2, true);
         //绘制 items列表滚动
        GameMain.instance.drawPanel(g, 5, y+30, GameMain.screenWidth - 10, 100, 0);//画边框，黑线
        g.setColor(0xa89168);
    	//画选中区的填充
        g.fillRoundRect(10, y+60, GameMain.screenWidth-21, 30, 5, 5);  
        // Draws rows cursor-1, cursor and cursor+1, 30 pixels apart, so the middle row lands on
        // the filled highlight; items needs at least three entries.
        for(int i = 0; i < 3; i++){
        	MarkupText item = (MarkupText)items.elementAt(cursor+i-1);  //得到绘制的项目
        	if(i == 1){
        		item.shadowEnabled = true;
        	}
        	item.drawText(g, 0, GameMain.screenWidth/2 - item.lineWidth/2, y+30+i*30, false);
        	item.shadowEnabled = false;
        }
        //滚动未结束时推进光标
        if(cursor < items.size()-2){
        	// The roll stops at cursor = size-2, so cursor+1 stays the last valid index.
        	if(cursor < items.size()- 6){  
              //cursor向右移动
        		cursor ++;
        	}else if(stepIndex < stepLimit){  //阶梯状的移动
        		stepIndex++;
        	}else{
        		stepLimit ++;
        		stepIndex = 0;
        		cursor ++;
        	}
        	// Returning here skips the continue prompt while the roll is still moving.
        	return;
        }
        //绘制下部 分的继续
        GameMain.instance.drawPanel(g, 5, y+130, GameMain.screenWidth - 10, GameMain.fontHeight + 6, 0);
        g.setColor(0xd85f7e);
        //底部背景
        g.fillRect(10, y+133, GameMain.screenWidth - 20, GameMain.fontHeight);
        g.setColor(0xffffff);
        g.drawString("按5键继续",GameMain.screenWidth/2, y + 133, Graphics.HCENTER | Graphics.TOP);
        buttonCode = GameMain.getSetting("button"); //获取继续的按钮
        // Falls back to "15" when no button setting is stored.
        if(buttonCode == null || "".equals(buttonCode)){
            buttonCode = "15";
        }
        // The icon is loaded on the first frame after the roll stops and is only drawn from the
        // next frame on.
        if(buttonIcon==null)
        {
            buttonIcon=ButtonFactory.loadEntry(buttonCode);
        }
        else
        {
            buttonIcon.drawFrame(g,GameMain.screenWidth-33,y + 153,0,GameMain.frameCount);
        }
    }

    public LuckyRollScreen() {
    }
}
