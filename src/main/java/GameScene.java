/**
 * 游戏主场景，负责地图探索与事件逻辑
 */
public final class GameScene implements Callback {
	/**
	 * Height in pixels of the drawing area; the width is written as the literal 176 throughout,
	 * and the map view is this height minus statusBarHeight.
	 */
	private static final int canvasHeight = 208;

	private static final int statusBarHeight = GameData.uiHeights[7];

	/**
	 * Top of the 63-pixel dialog panel, centred in the area above the status bar; if
	 * statusBarHeight were 20 it would be (208 - 20 - 63) >> 1 = 62.
	 */
	private static final int panelY = (canvasHeight - statusBarHeight - 63) >> 1;

	/**
	 * Pixels per tick by which shiftX and shiftY shrink toward zero in onTick; being static, a
	 * change applies to every scene.
	 */
	public static int friction = 15;

	private GameScreen game;

	private GameData state;

	private ItemTable level;

	/**
	 * Row 4 is used for equippable maps, row 0 for consumable ones, and rows 0..3 from dayPhase
	 * otherwise, so indices stay within 0..4.
	 */
	private static int[][] palette = {
			{0, 0, 0, 0},                 // 模式 0
			{0x25, 0xCC, 0x47, 0x1E},     // 模式 1
			{0x30, 0x28, 0x2F, 0x8A},     // 模式 2
			{0x1C, 0x15, 0xEB, 0xD4},     // 模式 3
			{0x28, 0x48, 0xA8, 0x18}      // 模式 4
	};

	private SpriteRenderer canvas;

	/**
	 * First visible line of the current page; drawTextBox forces it to 0 for pages of up to five
	 * lines and clamps it to length - 5 otherwise.
	 */
	private int scrollOffset;

	/**
	 * Choice index, 0 or 1, used only while state.stage is 6; drawTextBox places the cursor beside
	 * one of the last two lines.
	 */
	private int selector;

	/**
	 * Index into textPages and lineKinds of the page being shown.
	 */
	private int lineIndex;

	private String[][] textPages;

	/**
	 * Per-page kind digit parsed from the text; 9 means no portrait and a wider wrap, any other
	 * value selects portrait image 179 + kind.
	 */
	private int[] lineKinds;

	/**
	 * Event being run; applyEventState, runEventAction and finishTrigger read this field rather
	 * than their argument, so it must be set first.
	 */
	private EntityNode currentEvent;

	/**
	 * Ticks left until mood is re-rolled.
	 */
	public int ambientTimer = 0;

	/**
	 * Weather-like overlay level read by drawNoise: 0 draws nothing, 1 a light pass, 2 a heavy
	 * pass.
	 */
	public int mood = 0;

	private Actor player;

	/**
	 * Eighty actor slots; clearActors puts the player in slot 0, and each tick a single swap pass
	 * moves nulls back and orders by top edge.
	 */
	private Token[] actors;

	/**
	 * Held key for auto-repeat: -1 and -2 scroll text, '#' and '*' repeat the item-strip move; any
	 * key release resets it to 0.
	 */
	private int pendingKey;

	/**
	 * Ticks since the last auto-scroll step; a step happens once it exceeds 1.
	 */
	public int pauseTicks;

	/**
	 * X of the highlighted item slot, kept between 6 and the rightmost position 6 + 4 *
	 * (uiWidths[9] + 5).
	 */
	private int slotX = 6;

	private String hint;

	/**
	 * Ticks left to show the item-name hint; strip moves set it to 30.
	 */
	public int cooldown;

	/**
	 * Slide offset of the item strip, decayed toward 0 by friction; while it or shiftY is
	 * non-zero, the cursor frame is hidden and held '#' or '*' does not repeat.
	 */
	public int shiftX;

	public int shiftY;

	private boolean flashing = false;

	/**
	 * Set for single-page text (textFlag 0), while inMenu is set for multi-page text (textFlag 1);
	 * either one stops actor updates and routes keys to scrolling.
	 */
	public boolean inDialog;

	public boolean inMenu;

	/**
	 * Only stores references; onStart does the setup, since canvas and level are assigned there.
	 */
	public GameScene(GameScreen game, GameData state) {
		this.game = game;
		this.state = state;
	}

	/**
	 * Stage 2 makes the next onPaint switch to scene 13, and lets a later onStart resume without
	 * rebuilding the map.
	 */
	public final void onPause() {
		SoundPlayer.stopAll();
		state.stage = 2;
	}

	public final void onResume() {
		SoundPlayer.play(ItemTable.levelTracks[GameData.getLevel()], false);
	}

	/**
	 * Stages 3 and 2 count as a resume: the actors and map are kept, and stage 3 becomes 1 and
	 * restarts the track. Any other stage builds afresh with 80 empty slots, the saved player and
	 * the current map, and starts the title animation. The palette is applied in every case.
	 */
	public final void onStart() {
		canvas = game.renderer;
		ambientTimer = GameMain.randomInt(600);
		if (state.stage == 3 || state.stage == 2) {
			if (state.stage != 2) {
				state.stage = 1;
				SoundPlayer.play(ItemTable.levelTracks[GameData.getLevel()],false);
			}
		} else {
			actors = new Token[80];
			if (state.board == null) {
				state.board = new ItemTable(state);
			}
			level = state.board;
			player = Actor.create((short) 0);
			state.restorePlayer(player);
			level.enterMap(GameData.getLevel(), this, state);

			if (state.lastBit == -1) {
				// nextSlot(-1, 1) yields the lowest owned item index, or -1 again when nothing is
				// owned.
				state.lastBit = nextSlot(state.lastBit, 1);
			}

			// phase 0 with a 7-tick timer starts the level-title animation that drawPhase draws
			// and onTick advances; timer starts the 600-tick day cycle.
			phaseTimer = 7;
			phase = 0;
			timer = 600;

			// 初始化主角的朝向
			if (!state.isVisited(0, 0)) {
				// Direction 2 is the state that tryInteract probes downward; it is set only while
				// isVisited(0, 0) is false.
				player.dir = 2;
			}
		}

		// The same choice as moveToEvent: row 4 for equippable maps, row 0 for consumable ones,
		// the current dayPhase otherwise.
		if (level.isEquippable(GameData.getLevel())) {
			applyPalette((byte) 4);
		} else {
			if (level.isConsumable(GameData.getLevel())) {
				applyPalette((byte) 0);
			} else {
				applyPalette((byte) state.dayPhase);
			}
		}
	}

