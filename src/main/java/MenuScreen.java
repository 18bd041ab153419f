/**
 * Drives every scene other than the game itself: the sound prompt, intro, title menu, settings,
 * instructions, about, the new/load confirmations, the four endings and the pause menu. setScene
 * calls onStart when a scene begins, and onStart fills options (menu entries or wrapped text
 * lines) along with the box geometry the paint methods read. onTick, onPaint and the key callbacks
 * each switch on core.currentScene. Key handlers change scenes through core.setScene and set
 * data.stage, which tells setScene whether to build a fresh game scene or reuse the existing one.
 */
public final class MenuScreen implements Callback {
	private GameScreen core;
	private GameData data;
	/**
	 * Counts onTick calls. The intro leaves after 30 ticks, scene 2 wraps the count at 30 to blink
	 * its prompt, and paintMenu uses it to bob the arrows.
	 */
	private int tick = 0;
	private String[] options;
	private String[] values;
	private String title;
	/**
	 * -9999 means no key is pending. onTick only auto-repeats while pendingKey holds something
	 * else.
	 */
	private int pendingKey = -9999;
	/**
	 * Ticks left before a pending key fires again. onKeyPressed resets it to 2, so a pending key
	 * repeats every second tick.
	 */
	private int keyRepeat;
	/**
	 * The selected entry in menus. In text scenes it is the first visible line, which paintList
	 * clamps.
	 */
	private int cursor = 0;
	/**
	 * menuY, menuHeight and visibleRows are set by onStart and describe the framed text box,
	 * centred vertically on the 208-pixel screen.
	 */
	private int menuY;
	private int menuHeight;
	private int visibleRows;
	/**
	 * Size of the menu item box image; centerX centres that box on the 176-pixel-wide screen.
	 */
	private static final int itemWidth = GameData.uiWidths[6];
	private static final int itemHeight = GameData.uiHeights[6];
	private static final int centerX = (176 - itemWidth) >> 1;

	public MenuScreen(GameScreen screen, GameData data) {
		core = screen;
		this.data = data;
	}

	public final void onPause() {
		SoundPlayer.stopAll();
	}

	public final void onResume() {
		// Restarts the music that onPause stopped: the title tune on the menu, track 1 for the
		// good ending and track 2 for the other endings. All other scenes stay silent.
		switch (core.currentScene) {
			case 3://menu
				SoundPlayer.play(0, false);
				break;
			case 9://end
				SoundPlayer.play(1, false);
				break;
			case 10://trapped
			case 11://imprisoned
			case 12://game over
				SoundPlayer.play(2, false);
				break;
			default:
		}
	}

