/**
 * Draws, measures and word-wraps text in a proportional font whose glyphs sit side by side in one
 * strip image, or are drawn as separate images numbered from firstGlyph. The constructor
 * precomputes each glyph's start x in the strip and a table from character code to glyph position.
 * Drawing, measuring and wrapping all look characters up through that table and skip those it
 * lacks. spacing is subtracted between glyphs both when drawing and when measuring, so a measured
 * width matches the drawn span.
 */
public final class BitmapFont {

   /**
    * Advance width of each glyph, indexed by its position in charset.
    */
   private byte[] advances;
   /**
    * Start x of each glyph in the strip: the running sum of the earlier advances.
    */
   private short[] offsets;
   private byte baseLine;
   private short firstGlyph;
   /**
    * Pixels by which neighbouring glyphs overlap; a negative value spreads them apart.
    */
   public int spacing;
   /**
    * Glyph position for character codes 0 to 254, or -1; higher codes count as absent.
    */
   private int[] glyphIndex = new int[255];
   private boolean hasIndex;


   public BitmapFont(short firstGlyph, byte[] advances, byte baseLine, char[] charset) {
      this.firstGlyph = firstGlyph;
      this.advances = advances;
      this.baseLine = baseLine;
      this.offsets = new short[advances.length];

      // E.g. advances {5, 3, 6} give offsets {0, 5, 8}; on a zeroed array the += acts as a plain
      // assignment.
      for(int glyph = 1; glyph < advances.length; ++glyph) {
         this.offsets[glyph] += this.offsets[glyph - 1] + advances[glyph - 1];
      }

      for(int code = 0; code < this.glyphIndex.length; ++code) {
         this.glyphIndex[code] = -1;

         // If charset lists a character twice, the break makes the first position win.
         for(int index = 0; index < charset.length; ++index) {
            if(code == charset[index]) {
               this.glyphIndex[code] = index;
               break;
            }
         }
      }

   }

   final public void drawString(SpriteRenderer renderer, int x, int y, String text) {
      this.drawChars(renderer, x, y, text.toCharArray(), 0, text.length());
   }

   final public void drawChars(SpriteRenderer renderer, int x, int y, char[] chars, int start, int end) {
      renderer.resetClip();

      for(int pos = start; pos < end; ++pos) {
         if(chars[pos] < this.glyphIndex.length && this.glyphIndex[chars[pos]] != -1) {
            if(this.hasIndex) {
               renderer.drawImage(this.firstGlyph + this.glyphIndex[chars[pos]], x, y);
            } else {
               // Draws from the strip image firstGlyph, using the glyph's advance as width,
               // baseLine as height and its negated strip offset.
               renderer.drawFrame(this.firstGlyph, x, y, this.advances[this.glyphIndex[chars[pos]]], this.baseLine, -this.offsets[this.glyphIndex[chars[pos]]], 0);
            }

            // Unknown characters are skipped without moving x.
            x += this.advances[this.glyphIndex[chars[pos]]] - this.spacing;
         }
      }

      renderer.resetClip();
   }

   final public void drawAligned(SpriteRenderer renderer, int x, int y, String text, byte align) {
      this.drawAlignedChars(renderer, x, y, text.toCharArray(), 0, text.length(), align);
   }

   /**
    * align 1 centres the text on x, align 2 ends it at x, and any other value draws from x.
    */
   final public void drawAlignedChars(SpriteRenderer renderer, int x, int y, char[] chars, int start, int end, byte align) {
      switch(align) {
      case 1:
         x -= this.measureRange(chars, start, end - start) / 2;
         break;
      case 2:
         x -= this.measureRange(chars, start, end - start);
      }

      this.drawChars(renderer, x, y, chars, start, end);
   }

   final public int charWidth(char ch) {
      return ch < this.glyphIndex.length && this.glyphIndex[ch] != -1?this.advances[this.glyphIndex[ch]]:0;
   }

   final public int measure(char[] chars) {
      return this.measureRange(chars, 0, chars.length);
   }

   final public int measureRange(char[] chars, int start, int count) {
      int total = 0;

      int width;
      for(int pos = start; pos < count + start; ++pos) {
         if((width = this.charWidth(chars[pos])) != -1) {
            total += width;
         }
      }

      // Spacing is removed only between glyphs: advances 5, 3 and 6 with spacing 1 measure 14 - 2
      // = 12, and an empty range measures 0.
      if(count > 0) {
         total -= (count - 1) * this.spacing;
      }

      return total;
   }

   final public int measureString(String text) {
      return this.measure(text.toCharArray());
   }

   /**
    * Changes each newline in chars itself to a space, and keeps that space, or a space where the
    * line breaks, at the end of its line.
    */
   final public String[] wrap(char[] chars, int maxWidth) {
      int[] lineEnds = new int[chars.length];
      int lineCount = 0;

      // break at newlines, or at the last space before the width is exceeded
      int lineStart = 0;
      while(lineStart < chars.length) {
         int lineWidth = 0;
         int lastSpace = 0;

         int pos;
         for(pos = lineStart; pos < chars.length; ++pos) {
            if(chars[pos] == 10) {
               chars[pos] = 32;
               lineEnds[lineCount++] = pos + 1;
               lineStart = pos + 1;
               break;
            }

            // The width is tested before a space is recorded, so a line breaks after the last
            // space before the overflowing character, or right before that character when no space
            // lies past lineStart. E.g. widths 6, spacing 0 and maxWidth 20 for "ab cd" reach 24
            // at 'c', giving "ab " and "cd".
            if((lineWidth += this.charWidth(chars[pos]) - this.spacing) > maxWidth) {
               if(lastSpace > lineStart) {
                  lineEnds[lineCount++] = lastSpace + 1;
                  lineStart = lastSpace + 1;
               } else {
                  lineEnds[lineCount++] = pos;
                  lineStart = pos;
               }
               break;
            }

            if(chars[pos] == 32) {
               lastSpace = pos;
            }
         }

         if(pos == chars.length) {
            break;
         }
      }

      // Text left after the last break becomes the final line.
      if(lineStart != chars.length) {
         lineEnds[lineCount++] = chars.length;
      }

      String[] lines = new String[lineCount];
      int from = 0;

      for(int line = 0; line < lines.length; ++line) {
         int to = lineEnds[line];
         lines[line] = new String(chars, from, to - from);
         from = to;
      }

      return lines;
   }
}
