/*
 * Holds per-level map data loaded lazily from "/maps": tile ids and walkability, placed objects,
 * wrapped title lines, tinted image ids and the four event-node lists. selectLevel sets
 * currentLevel and loads that level once; every getter then reads the current level's slot. Object
 * modes come from gameData marks when present, so stored state overrides the defaults set here.
 */
import java.io.DataInputStream;

public final class StageData {

	public GameData gameData;
	public int currentLevel;
	/**
	 * loadLevel catches its own errors, so a level is marked loaded even if reading stopped
	 * partway.
	 */
	private boolean[] loaded;
	private Token[][] cells;		// 關卡物件
    public EntityNode[] bumpNodes, areaNodes, actionNodes, itemUseNodes;
	private String[][] labels; // 關卡標籤
	private short[][][] tileIds; // 瓦片物件 ID
	private boolean[][][] walkableTiles; // 瓦片是否可走
	private short[] widths; // 關卡瓦片寬
	private short[] heights; // 關卡瓦片高
	private short[][] tintedIds; // 關卡染色圖片 ID 列表
	
	private boolean walkableByTile[];
	
	public StageData(GameData gameData, int maxLevel) {
		this.gameData = gameData;
		loaded = new boolean[maxLevel];
		cells = new Token[maxLevel][];
		bumpNodes = new EntityNode[maxLevel];
		areaNodes = new EntityNode[maxLevel];
		actionNodes = new EntityNode[maxLevel];
		itemUseNodes = new EntityNode[maxLevel];
		labels = new String[maxLevel][];
		tileIds = new short[maxLevel][][];
		walkableTiles = new boolean[maxLevel][][];
		widths = new short[maxLevel];
		heights = new short[maxLevel];
		tintedIds = new short[maxLevel][];
		walkableByTile=new boolean[62];
		// 瓦片通行表：每個整數提供 31 個位元，位元為 0 者表示可走
		int tileBits[]=new int[]{997855,1203765248};
		// Two ints of 31 bits fill the 62 entries; bits are taken from the lowest upwards while
		// the index counts down, so int i's lowest bit sets entry i*31+30 and its bit 30 sets
		// entry i*31; an even value means walkable.
		for(int i=0,bitix=30;i<tileBits.length;i++){
			for(int bit=bitix;bit>=0;bit--){
				walkableByTile[i*31+bit]=tileBits[i]%2==0;
				tileBits[i]>>=1;
			}
		}
	}
	
	public final void selectLevel(int level) {
		currentLevel = level;
		if (!loaded[level]) {
			loadLevel(level);
			loaded[level] = true;
		}
	}
	
