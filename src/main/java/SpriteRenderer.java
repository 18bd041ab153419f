/*
 * Loads images by index from a packed resource, or from single PNG files when an entry is missing
 * or empty, caches them, and wraps a Graphics and DirectGraphics pair for drawing. setGraphics
 * must be called before any draw method. Images load lazily on first use through getImage. While
 * keepCache holds, the packed bytes stay in memory so loadTintedImage can recolour a PNG's palette
 * chunk in place, recompute its CRC, decode the result into another slot and then restore the
 * original bytes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {

	public Image[] images;
	private Graphics graphics;
	private DirectGraphics directGraphics;
	/**
	 * When true the packed bytes stay loaded after each image; when false they are freed after
	 * each load and re-read on demand.
	 */
	private boolean keepCache = true;
	private byte[] data;
	private int[] offsets;
	/**
	 * markerPos is the offset of the "PLTE" type field in data, or -1; chunkLength is that chunk's
	 * data length.
	 */
	private int markerPos = -1, chunkLength;
	/**
	 * Saved type, palette and CRC bytes, used to restore the source after tinting.
	 */
	private byte[] chunkCopy;
	private int[] crcTable;
	
	
	public SpriteRenderer(short imageCount) {
		// allocate image array in memory
		this.images = new Image[imageCount];
		// 讀取圖檔中的相關資訊 (offset)
		loadOffsets();
	}
	
	// 取得底層圖檔指示
	private void loadOffsets() {
		try {
			DataInputStream in = null;
			// If the resource can't be opened, offsets stays null and every image loads from its
			// own PNG file.
			if ((in = ResourceLoader.openStream("/image.dat")) != null) {
				// 取得圖片總數
				offsets = new int[in.readInt() + 1];
				// 各圖的起始位置
				for (int i = 0; i < offsets.length; ++i)
					offsets[i] = in.readInt();
				in.close();
			}
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * Uses the packed entry when the index is in range and its size is nonzero; otherwise loads
	 * "/<index>.png", for example "/3.png" for index 3, leaving the slot null on failure.
	 */
	public final void loadImage(final int imageIndex) {
		if (offsets != null &&
				imageIndex < offsets.length - 1 &&
				offsets[imageIndex + 1] - offsets[imageIndex] > 0) {
			loadData();
			images[imageIndex] = Image.createImage(
				data,
				offsets[imageIndex], 
				offsets[imageIndex + 1] - offsets[imageIndex]);
			if (!keepCache)
				data = null;
		} else {
			try {   // load individual
				images[imageIndex] = Image.createImage("/" + imageIndex + ".png");
			} catch (Exception ignored) {
			}
		}
	}
	
	private Image getImage(final int imageIndex) {
		if (images[imageIndex] == null)
			loadImage(imageIndex);
		return images[imageIndex];
	}
	
	public final int getImageWidth(int imageIndex) {
		return getImage(imageIndex).getWidth();
	}

	public final int getImageHeight(int imageIndex) {
		return getImage(imageIndex).getHeight();
	}
	
	public final void setGraphics(Graphics g) {
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
	}
	
	public final void drawImage(int imageIndex, int x, int y) {
		// Anchor 0 is treated as top-left.
		graphics.drawImage(getImage(imageIndex), x, y, 0);
	}

	public final void drawFrame(int imageIndex, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y) {
		setClipRect(clipX, clipY, clipWidth, clipHeight);
		// x and y are relative to the clip origin, so with clip (10,20,16,16) and x=-32 the image
		// is drawn at x=-22 and its columns 32 to 47 show through the window.
		drawImage(imageIndex, clipX + x, clipY + y);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}
	
	public final void setClipRect(int x, int y, int width, int height) {
		// Setting the clip and then intersecting with the same rectangle leaves exactly that
		// rectangle as the clip.
		graphics.setClip(x, y, width, height);
		graphics.clipRect(x, y, width, height);
	}

	public final void resetClip() {
		// 1000 by 1000 serves as a clip larger than the screen.
		graphics.setClip(0, 0, 1000, 1000);
	}
	
	public final void setColorRgb(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}
	
	public final void setColor(int rgb) {
		graphics.setColor(rgb);
	}
	
	public final void drawLine(int x, int y, int xEnd, int yEnd) {
		graphics.drawLine(x, y, xEnd, yEnd);
	}

	public final void translate(int x, int y) {
		graphics.translate(x, y);
	}

	public final void drawPolygon(final int[] x, final int[] y) {
		// Empty or mismatched arrays draw nothing; the closing line joins the last point back to
		// the first.
		if (x.length < 1 || y.length < 1 || x.length != y.length)
			return;
		for (int i = 1; i < x.length; ++i)
			drawLine(x[i - 1], y[i - 1], x[i], y[i]);
		drawLine(x[x.length - 1], y[y.length - 1], x[0], y[0]);
	}

	/**
	 * Transform 0 draws plainly, 1 flips horizontally, 2 flips vertically, others draw nothing;
	 * the clip is lifted during the draw and restored afterwards, so these draws ignore it.
	 */
	public final void drawImageTransformed(int imageIndex, int x, int y, int transform) {
		final int clipX = graphics.getClipX(), 
			clipY = graphics.getClipY(),
			clipWidth = graphics.getClipWidth(),
			clipHeight = graphics.getClipHeight();
		resetClip();
		switch (transform) {
			case 0 :
				drawImage(imageIndex, x, y);
				break;
			case 1 :
				directGraphics.drawImage(getImage(imageIndex), x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
				break;
			case 2 :
				directGraphics.drawImage(getImage(imageIndex), x, y, 0, DirectGraphics.FLIP_VERTICAL);
				break;
			default :
				break;
		}
		setClipRect(clipX, clipY, clipWidth, clipHeight);
	}
	
	public final void updateDataCache(boolean flag) {
		keepCache = flag;
		if (keepCache) {
			// Turning the cache on loads the packed bytes now; turning it off frees them.
			loadData();
		} else {
			data = null;
		}
	}

	/**
	 * Reloads the header as well, then reads everything after it, so offsets index into data
	 * directly.
	 */
	private void loadData() {
		if (data == null) {
			try {
				DataInputStream in = ResourceLoader.openStream("/image.dat");
				offsets = new int[in.readInt() + 1];
				for (int i = 0; i < offsets.length; ++i)
					offsets[i] = in.readInt();
				data = new byte[offsets[offsets.length - 1]];
				in.readFully(data);
				in.close();
			} catch (Exception ignored) {
			}
		}
	}

	public final void loadTintedImage(int source, int target, int pct, int r, int g, int b) {
		this.loadData();
		// source must be a packed entry; its tinted copy goes into images[target], and an empty
		// entry returns with nothing changed.
		final int offset = offsets[source];
		final int size = offsets[source + 1] - offsets[source];
		if (size == 0)
			return;
		findChunk(offset, size);
		tintBlock(pct, r, g, b);
		try {
			images[target] = Image.createImage(data, offset, size);
		} catch (Exception ignored) {
		}
		if (!keepCache) {
			data = null;
		} else {
			// Puts the original palette and CRC back so the source entry decodes unchanged next
			// time.
			System.arraycopy(chunkCopy, 0, data, markerPos, chunkLength + 2 * 4); // CRC and length
		}
		chunkCopy = null;
	}

	private void tintBlock(int pct, int r, int g, int b) {
		if (markerPos == -1)
			return;
		final int rx = r * pct, gx = g * pct, bx = b * pct;
		for (int j = markerPos + 4; j < (chunkLength + markerPos) + 4; j += 3) {
			// Each channel blends towards the target by pct percent: with pct 25, colour 200 and
			// original 100 the result is (100·75 + 200·25)/100 = 125.
			final int rd = ((255 & data[j]) * (100 - pct) + rx) / 100,
					gd = ((255 & data[j + 1]) * (100 - pct) + gx) / 100,
					bd = ((255 & data[j + 2]) * (100 - pct) + bx) / 100;
			data[j] = (rd > 255) ? (byte)255 : (byte)rd;
			data[j + 1] = (gd > 255) ? (byte)255 : (byte)gd;
			data[j + 2] = (bd > 255) ? (byte)255 : (byte)bd;
		}
		// The CRC covers the type field plus the palette data, and is written straight after the
		// data.
		writeCrc(data, markerPos, chunkLength + 4);
	}
	
	private void findChunk(int offset, int size) {
		markerPos = indexOf(data, offset, size, new byte[] {'P', 'L', 'T', 'E'});
		if (markerPos != -1) {
			// The length comes from the four bytes before the type field; length plus 8 covers
			// type, data and CRC.
			chunkLength = ResourceLoader.bytesToInt(data[markerPos - 4], data[markerPos - 3], data[markerPos - 2], data[markerPos - 1]);
			chunkCopy = new byte[chunkLength + 2 * 4]; // CRC and length
			System.arraycopy(data, markerPos, chunkCopy, 0, chunkLength + 2 * 4); 
		}
	}

	/**
	 * CRC-32 with the reflected polynomial 0xEDB88320, as PNG chunks use; the table is built once
	 * on first use, and the register starts at -1 and is inverted at the end.
	 */
	private void writeCrc(byte[] arr, final int offset, final int len) {
		if (crcTable == null) {
			crcTable = new int[256];
			for (int i = 0; i < 256; ++i) {
				int crc = i;
				for (int j = 8; --j >= 0;) {
					if ((crc & 1) != 0) crc = 0xedb88320 ^ (crc >>> 1);
					else crc >>>= 1;
				}
				crcTable[i] = crc;
			}
		}
		int curVal = -1;
		int nLen = len, iPos = offset;
		while (--nLen >= 0) {
			curVal = crcTable[(curVal ^ arr[iPos++]) & 0xff] ^ (curVal >>> 8);
		}
		curVal = ~curVal;
		final byte[] res = ResourceLoader.intToBytes(curVal);
		// CRC 緊接在資料之後 (迴圈結束時 nLen 為 -1)
		System.arraycopy(res, 0, arr, iPos + nLen + 1, 4);
	}

	private int indexOf(byte[] src, final int offset, final int len, byte[] dst) {
		// The limit keeps i+3 inside the searched range; only the first four bytes of dst are
		// compared.
		for (int i = offset, l = len + offset - dst.length; i < l; ++i) {
			if (src[i] == dst[0] && src[i + 1] == dst[1] && src[i + 2] == dst[2] && src[i + 3] == dst[3])
				return i;
		}
		return -1;
	}
	
}