	public final void onStart() {
		// Wraps long text to 130 pixels (120 on the endings) and caps the visible rows at 15;
		// endings show a fixed 5 rows. Scenes 0, 2, 3 and 13 leave visibleRows unchanged.
		switch (core.currentScene) {
			case 0://sound prompt
				options = new String[]{"enable sound?"};
				break;
			case 2://press any key
				options = new String[]{"press any key"};
				break;
			case 3://menu
				// When stage is 2, a "resume game" entry comes first. This is why handleMenuKey
				// matches entries by their text and not by index.
				if (data.stage == 2) {
					options = new String[]{"resume game", "new game", "load game", "setting", "instructions", "about"};
				} else {
					options = new String[]{"new game", "load game", "setting", "instructions", "about"};
				}
				break;
			case 4://setting
				title = "setting";
				options = new String[]{"sound"};
				values = new String[options.length];
				visibleRows = min(options.length, 15);
				break;
			case 5://instruction
				title = "instructions";
				options = GameData.font.wrap(
						"your objective is to save your fiance who was dragged into the mirror world. you have to get the relevant items to access the mysterious zone. stick to the dialogues for clues and try to accomplish the assigned mission. good luck!\n\nkey pad :\n2/up : move up\n4/left : move left\n6/right : move right\n8/down : move down\n5/fire : action/search/confirm\n* : previous item\n# : next item\n0 : use selected item\nleft soft key : main menu\nright soft key : pause menu\n\nthe game will be saved automatically once you reach a new map.".toCharArray(),
						130);
				visibleRows = min(options.length, 15);
				break;
			case 6://about
				title = "about";
				options = GameData.font.wrap(
						"examplesoft\nx-mirror\nv.1.0.0\n\nprogram by examplesoft.\n(c) examplesoft 2006.\nall rights reserved.".toCharArray(),
						130);
				visibleRows = min(options.length, 15);
				break;
			case 7://new game
				title = "new game";
				options = GameData.font.wrap("this will erase the saved game. are you sure?".toCharArray(), 130);
				visibleRows = min(options.length, 15);
				break;
			case 8://load game
				title = "load game";
				options = GameData.font.wrap("you do not have any saved game, a new game will be started.".toCharArray(), 130);
				visibleRows = min(options.length, 15);
				break;
			case 9://end --> good
				title = "the end";
				options = GameData.font.wrap(
						"the queen is defeated and vanished. nobody will be dragged away from the real world any more. ken has resumed his memory. you and ken had a wonderful wedding day. the \"you\" in the mirror world is dead but are you are the only \"you\" in this world now? the paradox continues.".toCharArray(),
						120);
				visibleRows = 5;
				SoundPlayer.play(1, false);
				break;
			case 10://trapped --> middle
				title = "the end";
				options = GameData.font.wrap(
						"the queen is dead. however, ken's memory has not been resumed. his body became transparent and finally vanished! all the prisms are broken and you are trapped in the mirror world. you regret disturbing the balance between the two worlds. the paradox continues.".toCharArray(),
						120);
				visibleRows = 5;
				SoundPlayer.play(2, false);
				break;
			case 11://imprisoned --> soso
				title = "the end";
				options = GameData.font.wrap(
						"you failed to defeat the queen. you are in prisone. ken and wendy arranged a gorgeous wedding party. how about you? you have disturbed the balance of this world. this is the consequence you must face.".toCharArray(),
						120);
				visibleRows = 5;
				SoundPlayer.play(2, false);
				break;
			case 12://game over --> bad
				title = "game over";
				options = GameData.font.wrap("you lose! mission failed. the paradox continues.".toCharArray(), 120);
				visibleRows = 5;
				SoundPlayer.play(2, false);
				break;
			case 13://paused
				title = "paused";
				options = new String[]{"resume game", "setting", "back to title"};
				break;
			default:
		}
		// Box height is 11 pixels per row plus 8 of padding. For example, 5 rows give 63 (the
		// height paintEnd uses) and menuY = (208 - 63) >> 1 = 72.
		menuHeight = (visibleRows * 11) + 10 - 2;
		menuY = (208 - menuHeight) >> 1;
	}

	public final void onStop() {
		// A held key stops auto-repeating once this scene ends.
		pendingKey = -9999;
	}

	public final void onTick() {
		tick++;
		switch (core.currentScene) {
			case 1://intro
				// The intro advances by itself after 31 ticks, or earlier on any key through
				// onKeyPressed.
				if (tick > 30) {
					core.setScene((byte) 2);
					return;
				}
				return;
			case 2://press any key
				// Wraps tick to 0..29. paintPressAnyKey draws the prompt only while tick <= 20, so
				// it is visible for 21 of every 30 ticks.
				tick %= 30;
				return;
			// Menus react to single presses only, with no auto-repeat.
			case 3:
			case 4:
			case 13:
				return;
			default:
				// Other scenes replay the pending key once keyRepeat runs out, so a key keeps
				// scrolling text until onKeyReleased or onStop clears it.
				if (pendingKey != -9999 && keyRepeat > 0) {
					keyRepeat--;
					if (keyRepeat == 0) {
						onKeyPressed(pendingKey);
						return;
					}
				}
		}
	}

	public final void onKeyReleased(int key) {
		pendingKey = -9999;
	}