	public final void onStop() {
		SoundPlayer.stopAll();
	}

	/**
	 * Priority order: a running map transition (subPhase) blocks everything else, then the title
	 * animation (phase), then normal play. The actor sort, key repeat, slide decay and hint
	 * countdown after these run on every tick.
	 */
	public final void onTick() {
		tick++;
		// subPhase runs 0 then 1 then -1, 7 ticks each. moveToEvent fires when it turns 1, with
		// the screen fully covered, so the map swap is hidden; if the level changed, it sets phase
		// 0 and the title follows.
		if (subPhase >= 0) {
			subTimer--;
			if (subTimer == 0) {
				subPhase = (subPhase + 1) % 3;
				if (subPhase == 2) {
					subPhase = -1;
				} else {
					subTimer = 7;
					moveToEvent(currentEvent);
				}
			}
		} else if (phase >= 0) {
			// Steps phase 0..4 every 7 ticks, so 35 ticks in all; on reaching 5 it ends and the
			// level is marked done, which lets the confirm key skip later titles.
			phaseTimer--;
			if (phaseTimer == 0) {
				phase = (phase + 1) % 6;
				if (phase == 5) {
					phase = -1;
					state.markLevelDone();
				} else {
					phaseTimer = 7;
				}
			}
		} else {
			if (inDialog || inMenu) {
				pauseTicks++;
				// With up or down held, the text scrolls one line every second tick, clamped to
				// the page's line range.
				if (pauseTicks > 1) {
					if (pendingKey == -1) {
						if (scrollOffset > 0) {
							scrollOffset--;
						}
					} else if (pendingKey == -2) {
						if (scrollOffset < textPages[lineIndex].length - 1) {
							scrollOffset++;
						}
					}

					pauseTicks = 0;
				}
			} else {
				if (ambientTimer > 0) {
					ambientTimer--;
				} else {
					// Re-rolls after a random wait. From mood 0, a roll above 75 gives 1, 61..75
					// gives 2, and anything else keeps 0; moods 1 and 2 use their own thresholds
					// the same way.
					ambientTimer = GameMain.randomInt(600);
					int roll = GameMain.randomInt(100);
					switch (mood) {
					case 0:
						if (roll > 75) {
							mood = 1;
						} else if (roll > 60) {
							mood = 2;
						}
						break;
					case 1:
						if (roll > 66) {
							mood = 0;
						} else if (roll > 33) {
							mood = 2;
						}
						break;
					case 2:
						if (roll > 85) {
							mood = 0;
						} else if (roll > 42) {
							mood = 1;
						}
						break;
					}
				}

				// Every 600 ticks dayPhase cycles through 0..3. On maps that are neither equippable
				// nor consumable, dayPhase also becomes the palette row.
				if (timer > 0) {
					timer--;
				} else {
					// Resets the 600-tick countdown and advances dayPhase modulo 4, e.g. 3 becomes
					// 0.
					timer = 600;
					state.dayPhase++;
					state.dayPhase %= 4;

					if (!level.isEquippable(GameData.getLevel()) && !level.isConsumable(GameData.getLevel())) {
						applyPalette((byte) state.dayPhase);
					}
				}

				// Actors update only outside dialogs, menus, titles and transitions; each receives
				// this scene so it can start events.
				for (int slot = 0; slot < 80; slot++) {
					if (actors[slot] != null) {
						actors[slot].update(level, player, actors, this);
					}
				}
			}
		}

		// One bubble-sort pass per tick moves nulls toward the end and orders actors by posY -
		// hitHeight ascending. drawMap paints in array order, so upper actors are drawn first, and
		// the order settles over a few ticks rather than at once.
		for (int slot = 0; slot < actors.length - 1; slot++) {
			if (needsSwap(actors[slot], actors[slot + 1])) {
				Token tmp = actors[slot];
				actors[slot] = actors[slot + 1];
				actors[slot + 1] = tmp;
			}
		}

		// Re-issues the held '#' or '*' press, but only once the previous slide has finished.
		if ((pendingKey == '#' || pendingKey == '*') && shiftX == 0 && shiftY == 0) {
			onKeyPressed(pendingKey);
		}

		// 装备滑动动画
		if (shiftX > 0) {
			// Each axis moves toward 0 by friction and is clamped at 0, never overshooting; shiftX
			// 20 with friction 15 goes 20, 5, 0.
			if (shiftX - friction > 0) {
				shiftX -= friction;
			} else {
				shiftX = 0;
			}
		} else if (shiftX < 0) {
			if (shiftX + friction < 0) {
				shiftX += friction;
			} else {
				shiftX = 0;
			}
		}

		if (shiftY > 0) {
			if (shiftY - friction > 0) {
				shiftY -= friction;
			} else {
				shiftY = 0;
			}
		} else if (shiftY < 0) {
			if (shiftY + friction < 0) {
				shiftY += friction;
			} else {
				shiftY = 0;
			}
		}

		// 道具提示显示
		if (cooldown > 0) {
			cooldown--;
		}
	}

	/**
	 * True when first should come after second: a null ahead of a non-null, or a top edge (posY -
	 * hitHeight) lower on screen. Equal tops and two nulls give false, so ties never swap.
	 */
	public static final boolean needsSwap(Token first, Token second) {
		if (first == null && second != null) {
			return true;
		} else if (first != null && second == null) {
			return false;
		} else if (first == null && second == null) {
			return false;
		} else if (first.posY - first.hitHeight > second.posY - second.hitHeight) {
			return true;
		}

		return false;
	}

	public final void onKeyReleased(int key) {
		// The direction keys fall through to default, so every release clears pendingKey, and
		// direction releases also clear the player's direction.
		switch (key) {
		case -1:
		case -2:
		case -3:
		case -4:
		case '2':
		case '4':
		case '6':
		case '8':
			player.clearDirection(key);
		default:
			pendingKey = 0;
		}
	}

