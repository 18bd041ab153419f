import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameData {

   public static char[] itemNames;
   public static char[] tileNames;
   public static byte[] enemyCodes;
   public static byte[] itemCodes;
   public static byte[] tileCodes;
   public static short[] exitTable;
   public static short[] doorTable;
   public static short[] spriteOffsets;
   public static short[] spriteIds;
   public static short[] tileTable;
   public static short[] mapTable;
   public static short[] boardSizes;
   public static short[] lightTable;
   public static short[] ruleTable;
   public static short[] boardLayouts;
   public static short[] soundIds;
   public static short[] colorTable;
   public static short[] itemTable;
   public static short[] animTable;
   public static short[] pathTable;
   public byte stage;
   private int cursorX;
   private int cursorY;
   private byte cursorDir;
   private boolean[][] visited;
   public ItemTable board;
   public int score;
   private byte[][] marks;
   public int lastBit = -1;
   public long bits;
   public boolean hasSave;
   public static BitmapFont font;
   public static BitmapFont smallFont;
   public static BitmapFont titleFont;
   private static byte currentLevel;
   private static boolean[] levelDone;


   // low 32 bits of the flag word, lowest bit first
   public final boolean[] toBooleans() {
      boolean[] flags = new boolean[32];
      long value = this.bits;

      // Only the low 32 of the 64 bits are exported.
      for(int remaining = 32; remaining > 0; value >>= 1) {
         flags[32 - remaining] = value % 2L != 0L;
         --remaining;
      }

      return flags;
   }

   public final void setBit(int bit) {
      this.bits |= 1L << bit;
      // lastBit keeps the first bit set since the last reset, not the most recent one.
      if(this.lastBit == -1) {
         this.lastBit = bit;
      }

   }

   public final void toggleBit(int bit) {
      // This only ever clears a set bit. An unset bit stays unset.
      if(this.isBitSet(bit)) {
         this.bits ^= 1L << bit;
      }

   }

   public final boolean isBitSet(int bit) {
      return (this.bits & 1L << bit) == 0L?false:true;
   }

   private boolean[][] marked;

   public GameData() {
      try {
         this.loadResources();
         int first = 0;
         int second = 0;
         levelDone = new boolean[27];
         this.visited = new boolean[27][];
         this.marks = new byte[27][];
         this.marked = new boolean[27][];
         smallFont = new BitmapFont((short)0, tileCodes, (byte)9, tileNames);
         font = new BitmapFont((short)1, tileCodes, (byte)9, tileNames);
         titleFont = new BitmapFont((short)2, itemCodes, (byte)9, itemNames);
         titleFont.spacing = -1;
         DataInputStream stream = ResourceLoader.openStream("/maps");
         // The header is a count followed by count + 1 offsets, and each record's length is the
         // difference of neighbouring offsets.
         int[] offsets = new int[stream.readInt() + 1];

         for(int index = 0; index < offsets.length; ++index) {
            offsets[index] = stream.readInt();
         }

         for(int level = 0; level < 27; ++level) {
            stream.readShort();
            // Each of the 27 levels holds 50 visited flags and 70 marks with presence flags.
            // readSave and writeSave depend on these sizes.
            this.visited[level] = new boolean[50];
            stream.readShort();
            this.marks[level] = new byte[70];
            this.marked[level] = new boolean[70];
            // skip the remainder of this map's record
            stream.skip((long)(offsets[level + 1] - offsets[level] - 4));
         }

         stream.close();
      } catch (Exception e) {
         // A load failure is swallowed, so loadSave still runs and fields not yet reached stay
         // null.
         ;
      }

      this.loadSave();
   }

   public final void loadResources() throws Exception {
      // The read order must match the layout of the resource exactly.
      DataInputStream stream = ResourceLoader.openStream("/c");
      tileCodes = this.readByteArray(stream);
      tileNames = this.readCharArray(stream);
      itemCodes = this.readByteArray(stream);
      itemNames = this.readCharArray(stream);
      enemyCodes = this.readByteArray(stream);
      boardLayouts = this.readShortArray(stream);
      boardSizes = this.readShortArray(stream);
      spriteIds = this.readShortArray(stream);
      spriteOffsets = this.readShortArray(stream);
      animTable = this.readShortArray(stream);
      soundIds = this.readShortArray(stream);
      colorTable = this.readShortArray(stream);
      tileTable = this.readShortArray(stream);
      mapTable = this.readShortArray(stream);
      ruleTable = this.readShortArray(stream);
      pathTable = this.readShortArray(stream);
      lightTable = this.readShortArray(stream);
      itemTable = this.readShortArray(stream);
      doorTable = this.readShortArray(stream);
      exitTable = this.readShortArray(stream);
      stream.close();
   }

   public final void loadSave() {
      // A new store gets a single record holding false. Being the first record added, it is record
      // 1, which every later read and write uses.
      if(!ResourceLoader.storeExists("SAVE")) {
         try {
            ResourceLoader.createStore("SAVE");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeBoolean(false);
            ResourceLoader.addRecord("SAVE", bytes.toByteArray());
            bytes.close();
            out.flush();
         } catch (Exception e) {
            ;
         }

         this.hasSave = false;
      } else {
         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readRecord("SAVE", 1)));
            this.hasSave = in.readBoolean();
            return;
         } catch (Exception e) {
            ;
         }
      }
   }

   public final boolean readSave() {
      try {
         DataInputStream in;
         boolean saved = (in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readRecord("SAVE", 1)))).readBoolean();
         // The method returns false only for an explicit "no save" flag. It returns true even if
         // reading stops partway with an exception.
         if(!saved) {
            return false;
         } else {
            this.bits = in.readLong();

            for(int level = 0; level < 27; ++level) {
               for(int index = 0; index < this.visited[level].length; ++index) {
                  this.visited[level][index] = in.readBoolean();
               }

               // This reads all 70 bytes of the level's marks, matching out.write in writeSave.
               in.readFully(this.marks[level]);

               for(int index = 0; index < this.marked[level].length; ++index) {
                  this.marked[level][index] = in.readBoolean();
               }
            }

            currentLevel = in.readByte();
            this.cursorX = in.readInt();
            this.cursorY = in.readInt();
            this.cursorDir = in.readByte();

            for(int level = 0; level < 27; ++level) {
               levelDone[level] = in.readBoolean();
            }

            in.close();
         }
      } catch (Exception e) {
         ;
      }

      return true;
   }

   public final void writeSave() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeBoolean(true);
         out.writeLong(this.bits);

         for(int level = 0; level < 27; ++level) {
            for(int index = 0; index < this.visited[level].length; ++index) {
               out.writeBoolean(this.visited[level][index]);
            }

            out.write(this.marks[level]);

            for(int index = 0; index < this.marked[level].length; ++index) {
               out.writeBoolean(this.marked[level][index]);
            }
         }

         out.writeByte(currentLevel);
         out.writeInt(this.cursorX);
         out.writeInt(this.cursorY);
         out.writeByte(this.cursorDir);

         for(int level = 0; level < 27; ++level) {
            out.writeBoolean(levelDone[level]);
         }

         ResourceLoader.setRecord("SAVE", 1, bytes.toByteArray());
         bytes.close();
         out.flush();
         out.close();
         // hasSave is set only after the record has been written.
         this.hasSave = true;
      } catch (Exception e) {
         ;
      }

   }

   public final void reset() {
      this.bits = 0L;
      this.lastBit = -1;
      // The maps are read again, so no object keeps its place or state from the game before.
      this.board = null;

      for(int level = 0; level < 27; ++level) {
         for(int index = 0; index < this.visited[level].length; ++index) {
            this.visited[level][index] = false;
         }

         for(int index = 0; index < this.marks[level].length; ++index) {
            this.marks[level][index] = 0;
         }

         for(int index = 0; index < this.marked[level].length; ++index) {
            this.marked[level][index] = false;
         }

         levelDone[level] = false;
      }

      currentLevel = 0;
      // This is the starting position and direction used for a new game.
      this.cursorX = 99;
      this.cursorY = 121;
      this.cursorDir = 2;
   }

   public static final byte getLevel() {
      return currentLevel;
   }

   public static final boolean isLevelDone() {
      return levelDone[currentLevel];
   }

   public final void markLevelDone() {
      levelDone[currentLevel] = true;
   }

   public final void setLevel(byte level) {
      currentLevel = level;
   }

   public final boolean isVisited(int level, int index) {
      return this.visited[level][index];
   }

   public final void markVisited(int index) {
      // The entry is recorded against the current level, not a level passed in.
      this.visited[currentLevel][index] = true;
   }

   public final void setMark(int level, int index, byte value) {
      this.marked[level][index] = true;
      // The presence flag is kept apart from the value, so a stored 0 still reads as marked.
      this.marks[level][index] = value;
   }

   public final byte getMark(int level, int index) {
      return this.marks[level][index];
   }

   public final boolean hasMark(int level, int index) {
      return this.marked[level][index];
   }

   public final void drawFrame(SpriteRenderer renderer, int x, int y, int width, int height, int borderColor, int fillColor) {
      renderer.setColor(fillColor);
      renderer.fillRect(x + 1, y + 1, width - 2, height - 2);
      renderer.setColor(borderColor);
      // The border is an octagon with 2-pixel cut corners, closed by repeating the first point.
      // The fill is inset 1 pixel inside it.
      renderer.drawPolygon(new int[]{x + 2, x + width - 3, x + width - 1, x + width - 1, x + width - 3, x + 2, x, x, x + 2}, new int[]{y, y, y + 2, y + height - 3, y + height - 1, y + height - 1, y + height - 3, y + 2, y});
   }

   public final void drawStrip(SpriteRenderer renderer, int x, int y, int width, byte ends) {
      // Whole tiles only: a width that is not a multiple of doorTable[4] leaves the remainder
      // undrawn.
      for(int index = 0; index < width / doorTable[4]; ++index) {
         renderer.drawImage(103, x + index * doorTable[4], y);
      }

      // 0 draws a right cap, 1 a mirrored left cap and 2 both. Other values draw no caps.
      switch(ends) {
      case 0:
         renderer.drawImage(104, x + width - doorTable[5], y);
         break;
      case 1:
         renderer.drawImageTransformed(104, x, y, 1);
         break;
      case 2:
         renderer.drawImage(104, x + width - doorTable[5], y);
         renderer.drawImageTransformed(104, x, y, 1);
      }

   }

   public final void drawLabel(SpriteRenderer renderer, int x, int y, int width, int height, byte style, String title) {
      if(style == 0) {
         // The title tab is 17 high starting 16 above y, so it shares the body's top row. It is
         // the text width plus 4 pixels of padding each side.
         this.drawFrame(renderer, x, y - 9 - 7, font.measureString(title) + 8, 17, 1365458, 0);
         font.drawString(renderer, x + 4, y - 9 - 3, title);
      }

      this.drawFrame(renderer, x, y, width, height, 1365458, 0);
   }

   public final void loadCursor(Actor actor) {
      // Copies the actor into the stored cursor. saveCursor does the reverse.
      this.cursorX = actor.posX;
      this.cursorY = actor.posY;
      this.cursorDir = actor.getState();
   }

   public final void saveCursor(Actor actor) {
      actor.setPosition(this.cursorX, this.cursorY);
      actor.setState(this.cursorDir);
   }

   private short[] readShortArray(DataInputStream stream) throws Exception {
      // The length prefix is a signed short, so an array holds at most 32767 entries.
      short[] values = new short[stream.readShort()];

      for(int index = 0; index < values.length; ++index) {
         values[index] = stream.readShort();
      }

      return values;
   }

   private char[] readCharArray(DataInputStream stream) throws Exception {
      char[] values = new char[stream.readShort()];

      for(int index = 0; index < values.length; ++index) {
         values[index] = stream.readChar();
      }

      return values;
   }

   private byte[] readByteArray(DataInputStream stream) throws Exception {
      byte[] values = new byte[stream.readShort()];

      for(int index = 0; index < values.length; ++index) {
         values[index] = stream.readByte();
      }

      return values;
   }

}