	// 讀取關卡資訊
	private void loadLevel(int level) {
		try {
			
			DataInputStream in = ResourceLoader.openStream("/maps");
			
			// read offsets
			int len=in.readInt()+1;
			int[] offsets = new int[len];
			for (int i = 0; i < offsets.length; ++i) offsets[i] = in.readInt();
			
			// offsets[level] 是該關卡資料頭;先跳過前面資料
			in.skip(offsets[level]);
			
			// read object count
			short enemyCount = in.readShort(); // 事件節點數量
			short cellCount = in.readShort(); // 讀取關卡物件數量
			
			widths[level] = in.readShort(); // 存放關卡瓦片寬
			heights[level] = in.readShort(); // 存放關卡瓦片高
			// The title is wrapped to a width of 166 with the title font.
			labels[level] = GameData.titleFont.wrap(in.readUTF().toCharArray(), 166); // 儲存關卡標籤
			
			// read tiles
			tileIds[level] = new short[widths[level]][heights[level]];
			walkableTiles[level] = new boolean[widths[level]][heights[level]];
			for (int i = 0; i < widths[level]; ++i) {
				for (int j = 0; j < heights[level]; ++j) {
					tileIds[level][i][j] = in.readShort();
					
					//tileId==0 不可走，否則查通行表
					walkableTiles[level][i][j] = tileIds [level][i][j] == 0 ? false : walkableByTile[tileIds[level][i][j] - 1];
				}
			}
			
			// read cells
			cells[level] = new Token[cellCount]; // 初始化放置 cellCount個物件
			for (int i = 0; i < cellCount; ++i) {
				short x = in.readShort();
				short y = in.readShort();
				short type = in.readShort();
				short tag = in.readShort();
				
				boolean active = in.readBoolean();
				// Types below 53 use image 50+type; the pairs 7/8, 9/10, 25/26 and 35/36 get a
				// second frame from their partner, so type 9 shows images 59 then 60 and type 10
				// shows 60 then 59.
				if (type < 53) {
					// 成對的物件帶有兩個影格
					switch (type) {
					case 7:
					case 9:
					case 25:
					case 35:
						cells[level][i] = new Token((byte) 2);
						cells[level][i].setFrame(0, (short) (50 + type), GameData.objectWidths[type], GameData.objectHeights[type]);						
						cells[level][i].setFrame(1, (short) (50 + type + 1), GameData.objectWidths[type + 1], GameData.objectHeights[type + 1]);
						
						break;
					case 8:
					case 10:
					case 26:
					case 36:
						cells[level][i] = new Token((byte) 2);
						cells[level][i].setFrame(0, (short) (50 + type), GameData.objectWidths[type], GameData.objectHeights[type]);						
						cells[level][i].setFrame(1, (short) (50 + type - 1), GameData.objectWidths[type - 1], GameData.objectHeights[type - 1]);
						
						break;
					default:
						cells[level][i] = new Token((byte) 1);
						cells[level][i].setFrame(0, (short) (50 + type), GameData.objectWidths[type], GameData.objectHeights[type]);						
						
						break;
					}
					// Both members of a pair share one frame delay; single-frame objects get 1.
					switch (type) {
					case 7:
					case 8:
						cells[level][i].frameDelay = 4;
						break;
					case 9:
					case 10:
						cells[level][i].frameDelay = 10;
						break;
					case 25:
					case 26:
						cells[level][i].frameDelay = 4;
						break;
					case 35:
					case 36:
						cells[level][i].frameDelay = 10;
						break;
					default:
						cells[level][i].frameDelay = 1;
						break;
					}
					
				} else {
					// Types 53 and 54 become Actors; higher types use image 145+(type-55) and the
					// extra size tables, so type 57 uses image 147 and index 2.
					switch (type) {
					case 53:
						cells[level][i] = Actor.create((short) 1);
						break;
					case 54:
						cells[level][i] = Actor.create((short) 2);
						break;
					default:
						cells[level][i] = new Token((byte) 1);
						cells[level][i].setFrame(0, (short) (145 + type - 55), GameData.extraObjectWidths[type - 55], GameData.extraObjectHeights[type - 55]);
						break;
					}
				}

				// Hit heights are indexed by the raw type for every object.
				cells[level][i].hitHeight = GameData.hitHeights[type];
				
				cells[level][i].setPosition(x, y);
				cells[level][i].tag = tag;
				cells[level][i].pushable = active;
				
				// 已有標記則套用標記的模式
				if (gameData.hasMark(level, tag)) {
					cells[level][i].setMode(gameData.getMark(level, tag));
				}else {
					// 這些類型在沒有標記時預設為模式 1 並記下標記
					if (type == 21 || type == 22
							|| type == 49 || type == 50
							|| type == 51 || type == 52) {
						cells[level][i].setMode(1);
						gameData.setMark(level, tag, (byte) 1);
					}
				}
			}
			
			// A count followed by that many image ids.
			tintedIds[level] = new short[in.readShort()];
			for (int i = 0; i < tintedIds[level].length; ++i){
				tintedIds[level][i] = in.readShort();
			}
			
			// 讀取事件節點
			EntityNode.readNodes(this, enemyCount, in);
			
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 取得該關卡的 cells[currentLevel]
	public final Token[] getCells() {
		// Each getter returns the stored array or list head itself, so changes made by callers
		// persist in the level data.
		return cells[currentLevel];
	}
	
	// 取得該關卡的 bumpNodes[currentLevel] 
	public final EntityNode getBumpNodes() {
		return bumpNodes[currentLevel];
	}
	
	// 取得該關卡的 areaNodes[currentLevel] 
	public final EntityNode getAreaNodes() {
		return areaNodes[currentLevel];
	}
	
	public final EntityNode getActionNodes() {
		return actionNodes[currentLevel];
	}
	
	public final EntityNode getItemUseNodes() {
		return itemUseNodes[currentLevel];
	}
	
	public final String[] getLabels() {
		return labels[currentLevel];
	}
	
	public final short[][] getTileIds() {
		return tileIds[currentLevel];
	}
	
	public final boolean[][] getWalkableTiles() {
		return walkableTiles[currentLevel];
	}
	
	public final short getWidth() {
		return widths[currentLevel];
	}
	
	public final short getHeight() {
		return heights[currentLevel];
	}
	
	public final short[] getTintedIds() {
		return tintedIds[currentLevel];
	}
}
