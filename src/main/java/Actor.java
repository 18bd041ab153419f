/**
 * Builds and drives a sprite actor that moves on a grid: create fills the frame table for one of
 * three kinds, and each update runs optional wandering logic, one movement step and the choice of
 * animation frame. dir carries the requested action from input or wandering logic to moveStep.
 * moveStep turns it into a 7-pixel move, a push of a pushable Token or a scene trigger, and writes
 * state and mode for animate to read. Kind 0 has no wandering logic, so its dir is left to
 * setDirectionFromKey and clearDirection. Kinds 1 and 2 pick dir themselves while actorMode is 1
 * and stand still during the timed pause that setMode(2) starts.
 */
public final class Actor extends Token {

   /**
    * Kinds 0 to 2 each lay out three four-frame groups starting at baseFrameA/B/C (0, 4, 8). Any
    * other kind leaves actor null, and the kind assignment then throws NullPointerException.
    */
   final public static Actor create(short kind) {
      Actor actor = null;
      switch(kind) {
      // Kind 0 gets 24 slots because frames 12 to 23 repeat the three groups for pushing, which
      // animate reaches by adding 12 when mode is 2. Each group plays a four-step cycle whose
      // fourth frame repeats the second, e.g. images 109, 110, 111, 110.
      case 0:
         actor = new Actor((byte)24);
         actor.setFrame(0, (short)109, GameData.playerWidths[0], GameData.playerHeights[0]);
         actor.setFrame(1, (short)110, GameData.playerWidths[1], GameData.playerHeights[1]);
         // The extra argument is half the frame width plus one, e.g. 20 gives 11.
         actor.setFrameFull(2, (short)111, GameData.playerWidths[2], GameData.playerHeights[2], (GameData.playerWidths[2] >> 1) + 1, GameData.playerHeights[2]);
         actor.setFrame(3, (short)110, GameData.playerWidths[1], GameData.playerHeights[1]);
         actor.setFrame(4, (short)112, GameData.playerWidths[3], GameData.playerHeights[3]);
         actor.setFrame(5, (short)113, GameData.playerWidths[4], GameData.playerHeights[4]);
         actor.setFrameFull(6, (short)114, GameData.playerWidths[5], GameData.playerHeights[5], (GameData.playerWidths[5] >> 1) + 1, GameData.playerHeights[5]);
         actor.setFrame(7, (short)113, GameData.playerWidths[4], GameData.playerHeights[4]);
         actor.setFrameFull(8, (short)115, GameData.playerWidths[6], GameData.playerHeights[6], (GameData.playerWidths[6] >> 1) - 1, GameData.playerHeights[6]);
         actor.setFrame(9, (short)116, GameData.playerWidths[7], GameData.playerHeights[7]);
         actor.setFrame(10, (short)117, GameData.playerWidths[8], GameData.playerHeights[8]);
         actor.setFrame(11, (short)116, GameData.playerWidths[7], GameData.playerHeights[7]);
         actor.setFrame(12, (short)118, GameData.playerWidths[9], GameData.playerHeights[9]);
         actor.setFrame(13, (short)119, GameData.playerWidths[10], GameData.playerHeights[10]);
         actor.setFrameFull(14, (short)120, GameData.playerWidths[11], GameData.playerHeights[11], (GameData.playerWidths[11] >> 1) - 1, GameData.playerHeights[11]);
         actor.setFrame(15, (short)119, GameData.playerWidths[10], GameData.playerHeights[10]);
         actor.setFrame(16, (short)121, GameData.playerWidths[12], GameData.playerHeights[12]);
         actor.setFrame(17, (short)122, GameData.playerWidths[13], GameData.playerHeights[13]);
         actor.setFrameFull(18, (short)123, GameData.playerWidths[14], GameData.playerHeights[14], (GameData.playerWidths[14] >> 1) - 1, GameData.playerHeights[14]);
         actor.setFrame(19, (short)122, GameData.playerWidths[13], GameData.playerHeights[13]);
         actor.setFrame(20, (short)124, GameData.playerWidths[15], GameData.playerHeights[15]);
         actor.setFrameFull(21, (short)125, GameData.playerWidths[16], GameData.playerHeights[16], (GameData.playerWidths[16] >> 1) + 1, GameData.playerHeights[16]);
         actor.setFrame(22, (short)126, GameData.playerWidths[17], GameData.playerHeights[17]);
         actor.setFrameFull(23, (short)125, GameData.playerWidths[16], GameData.playerHeights[16], (GameData.playerWidths[16] >> 1) + 1, GameData.playerHeights[16]);
         // Starts on slot 4, the first frame of group B, with the false flag.
         actor.setAnimState((byte)4, false);
         actor.frameCount = 4;
         actor.baseFrameA = 0;
         actor.baseFrameB = 4;
         actor.baseFrameC = 8;
         // hitHeight and maxWidth size the collision box that moveStep builds around posX and
         // posY.
         actor.hitHeight = 4;
         actor.maxWidth = 20;
         // active 0 makes update skip the pause countdown and the wandering logic, so this actor
         // only moves when dir is set from outside.
         actor.active = 0;
         break;
      case 1:
         // Twelve slots are enough here because moveStep sets mode 2, and with it the offset-12
         // frames, only when this actor is the player argument.
         actor = new Actor((byte)12);
         actor.setFrame(0, (short)127, GameData.kind1Widths[0], GameData.kind1Heights[0]);
         actor.setFrame(1, (short)128, GameData.kind1Widths[1], GameData.kind1Heights[1]);
         actor.setFrame(2, (short)129, GameData.kind1Widths[2], GameData.kind1Heights[2]);
         actor.setFrame(3, (short)128, GameData.kind1Widths[1], GameData.kind1Heights[1]);
         actor.setFrame(4, (short)130, GameData.kind1Widths[3], GameData.kind1Heights[3]);
         actor.setFrame(5, (short)131, GameData.kind1Widths[4], GameData.kind1Heights[4]);
         actor.setFrame(6, (short)132, GameData.kind1Widths[5], GameData.kind1Heights[5]);
         actor.setFrame(7, (short)131, GameData.kind1Widths[4], GameData.kind1Heights[4]);
         actor.setFrame(8, (short)133, GameData.kind1Widths[6], GameData.kind1Heights[6]);
         actor.setFrame(9, (short)134, GameData.kind1Widths[7], GameData.kind1Heights[7]);
         actor.setFrame(10, (short)135, GameData.kind1Widths[8], GameData.kind1Heights[8]);
         actor.setFrame(11, (short)134, GameData.kind1Widths[7], GameData.kind1Heights[7]);
         actor.setAnimState((byte)4, false);
         actor.frameCount = 4;
         actor.baseFrameA = 0;
         actor.baseFrameB = 4;
         actor.baseFrameC = 8;
         actor.hitHeight = 4;
         actor.active = 1;
         break;
      case 2:
         actor = new Actor((byte)12);
         actor.setFrame(0, (short)136, GameData.kind2Widths[0], GameData.kind2Heights[0]);
         actor.setFrame(1, (short)137, GameData.kind2Widths[1], GameData.kind2Heights[1]);
         actor.setFrameFull(2, (short)138, GameData.kind2Widths[2], GameData.kind2Heights[2], (GameData.kind2Widths[2] >> 1) + 1, GameData.kind2Heights[2]);
         actor.setFrame(3, (short)137, GameData.kind2Widths[1], GameData.kind2Heights[1]);
         actor.setFrame(4, (short)139, GameData.kind2Widths[3], GameData.kind2Heights[3]);
         actor.setFrame(5, (short)140, GameData.kind2Widths[4], GameData.kind2Heights[4]);
         actor.setFrameFull(6, (short)141, GameData.kind2Widths[5], GameData.kind2Heights[5], (GameData.kind2Widths[5] >> 1) + 1, GameData.kind2Heights[5]);
         actor.setFrame(7, (short)140, GameData.kind2Widths[4], GameData.kind2Heights[4]);
         actor.setFrame(8, (short)142, GameData.kind2Widths[6], GameData.kind2Heights[6]);
         actor.setFrame(9, (short)143, GameData.kind2Widths[7], GameData.kind2Heights[7]);
         actor.setFrame(10, (short)144, GameData.kind2Widths[8], GameData.kind2Heights[8]);
         actor.setFrame(11, (short)143, GameData.kind2Widths[7], GameData.kind2Heights[7]);
         actor.setAnimState((byte)4, false);
         actor.frameCount = 4;
         actor.baseFrameA = 0;
         actor.baseFrameB = 4;
         actor.baseFrameC = 8;
         actor.hitHeight = 4;
         actor.active = 1;
      }

      // update, chooseDirection and moveStep branch on the kind.
      actor.kind = kind;
      // reset(0) leaves the new actor idle, with no pending direction, walk frame 0 and mode 0.
      actor.reset((byte)0);
      return actor;
   }

