// Stand-in for Nokia's UI API: com.nokia.mid.ui.DirectUtils. The DirectGraphics it hands out
// draws mirrored images through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				int transform = Sprite.TRANS_NONE;
				if (manipulation == FLIP_HORIZONTAL) {
					transform = Sprite.TRANS_MIRROR;
				} else if (manipulation == FLIP_VERTICAL) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				}
				graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
						anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}
		};
	}
}