	public final void onKeyPressed(int key) {
		// Recorded before dispatch so onTick can replay it.
		pendingKey = key;
		keyRepeat = 2;

		// 50, 53 and 56 are the character codes of '2', '5' and '8', and each is paired with -1
		// (up), -5 (fire) and -2 (down). Across the handlers, -6 does what the left soft-key label
		// says and -7 what the right one says.
		switch (core.currentScene) {
			case 0:
				handleSoundKey(key);
				return;
			case 1:
				core.setScene((byte) 2);
				return;
			case 2:
				SoundPlayer.play(0, false);
				core.setScene((byte) 3);
				return;
			case 3:
				handleMenuKey(key);
				return;
			case 4:
				handleSettingKey(key);
				return;
			case 5:
			case 6:
				handleInstructionKey(key);
				return;
			case 7:
			case 8:
				handleConfirmKey(key);
				return;
			case 9:
			case 10:
			case 11:
			case 12:
				handleEndKey(key);
				return;
			case 13:
				handlePauseKey(key);
				return;
			default:
		}
	}

	/**
	 * -6 ("yes") turns sound on and -7 ("no") turns it off; either one moves on to the intro.
	 * Other keys are ignored.
	 */
	public final void handleSoundKey(int key) {
		switch (key) {
			case -7:
				SoundPlayer.setSoundEnabled(false);
				core.setScene((byte) 1);
				return;
			case -6:
				SoundPlayer.setSoundEnabled(true);
				core.setScene((byte) 1);
				return;
		}
	}

	/**
	 * -7 ("exit") calls core.stop. Up and down wrap around: with 5 entries, up from 0 gives (0 + 5
	 * - 1) % 5 = 4.
	 */
	public final void handleMenuKey(int key) {
		switch (key) {
			case -7:
				core.stop();
				return;
			case -6:
			case -5:
			case 53:
				if (this.options[this.cursor].equals("resume game")) {
					// Stage 3 makes setScene reuse the existing game scene in slot 14 instead of
					// building a new one.
					data.stage = 3;
					core.setScene((byte) 14);
					return;
				} else if (this.options[this.cursor].equals("new game")) {
					// With a save present, scene 7 asks before erasing it. Otherwise the data is
					// reset and stage 0 lets setScene build a new GameScene.
					if (data.hasSave) {
						core.setScene((byte) 7);
						return;
					} else {
						data.reset();
						data.stage = 0;
						core.setScene((byte) 14);
						return;
					}
				} else if (this.options[this.cursor].equals("load game")) {
					// Without a save, scene 8 explains this, and confirming there starts a new
					// game.
					if (data.hasSave) {
						data.readSave();
						data.stage = 0;
						core.setScene((byte) 14);
						return;
					} else {
						core.setScene((byte) 8);
						return;
					}
				} else if (this.options[this.cursor].equals("setting")) {
					core.setScene((byte) 4);
					return;
				} else if (this.options[this.cursor].equals("instructions")) {
					core.setScene((byte) 5);
					return;
				} else if (this.options[this.cursor].equals("about")) {
					core.setScene((byte) 6);
					return;
				}
				return;
			case -2:
			case 56:
				this.cursor = (this.cursor + 1) % this.options.length;
				return;
			case -1:
			case 50:
				this.cursor = (this.cursor + this.options.length - 1) % this.options.length;
				return;
		}
	}

	/**
	 * Stage 8 means settings were opened from the pause menu. Back (-7) then returns to the game
	 * with stage 2, which makes setScene keep the existing game scene. Toggling sound in that case
	 * does not replay the title tune.
	 */
	public final void handleSettingKey(int key) {
		switch (key) {
			case -7:
				if (data.stage == 8) {
					data.stage = 2;
					core.setScene((byte) 14);
					return;
				} else {
					core.setScene((byte) 3);
					return;
				}
			case -6:
			case -5:
			case 53:
				switch (this.cursor) {
					case 0:
						SoundPlayer.setSoundEnabled(!SoundPlayer.isSoundEnabled());
						if (SoundPlayer.isSoundEnabled() && data.stage != 8) {
							SoundPlayer.play(0, false);
						}
						break;
				}
				return;
			case -2:
			case 56:
				// Unlike in the title menu, the cursor stops at the ends instead of wrapping.
				if (this.cursor < options.length - 1) {
					this.cursor += 1;
					return;
				}
				break;
			case -1:
			case 50:
				if (this.cursor > 0) {
					this.cursor -= 1;
					return;
				}
				break;
		}
	}

