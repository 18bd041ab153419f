/**
 * A sprite with a position, up to size animation frames and a collision box. Each frame stores an
 * image id, a width, a height and an anchor offset. draw subtracts the anchor from the position,
 * converts to screen coordinates and skips anything outside the 176x208 view. The collision box is
 * maxWidth wide, centred on posX, and hitHeight tall, ending at posY. findCollider tests it
 * against other active tokens, and tryPush uses it to move two tokens together. setMode packs
 * visibility and activity into one of four modes.
 */
public class Token {


    public int posX;


    public int posY;


    /**
     * Ticks per animation frame. It must be at least 1, because update takes frameTick modulo it.
     */
    public int frameDelay = 1;


    public int frameTick = 0;


    public int[] widths;


    public int[] heights;


    public int[] offsetX;


    public int[] offsetY;


    public short[] frames;


    /**
     * The largest width given to either setFrame method. It never shrinks.
     */
    public int maxWidth;


    public int hitHeight;


    public boolean visible = true;


    /**
     * Tokens with this set are skipped by findCollider. Modes 1 and 3 set it.
     */
    public boolean inactive;


    public boolean pushable;


    public byte size;


    public byte frame = 0;


    public boolean flipped = false;


    public byte state = 0;


    public int mode;


    public int actorMode;


    public short kind;


    public short tag;

    public Token(byte maxFrames) {
        this.size = maxFrames;
        this.widths = new int[maxFrames];
        this.heights = new int[maxFrames];
        this.offsetX = new int[maxFrames];
        this.offsetY = new int[maxFrames];
        this.frames = new short[maxFrames];
    }

    public final void setFrameFull(int frameIndex, short imageId, int width, int height, int offX, int offY) {
        frames[frameIndex] = imageId;
        widths[frameIndex] = width;
        heights[frameIndex] = height;
        offsetX[frameIndex] = offX;
        offsetY[frameIndex] = offY;
        maxWidth = max(maxWidth, width);
    }

    public final void setFrame(int frameIndex, short imageId, int width, int height) {
        frames[frameIndex] = imageId;
        widths[frameIndex] = width;
        heights[frameIndex] = height;
        // Bottom-centre anchor. Example: width 22 and height 30 give offsets 11 and 30, so the
        // image's bottom centre sits on (posX, posY).
        offsetX[frameIndex] = width >> 1;
        offsetY[frameIndex] = height;
        maxWidth = max(maxWidth, width);
    }

    public final void setAnimState(byte frameIndex, boolean flipped) {
        frame = frameIndex;
        this.flipped = flipped;
    }



    public void update(ItemTable map, Actor hero, Token[] entities, GameScene scene) {
        // Example: frameDelay 3 moves to the next frame on every third call, wrapping to 0 after
        // frame size-1.
        frameTick = (frameTick + 1) % frameDelay;
        if (frameTick == 0) {
            frame = (byte) ((frame + 1) % size);
        }
    }



