// Stand-in for Nokia's UI API: com.nokia.mid.ui.DirectGraphics, the mirrored image drawing that
// SpriteRenderer calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	public static final int FLIP_HORIZONTAL = 1;
	public static final int FLIP_VERTICAL = 2;

	public void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