   /**
    * Number of frames in each direction group; animate cycles frame2 through 0 to frameCount - 1,
    * and a value of 1 makes it return without changing the frame.
    */
   public int frameCount = 0;
   /**
    * Update counter; the walk cycle advances one frame every two ticks.
    */
   public int ticks;
   /**
    * Index of the current frame within the direction group; it is kept while mode is 0, so an idle
    * actor holds its last pose.
    */
   public int frame2;
   /**
    * Requested action for the next moveStep: 1 and 2 step y by -7 and +7, 3 and 4 step x by -7 and
    * +7, 5 asks the scene to interact, and 0 stands still.
    */
   public byte dir;
   /**
    * When 1, update runs the pause countdown and, for kinds 1 and 2, the wandering logic.
    */
   public byte active;
   /**
    * Start slots of the frame groups for states 1, 2 and 3; state 4 reuses baseFrameC.
    */
   public int baseFrameA;
   public int baseFrameB;
   public int baseFrameC;
   /**
    * Updates left before chooseDirection rolls again; a new choice is made only once the count has
    * gone below zero.
    */
   public int waitTimer;
   /**
    * Counts down the pause begun by setMode(2).
    */
   public int pauseTimer;


   /**
    * Runs one tick: pause bookkeeping and, for kinds 1 and 2, a direction choice, then the
    * movement step, the animation frame and the tick count. animate must follow moveStep because
    * it reads the mode and state that moveStep has just written.
    */
   final public void update(ItemTable items, Actor player, Token[] tokens, GameScene scene) {
      if(this.active == 1) {
         // The pause lasts until pauseTimer reaches 0: with 60, sixty updates count it down and
         // the 61st restores mode 1.
         if(this.actorMode == 2 && this.pauseTimer == 0) {
            this.setMode(1);
         } else if(this.pauseTimer > 0) {
            --this.pauseTimer;
         }

         // A paused actor gets dir 0, so moveStep leaves it idle; the fall-through into the empty
         // default does nothing.
         switch(this.kind) {
         case 1:
         case 2:
            if(this.actorMode == 1) {
               this.chooseDirection(player);
            } else {
               this.dir = 0;
            }
         default:
         }
      }

      this.moveStep(items, player, tokens, scene);
      this.animate(items, player, tokens, scene);
      ++this.ticks;
   }