    public static final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The strict comparisons mean boxes that only share an edge do not overlap. Example: x1=0,
        // w1=10 and x2=10 fails 10 < 10.
        if (y2 + h2 > y1 && y2 < y1 + h1 && x2 + w2 > x1 && x2 < x1 + w1) {
            return true;
        }
        return false;
    }

    public static final boolean containsPoint(int px, int py, int rx, int ry, int rw, int rh) {
        // Points on the rectangle's edge count as outside.
        if (px > rx && px < rx + rw && py > ry && py < ry + rh) {
            return true;
        }
        return false;
    }

    public final void draw(SpriteRenderer g, int cameraX, int cameraY, int layer) {
        if (!visible) return;

        int screenX, screenY;

        // When flipped, the anchor is measured from the right edge. Example: posX 100, cameraX 50,
        // width 22, offsetX 5 gives screenX 45 unflipped and 100-50-17 = 33 flipped.
        if ((screenX = this.posX - cameraX - (!this.flipped ? this.offsetX[this.frame] : this.widths[this.frame] - this.offsetX[this.frame])) + this.widths[this.frame] <= 0 || screenX >= 176 ||
                (screenY = this.posY - cameraY - this.offsetY[this.frame]) + this.heights[this.frame] <= 0 || screenY >= 208) {
            return;
        }

        if (!this.flipped) {
            g.drawImage(this.frames[this.frame], screenX, screenY);
        } else {
            g.drawImageTransformed(this.frames[this.frame], screenX + this.widths[this.frame] % 2, screenY, 1);
            // Sets the clip back to the full view after the transformed draw.
            g.setClipRect(0, 0, 176, 208);
        }
    }



    public void setPosition(int positionX, int positionY) {
        posX = positionX;
        posY = positionY;
    }



    public final void snapToGrid(int col, int row) {
        // 22-pixel cells, placed at the cell centre. Example: col 2, row 1 gives (55, 33).
        posX = col * 22 + 11;
        posY = row * 22 + 11;
    }

    public final Token findCollider(Token[] entities, int checkX, int checkY, int checkWidth, int checkHeight) {
        // Returns the first hit in array order. It skips empty slots, this token and inactive
        // tokens.
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] == null || entities[i] == this || entities[i].inactive) continue;

            if (overlaps(checkX, checkY, checkWidth, checkHeight,
                    entities[i].posX - entities[i].maxWidth / 2, entities[i].posY - entities[i].hitHeight,
                    entities[i].maxWidth, entities[i].hitHeight)) {
                return entities[i];
            }
        }

        return null;
    }

    // moves this token and the pushed one 3 pixels in the given direction when neither is blocked
    public final void tryPush(ItemTable map, Token[] entities, Token pushed, int direction) {
        int myCheckX = 3 * 0;
        int myCheckY = 3 * 0;
        int myX = this.posX - this.maxWidth / 2;
        int myY = this.posY - this.hitHeight;
        int theirX = pushed.posX - pushed.maxWidth / 2;
        int theirY = pushed.posY - pushed.hitHeight;

        // 1 moves y by -3, 2 moves y by +3, 3 moves x by -3 and 4 moves x by +3. Any other value
        // leaves both steps 0, so nothing moves.
        switch (direction) {
            case 1:
                myCheckY = -1;
                myY -= 3;
                theirY -= 3;
                break;
            case 2:
                myCheckY = 1;
                myY += 3;
                theirY += 3;
                break;
            case 3:
                myCheckX = -1;
                myX -= 3;
                theirX -= 3;
                break;
            case 4:
                myCheckX = 1;
                myX += 3;
                theirX += 3;
                break;
        }

        // Only this token's new position is checked against the map. The pushed token's is not.
        if (map.canMove(this, this.posX + 3 * myCheckX, this.posY + 3 * myCheckY)) {
            Token blockerAhead = this.findCollider(entities, myX, myY, this.maxWidth, this.hitHeight);
            Token blockerBehind = pushed.findCollider(entities, theirX, theirY, pushed.maxWidth, pushed.hitHeight);

            // This token leads and the pushed one, the player who walked into it, follows. The
            // leader's shifted box must touch no other active token; the follower may overlap only
            // the leader.
            if (blockerAhead == null && (blockerBehind == null || blockerBehind == this)) {
                pushed.posX += 3 * myCheckX;
                this.posX += 3 * myCheckX;
                pushed.posY += 3 * myCheckY;
                this.posY += 3 * myCheckY;
            }
        }
    }

    public void setMode(int newMode) {
        // The value is stored cut to a byte. Values outside 0..3 change only mode.
        this.mode = (byte)newMode;

        switch (newMode) {
            case 0:
                this.visible = true;
                this.inactive = false;
                break;
            case 1:
                this.visible = true;
                this.inactive = true;
                break;
            case 2:
                this.visible = false;
                this.inactive = false;
                break;
            case 3:
                this.visible = false;
                this.inactive = true;
                break;
        }
    }

    private int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }
}
