/*
 * Decodes a level's event records from a binary stream into EntityNode objects and links them into
 * singly linked lists, one list per event type per level, stored in StageData. Each record is a
 * fixed sequence of tagged sections: a type with its trigger shape, a parameter mode, a second
 * argument mode, optional text and an action block. Each tag byte decides which fields follow, so
 * the read order must match the data exactly. readNodes picks the level slot from
 * stageData.currentLevel, so the caller must set it before calling.
 */
import java.io.DataInputStream;

public final class EntityNode {
	/**
	 * Link to the following node of the same type and level; null marks the tail.
	 */
	public EntityNode next;
	
	public byte  type;
	public byte  subType;
	public byte value;
	public short x;
	public short y;
	public short width;
	public short height;
	public byte flag;
	public byte extra;
	public byte mode;
	public byte paramByte;	    // mode 0/2
	public short paramShort;    // mode 0/2
	public byte paramByte2;     // mode 1/2
	public short paramShort2;   // mode 1/2
	public byte mode2;
	public byte argA; 		
	public byte argB; 			// mode 1/2
	public byte textFlag;
	public String text;
	public byte actionType;
	public short shortA; 
	public byte takeItem;
	public byte giveItem;
	public byte targetLevel;	
	public byte targetTag;			// mode 0
	public byte targetState;			// mode 0
	public boolean enabled; 	// mode 0
	public short destX;		// mode 1
	public short destY;		// mode 1
	public byte destDir;	// mode 1
	
	/**
	 * Walks from root to the tail on every call, so appending n nodes to one list costs O(n²)
	 * steps; root must be non-null, and the caller guarantees this by installing the first node as
	 * head.
	 */
	private static void appendNode(EntityNode root, EntityNode child) {
		EntityNode last = root;
		while (last.next != null) last = last.next;
		last.next = child;
	}
	
	// 讀取關卡事件節點，依類型串接到 StageData 的各列表
	public static final void readNodes(StageData stageData, final short countLeft, DataInputStream in) {
		// Any exception, such as an EOFException on truncated data, ends the whole loop silently;
		// nodes already linked stay, and the node being read is dropped.
		try {
			for (int i = 0; i < countLeft; ++i) {
				final EntityNode node = new EntityNode();
				// Two bytes at the start of each record are consumed and discarded.
				in.readShort();
				node.type = in.readByte();
				// A type outside 0 to 3 reads no trigger fields but still reads the remaining
				// sections, so the stream stays aligned; such a node is never linked into any
				// list.
				switch (node.type) {
	                case TYPE_BUMP:	// 0
						node.value = in.readByte(); 
						break;
	                case TYPE_ACTION:	// 1
	                case TYPE_AREA:	// 2
						node.subType = in.readByte(); 
						// A subType other than tag or area reads nothing further for the trigger.
						switch (node.subType) {
	                        case SUB_TYPE_TAG:
								node.value = in.readByte();
	                            break;
	                        case SUB_TYPE_AREA:
	                            node.x = in.readShort();
								node.y = in.readShort();
								node.width = in.readShort();
								node.height = in.readShort();
								node.flag = in.readByte();
	                            break;
	                    }
	                    break;
	                case TYPE_ITEM_USE:	// 3
						node.subType = in.readByte();
						switch (node.subType) {
	                        case SUB_TYPE_TAG:
								node.value = in.readByte();
	                            break;
	                        case SUB_TYPE_AREA:
	                            node.x = in.readShort();
								node.y = in.readShort();
								node.width = in.readShort();
								node.height = in.readShort();
								node.flag = in.readByte();
	                            break;
	                    }
	                    // Only item-use records carry this extra byte after their trigger.
	                    node.extra = in.readByte();
	                    break;
	            }
				node.mode = in.readByte();	
				// Mode 0 fills the first byte/short pair, mode 1 the second, mode 2 both in that
				// order; any other value reads nothing.
				switch (node.mode) {
	                case PARAM_MODE_0:
						node.paramByte = in.readByte(); 
						node.paramShort = in.readShort();
	                    break;
	                case PARAM_MODE_1:
						node.paramByte2 = in.readByte(); 
						node.paramShort2 = in.readShort();
	                    break;
	                case PARAM_MODE_2:
						node.paramByte = in.readByte();
						node.paramShort = in.readShort();	
						node.paramByte2 = in.readByte();
						node.paramShort2 = in.readShort();
	                    break;
	            }
				node.mode2 = in.readByte();
				// Same scheme as the parameter mode: 0 reads argA, 1 reads argB, 2 reads both,
				// others read nothing.
				switch (node.mode2) {	            
	                case 0:
						node.argA = in.readByte(); 
	                    break;
	                case 1:
						node.argB = in.readByte();
	                    break;
	                case 2:
						node.argA = in.readByte();
						node.argB = in.readByte();
	                    break;
	            }
				node.textFlag = in.readByte();
				// Text is present unless the flag is -1; readUTF consumes a two-byte length prefix
				// followed by modified UTF-8.
				if (node.textFlag != -1) node.text = in.readUTF();
				node.actionType = in.readByte();	
				// Action 0 reads seven fields ending with the enabled boolean; action 1 reads a
				// target level and three destination bytes; other values read nothing.
				switch (node.actionType) {	            
	                case 0:
						node.shortA = in.readShort();
						node.takeItem = in.readByte();
						node.giveItem = in.readByte();
						node.targetLevel = in.readByte();
						node.targetTag = in.readByte();
						node.targetState = in.readByte();
						node.enabled = in.readBoolean();
	                    break;
	                case 1:
	                	node.targetLevel = in.readByte();						
	                	node.destX = in.readByte();
						node.destY = in.readByte();
						node.destDir = in.readByte();
	                    break;
	            }
								
				// 傳入指定事件儲存 stageData
				switch (node.type) {
	                case TYPE_BUMP:	// 0
	                    // The first node of a type becomes the level's head; later ones are
	                    // appended at the tail, so lists keep file order.
	                    if (stageData.bumpNodes[stageData.currentLevel] == null)
	            			stageData.bumpNodes[stageData.currentLevel] = node;
	            		else
	            			appendNode(stageData.bumpNodes[stageData.currentLevel], node);
	                    break;
	                case TYPE_ACTION:	// 1
	                    if (stageData.actionNodes[stageData.currentLevel] == null)
							stageData.actionNodes[stageData.currentLevel] = node;
		       			else
		       				appendNode(stageData.actionNodes[stageData.currentLevel], node);
	                    break;
	                case TYPE_AREA:	// 2
	                	 if (stageData.areaNodes[stageData.currentLevel] == null)
	         				stageData.areaNodes[stageData.currentLevel] = node;
	         			 else
	         				appendNode(stageData.areaNodes[stageData.currentLevel], node);
	                    break;
	                case TYPE_ITEM_USE:	// 3
	                	 if (stageData.itemUseNodes[stageData.currentLevel] == null)
	          				stageData.itemUseNodes[stageData.currentLevel] = node;
	          			 else
	          				appendNode(stageData.itemUseNodes[stageData.currentLevel], node);
	                    break;
	            }
			}
			
		} catch (Exception e) {
		}
	}
	
	// 節點類型與讀取模式
	public static final byte
		TYPE_BUMP = 0,
	    TYPE_ACTION=1,
	    TYPE_AREA=2,
	    TYPE_ITEM_USE=3,
	
	    SUB_TYPE_TAG = 0,
	    SUB_TYPE_AREA = 1,
	    
	    PARAM_MODE_0 = 0,
	    PARAM_MODE_1 = 1,
	    PARAM_MODE_2 = 2;

}