	public final void onKeyPressed(int key) {
		// Stage 2 means the scene is leaving, and onPaint then switches to scene 13, so input is
		// ignored meanwhile.
		if (state.stage == 2) {
			return;
		}

		// -7 leaves for scene 13; -6 plays track 0 and leaves for scene 3. -5 and 53 ('5') fall
		// through to the confirm logic below the switch. 35 ('#') and 42 ('*') move the item
		// cursor, and 48 ('0') uses the selected item.
		switch (key) {
		case -7:
			state.stage = 2;
			game.setScene((byte) 13);
			return;
		case -6:
			state.stage = 2;
			SoundPlayer.play(0, false);
			game.setScene((byte) 3);
			return;
		case -5:
		case 53:
			break;
		case 35:
			pendingKey = '#';
			// With no items owned (all bits zero), the cursor keys do nothing beyond recording
			// pendingKey for repeat.
			if (state.bits == 0L) {
				return;
			}

			cooldown = 30;

			// Moves the cursor right one slot. At the rightmost position, 6 + 4 * (uiWidths[9] +
			// 5), the strip scrolls via shiftX instead. At the last owned item nothing moves.
			if (nextSlot(state.lastBit, 1) != state.lastBit) {
				// nextSlot returns its argument when no owned item lies further right, which is
				// how the end is detected.
				if (slotX == 6 + 4 * (GameData.uiWidths[9] + 5)) {
					shiftX += GameData.uiWidths[9] + 5;
				} else {
					slotX += GameData.uiWidths[8] + 5;
					shiftY -= GameData.uiWidths[8] + 5;
				}

				state.lastBit = nextSlot(state.lastBit, 1);
			}

			hint = itemName(state.lastBit);
			return;
		case 42:
			// Mirrors '#': the cursor moves left until slotX is 6, after which the strip scrolls
			// with a negative shiftX that onTick decays back to 0.
			pendingKey = '*';
			if (state.bits == 0L) {
				return;
			}

			cooldown = 30;

			if (nextSlot(state.lastBit, -1) != state.lastBit) {
				if (slotX == 6) {
					shiftX -= GameData.uiWidths[9] + 5;
				} else {
					slotX -= GameData.uiWidths[8] + 5;
					shiftY += GameData.uiWidths[8] + 5;
				}

				state.lastBit = nextSlot(state.lastBit, -1);
			}

			hint = itemName(state.lastBit);
			return;
		case 48:
			// Item use only works in free play. An item-use node ahead of the player is tried
			// first; if none starts, the first item node with this id whose bit conditions pass is
			// shown.
			if (!inDialog && !inMenu && phase < 0 && subPhase < 0) {
				if (!tryInteract(state.lastBit)) {
					fireById(state.lastBit);
				}
				return;
			}
			break;
		default:
			// While text is open, only up ('8', -2) and down ('2', -1) act, adjusting the stage-6
			// selector and the scroll; every other key is consumed.
			if (inDialog || inMenu) {
				switch (key) {
				case -2:
				case '8':
					pendingKey = -2;

					if (state.stage == 6 && selector < 1) {
						selector++;
					}

					if (scrollOffset < textPages[lineIndex].length - 1) {
						scrollOffset++;
					}

					pauseTicks = 0;
					break;
				case -1:
				case '2':
					pendingKey = -1;

					if (state.stage == 6 && selector > 0) {
						selector--;
					}

					if (scrollOffset > 0) {
						scrollOffset--;
					}

					pauseTicks = 0;
					break;
				}

				return;
			}

			// In free play any other key steers the player.
			player.setDirectionFromKey(key, this);
			return;
		}

		// 确认键：推进对话或关卡标题
		if (inDialog || inMenu || phase >= 0 || subPhase >= 0) {
			// Confirm is ignored during a map transition. On the last page it closes the text,
			// turns stage 6 into 5 and runs the event action; otherwise it turns the page. During
			// a title, and only once the level is done, the first press jumps to phase 2 (title
			// fully shown) and the next ends it.
			if (subPhase < 0) {
				if (phase < 0) {
					if (lineIndex == textPages.length - 1) {
						if (state.stage == 6) {
							state.stage = 5;
						}

						inDialog = false;
						inMenu = false;

						textPages = null;

						runEventAction();
					} else {
						lineIndex++;
						scrollOffset = 0;
					}
				} else {
					if (GameData.isLevelDone()) {
						if (phase < 2) {
							phase = 2;
						} else {
							phase = -1;
						}
					}
				}
			}
		} else {
			player.setDirectionFromKey(key, this);
		}
	}

	/**
	 * Probes a point 7 pixels ahead of the player in its facing state (1 up, 2 down, 3 left, 4
	 * right) for item-use nodes tied to key. Returns true only when an event started.
	 */
	public final boolean tryInteract(int key) {
		EntityNode node = level.itemUseNodes;
		boolean done = false;

		// Top-left of the player's box, shifted 7 pixels in the facing direction; state 0 or any
		// other value leaves the box unshifted.
		int x = player.posX - player.maxWidth / 2;
		int y = player.posY - player.hitHeight;

		switch (player.getState()) {
		case 1:
			y -= 7;
			break;
		case 2:
			y += 7;
			break;
		case 3:
			x -= 7;
			break;
		case 4:
			x += 7;
			break;
		}

		while (node != null) {
			// done is never set to true here, so leaving the loop always returns false.
			done = false;
			if (node.extra == key) {
				boolean matched = false;
				// subType 0 needs an actor overlapping the probe box whose tag equals node.value.
				// subType 1 needs the player's position inside the node's rectangle, with flag 0
				// accepting any player state; other subTypes never match.
				switch (node.subType) {
				case 0:
					Token other;
					if ((other = player.findCollider(actors, x, y, player.maxWidth, player.hitHeight)) != null) {
						matched = other.tag == node.value;
					}
					break;
				case 1:
					if ((node.flag == 0 || node.flag == player.state) && Token.containsPoint(player.posX, player.posY, node.x, node.y, node.width, node.height)) {
						matched = true;
					}
					break;
				}

				if (matched && isTriggered(node)) {
					startEvent(node);
					return true;
				}
			}

			node = node.next;
		}

		return done;
	}

	/**
	 * Two gates, both of which must pass. mode2 checks flag bits (argA must be set, argB must be
	 * clear, -1 means no check), and mode checks visited marks in the same pattern. Unknown mode2
	 * or mode values fail.
	 */
	public final boolean isTriggered(EntityNode node) {
		boolean done = false;
		switch (node.mode2) {
		case -1:
			done = true;
			break;
		case 0:
			done = state.isBitSet(node.argA);
			break;
		case 1:
			done = !state.isBitSet(node.argB);
			break;
		case 2:
			done = state.isBitSet(node.argA) && !state.isBitSet(node.argB);
			break;
		}

		if (!done) {
			return false;
		}

		switch (node.mode) {
		case -1:
			return true;
		case 0:
			return state.isVisited(node.paramByte, node.paramShort);
		case 1:
			return !state.isVisited(node.paramByte2, node.paramShort2);
		case 2:
			return state.isVisited(node.paramByte, node.paramShort) && !state.isVisited(node.paramByte2, node.paramShort2);
		}

		return false;
	}