   /**
    * With waitTimer set to w at a choice, the next w + 1 calls only count down, so w = 0 means a
    * new choice on every second call.
    */
   final public void chooseDirection(Actor player) {
      if(this.waitTimer >= 0) {
         --this.waitTimer;
      } else {
         this.waitTimer = GameMain.randomInt(30);
         switch(this.kind) {
         case 1:
         case 2:
            // When this roll fails, dir keeps its previous value and the actor goes on in its last
            // direction.
            if(this.chance(60)) {
               int dx;
               // dx is the player's x minus this actor's. Within 88 pixels a random pick of 3
               // becomes 4, so the actor never steps away from a player on its right; beyond that
               // it heads straight for the player.
               if((dx = player.posX - this.posX) > 0) {
                  if(dx < 88) {
                     this.dir = (byte)GameMain.randomInt(4);
                     if(this.dir == 3) {
                        this.dir = 4;
                     }
                  } else {
                     this.dir = 4;
                  }
               } else if(dx <= 0 && -dx < 176) {
                  if(-dx < 88) {
                     this.dir = (byte)GameMain.randomInt(4);
                     if(this.dir == 4) {
                        this.dir = 3;
                     }
                  } else {
                     this.dir = 3;
                  }
               }
            }
         }

      }
   }

   final public boolean chance(int percent) {
      return GameMain.randomInt(100) < percent;
   }