	public final void handleInstructionKey(int key) {
		switch (key) {
			case -7:
				core.setScene((byte) 3);
				return;
			case -2:
			case 56:
				if (this.cursor < options.length - 1) {
					this.cursor++;
					return;
				}
				break;
			case -1:
			case 50:
				if (this.cursor > 0) {
					this.cursor--;
					return;
				}
				break;
		}
	}

	/**
	 * Scenes 7 and 8 share this handler. Confirming resets the data and starts a fresh game at
	 * stage 0; back (-7) returns to the title menu.
	 */
	public final void handleConfirmKey(int key) {
		switch (key) {
			case -7:
				core.setScene((byte) 3);
				return;
			case -6:
			case -5:
			case 53:
				data.reset();
				data.stage = 0;
				core.setScene((byte) 14);
				return;
			case -2:
			case 56:
				if (this.cursor < options.length - 1) {
					this.cursor++;
					return;
				}
				break;
			case -1:
			case 50:
				if (this.cursor > 0) {
					this.cursor--;
					return;
				}
				break;
		}
	}

	/**
	 * Only a confirm key ("skip") leaves an ending, returning to the title and its tune. Up and
	 * down scroll the text.
	 */
	public final void handleEndKey(int key) {
		switch (key) {
			case -6:
			case -5:
			case 53:
				core.setScene((byte) 3);
				SoundPlayer.play(0, false);
				return;
			case -2:
			case 56:
				if (this.cursor < options.length - 1) {
					this.cursor++;
					return;
				}
				break;
			case -1:
			case 50:
				if (this.cursor > 0) {
					this.cursor--;
					return;
				}
				break;
		}
	}

	/**
	 * Back (-7) resumes the game exactly as "resume game" does. "setting" sets stage 8, so the
	 * settings screen returns to the game and skips its background.
	 */
	public final void handlePauseKey(int key) {
		switch (key) {
			case -7:
				data.stage = 3;
				core.setScene((byte) 14);
				return;
			case -6:
			case -5:
			case 53:
				if (options[this.cursor].equals("resume game")) {
					data.stage = 3;
					core.setScene((byte) 14);
					return;
				} else if (options[this.cursor].equals("setting")) {
					data.stage = 8;
					core.setScene((byte) 4);
					return;
				} else if (options[this.cursor].equals("back to title")) {
					core.setScene((byte) 3);
					SoundPlayer.play(0, false);
					return;
				}
				return;
			case -2:
			case 56:
				if (this.cursor < this.options.length - 1) {
					this.cursor++;
					return;
				}
				break;
			case -1:
			case 50:
				if (this.cursor > 0) {
					this.cursor--;
					return;
				}
				break;
		}
	}

	public final void onPaint(SpriteRenderer sr) {
		switch (core.currentScene) {
			case 0://sound prompt
				paintConfirm(sr);
				return;
			case 1://intro
				paintIntro(sr);
				return;
			case 2://press any key
				paintPressAnyKey(sr);
				return;
			case 3://menu
				paintMenu(sr);
				return;
			case 4://setting
				paintSettings(sr);
				return;
			case 5://instruction
			case 6://about
				paintInstructions(sr);
				return;
			case 7://new game
			case 8://load game
				paintConfirmText(sr);
				return;
			case 9://end --> good
			case 10://trapped --> middle
			case 11://imprisoned --> soso
			case 12://game over -->bad
				paintEnd(sr);
				return;
			case 13://paused
				paintPause(sr);
				return;
			default:
		}
	}