	/**
	 * Only the bit-flag gate of isTriggered, without the visited-mark check.
	 */
	public final boolean canFire(EntityNode node) {
		switch (node.mode2) {
		case -1:
			return true;
		case 0:
			return state.isBitSet(node.argA);
		case 1:
			return !state.isBitSet(node.argB);
		case 2:
			return state.isBitSet(node.argA) && !state.isBitSet(node.argB);
		}

		return false;
	}

	/**
	 * Like startEvent but without marking the node visited or flashing. A node without text falls
	 * back to finishTrigger instead of runEventAction.
	 */
	public final void startDialog(EntityNode node) {
		currentEvent = node;

		applyEventState(node);

		switch (node.textFlag) {
		case 0:
			inDialog = true;
			textPages = new String[1][];
			lineKinds = new int[1];
			lineIndex = 0;
			scrollOffset = 0;

			// Text format: a kind digit, one skipped character, then the message. Kind 9 wraps at
			// 140 pixels, others at 100 to leave room for the portrait. A non-digit first
			// character makes parseInt throw NumberFormatException.
			lineKinds[0] = Integer.parseInt(node.text.substring(0, 1));
			if (lineKinds[0] == 9) {
				textPages[0] = GameData.font.wrap(node.text.substring(2).toCharArray(), 140);
			} else {
				textPages[0] = GameData.font.wrap(node.text.substring(2).toCharArray(), 100);
			}

			player.reset((byte) 1);
			break;
		case 1:
			inMenu = true;
			lineIndex = 0;
			scrollOffset = 0;

			textPages = splitText(node.text, 150);

			player.reset((byte) 1);
			break;
		default:
			finishTrigger();
		}
	}

	public final void startEvent(EntityNode node) {
		currentEvent = node;

		applyEventState(node);

		// A shortA other than -1 is recorded as visited. Specific ids on levels 19 and 26 also set
		// flashing, which makes the next onPaint whiten the map area for one frame.
		if(currentEvent.shortA != -1){
			if(GameData.getLevel() == 19 && (currentEvent.shortA == 2 || currentEvent.shortA == 3 || currentEvent.shortA == 4)){
				flashing = true;
			}else if(GameData.getLevel() == 26 && (currentEvent.shortA == 14 || currentEvent.shortA == 17 || currentEvent.shortA == 18)){
				flashing = true;
			}

			state.markVisited(currentEvent.shortA);
		}

		// textFlag 0 opens one page, 1 opens pages parsed by splitText, and anything else runs the
		// action at once.
		switch (node.textFlag) {
		case 0:
			inDialog = true;
			textPages = new String[1][];
			lineKinds = new int[1];
			lineIndex = 0;
			scrollOffset = 0;

			lineKinds[0] = Integer.parseInt(node.text.substring(0, 1));
			if (lineKinds[0] == 9) {
				textPages[0] = GameData.font.wrap(node.text.substring(2).toCharArray(), 140);
			} else {
				textPages[0] = GameData.font.wrap(node.text.substring(2).toCharArray(), 100);
			}

			player.reset((byte) 1);
			break;
		case 1:
			inMenu = true;
			lineIndex = 0;
			scrollOffset = 0;

			textPages = splitText(node.text, 150);

			player.reset((byte) 1);
			break;
		default:
			runEventAction();
		}
	}

	public final void checkInteract() {
		// Same facing probe as tryInteract, but over actionNodes and without an item key; the
		// first node that matches and passes isTriggered starts.
		int x = player.posX - player.maxWidth / 2;
		int y = player.posY - player.hitHeight;

		switch (player.getState()) {
		case 1:
			y -= 7;
			break;
		case 2:
			y += 7;
			break;
		case 3:
			x -= 7;
			break;
		case 4:
			x += 7;
			break;
		}

		boolean matched;
		for (EntityNode node = level.actionNodes; node != null; node = node.next) {
			Token npc;

			matched = false;
			switch (node.subType) {
			case 0:
				if ((npc = player.findCollider(actors, x, y, player.maxWidth, player.hitHeight)) != null) {
					matched = npc.tag == node.value;
				}
				break;
			case 1:
				if ((node.flag == 0 || node.flag == player.state) && Token.containsPoint(player.posX, player.posY, node.x, node.y, node.width, node.height)) {
					matched = true;
				}
				break;
			}

			if (matched && isTriggered(node)) {
				startEvent(node);
				return;
			}
		}
	}

	public final void collectTrigger() {
		// Area nodes fire on the player's position alone; only the first passing node in list
		// order runs per call.
		for (EntityNode node = level.areaNodes; node != null; node = node.next) {
			if ((node.flag == 0 || node.flag == player.state) && Token.containsPoint(player.posX, player.posY, node.x, node.y, node.width, node.height) && isTriggered(node)) {
				startEvent(node);
				return;
			}
		}
	}

	public final void finishTrigger() {
		// Chains to the next node's dialog when the current one is enabled; that next node must
		// then exist.
		if (currentEvent.enabled) {
			startDialog(currentEvent.next);
		}
	}

	public final void fireById(int id) {
		// Item nodes match on extra == id and are checked only by canFire, so visited marks never
		// block them.
		for (EntityNode item = level.firstItem; item != null; item = item.next) {
			if (item.extra == id && canFire(item)) {
				startDialog(item);
				return;
			}
		}
	}

	public final void fireByCode(int code) {
		// Bump nodes are selected by node.value matching code, then gated by isTriggered; the
		// first hit wins.
		for (EntityNode node = level.bumpNodes; node != null; node = node.next) {
			if (node.value == code && isTriggered(node)) {
				startEvent(node);
				return;
			}
		}
	}