   /**
    * Builds a probe box covering the actor's footprint plus the 7 pixels it would enter. The actor
    * moves if both the item map and the token list allow it; otherwise the player may push a
    * pushable token. Triggers then fire for contact made by the player or by a chasing actor.
    */
   final public void moveStep(ItemTable items, Actor player, Token[] tokens, GameScene scene) {
      int hitPlayer = 0;
      int moving = 0;
      Token collider = null;
      int stepX = 0;
      int stepY = 0;
      // The footprint is maxWidth wide, centred on posX, and hitHeight tall, ending at posY. E.g.
      // maxWidth 20 and hitHeight 4 at (100, 50) give x 90 and y 46, and dir 1 raises the box to y
      // 39 with height 11.
      int boxX = this.posX - this.maxWidth / 2;
      int boxY = this.posY - this.hitHeight;
      int boxW = 0;
      int boxH = 0;
      switch(this.dir) {
      case 1:
         stepY = -1;
         boxY -= 7;
         boxW = this.maxWidth;
         boxH = 7 + this.hitHeight;
         moving = 1;
         break;
      case 2:
         stepY = 1;
         boxW = this.maxWidth;
         boxH = 7 + this.hitHeight;
         moving = 1;
         break;
      case 3:
         stepX = -1;
         boxX -= 7;
         boxW = 7 + this.maxWidth;
         boxH = this.hitHeight;
         moving = 1;
         break;
      case 4:
         stepX = 1;
         boxW = 7 + this.maxWidth;
         boxH = this.hitHeight;
         moving = 1;
         break;
      // Interaction is one-shot: dir is cleared so the next update does not call checkInteract
      // again, and mode is left unchanged.
      case 5:
         if(this == player) {
            scene.checkInteract();
         }

         this.dir = 0;
         break;
      default:
         // With no step requested the actor is idle, and animate holds its current frame.
         this.mode = 0;
      }

      if(moving != 0) {
         // state takes the facing even when the step is then blocked, so the actor turns without
         // moving.
         this.state = this.dir;
         this.mode = 1;
         collider = this.findCollider(tokens, boxX, boxY, boxW, boxH);
         // A move needs a free target from items and no token in the probe box; kinds other than 0
         // to 2 face and animate but never change position.
         if(items.canMove(this, this.posX + stepX * 7, this.posY + stepY * 7) && collider == null) {
            switch(this.kind) {
            case 0:
            case 1:
            case 2:
               this.posX += stepX * 7;
               this.posY += stepY * 7;
            default:
            }
         } else if(collider != null && this == player && collider.pushable) {
            this.mode = 2;
            collider.tryPush(items, tokens, player, this.dir);
         }

         // an active non-player actor that walks into the player fires its own trigger
         if((this.kind == 1 || this.kind == 2) && collider == player && this.actorMode == 1) {
            collider = this;
            hitPlayer = 1;
         }
      }

      // collectTrigger runs on every step attempt by the player, whether or not the move
      // succeeded.
      if(this == player && moving != 0) {
         scene.collectTrigger();
      }

      if(collider != null && (this == player || hitPlayer != 0)) {
         // Non-actor tokens fire their tag on any contact, while a kind 1 or 2 actor fires only
         // while its actorMode is 1, so a paused actor triggers nothing.
         if(collider.kind != 1 && collider.kind != 2) {
            scene.fireByCode(collider.tag);
         } else if(collider.actorMode == 1) {
            scene.fireByCode(collider.tag);
         }
      }

   }