	/**
	 * Centres image 105 on the screen using the uiWidths[6] by uiHeights[6] size, and centres the
	 * prompt at x 88 (half of 176). The soft keys read yes/no to match handleSoundKey.
	 */
	public final void paintConfirm(SpriteRenderer sr) {
		// Clear the screen with black background
		sr.setColor(0x000000);
		sr.fillRect(0, 0, 176, 208);
		sr.drawImage(105, 
					(176 - GameData.uiWidths[6]) >> 1, 
					(208 - GameData.uiHeights[6]) >> 1);
		GameData.smallFont.drawAligned(sr, 88, 101, this.options[0], (byte) 1);
		paintSoftKeys(sr, "yes", "no");
	}

	
	public final void paintIntro(SpriteRenderer sr) {
		sr.setColor(0xffffff);
		sr.fillRect(0, 0, 176, 208);
		sr.drawImage(3, (176 - sr.getImageWidth(3)) >> 1, (208 - sr.getImageHeight(3)) >> 1);
	}

	
	public final void paintPressAnyKey(SpriteRenderer sr) {
		sr.drawImage(4, 0, 0);
		if (this.tick <= 20) {
			GameData.font.drawAligned(sr, 88, 163, this.options[0], (byte) 1);
		}
	}

	
	/**
	 * Shows only the selected entry, in the box at y 156, with arrow images above and below. The
	 * arrow offset 3 + (tick * 2 / 30) % 2 is 3 pixels for ticks 0-14 and 4 pixels for ticks
	 * 15-29, so the arrows bob every 15 ticks.
	 */
	public final void paintMenu(SpriteRenderer sr) {
		sr.drawImage(4, 0, 0);
		sr.drawImage(105, centerX, 156);
		GameData.smallFont.drawAligned(sr, 88, 156 + ((itemHeight - 9) >> 1) + 2, this.options[this.cursor], (byte) 1);
		int arrowX = (176 - GameData.uiWidths[0]) >> 1;
		int animation = 3 + (this.tick * 2 / 30) % 2;
		sr.drawImage(99, arrowX, 156 - animation - GameData.uiHeights[0]);
		sr.drawImage(100, arrowX, 156 + itemHeight + animation);
		paintSoftKeys(sr, "select", "exit");
	}

	
	public final void paintSettings(SpriteRenderer sr) {
		// With stage 8 the background image is not drawn.
		if (data.stage != 8) {
			sr.drawImage(4, 0, 0);
		}
		data.drawLabel(sr, 13, menuY, 150, menuHeight, (byte) 0, title);
		// Refreshed each frame from the sound state, so a toggle shows at once.
		values[0] = SoundPlayer.isSoundEnabled() ? "on" : "off";
		for (int i = 0; i < options.length; i++) {
			GameData.font.drawString(sr, 17 + GameData.uiWidths[3] + 4, menuY + 5 + i * 11, options[i]);
			GameData.font.drawAligned(sr, 159, menuY + 5 + i * 11, values[i], (byte) 2);
		}
		// (9 - marker height) / 2 centres the marker image on a 9-pixel text row; rows sit 11
		// pixels apart.
		sr.drawImage(102, 17, menuY + 5 + this.cursor * 11 + ((9 - GameData.uiHeights[3]) / 2));
		paintSoftKeys(sr, "select", "confirm");
	}

	
	public final void paintInstructions(SpriteRenderer sr) {
		paintFrame(sr);
		paintSoftKeys(sr, null, "back");
	}

	
	public final void paintConfirmText(SpriteRenderer sr) {
		paintFrame(sr);
		paintSoftKeys(sr, "confirm", "back");
	}

	
	public final void paintFrame(SpriteRenderer sr) {
		sr.drawImage(4, 0, 0);
		data.drawLabel(sr, 13, menuY, 150, menuHeight, (byte) 0, title);
		paintList(sr, 13, menuY, 150, menuHeight);
	}

	
	/**
	 * Ending images are placed as if 110 pixels wide, at (176 - 110) >> 1 = 33, and the polygon
	 * frames them from 32 to 143. The text box below is 63 pixels high, the height onStart
	 * computes for 5 rows.
	 */
	public final void paintEnd(SpriteRenderer sr) {
		// Clear the screen with black background
		sr.setColor(0x000000);
		sr.fillRect(0, 0, 176, 208);
		switch (core.currentScene) {
			case 9://end --> good
				sr.drawImage(5, (176 - 110) >> 1, 17);
				break;
			case 10://trapped --> middle
				sr.drawImage(6, (176 - 110) >> 1, 17);
				break;
			case 11://imprisoned --> soso
				sr.drawImage(7, (176 - 110) >> 1, 17);
				break;
			case 12://game over --> bad
				sr.drawImage(8, (176 - 110) >> 1, 17);
				break;
		}
		sr.setColor(0x14d5d2);
		sr.drawPolygon(new int[]{32, 143, 143, 32, 32}, new int[]{16, 16, 127, 127, 16});
		data.drawLabel(sr, 23, 127, 130, 63, (byte) 0, title);
		paintList(sr, 23, 127, 130, 63);
		paintSoftKeys(sr, "skip", null);
	}

	
	public final void paintPause(SpriteRenderer sr) {
		data.drawLabel(sr, 43, 83, 90, 41, (byte) 0, title);
		for (int i = 0; i < options.length; i++) {
			GameData.font.drawString(sr, 47 + GameData.uiWidths[3] + 4, 88 + i * 11, options[i]);
		}
		sr.drawImage(102, 47, 87 + this.cursor * 11 + ((9 - GameData.uiHeights[3]) / 2));
		paintSoftKeys(sr, "select", "back");
	}

	
	/**
	 * Draws visibleRows lines starting at cursor. When all lines fit, cursor is forced to 0;
	 * otherwise it is clamped to overflow, so extra down presses are undone here. The scroll bar
	 * sits in the box's last 8 pixels and moves height / (overflow + 1) pixels per line. Example:
	 * 20 lines, 15 rows and height 173 give overflow 5 and a bar 27 pixels high, and at cursor 5
	 * barY = y + 1 + 865 / 6 = y + 145.
	 */
	private void paintList(SpriteRenderer sr, int x, int y, int width, int height) {
		if (options.length <= visibleRows) {
			this.cursor = 0;
		} else {
			int overflow = options.length - visibleRows;
			if (this.cursor > overflow) {
				this.cursor = overflow;
			}
			// scroll bar position and size
			int barX = x + width - 1 - 7;
			int barY = y + 1 + this.cursor * height / (overflow + 1);
			int barHeight = 0;
			// If the bar would be shorter than 3 pixels, it is held at 3 and kept off the bottom
			// edge of the box.
			if ((barHeight = height / (overflow + 1) - 1) < 3) {
				barHeight = 3;
				if (barY >= menuY + menuHeight - 3) {
					barY = menuY + menuHeight - 4;
				}
			}
			data.drawFrame(sr, barX, barY, 8, barHeight, 0x14d5d2, 0);
			sr.setColor(0x14d5d2);
			sr.drawLine(x + width - 1 - 7, y, x + width - 1 - 7, y + height - 1);
		}
		for (int i = this.cursor; i < this.cursor + visibleRows; i++) {
			if (i < options.length) {
				GameData.font.drawString(sr, x + 5, y + 5 + (i - this.cursor) * 11, options[i]);
			}
		}
	}

	
	/**
	 * A null label gets width 0 and no strip is drawn for it. Each label is centred on a 50-pixel
	 * strip in its bottom corner, at x 25 or x 151.
	 */
	private void paintSoftKeys(SpriteRenderer sr, String s1, String s2) {
		int w1 = 0;
		if (s1 != null) {
			w1 = GameData.smallFont.measureString(s1);
		}
		int w2 = 0;
		if (s2 != null) {
			w2 = GameData.smallFont.measureString(s2);
		}
		if (w1 != 0) {
			data.drawStrip(sr, 0, 208 - GameData.uiHeights[4], 50, (byte) 0);
			GameData.smallFont.drawAligned(sr, 25, 208 - ((GameData.uiHeights[4] + 9) >> 1) + 1, s1, (byte) 1);
		}
		if (w2 != 0) {
			data.drawStrip(sr, 176 - 50, 208 - GameData.uiHeights[4], 50, (byte) 1);
			GameData.smallFont.drawAligned(sr, 176 - 25, 208 - ((GameData.uiHeights[4] + 9) >> 1) + 1, s2, (byte) 1);
		}
	}

	
	private int min(int a, int b) {
		if (a < b) {
			return a;
		}
		return b;
	}
}
