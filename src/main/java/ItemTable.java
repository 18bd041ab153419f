/*
 * Loads the item records from the "/items" resource into a linked list. On each map entry it pulls
 * the level's grid, labels, actors and trigger node lists out of one shared StageData and caches
 * them. Later queries read that cache: tileAt looks up a tile id and canMove tests a token's
 * footprint against walkable cells, both in 22-pixel cells. Static tables indexed by level or item
 * id give each map's music track and whether an item can be equipped or consumed.
 */
import java.io.DataInputStream;

public final class ItemTable {
	/**
	 * One sound track id per level, played by enterMap. It has 27 entries, matching the 27 given
	 * to StageData.
	 */
	public static final byte[] levelTracks = new byte[]{8, 4, 6, 4, 10, 3, 10, 10, 3, 4, 4, 9, 8, 6, 13, 6, 12, 13, 11, 12, 10, 12, 11, 7, 7, 3, 5};
	/**
	 * Indexed by item id: 1 marks an item that isEquippable accepts. consumeFlags below works the
	 * same way for isConsumable.
	 */
	public static final byte[] equipFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1};
	public static final byte[] consumeFlags = new byte[]{1, 0, 1, 0, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1};
	public StageData world;
	public EntityNode bumpNodes;
	public EntityNode areaNodes;
	public EntityNode actionNodes;
	public EntityNode itemUseNodes;
	public EntityNode firstItem;
	public short[] tintedIds;
	public String[] labels;
	private short mapCols;
	private short mapRows;
	public int pixelWidth;
	public int pixelHeight;
	/**
	 * Both grids are indexed [column][row], as tileAt and canMove read them, and both are replaced
	 * on each enterMap.
	 */
	private short[][] tiles;
	private boolean[][] walkable;

	public ItemTable(GameData data) {
		// Init map
		world = new StageData(data, 27);
		loadItems();
	}

	
	/**
	 * Each record is: an extra byte; a mode byte that picks the argument bytes that follow (0:
	 * argA, 1: argB, 2: both, any other value: none); a text flag, followed by a UTF string unless
	 * the flag is -1; then take and give item bytes and an enabled flag. Any read error is
	 * swallowed, leaving whatever records were already linked.
	 */
	public final void loadItems() {
		// Reads the "/items" resource into a linked list starting at firstItem
		try {
			DataInputStream in = ResourceLoader.openStream("/items");
			short size = in.readShort();
			EntityNode currentItem = firstItem;
			for (int i = 0; i < size; i++) {
				EntityNode newItem = new EntityNode();
				newItem.extra = in.readByte();
				newItem.mode2 = in.readByte();
				switch (newItem.mode2) {
					case 0:
						newItem.argA = in.readByte();
						break;
					case 1:
						newItem.argB = in.readByte();
						break;
					case 2:
						newItem.argA = in.readByte();
						newItem.argB = in.readByte();
						break;
				}
				newItem.textFlag = in.readByte();
				if (newItem.textFlag != -1) {
					newItem.text = in.readUTF();
				}
				newItem.takeItem = in.readByte();
				newItem.giveItem = in.readByte();
				newItem.enabled = in.readBoolean();
				// The first record becomes the head. Later records are appended through
				// currentItem, so the list keeps file order.
				if (firstItem == null) {
					firstItem = newItem;
					currentItem = newItem;
				} else {
					currentItem.next = newItem;
					currentItem = currentItem.next;
				}
			}
			in.close();
		} catch (Exception e) {
		}
	}

	
	public final void enterMap(byte level, GameScene scene, GameData data) {
		// selectLevel must run first, because every world getter below reads the level it
		// selected.
		world.selectLevel(level); //load data to stage data first(level data)
		data.setLevel(level);
		SoundPlayer.play(ItemTable.levelTracks[level], false); //play map theme

		mapCols = world.getWidth();
		mapRows = world.getHeight();
		// Map size in pixels from 22-pixel tiles, e.g. 12 columns give 264.
		pixelWidth = mapCols * 22;
		pixelHeight = mapRows * 22;
		labels = world.getLabels();
		tiles = world.getTileIds();
		walkable = world.getWalkableTiles();

		// Old actors are cleared before the level's tokens are added. A token with a mark saved
		// for this level gets that mode back, so its state survives re-entry.
		scene.clearActors();
		Token[] tokens = world.getCells();
		for (int i = 0; i < tokens.length; i++) {
			if (data.hasMark(level, tokens[i].tag)) {
				tokens[i].setMode(data.getMark(level, tokens[i].tag));
			}
			scene.addActor(tokens[i]);
		}

		tintedIds = world.getTintedIds();
		bumpNodes = world.getBumpNodes();
		areaNodes = world.getAreaNodes();
		actionNodes = world.getActionNodes();
		itemUseNodes = world.getItemUseNodes();
	}

	/**
	 * Returns -1 for any cell outside the map instead of indexing the array.
	 */
	public final short tileAt(int x, int y) {
		if ((x >= 0) && (y >= 0) && (x < mapCols) && (y < mapRows)) {
			return tiles[x][y];
		}
		return -1;
	}

	
	/**
	 * (x, y) is the token's bottom-centre point in pixels. The bounds checks run first so the
	 * walkable lookups stay inside the grid. Then four points are tested: both bottom corners, the
	 * bottom centre and the top centre. Example: maxWidth 10 and hitHeight 12 at (30, 50) test
	 * columns 35/22 = 1, 25/22 = 1 and 30/22 = 1, and rows 50/22 = 2 and 38/22 = 1.
	 */
	public final boolean canMove(Token token, int x, int y) {
		// right
		if ((x + (token.maxWidth >> 1)) / 22 >= mapCols) {
			return false;
		}
		// left
		if (x < token.maxWidth >> 1) {
			return false;
		}
		// bottom
		if (y / 22 >= mapRows) {
			return false;
		}
		// top
		if (y < token.hitHeight) {
			return false;
		}
		// bottom right
		if (!walkable[(x + (token.maxWidth >> 1)) / 22][y / 22]) {
			return false;
		}
		// bottom left
		if (!walkable[(x - (token.maxWidth >> 1)) / 22][y / 22]) {
			return false;
		}
		// bottom centre
		if (!walkable[x / 22][y / 22]) {
			return false;
		}
		// top centre
		if (!walkable[x / 22][(y - token.hitHeight) / 22]) {
			return false;
		}
		return true;
	}

	
	public final boolean isEquippable(int itemId) {
		if (ItemTable.equipFlags[itemId] == 1) {
			return true;
		}
		return false;
	}

	
	public final boolean isConsumable(int itemId) {
		if (ItemTable.consumeFlags[itemId] == 1) {
			return true;
		}
		return false;
	}
}
