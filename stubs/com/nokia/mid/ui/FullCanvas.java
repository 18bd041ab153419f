// Stand-in for Nokia's UI API: com.nokia.mid.ui.FullCanvas, a canvas that takes the whole screen.
// It is a MIDP 2.0 Canvas in full-screen mode, so the soft keys reach keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
