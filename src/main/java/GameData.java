/*
 * Holds the game's shared data: size tables and glyph data read from the "/c" resource, the three
 * bitmap fonts built from them, and progress state kept for 27 levels. The constructor loads the
 * tables, makes the per-level arrays while walking the "/maps" records, then reads the save flag.
 * readSave and writeSave move the whole progress state through record 1 of the "SAVE" store in one
 * fixed field order, so the two must change together. A 64-bit flag word has set, clear and test
 * helpers, and a few helpers draw framed panels and strips through a SpriteRenderer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameData {

   /**
    * Filled once by loadResources. They are static, so other classes read them without an
    * instance.
    */
   public static char[] titleFontCharset;
   public static char[] fontCharset;
   public static byte[] hitHeights;
   public static byte[] titleFontAdvances;
   public static byte[] fontAdvances;
   public static short[] uiHeights;
   public static short[] uiWidths;
   public static short[] kind1Heights;
   public static short[] kind1Widths;
   public static short[] extraObjectHeights;
   public static short[] objectWidths;
   public static short[] playerHeights;
   public static short[] iconHeights;
   public static short[] objectHeights;
   public static short[] playerWidths;
   public static short[] kind2Heights;
   public static short[] extraObjectWidths;
   public static short[] itemIcons;
   public static short[] kind2Widths;
   public static short[] iconWidths;
   public byte stage;
   private int cursorX;
   private int cursorY;
   private byte cursorDir;
   /**
    * Per level, 50 flags set by markVisited. They are saved, restored and cleared together with
    * marks and marked.
    */
   private boolean[][] visited;
   public ItemTable board;
   public int dayPhase;
   /**
    * Per level, 70 values written by setMark. marked holds the matching "has a value" flags, so a
    * stored 0 can be told apart from no value.
    */
   private byte[][] marks;
   /**
    * The first bit set since the last reset, or -1 when none has been set. Later setBit calls and
    * clearBit leave it as it is, and it is not saved.
    */
   public int lastBit = -1;
   /**
    * Bit n is tested as bits & (1L << n). The whole word goes into the save.
    */
   public long bits;
   public boolean hasSave;
   public static BitmapFont font;
   public static BitmapFont smallFont;
   public static BitmapFont titleFont;
   /**
    * Static, so the static getters work without an instance. It indexes levelDone, visited, marks
    * and marked, so it must stay in 0..26.
    */
   private static byte currentLevel;
   private static boolean[] levelDone;


   // low 32 bits of the flag word, lowest bit first
   public final boolean[] toBooleans() {
      boolean[] flags = new boolean[32];
      long value = this.bits;

      // remaining counts down from 32, so the index 32 - remaining runs 0..31 while value shifts
      // right once per step. Example: bits = 5 sets flags[0] and flags[2]. A negative word gives
      // value % 2 == -1, which is why the test is != 0.
      for(int remaining = 32; remaining > 0; value >>= 1) {
         flags[32 - remaining] = value % 2L != 0L;
         --remaining;
      }

      return flags;
   }

   public final void setBit(int bit) {
      // The 1L keeps the shift 64-bit, so bits 32..63 work. Java masks long shift counts to six
      // bits, so bit 64 lands on bit 0.
      this.bits |= 1L << bit;
      if(this.lastBit == -1) {
         this.lastBit = bit;
      }

   }

   public final void clearBit(int bit) {
      // XOR flips the bit, so the test first makes sure a clear bit is not turned on.
      if(this.isBitSet(bit)) {
         this.bits ^= 1L << bit;
      }

   }

   public final boolean isBitSet(int bit) {
      return (this.bits & 1L << bit) != 0L;
   }

   private boolean[][] marked;

   public GameData() {
      try {
         this.loadResources();
         // 27 is the level count used by every per-level array and by the save layout.
         levelDone = new boolean[27];
         this.visited = new boolean[27][];
         this.marks = new byte[27][];
         this.marked = new boolean[27][];
         // smallFont and font share one advance table and charset and differ only in the first
         // argument. titleFont has its own tables.
         smallFont = new BitmapFont((short)0, fontAdvances, (byte)9, fontCharset);
         font = new BitmapFont((short)1, fontAdvances, (byte)9, fontCharset);
         titleFont = new BitmapFont((short)2, titleFontAdvances, (byte)9, titleFontCharset);
         titleFont.spacing = -1;
         DataInputStream stream = ResourceLoader.openStream("/maps");
         // The file starts with a count n, followed by n+1 offsets. offsets[level+1] -
         // offsets[level] is the byte length of that level's record.
         int[] offsets = new int[stream.readInt() + 1];

         for(int index = 0; index < offsets.length; ++index) {
            offsets[index] = stream.readInt();
         }

         for(int level = 0; level < 27; ++level) {
            // The two shorts are read and discarded. visited is always 50 long and marks/marked 70
            // long, whatever the record holds.
            stream.readShort();
            this.visited[level] = new boolean[50];
            stream.readShort();
            this.marks[level] = new byte[70];
            this.marked[level] = new boolean[70];
            // skip the remainder of this map's record
            stream.skip((long)(offsets[level + 1] - offsets[level] - 4));
         }

         stream.close();
      } catch (Exception e) {
      }

      // If anything above throws, the rest of the try block is skipped without notice and any
      // arrays not yet made stay null. loadSave still runs.
      this.loadSave();
   }

   public final void loadResources() throws Exception {
      // Each table is a signed short count followed by that many elements. The read order here
      // must match the resource exactly.
      DataInputStream stream = ResourceLoader.openStream("/c");
      fontAdvances = this.readByteArray(stream);
      fontCharset = this.readCharArray(stream);
      titleFontAdvances = this.readByteArray(stream);
      titleFontCharset = this.readCharArray(stream);
      hitHeights = this.readByteArray(stream);
      playerWidths = this.readShortArray(stream);
      playerHeights = this.readShortArray(stream);
      kind1Widths = this.readShortArray(stream);
      kind1Heights = this.readShortArray(stream);
      kind2Widths = this.readShortArray(stream);
      kind2Heights = this.readShortArray(stream);
      extraObjectWidths = this.readShortArray(stream);
      extraObjectHeights = this.readShortArray(stream);
      objectWidths = this.readShortArray(stream);
      objectHeights = this.readShortArray(stream);
      iconWidths = this.readShortArray(stream);
      iconHeights = this.readShortArray(stream);
      itemIcons = this.readShortArray(stream);
      uiWidths = this.readShortArray(stream);
      uiHeights = this.readShortArray(stream);
      stream.close();
   }

   public final void loadSave() {
      // A new store gets one record holding just false. Every later read and write here uses
      // record 1.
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
         }

         this.hasSave = false;
      } else {
         try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readRecord("SAVE", 1)));
            this.hasSave = in.readBoolean();
            return;
         } catch (Exception e) {
         }
      }
   }

   /**
    * Returns false when the stored flag is false. Otherwise it refills the existing arrays,
    * reading as many values as each array's length, in the same order writeSave used.
    */
   public final boolean readSave() {
      try {
         DataInputStream in;
         boolean saved = (in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readRecord("SAVE", 1)))).readBoolean();
         if(!saved) {
            return false;
         } else {
            this.bits = in.readLong();

            for(int level = 0; level < 27; ++level) {
               for(int index = 0; index < this.visited[level].length; ++index) {
                  this.visited[level][index] = in.readBoolean();
               }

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
      }

      return true;
   }

   public final void writeSave() {
      try {
         // Layout: flag, 8-byte bits, then 50+70+70 = 190 bytes per level, then level byte, two
         // 4-byte ints, state byte and 27 levelDone bytes: 1+8+5130+1+8+1+27 = 5176 bytes.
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
         // Reached only when setRecord did not throw.
         this.hasSave = true;
      } catch (Exception e) {
      }

   }

   public final void reset() {
      // Zeroes the arrays in place rather than making new ones, so their lengths stay what the
      // save layout expects.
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
      // The starting place and state that restorePlayer will give the player.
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
      // Uses currentLevel, while isVisited takes the level as an argument. index must be in 0..49.
      this.visited[currentLevel][index] = true;
   }

   public final void setMark(int level, int index, byte value) {
      // The flag is set together with the value. Only reset clears it, and readSave overwrites it.
      this.marked[level][index] = true;
      this.marks[level][index] = value;
   }

   public final byte getMark(int level, int index) {
      return this.marks[level][index];
   }

   public final boolean hasMark(int level, int index) {
      return this.marked[level][index];
   }

   public final void drawFrame(SpriteRenderer renderer, int x, int y, int width, int height, int borderColor, int fillColor) {
      // Fills 1 pixel inside the edge, then outlines an octagon with each corner cut by 2 pixels.
      // Example: x=0, y=0, width=10, height=6 gives the outline
      // (2,0)-(7,0)-(9,2)-(9,3)-(7,5)-(2,5)-(0,3)-(0,2) and back to (2,0).
      renderer.setColor(fillColor);
      renderer.fillRect(x + 1, y + 1, width - 2, height - 2);
      renderer.setColor(borderColor);
      renderer.drawPolygon(new int[]{x + 2, x + width - 3, x + width - 1, x + width - 1, x + width - 3, x + 2, x, x, x + 2}, new int[]{y, y, y + 2, y + height - 3, y + height - 1, y + height - 1, y + height - 3, y + 2, y});
   }

   public final void drawStrip(SpriteRenderer renderer, int x, int y, int width, byte ends) {
      // Whole tiles only: a width that is not a multiple of uiWidths[4] leaves the remainder
      // undrawn.
      for(int index = 0; index < width / uiWidths[4]; ++index) {
         renderer.drawImage(103, x + index * uiWidths[4], y);
      }

      // 0 puts image 104 at the right end, 1 puts it at the left end with transform 1, and 2 does
      // both. Any other value draws only the tiles.
      switch(ends) {
      case 0:
         renderer.drawImage(104, x + width - uiWidths[5], y);
         break;
      case 1:
         renderer.drawImageTransformed(104, x, y, 1);
         break;
      case 2:
         renderer.drawImage(104, x + width - uiWidths[5], y);
         renderer.drawImageTransformed(104, x, y, 1);
      }

   }

   public final void drawLabel(SpriteRenderer renderer, int x, int y, int width, int height, byte style, String title) {
      if(style == 0) {
         // Style 0 adds a title tab: 17 tall from y-16, so its bottom row lies on the panel's top
         // edge. It is 8 wider than the text, which sits 4 in. The panel drawn next overwrites the
         // shared row.
         this.drawFrame(renderer, x, y - 9 - 7, font.measureString(title) + 8, 17, 1365458, 0);
         font.drawString(renderer, x + 4, y - 9 - 3, title);
      }

      this.drawFrame(renderer, x, y, width, height, 1365458, 0);
   }

   public final void storePlayer(Actor actor) {
      // Copies the player into the stored place. restorePlayer does the reverse.
      this.cursorX = actor.posX;
      this.cursorY = actor.posY;
      this.cursorDir = actor.getState();
   }

   public final void restorePlayer(Actor actor) {
      // The reverse of storePlayer, so it restores whatever was last stored, saved or set by
      // reset.
      actor.setPosition(this.cursorX, this.cursorY);
      actor.setState(this.cursorDir);
   }

   private short[] readShortArray(DataInputStream stream) throws Exception {
      // The signed short count limits an array to 32767 elements.
      short[] values = new short[stream.readShort()];

      for(int index = 0; index < values.length; ++index) {
         values[index] = stream.readShort();
      }

      return values;
   }

   private char[] readCharArray(DataInputStream stream) throws Exception {
      char[] values = new char[stream.readShort()];

      for(int index = 0; index < values.length; ++index) {
         // Each char is read as a 2-byte UTF-16 unit.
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
