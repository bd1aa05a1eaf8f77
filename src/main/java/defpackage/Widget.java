/*
 * Contract for widgets that handle keys and pointer input, paint, and report a type.
 */
package defpackage;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Widget
{
	int handleKey(int keyCode);
	int[] handlePointer( int[] coordinates );
	void paint(Graphics g);
	byte getType(Vector infoLines);
}