	// 处理事件的道具增减，并重新排列道具栏
	public final void applyEventState(EntityNode node) {
		// Taking an item moves the selection to the previous owned item, else the next, else -1.
		// Giving an item selects it. Any change then rebuilds slotX by walking from the first
		// owned item to the selection: with items 2, 5 and 9 and 9 selected, it moves two slot
		// widths right of 6, stopping at the rightmost position.
		boolean changed = false;

		switch (currentEvent.actionType) {
		case 0:
			if (currentEvent.takeItem != -1) {
				changed = true;
				SoundPlayer.vibrate();
				state.clearBit(currentEvent.takeItem);

				int slot = nextSlot(state.lastBit, -1);
				if (state.lastBit == slot) {
					slot = nextSlot(state.lastBit, 1);
					if (state.lastBit == slot) {
						state.lastBit = -1;
					}
				}

				if (state.lastBit != -1) {
					state.lastBit = slot;
				}
			}

			if (currentEvent.giveItem != -1) {
				changed = true;
				SoundPlayer.vibrate();
				state.setBit(currentEvent.giveItem);
				state.lastBit = currentEvent.giveItem;
			}
			break;
		}

		if (changed && state.lastBit != -1) {
			int selected = state.lastBit;
			state.lastBit = nextSlot(-1, 1);
			slotX = 6;

			while (state.lastBit != selected) {
				if (nextSlot(state.lastBit, 1) != state.lastBit) {
					state.lastBit = nextSlot(state.lastBit, 1);

					if (slotX != 6 + 4 * (GameData.uiWidths[9] + 5)) {
						slotX += GameData.uiWidths[8] + 5;
					}
				}
			}
		}
	}

	public final void runEventAction() {
		// actionType 0 stores a mark for (targetLevel, targetTag, targetState); on the current
		// level, the first actor with that tag also switches mode at once. The next node then
		// chains through startEvent if enabled. actionType 1 changes location: 100..103 go to
		// other scenes, and other values are level numbers.
		switch (currentEvent.actionType) {
		case 0:
			if (currentEvent.targetLevel != -1) {
				state.setMark(currentEvent.targetLevel, currentEvent.targetTag, currentEvent.targetState);

				if (currentEvent.targetLevel == GameData.getLevel()) {
					for (int index = 0; index < actors.length; index++) {
						if (actors[index] != null && actors[index].tag == currentEvent.targetTag) {
							actors[index].setMode(currentEvent.targetState);
							break;
						}
					}
				}
			}

			if (currentEvent.enabled) {
				startEvent(currentEvent.next);
				return;
			}
			break;
		case 1:
			switch (currentEvent.targetLevel) {
			case 100:
				state.stage = 4;
				game.setScene((byte) 12);
				return;
			case 101:
				state.stage = 5;
				game.setScene((byte) 9);
				return;
			case 102:
				state.stage = 5;
				game.setScene((byte) 10);
				return;
			case 103:
				state.stage = 5;
				game.setScene((byte) 11);
				return;
			default:
				// A move to the same level does nothing here, and no transition or title plays.
				if (currentEvent.targetLevel != GameData.getLevel()) {
					// 室内与室外之间切换时先播放过场
					if (level.isEquippable(GameData.getLevel()) && !level.isEquippable(currentEvent.targetLevel) || !level.isEquippable(GameData.getLevel()) && level.isEquippable(currentEvent.targetLevel)) {
						// Moving into or out of an equippable map defers the move to onTick,
						// which calls moveToEvent in the middle of the transition.
						subPhase = 0;
						subTimer = 7;
						return;
					}

					moveToEvent(currentEvent);
				}
				return;
			}
		}
	}

	/**
	 * Palette choice after the map change matches onStart: row 4 for equippable maps, 0 for
	 * consumable ones, dayPhase otherwise.
	 */
	public final void moveToEvent(EntityNode node) {
		// Position and facing are applied even within a level. On a level change, the player is
		// stored, the map is loaded, a save is written except for level 26, and the title
		// animation restarts.
		state.stage = 1;
		player.setPosition(node.destX, node.destY);

		if (node.destDir != player.getState()) {
			player.setState(node.destDir);
			player.reset((byte) 0);
		}

		if (node.targetLevel != GameData.getLevel()) {
			state.storePlayer(player);
			level.enterMap(node.targetLevel, this, state);

			if (node.targetLevel != 26) {
				state.writeSave();
			}

			phaseTimer = 7;
			phase = 0;

			if (level.isEquippable(GameData.getLevel())) {
				applyPalette((byte) 4);
				return;
			}

			if (!level.isConsumable(GameData.getLevel())) {
				applyPalette((byte) state.dayPhase);
				return;
			}

			applyPalette((byte) 0);
		}
	}

	/**
	 * Finds the nearest owned index (of 32 flags) from start in the direction of step. A start of
	 * -1 forces a forward search from 0. With no hit it returns start itself, so callers detect
	 * the end by comparing. With items 3 and 7: nextSlot(3, 1) = 7, nextSlot(7, 1) = 7,
	 * nextSlot(-1, -1) = 3.
	 */
	public final int nextSlot(int start, int step) {
		int origin = start;

		if (start == -1) {
			step = 1;
		}

		boolean[] flags = state.toBooleans();

		while (true) {
			start += step;

			if (start < 0 || start >= 32) {
				break;
			}

			if (flags[start]) {
				return start;
			}
		}

		if (start < 0 || start >= 32) {
			return origin;
		}

		return start;
	}

