/*
 * Stand-in for the Nokia UI class com.nokia.mid.ui.FullCanvas, which Nokia phones supply and no
 * package registry serves. It is a plain MIDP 2.0 Canvas that takes the whole screen, with only
 * what GameCanvas uses of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