   /**
    * The cases fall through on purpose: mode 2 adds a 12-slot offset and then, like mode 1,
    * advances frame2, and all three modes then set the frame from state.
    */
   final public void animate(ItemTable items, Actor player, Token[] tokens, GameScene scene) {
      int frameOffset = 0;
      switch(this.mode) {
      case 2:
         frameOffset = 12;
      case 1:
         // With frameCount 4, ticks 7 give frame2 3 and ticks 9 give 0.
         this.frame2 = this.ticks / 2 % this.frameCount;
      case 0:
         if(this.frameCount == 1) {
            return;
         } else {
            // State 4 uses group C like state 3 and differs only in the true flag. E.g. a pushing
            // actor in state 3 with frame2 2 shows slot 12 + 8 + 2 = 22.
            switch(this.state) {
            case 1:
               this.setAnimState((byte)(frameOffset + this.baseFrameA + this.frame2), false);
               break;
            case 2:
               this.setAnimState((byte)(frameOffset + this.baseFrameB + this.frame2), false);
               break;
            case 3:
               this.setAnimState((byte)(frameOffset + this.baseFrameC + this.frame2), false);
               break;
            case 4:
               this.setAnimState((byte)(frameOffset + this.baseFrameC + this.frame2), true);
            }

            return;
         }
      default:
      }
   }

   final public void reset(byte newMode) {
      this.frame2 = 0;
      this.dir = 0;
      this.mode = newMode;
   }

   /**
    * Handles a key release, with two key codes per direction. dir is cleared only if it still
    * holds that key's direction, so releasing a key whose direction a later press has replaced
    * leaves the later one in place. Code 5 needs no case because moveStep clears it.
    */
   final public void clearDirection(int key) {
      switch(key) {
      case -4:
      case 54:
         if(this.dir == 4) {
            this.dir = 0;
         }
         break;
      case -3:
      case 52:
         if(this.dir == 3) {
            this.dir = 0;
         }
         break;
      case -2:
      case 56:
         if(this.dir == 2) {
            this.dir = 0;
         }
         break;
      case -1:
      case 50:
         if(this.dir == 1) {
            this.dir = 0;
         }
      }

   }

   /**
    * Maps two key codes to each action for the next moveStep; codes not listed leave dir
    * unchanged.
    */
   final public void setDirectionFromKey(int key, GameScene scene) {
      switch(key) {
      case -5:
      case 53:
         this.dir = 5;
         break;
      case -4:
      case 54:
         this.dir = 4;
         break;
      case -3:
      case 52:
         this.dir = 3;
         break;
      case -2:
      case 56:
         this.dir = 2;
         break;
      case -1:
      case 50:
         this.dir = 1;
      }

   }

   /**
    * Mode 2 starts a 60-update pause.
    */
   final public void setMode(int newMode) {
      this.actorMode = newMode;
      // update counts pauseTimer down and restores mode 1 at zero, but only while active is 1.
      if(this.actorMode == 2) {
         this.pauseTimer = 60;
      }

   }

   final public void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   final public byte getState() {
      return this.state;
   }

   final public void setState(byte newState) {
      this.state = newState;
   }

   /**
    * create passes 24 for kind 0 and 12 for kinds 1 and 2, one more than the highest slot each
    * kind fills with setFrame.
    */
   public Actor(byte frameSlots) {
      super(frameSlots);
   }
}