	/**
	 * Draws the status bar, then owned items left of the selection stepping back from slotX until
	 * they leave the screen, then items to the right until x passes 176. The selected slot comes
	 * last, with the cursor frame shown only at rest and blinking arrows at both sides.
	 */
	public final void drawSlots(int current, SpriteRenderer sr) {
		int index;

		sr.drawImage(106, 0, canvasHeight - statusBarHeight);

		if (current != -1) {
			// + binds before >>, so this is canvasHeight - ((statusBarHeight + slotHeight) >> 1),
			// which vertically centres the slot within the bar.
			int y = canvasHeight - (statusBarHeight + GameData.uiHeights[9] >> 1);
			int x = slotX;

			index = current;
			while (nextSlot(index, -1) != index) {
				index = nextSlot(index, -1);

				x -= GameData.uiWidths[9] + 5;

				if (x + GameData.uiWidths[9] + shiftX < 0) {
					break;
				}

				sr.drawImage(108, x + shiftX, y);
				// Centres the icon in its slot: a slot 22 wide with a 16-wide icon gets (22 - 16)
				// >> 1 = 3 pixels of margin.
				sr.drawImage(152 + GameData.itemIcons[index], x + shiftX + (GameData.uiWidths[9] - GameData.iconWidths[GameData.itemIcons[index]] >> 1), y + (GameData.uiHeights[9] - GameData.iconHeights[GameData.itemIcons[index]] >> 1));
			}

			x = slotX;
			index = current;
			while (nextSlot(index, 1) != index) {
				index = nextSlot(index, 1);

				x += GameData.uiWidths[9] + 5;

				if (x + shiftX > 176) {
					break;
				}

				sr.drawImage(108, x + shiftX, y);
				sr.drawImage(152 + GameData.itemIcons[index], x + shiftX + (GameData.uiWidths[9] - GameData.iconWidths[GameData.itemIcons[index]] >> 1), y + (GameData.uiHeights[9] - GameData.iconHeights[GameData.itemIcons[index]] >> 1));
			}

			sr.drawImage(108, slotX + shiftX, y);

			if (shiftY == 0 && shiftX == 0) {
				sr.drawImage(107, slotX + shiftY, y);
			}

			sr.drawImage(152 + GameData.itemIcons[current], slotX + shiftX + (GameData.uiWidths[9] - GameData.iconWidths[GameData.itemIcons[current]] >> 1), y + (GameData.uiHeights[9] - GameData.iconHeights[GameData.itemIcons[current]] >> 1));

			int arrowY = y + (GameData.uiHeights[8] - GameData.uiHeights[2] >> 1);
			// Alternates 0 and 1 about every 7.5 ticks: tick 7 gives 0, tick 8 gives 1, tick 15
			// gives 0.
			int blink = tick * 4 / 30 % 2;

			sr.drawImage(101, slotX - GameData.uiWidths[2] + blink + shiftY, arrowY);

			sr.drawImage(102, slotX + GameData.uiWidths[8] - blink + shiftY, arrowY);
		}

		if (cooldown > 0) {
			drawHint(sr, current);
		}
	}

	/**
	 * Paint order sets layering: black map area, tiles and actors, noise (skipped on consumable
	 * maps), transition bars, one-frame flash, item strip, dialog, title. The scene switch for
	 * stage 2 happens after painting.
	 */
	public final void onPaint(SpriteRenderer g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, canvasHeight - statusBarHeight);

		drawMap(g);

		if (!level.isConsumable(GameData.getLevel())) {
			drawNoise(g);
		}

		if (subPhase >= 0) {
			drawTransition(g);
		}
		
