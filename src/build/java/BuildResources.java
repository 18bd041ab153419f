import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder given as the first argument: /c, /image.dat,
 * /sound.dat, /maps and /items. Art is a flat placeholder colour per image, the fonts are glyph
 * strips drawn from a standard sans-serif font and the sounds are short MIDI tunes. The world
 * is defined below, level by level.
 */
public class BuildResources {

	// Every printable ASCII character, in code order, is the charset of all three fonts.
	static final String CHARSET;
	static {
		StringBuilder chars = new StringBuilder();
		for (char c = 32; c < 127; c++)
			chars.append(c);
		CHARSET = chars.toString();
	}

	// Interface images 99..108: menu arrows, left arrow, pointer, soft-key strip tile and cap,
	// prompt box, status bar, slot cursor, item slot.
	static final short[] UI_WIDTHS = { 9, 9, 5, 5, 10, 4, 120, 176, 20, 20 };
	static final short[] UI_HEIGHTS = { 5, 5, 7, 7, 14, 14, 20, 24, 20, 20 };

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		dir.mkdirs();
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
		byte[] advances = advances(font);
		write(new File(dir, "c"), tables(advances));
		write(new File(dir, "image.dat"), images(font, advances));
		write(new File(dir, "sound.dat"), sounds());
		write(new File(dir, "maps"), maps());
		write(new File(dir, "items"), items());
	}

	static void write(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/** A count, count + 1 offsets from the end of this header, then the records back to back. */
	static byte[] pack(List<byte[]> records) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(records.size());
		int offset = 0;
		out.writeInt(0);
		for (byte[] record : records)
			out.writeInt(offset += record.length);
		for (byte[] record : records)
			out.write(record);
		return bytes.toByteArray();
	}

	// ---- /c ----------------------------------------------------------------------------------

	static byte[] advances(Font font) {
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
		byte[] advances = new byte[CHARSET.length()];
		for (int i = 0; i < advances.length; i++)
			advances[i] = (byte) Math.max(2, metrics.charWidth(CHARSET.charAt(i)));
		return advances;
	}

	static short[] fill(int count, int value) {
		short[] values = new short[count];
		java.util.Arrays.fill(values, (short) value);
		return values;
	}

	// Object types 0..52 are 20x20 (49..52 share images 99..102 with the interface).
	static short[] objectWidths() {
		short[] widths = fill(53, 20);
		for (int type = 49; type <= 52; type++)
			widths[type] = UI_WIDTHS[type - 49];
		return widths;
	}

	static short[] objectHeights() {
		short[] heights = fill(53, 20);
		for (int type = 49; type <= 52; type++)
			heights[type] = UI_HEIGHTS[type - 49];
		return heights;
	}

	static byte[] tables(byte[] advances) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		writeBytes(out, advances);
		writeChars(out, CHARSET);
		writeBytes(out, advances);
		writeChars(out, CHARSET);
		// Hit heights by object type: objects are as tall as their image, actors (53, 54) 4.
		byte[] hitHeights = new byte[62];
		java.util.Arrays.fill(hitHeights, (byte) 20);
		hitHeights[53] = hitHeights[54] = 4;
		writeBytes(out, hitHeights);
		writeShorts(out, fill(18, 16)); // player frames
		writeShorts(out, fill(18, 24));
		writeShorts(out, fill(9, 16)); // actor kind 1
		writeShorts(out, fill(9, 24));
		writeShorts(out, fill(9, 16)); // actor kind 2
		writeShorts(out, fill(9, 24));
		writeShorts(out, fill(7, 20)); // object types 55..61
		writeShorts(out, fill(7, 20));
		writeShorts(out, objectWidths());
		writeShorts(out, objectHeights());
		writeShorts(out, fill(27, 14)); // item icons
		writeShorts(out, fill(27, 14));
		short[] icons = new short[32]; // item bit -> icon
		for (int bit = 0; bit < icons.length; bit++)
			icons[bit] = (short) (bit % 27);
		writeShorts(out, icons);
		writeShorts(out, UI_WIDTHS);
		writeShorts(out, UI_HEIGHTS);
		return bytes.toByteArray();
	}

	static void writeBytes(DataOutputStream out, byte[] values) throws IOException {
		out.writeShort(values.length);
		out.write(values);
	}

	static void writeChars(DataOutputStream out, String values) throws IOException {
		out.writeShort(values.length());
		out.writeChars(values);
	}

	static void writeShorts(DataOutputStream out, short[] values) throws IOException {
		out.writeShort(values.length);
		for (short value : values)
			out.writeShort(value);
	}

	// ---- /image.dat --------------------------------------------------------------------------

	static byte[] images(Font font, byte[] advances) throws IOException {
		List<byte[]> images = new ArrayList<>();
		images.add(fontStrip(font, advances, Color.WHITE));
		images.add(fontStrip(font, advances, Color.WHITE));
		images.add(fontStrip(font, advances, new Color(0xffe060)));
		images.add(flat(100, 40, 0x2050a0)); // intro logo
		images.add(flat(176, 208, 0x102040)); // title background
		images.add(flat(110, 110, 0x60a0e0)); // endings
		images.add(flat(110, 110, 0x8060c0));
		images.add(flat(110, 110, 0x806040));
		images.add(flat(110, 110, 0x802020));
		for (int tile = 1; tile <= 41; tile++) // map tiles: walls brown, water blue, floors grey
			images.add(flat(22, 22, tile == 15 ? 0x704828 : tile >= 12 && tile <= 14 ? 0x2060c0 : 0x909090));
		short[] widths = objectWidths(), heights = objectHeights();
		for (int type = 0; type < 49; type++)
			images.add(flat(widths[type], heights[type], 0xc08040 + type * 0x020406));
		for (int i = 0; i < 10; i++) // interface 99..108
			images.add(flat(UI_WIDTHS[i], UI_HEIGHTS[i], new int[] { 0x14d5d2, 0x14d5d2, 0x14d5d2, 0x14d5d2,
					0x304870, 0x304870, 0x304870, 0x182838, 0xe0c020, 0x506070 }[i]));
		for (int i = 0; i < 18; i++)
			images.add(flat(16, 24, 0xd03030)); // player
		for (int i = 0; i < 9; i++)
			images.add(flat(16, 24, 0x30b040)); // actor kind 1
		for (int i = 0; i < 9; i++)
			images.add(flat(16, 24, 0xa040c0)); // actor kind 2
		for (int i = 0; i < 7; i++)
			images.add(flat(20, 20, 0x806020)); // object types 55..61
		for (int i = 0; i < 27; i++)
			images.add(flat(14, 14, 0xf0e040 - i * 0x040200)); // item icons
		for (int i = 0; i < 9; i++)
			images.add(flat(22, 22, 0xe09050 - i * 0x100800)); // dialog faces
		return pack(images);
	}

	static byte[] fontStrip(Font font, byte[] advances, Color color) throws IOException {
		int width = 0;
		for (byte advance : advances)
			width += advance;
		BufferedImage strip = new BufferedImage(width, 9, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = strip.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		g.setColor(color);
		for (int i = 0, x = 0; i < advances.length; x += advances[i++])
			g.drawString(CHARSET.substring(i, i + 1), x, 7);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(strip, "png", bytes);
		return bytes.toByteArray();
	}

	/** An indexed PNG of one colour, with the PLTE chunk that the game tints. */
	static byte[] flat(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "PLTE", new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
		Deflater deflater = new Deflater();
		deflater.setInput(new byte[(width + 1) * height]); // filter 0 and index 0 on every row
		deflater.finish();
		byte[] buffer = new byte[(width + 1) * height + 64];
		int length = deflater.deflate(buffer);
		byte[] data = new byte[length];
		System.arraycopy(buffer, 0, data, 0, length);
		chunk(out, "IDAT", data);
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		out.writeInt(data.length);
		byte[] typeBytes = type.getBytes("US-ASCII");
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}

	// ---- /sound.dat --------------------------------------------------------------------------

	static byte[] sounds() throws IOException {
		List<byte[]> sounds = new ArrayList<>();
		sounds.add(midi(new int[] { 60, 64, 67, 72, 67, 64 })); // title
		sounds.add(midi(new int[] { 72, 76, 79, 84 })); // good ending
		sounds.add(midi(new int[] { 60, 58, 55, 48 })); // other endings
		for (int theme = 0; theme < 11; theme++) // map themes
			sounds.add(midi(new int[] { 48 + theme, 55 + theme, 52 + theme, 55 + theme }));
		return pack(sounds);
	}

	/**
	 * A type 0 MIDI file playing the notes as quavers, sixteen times over (about 20 seconds), with
	 * the record's type byte 0 before it.
	 */
	static byte[] midi(int[] notes) throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (int i = 0; i < 16 * notes.length; i++)
			track.write(new byte[] { 0, (byte) 0x90, (byte) notes[i % notes.length], 0x50, 0x30, (byte) 0x80,
					(byte) notes[i % notes.length], 0 });
		track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(track.size());
		track.writeTo(out);
		return bytes.toByteArray();
	}

	// ---- /maps and /items --------------------------------------------------------------------

	/** An event node: its kind and place, its gates, its text and its action. */
	static final class Node {
		int type, subType, value = -1, x, y, width, height, flag, item;
		int mode = -1, visitLevel, visitIndex, unvisitLevel, unvisitIndex;
		int mode2 = -1, owns, lacks;
		int textFlag = -1;
		String text;
		int action = -1, visit = -1, take = -1, give = -1, level = -1, tag = -1, state = -1;
		boolean chain;
		int destX, destY, destDir;

		Node(int type, int subType) {
			this.type = type;
			this.subType = subType;
		}

		Node area(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			return this;
		}

		Node visited(int level, int index) {
			mode = mode == 1 ? 2 : 0;
			visitLevel = level;
			visitIndex = index;
			return this;
		}

		Node notVisited(int level, int index) {
			mode = mode == 0 ? 2 : 1;
			unvisitLevel = level;
			unvisitIndex = index;
			return this;
		}

		Node owns(int item) {
			mode2 = mode2 == 1 ? 2 : 0;
			owns = item;
			return this;
		}

		Node lacks(int item) {
			mode2 = mode2 == 0 ? 2 : 1;
			lacks = item;
			return this;
		}

		/** One page: a kind digit (9 for no face), a space and the text. */
		Node say(String page) {
			textFlag = 0;
			text = page;
			return this;
		}

		/** Several pages, each a kind digit, a space and the text. */
		Node pages(String... pages) {
			textFlag = 1;
			text = pages.length + "|" + String.join("|", pages);
			return this;
		}

		/** Action 0: marks visited index visit, takes and gives items and sets a mark. */
		Node act(int visit, int take, int give, int level, int tag, int state, boolean chain) {
			action = 0;
			this.visit = visit;
			this.take = take;
			this.give = give;
			this.level = level;
			this.tag = tag;
			this.state = state;
			this.chain = chain;
			return this;
		}

		/**
		 * Action 1: to a level (or 100..103, the endings) at a position, facing 1 up .. 4 right. The
		 * position is read as two signed bytes, so x and y lie in 0..127.
		 */
		Node move(int level, int x, int y, int dir) {
			action = 1;
			this.level = level;
			destX = x;
			destY = y;
			destDir = dir;
			return this;
		}

		void write(DataOutputStream out) throws IOException {
			out.writeShort(0);
			out.writeByte(type);
			if (type == 0) {
				out.writeByte(value);
			} else {
				out.writeByte(subType);
				if (subType == 0) {
					out.writeByte(value);
				} else {
					out.writeShort(x);
					out.writeShort(y);
					out.writeShort(width);
					out.writeShort(height);
					out.writeByte(flag);
				}
				if (type == 3)
					out.writeByte(item);
			}
			out.writeByte(mode);
			if (mode == 0 || mode == 2) {
				out.writeByte(visitLevel);
				out.writeShort(visitIndex);
			}
			if (mode == 1 || mode == 2) {
				out.writeByte(unvisitLevel);
				out.writeShort(unvisitIndex);
			}
			writeGates(out);
			out.writeByte(action);
			if (action == 0) {
				out.writeShort(visit);
				out.write(new byte[] { (byte) take, (byte) give, (byte) level, (byte) tag, (byte) state });
				out.writeBoolean(chain);
			} else if (action == 1) {
				out.write(new byte[] { (byte) level, (byte) destX, (byte) destY, (byte) destDir });
			}
		}

		void writeGates(DataOutputStream out) throws IOException {
			out.writeByte(mode2);
			if (mode2 == 0 || mode2 == 2)
				out.writeByte(owns);
			if (mode2 == 1 || mode2 == 2)
				out.writeByte(lacks);
			out.writeByte(textFlag);
			if (textFlag != -1)
				out.writeUTF(text);
		}
	}

	/** Bumping the object (or actor) with this tag. */
	static Node bump(int tag) {
		Node node = new Node(0, 0);
		node.value = tag;
		return node;
	}

	/** The action key while facing the object with this tag. */
	static Node key(int tag) {
		Node node = new Node(1, 0);
		node.value = tag;
		return node;
	}

	/** The action key while standing inside the area. */
	static Node keyIn(int x, int y, int width, int height) {
		return new Node(1, 1).area(x, y, width, height);
	}

	/** Stepping into the area. */
	static Node enter(int x, int y, int width, int height) {
		return new Node(2, 1).area(x, y, width, height);
	}

	/** Using an item (key 0) while facing the object with this tag. */
	static Node use(int item, int tag) {
		Node node = new Node(3, 0);
		node.value = tag;
		node.item = item;
		return node;
	}

	/** Tag of no object: nodes with it are only reached by a chain. */
	static final int CHAINED = 60;

	/**
	 * A level: rows of tiles ('#' wall, '.' floor, '~' water), objects and events. The images of
	 * the tiles that it draws are its tinted images, so that each map sets its own palette row.
	 */
	static final class Level {
		String label;
		String[] rows;
		List<int[]> cells = new ArrayList<>();
		List<Node> nodes = new ArrayList<>();

		Level(String label, String... rows) {
			this.label = label;
			this.rows = rows;
		}

		/** An object of the type at x, y (bottom centre); pushable or not. 53 and 54 are actors. */
		Level cell(int x, int y, int type, int tag, boolean pushable) {
			cells.add(new int[] { x, y, type, tag, pushable ? 1 : 0 });
			return this;
		}

		Level node(Node node) {
			nodes.add(node);
			return this;
		}

		byte[] bytes() throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(nodes.size());
			out.writeShort(cells.size());
			out.writeShort(rows[0].length());
			out.writeShort(rows.length);
			out.writeUTF(label);
			List<Short> tinted = new ArrayList<>();
			for (int x = 0; x < rows[0].length(); x++)
				for (int y = 0; y < rows.length; y++) {
					int tile = rows[y].charAt(x) == '#' ? 15 : rows[y].charAt(x) == '~' ? 12 : 1;
					out.writeShort(tile);
					short image = (short) (9 + tile - 1);
					if (!tinted.contains(image))
						tinted.add(image);
				}
			for (int[] cell : cells) {
				for (int i = 0; i < 4; i++)
					out.writeShort(cell[i]);
				out.writeBoolean(cell[4] == 1);
			}
			out.writeShort(tinted.size());
			for (short image : tinted)
				out.writeShort(image);
			for (Node node : nodes)
				node.write(out);
			return bytes.toByteArray();
		}
	}

	static final String[] ROOM = { "########", "#......#", "#......#", "#......#", "#......#", "#......#", "#......#", "########" };

	static Level[] world() {
		Level[] levels = new Level[27];
		for (int i = 0; i < levels.length; i++)
			levels[i] = new Level("room " + i, ROOM);

		// Level 0, where a new game starts at (99,121): up is the door to level 1, left the
		// stranger who hands out six items, right a pushable crate; along the bottom wall the
		// barrier, which the hammer breaks, and behind it the passage to level 7.
		levels[0] = new Level("the apartment", "#############", "#.......#...#", "#.......#...#", "#.......#...#",
				"#.......#...#", "#.......#...#", "#.......#...#", "#.......#...#", "#.......#...#", "#~~.........#",
				"#############")
				.cell(99, 43, 1, 6, false) // door
				.cell(55, 121, 2, 4, false) // stranger
				.cell(143, 121, 0, 1, true) // crate
				.cell(187, 219, 3, 5, false) // barrier
				.cell(55, 77, 53, 2, false) // actor of kind 1
				.cell(143, 55, 54, 3, false) // actor of kind 2
				.node(bump(6).move(1, 88, 110, 1))
				.node(key(4).notVisited(0, 3)
						.pages("0 hello. you look lost, and your way is long. take these things with you, all of them. the prism, the letter, the clip, the wire, the coins and the hammer will each serve you somewhere.",
								"1 the barrier to the east breaks with a hammer. select it with * and # and press 0 facing the barrier.",
								"9 the two figures in the room start to move.")
						.act(3, -1, 5, -1, -1, -1, true))
				.node(key(CHAINED).act(-1, -1, 8, -1, -1, -1, true))
				.node(key(CHAINED).act(-1, -1, 9, -1, -1, -1, true))
				.node(key(CHAINED).act(-1, -1, 16, -1, -1, -1, true))
				.node(key(CHAINED).act(-1, -1, 21, -1, -1, -1, true))
				.node(key(CHAINED).act(-1, -1, 17, 0, 2, 1, true))
				.node(key(CHAINED).act(-1, -1, -1, 0, 3, 1, false))
				.node(bump(2).notVisited(0, 5).say("0 the green figure bumps into you and mumbles.").act(5, -1, -1, -1, -1, -1, false))
				.node(bump(3).notVisited(0, 6).say("2 the purple figure bumps into you and stares.").act(6, -1, -1, -1, -1, -1, false))
				.node(enter(66, 150, 66, 70).visited(0, 3).notVisited(0, 4)
						.say("9 the floor creaks. somebody has been here before you.").act(4, -1, -1, -1, -1, -1, false))
				.node(keyIn(22, 120, 44, 70).owns(5).say("3 the prism shows the room the other way round.").act(-1, -1, -1, -1, -1, -1, false))
				.node(use(17, 5).say("0 you break the barrier with the hammer.").act(7, 17, -1, 0, 5, 3, false))
				.node(enter(200, 22, 63, 210).move(7, 88, 110, 1));

		levels[1] = new Level("the street", ROOM).cell(88, 153, 1, 1, false).node(bump(1).move(0, 99, 77, 2));

		levels[7] = new Level("the mirror hall", ROOM).cell(44, 43, 1, 1, false).cell(132, 43, 1, 2, false)
				.cell(88, 153, 1, 3, false)
				.node(bump(1).move(26, 77, 120, 1))
				.node(bump(2).move(19, 88, 110, 1))
				.node(bump(3).move(0, 121, 121, 2));

		levels[19] = new Level("the prism room", ROOM).cell(88, 65, 4, 1, false).cell(88, 153, 1, 2, false)
				.node(key(1).say("9 the prism flashes.").act(2, -1, -1, -1, -1, -1, false))
				.node(bump(2).move(7, 121, 76, 2));

		// Level 26: four pedestals, each to one ending; three of them flash.
		levels[26] = new Level("the queen's chamber", "#########", "#.......#", "#.......#", "#.......#",
				"#.......#", "#.......#", "#.......#", "#########")
				.cell(33, 66, 4, 1, false).cell(77, 66, 4, 2, false).cell(121, 66, 4, 3, false)
				.cell(165, 66, 4, 4, false).cell(99, 153, 1, 5, false)
				.node(key(1).say("9 you face the queen and win.").act(14, -1, -1, -1, -1, -1, true))
				.node(key(CHAINED).move(101, 0, 0, 0))
				.node(key(2).say("9 the queen falls, and the prisms break.").act(17, -1, -1, -1, -1, -1, true))
				.node(key(CHAINED).move(102, 0, 0, 0))
				.node(key(3).say("9 the guards take you away.").act(18, -1, -1, -1, -1, -1, true))
				.node(key(CHAINED).move(103, 0, 0, 0))
				.node(key(4).say("9 the queen laughs.").act(-1, -1, -1, -1, -1, -1, true))
				.node(key(CHAINED).move(100, 0, 0, 0))
				.node(bump(5).move(7, 44, 76, 2));
		return levels;
	}

	static byte[] maps() throws IOException {
		List<byte[]> records = new ArrayList<>();
		for (Level level : world())
			records.add(level.bytes());
		return pack(records);
	}

	/** The descriptions that key 0 shows for the items that the world gives. */
	static byte[] items() throws IOException {
		String[][] items = { { "5", "a small prism. light bends through it." },
				{ "8", "a letter from ken: meet me at the mirror." }, { "9", "a news clip about people who vanished." },
				{ "16", "a length of copper wire." }, { "21", "a few coins." }, { "17", "a heavy hammer." } };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(items.length);
		for (String[] item : items) {
			out.writeByte(Integer.parseInt(item[0]));
			Node node = new Node(0, 0).say("9 " + item[1]);
			node.writeGates(out);
			out.write(new byte[] { -1, -1 });
			out.writeBoolean(false);
		}
		return bytes.toByteArray();
	}
}