		if(flashing){
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 176, canvasHeight - statusBarHeight);
			flashing = false;
		}

		drawSlots(state.lastBit, g);

		if (inDialog || inMenu) {
			drawDialog(g);
		}

		if (phase >= 0) {
			drawPhase(g);
		}

		if (state.stage == 2) {
			game.setScene((byte) 13);
		}
	}

	public final void drawHint(SpriteRenderer g, int index) {
		int w = GameData.smallFont.measureString(hint);
		// The background strip is rounded up to tens with slack: a 37-pixel hint gives (3 + 2) *
		// 10 = 50.
		state.drawStrip(g, 0, canvasHeight - statusBarHeight - GameData.uiHeights[4], (w / 10 + 2) * 10, (byte) 0);
		GameData.smallFont.drawString(g, 2, canvasHeight - statusBarHeight - (GameData.uiHeights[4] + 9 >> 1) + 2, hint);
	}

	/**
	 * Clamps a horizontal line to x 0..175 before drawing it.
	 */
	public final void drawLine(SpriteRenderer g, int x0, int x1, int y) {
		if (x0 < 0) {
			x0 = 0;
		}

		if (x1 >= 176) {
			x1 = 175;
		}

		g.drawLine(x0, y, x1, y);
	}

	/**
	 * Draws every other scanline over the area, so it is half covered: height 5 draws rows y and y
	 * + 2.
	 */
	public final void drawRows(SpriteRenderer g, int x, int y, int width, int height) {
		int index = y;
		while (index < y + height - 1) {
			drawLine(g, x, x + width, index);

			index += 2;
		}
	}

	/**
	 * -1 idle, 0 bars falling over the map, 1 bars receding downward; driven by subTimer in
	 * onTick.
	 */
	public int subPhase = -1;

	public int subTimer;

	public final void drawTransition(SpriteRenderer g) {
		g.setColor(0);

		// Rises from -30 at subTimer 7 to the view height plus 30 at subTimer 0. The eight 22-wide
		// columns add 10, 20 or 30 to it for a jagged edge, so at subTimer 7 some columns are
		// empty and at 0 every column passes the bottom.
		int y = (canvasHeight - statusBarHeight + 60) * (7 - subTimer) / 7 - 30;

		switch (subPhase) {
		case 0:
			g.fillRect(0, 0, 22, y + 20);
			g.fillRect(22, 0, 22, y + 10);
			g.fillRect(44, 0, 22, y + 20);
			g.fillRect(22 + 44, 0, 22, y + 10);
			g.fillRect(44 + 44, 0, 22, y + 30);
			g.fillRect(22 + 44 + 44, 0, 22, y + 20);
			g.fillRect(176 - 44, 0, 22, y + 10);
			g.fillRect(176 - 22, 0, 22, y + 30);
			break;
		case 1:
			g.fillRect(0, y + 20, 22, canvasHeight - statusBarHeight + 60);
			g.fillRect(22, y + 10, 22, canvasHeight - statusBarHeight + 60);
			g.fillRect(44, y + 20, 22, canvasHeight - statusBarHeight + 60);
			g.fillRect(22 + 44, y + 10, 22, canvasHeight - statusBarHeight + 60);
			g.fillRect(44 + 44, y + 30, 22, canvasHeight - statusBarHeight + 60);
			g.fillRect(22 + 44 + 44, y + 20, 22, canvasHeight - statusBarHeight + 60);
			g.fillRect(176 - 44, y + 10, 22, canvasHeight - statusBarHeight + 60);
			g.fillRect(176 - 22, y + 30, 22, canvasHeight - statusBarHeight + 60);
			break;
		}
	}

	/**
	 * -1 when no title shows; otherwise the step 0..4 of the title animation, with phaseTimer
	 * counting down 7 ticks per step.
	 */
	public int phase = -1;

	public int phaseTimer;

	public final void drawPhase(SpriteRenderer g) {
		// 11 pixels per label line plus margins, centred in the map view.
		int height = 11 * level.labels.length + 20 - 2;
		int y = canvasHeight - statusBarHeight - height >> 1;

		canvas.setColor(0);

		switch (phase) {
		case 0:
			// Step 0 slides two half-width striped bands in from both edges; at phaseTimer 7 they
			// sit at -88 and 176, and they meet at 0 and 88 as the timer falls.
			drawRows(canvas, -phaseTimer * 176 / 2 / 7, y, 88, height);
			drawRows(canvas, 88 + phaseTimer * 176 / 2 / 7, y, 88, height);
			break;
		case 1:
			drawRows(canvas, 0, y, 176, height);

			for (int index = 0; index < level.labels.length; index++) {
				// Step 1 slides even lines in from the left and odd lines in from the right. Step
				// 3 sends them out the opposite way, and step 4 withdraws the bands.
				int value = index % 2 == 0 ? -1 : 1;
				GameData.titleFont.drawAligned(g, 88 + value * phaseTimer * 176 / 7, y + 10 + 11 * index, level.labels[index], (byte) 1);
			}
			break;
		case 2:
			drawRows(canvas, 0, y, 176, height);

			for (int index = 0; index < level.labels.length; index++) {
				GameData.titleFont.drawAligned(g, 88, y + 10 + 11 * index, level.labels[index], (byte) 1);
			}
			break;
		case 3:
			drawRows(canvas, 0, y, 176, height);

			for (int index = 0; index < level.labels.length; index++) {
				int value = index % 2 == 0 ? 1 : -1;
				GameData.titleFont.drawAligned(g, 88 + value * (7 - phaseTimer) * 176 / 7, y + 10 + 11 * index, level.labels[index], (byte) 1);
			}
			break;
		case 4:
			drawRows(canvas, -88 + phaseTimer * 176 / 2 / 7, y, 88, height);
			drawRows(canvas, 176 + -phaseTimer * 176 / 2 / 7, y, 88, height);
			break;
		}
	}
	
	public int viewX;
	public int viewY;

	public int tileX;
	public int tileY;
	
	/**
	 * Enough 22-pixel tile rows to cover the view, plus two for partial rows at the edges.
	 */
	private static final int visibleRows = (canvasHeight - statusBarHeight) / 22 + 2;
	
	private void drawMap(SpriteRenderer g) {
		viewX = 0;
		viewY = 0;

		// Maps narrower than the view are centred with a negative offset, a camera near an edge is
		// clamped, and otherwise the camera centres on the player. For example, posX 200 gives
		// (200 - 88) = 112, so tileX 5 and viewX 2.
		if (level.pixelWidth < 176) {
			tileX = 0;
			viewX = -(176 - level.pixelWidth >> 1);
		} else if (player.posX - 88 <= 0) {
			tileX = 0;
			viewX = 0;
		} else if (player.posX + 88 >= level.pixelWidth) {
			tileX = (level.pixelWidth - 176) / 22;
			viewX = 0;
		} else {
			viewX = (player.posX - 88) % 22;
			tileX = (player.posX - 88) / 22;
		}

		if (level.pixelHeight < canvasHeight - statusBarHeight) {
			tileY = 0;
			viewY = -(canvasHeight - statusBarHeight - level.pixelHeight >> 1);
		} else if (player.posY - (canvasHeight - statusBarHeight) / 2 <= 0) {
			tileY = 0;
			viewY = 0;
		} else if (player.posY + (canvasHeight - statusBarHeight) / 2 >= level.pixelHeight) {
			tileY = (level.pixelHeight - (canvasHeight - statusBarHeight)) / 22;
			// At the bottom edge the first row is partly scrolled so the map's last row ends
			// flush; a 150-pixel view gives 150 % 22 = 18, so viewY = 4.
			if ((canvasHeight - statusBarHeight) % 22 != 0) {
				viewY = 22 - (canvasHeight - statusBarHeight) % 22;
			} else {
				viewY = 0;
			}
		} else {
			viewY = (player.posY - (canvasHeight - statusBarHeight) / 2) % 22;
			tileY = (player.posY - (canvasHeight - statusBarHeight) / 2) / 22;
		}

		int tile = 0;
		
		for (int x = 0; x < 10 && x * 22 - viewX < 176; x++) {
			for (int y = 0; y < visibleRows && y * 22 - viewY < canvasHeight - statusBarHeight; y++) {
				// Tiles 0, 42 and -1 are not drawn, and tile n uses image 8 + n. Tiles 12..14 are
				// drawn three times, with blinking vertical and shifting horizontal offsets.
				switch (tile = level.tileAt(x + tileX, y + tileY)) {
				case 0:
				case 42:
					// 空白方块不需要绘制
					break;
				case 12:
				case 13:
				case 14:
					int blink = tick * 4 / 30 % 2;
					int value = tick / 30 % 2;

					g.drawImage(9 + tile - 1, x * 22 - viewX, y * 22 - viewY);
					g.drawImage(9 + tile - 1, x * 22 - viewX - value * 3, y * 22 - viewY - 22 * blink / 2);
					g.drawImage(9 + tile - 1, x * 22 - viewX - value * 3, y * 22 - viewY + 22 * blink / 2);
					break;
				default:
					if (tile != -1) {
						g.drawImage(9 + tile - 1, x * 22 - viewX, y * 22 - viewY);
					}
					break;
				}
			}
		}

		// World position of the view's top-left pixel, which actors subtract from their own
		// positions when drawing.
		int x = tileX * 22 + viewX;
		int y = tileY * 22 + viewY;

		for (int index = 0; index < actors.length; index++) {
			if (actors[index] == null)
				continue;
			actors[index].draw(g, x, y, 1);
		}
	}

	/**
	 * Each paint draws fresh random slanted lines in light grey from (x, y) to (x + 2 * lineWidth,
	 * y + 6): 70 thin ones for mood 1 and 150 steeper ones for mood 2.
	 */
	public final void drawNoise(SpriteRenderer g) {
		if (mood == 0) {
			return;
		}

		int rows = 0;
		int lineWidth = 0;

		switch (mood) {
		case 1:
			rows = 70;
			lineWidth = 1;
			break;
		case 2:
			rows = 150;
			lineWidth = 3;
			break;
		}

		int x = 0;
		int y = 0;

		canvas.setColorRgb(0xBE, 0xBE, 0xBE);
		for (int index = 0; index < rows; index++) {
			x = GameMain.randomInt(176);
			y = GameMain.randomInt(canvasHeight);

			canvas.drawLine(x, y, x + 2 * lineWidth, y + 6);
		}
	}

	private void drawDialog(SpriteRenderer g) {
		int width = 150;
		int height = 63;
		int x = 13;
		int y = panelY;

		// Kind-9 pages shorter than five lines shrink the panel and re-centre it; three lines give
		// 11 * 3 + 8 = 41 pixels.
		if (textPages[lineIndex].length < 5 && lineKinds[lineIndex] == 9) {
			height = 11 * textPages[lineIndex].length + 10 - 2;
			y = canvasHeight - height - statusBarHeight >> 1;
		}

		state.drawLabel(g, x, y, width, height, (byte) 1, null);

		// Other kinds draw a portrait at x 23, vertically centred, and start the text 30 pixels to
		// its right in a box 40 pixels narrower.
		if (lineKinds[lineIndex] != 9) {
			int iconX = 23;
			int iconY = y + (height - 22 >> 1);
			g.drawImage(179 + lineKinds[lineIndex], iconX, iconY);

			iconX += 30;
			drawTextBox(g, iconX, y, width - 40, height, textPages[lineIndex]);
		} else {
			drawTextBox(g, x, y, width, height, textPages[lineIndex]);
		}
	}

	public final String itemName(int n) {
		if (n == -1) {
			return "";
		}

		String table = "@Amirror@Bmirror clip (scientist's lab)@Cmirror clip (abandoned apartment)@Dmirror clip (publisher)@Emirror clip (tommy bar)@Fprism@Gimperial prism@Hbright prism@Iletter from ken@Jnews clip@Kfortune note@Lnote (36365858)@Mnote (ymmot)@Npint coupon@Oglass dagger@Pburning glass@Qwire@Rhammer@Sbond@Tmap a@Umap b@Vcoins@Wglass box@Xscissor@Ypincer@Zherbal kit@[sim key@\\key a@]key b@^key to publisher@_key to ken's appartment@`mobile phone@a";

		String name = table.substring(table.indexOf("@" + (char) (65 + n)) + 2, table.indexOf("@" + (char) (65 + n + 1)));
		return name;
	}

	/**
	 * Shows at most five lines, 11 pixels apart. Longer pages clamp scrollOffset and draw a
	 * scrollbar whose thumb tracks it: 8 lines at offset 2 in a 63-pixel box put the thumb at y +
	 * 1 + 126 / 4 = y + 32, with height 63 / 4 - 1 = 14.
	 */
	private void drawTextBox(SpriteRenderer g, int x, int y, int width, int height, String[] text) {
		if (text.length <= 5) {
			scrollOffset = 0;
		} else {
			int maxValue = text.length - 5;
			if (scrollOffset > maxValue) {
				scrollOffset = maxValue;
			}
			
			int x2 = x + width - 1 - 7;
			int y2 = y + 1 + scrollOffset * height / (maxValue + 1);
			int height2 = 0;

			// Keeps the thumb at least 3 pixels tall and, in that case, inside the bottom of the
			// panel.
			if ((height2 = height / (maxValue + 1) - 1) < 3) {
				height2 = 3;

				if (y2 >= panelY + 63 - 3) {
					y2 = panelY + 63 - 4;
				}
			}

			state.drawFrame(g, x2, y2, 8, height2, 0x14D5D2, 0);

			g.setColor(0x14D5D2);

			g.drawLine(x + width - 1 - 7, y, x + width - 1 - 7, y + height - 1);
		}

		for (int line = scrollOffset; line < scrollOffset + 5; line++) {
			if (line < text.length) {
				GameData.font.drawString(g, x + 4, y + 5 + (line - scrollOffset) * 11, text[line]);
			}
		}

		// In the choice stage, the cursor image marks one of the last two lines of the page,
		// chosen by selector and shifted by the scroll.
		if (state.stage == 6) {
			g.drawImageTransformed(99, x + 4, y + 5 + (text.length - 2 + selector - scrollOffset) * 11, 1);
		}
	}

	/**
	 * Parses "N|page|page...", where 124 is '|'; N is read before the first '|', and scanning
	 * starts after position 1, so N is a single digit. Each page is a kind digit, one skipped
	 * character and text. Kind 9 wraps at width - 10 and others at width - 50; lineKinds is
	 * replaced as a side effect.
	 */
	private String[][] splitText(String text, int width) {
		String[][] pages = new String[Integer.parseInt(text.substring(0, text.indexOf(124)))][];
		lineKinds = new int[pages.length];

		String part;
		int count = pages.length;
		int index = 1;

		for (int page = 0; page < count; page++) {
			int end = 0;
			if ((end = text.indexOf(124, index + 1)) == -1) {
				end = text.length();
			}

			part = text.substring(index + 1, end);
			lineKinds[page] = Integer.parseInt(part.substring(0, 1));
			if (lineKinds[page] == 9) {
				pages[page] = GameData.font.wrap(part.substring(2).toCharArray(), width - 10);
			} else {
				pages[page] = GameData.font.wrap(part.substring(2).toCharArray(), width - 50);
			}

			index = end;
		}

		return pages;
	}

	public final void applyPalette(byte paletteIndex) {
		paintPalette(paletteIndex);
	}

	/**
	 * Reloads every tinted image of the current map with the four values of the chosen palette
	 * row, so paletteIndex must be 0..4 and level must be loaded.
	 */
	public final void paintPalette(byte paletteIndex) {
		int index = 0;
		while (index < level.tintedIds.length) {
			canvas.loadTintedImage(level.tintedIds[index], level.tintedIds[index], palette[paletteIndex][0], palette[paletteIndex][1], palette[paletteIndex][2], palette[paletteIndex][3]);

			index++;
		}
	}

	/**
	 * Empties all 80 slots and puts the player back in slot 0.
	 */
	public final void clearActors() {
		int index = 0;
		while (index < 80) {
			actors[index] = null;

			index++;
		}

		actors[0] = player;
	}

	/**
	 * Uses the first free slot; returns false when all 80 are taken and drops the actor.
	 */
	public final boolean addActor(Token p) {
		int index = 0;
		while (index < 80) {
			if (actors[index] == null) {
				actors[index] = p;
				return true;
			}

			index++;
		}

		return false;
	}

	/**
	 * Paint-frame counter for blinking tiles and arrows; it only increases.
	 */
	public int tick;

	/**
	 * Ticks until dayPhase next advances, reset to 600 each time.
	 */
	public int timer;
}
