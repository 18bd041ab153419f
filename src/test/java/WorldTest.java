/*
 * Drives the game through Emulator from a new game, pressing keys and waiting on the scene, the
 * player, the tokens and GameData to check walking, pushing, dialogs, items, map changes, saving,
 * endings and palette effects. The static helpers chain into the route: meetStranger starts a new
 * game, breakBarrier uses the hammer, toMirrorHall reaches level 7 and hallToChamber level 26.
 * Each helper waits for the map title to finish before the next step. Where a check must see a
 * finished step of the game thread, it runs inside synchronized (Emulator.game). Private scene
 * fields are read by name through field.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 11 to 21: the game on its maps, played from a new game along the README's route. */
public class WorldTest {
	static boolean talking() {
		// A dialog and a menu both count, so the helpers treat a choice menu like any other open
		// text.
		return Emulator.scene() != null && (Emulator.scene().inDialog || Emulator.scene().inMenu);
	}

	/** Turns the pages of the open dialog until it closes. */
	static void readOn() throws Exception {
		// At most five pages are turned, so a longer dialog fails the assertion that follows
		// instead of looping.
		for (int i = 0; i < 5 && talking(); i++)
			Emulator.press(-5);
		assertFalse(talking());
	}

	/** Fire: opens the dialog of what the player faces. */
	static void talk() throws Exception {
		Emulator.press(-5);
		// Waits up to two seconds for the dialog to open.
		Emulator.waitFor(WorldTest::talking, 2000);
	}

	/**
	 * Left to the stranger and through his dialog: six items, the hammer selected. The dialog sets
	 * the two figures wandering after the player; they are stood still again, also for a return
	 * to the map, so that none can block the route.
	 */
	static GameScene meetStranger() throws Exception {
		GameScene scene = Emulator.newGame();
		Emulator.walk(-3);
		talk();
		readOn();
		// Holding the game's lock keeps a tick from running between clearing the mark and
		// resetting the mode of the same figure.
		synchronized (Emulator.game) {
			for (int tag = 2; tag <= 3; tag++) {
				Emulator.data().setMark(0, tag, (byte) 0);
				Emulator.token(tag).setMode(0);
			}
		}
		return scene;
	}

	/** Down to the wall (reading the dialog on the way), right up to the barrier, hammer on it. */
	static void breakBarrier() throws Exception {
		Emulator.holdUntil(-2, WorldTest::talking, 3000);
		readOn();
		Emulator.walk(-2);
		Emulator.walk(-4);
		// Uses the selected item, which meetStranger leaves on the hammer.
		Emulator.press('0');
		Emulator.waitFor(WorldTest::talking, 2000);
		readOn();
	}

	static void waitForTitle() throws Exception {
		// A map change sets the level before the title starts, both under the game's lock.
		synchronized (Emulator.game) {
		}
		// Up to ten seconds until phase and subPhase are both -1, which the tests take as the
		// title having finished.
		Emulator.waitFor(() -> Emulator.scene().phase == -1 && Emulator.scene().subPhase == -1, 10000);
	}

	/** Through the opened barrier into the passage, which leads behind the curtain to level 7. */
	static void toMirrorHall() throws Exception {
		// Walks Right until subPhase turns non-negative, which is when the map change begins; the
		// level itself switches later.
		Emulator.holdUntil(-4, () -> Emulator.scene().subPhase >= 0, 4000);
		Emulator.waitFor(() -> GameData.getLevel() == 7, 4000);
		waitForTitle();
	}

	static void toChamber() throws Exception {
		meetStranger();
		breakBarrier();
		toMirrorHall();
		hallToChamber();
	}

	/** From the mirror hall, Left to the wall and Up into the door of level 26. */
	static void hallToChamber() throws Exception {
		Emulator.walk(-3);
		Emulator.holdUntil(-1, () -> GameData.getLevel() == 26, 4000);
		waitForTitle();
	}

	@Test
	public void enteringAMapShowsItsTitleAndTheCameraFollows() throws Exception {
		Emulator.toMenu();
		Emulator.press(-5);
		GameScene scene = Emulator.scene();
		Emulator.press(-2);
		assertEquals(0, scene.phase);
		assertEquals("the apartment", Emulator.level().labels[0]);
		Emulator.press(-5);
		assertEquals(0, scene.phase);
		waitForTitle();
		assertTrue(GameData.isLevelDone());
		Emulator.paint();
		assertEquals(0, scene.tileX);
		// The camera sits at view column 11 while the player stands on tile column 0.
		assertEquals(11, scene.viewX);
		Emulator.walk(-2);
		Emulator.paint();
		// Walking Down stops at y 242, so the tile row is (242 - 184) / 22 = 58 / 22 = 2 in
		// integer division.
		assertEquals((242 - 184) / 22, scene.tileY);

		Emulator.holdUntil(-1, () -> GameData.getLevel() == 1, 5000);
		waitForTitle();
		// holdUntil returns whether the condition came true, so a failed return to level 0 fails
		// here.
		assertTrue(Emulator.holdUntil(-2, () -> GameData.getLevel() == 0, 3000));
		synchronized (Emulator.game) {
			assertEquals(0, scene.phase);
		}
		Emulator.press(-5);
		assertEquals(2, scene.phase);
		Emulator.press(-5);
		// Two presses of Fire move phase from 0 to 2 and then to -1.
		assertEquals(-1, scene.phase);
	}

	@Test
	public void walkingMovesSevenPixelsATickUntilAWall() throws Exception {
		Emulator.newGame();
		Actor player = Emulator.player();
		Emulator.holdUntil('6', () -> player.posX > 99, 2000);
		// With seven-pixel steps, the first x past 99 is 106, so the player stepped from 99.
		assertEquals(106, player.posX);
		Emulator.walk('8');
		assertEquals(219, player.posY);
		assertEquals(2, player.getState());
	}

	@Test
	public void walkingIntoTheCratePushesBoth() throws Exception {
		Emulator.newGame();
		Token crate = Emulator.token(1);
		Emulator.walk(-4);
		// The crate starts at x 143 and moves three seven-pixel steps to 164; the player stays 23
		// pixels to its left, at 141.
		assertEquals(143 + 7 * 3, crate.posX);
		assertEquals(crate.posX - 23, Emulator.player().posX);
	}

	@Test
	public void actorsWanderOnceSetAndTheirBumpStartsAnEvent() throws Exception {
		GameScene scene = Emulator.newGame();
		Actor green = (Actor) Emulator.token(2);
		Actor purple = (Actor) Emulator.token(3);
		int x = green.posX, y = green.posY;
		Emulator.ticks(20);
		// Before the stranger's dialog sets their mode the figures stand still; the check only
		// compares the sum of the coordinates.
		assertEquals(x + y, green.posX + green.posY);
		Emulator.walk(-3);
		talk();
		readOn();
		assertEquals(1, green.actorMode);
		assertEquals(1, purple.actorMode);
		assertEquals(1, Emulator.data().getMark(0, 3));
		int px = purple.posX, py = purple.posY;
		// Waits until either figure has moved off its position.
		Emulator.waitFor(() -> green.posX != x || green.posY != y || purple.posX != px || purple.posY != py, 10000);
		int[] step = { 0 };
		Emulator.poll(() -> {
			GameData data = Emulator.data();
			if (data.isVisited(0, 5) || data.isVisited(0, 6))
				return true;
			if (talking()) {
				Emulator.press(-5);
				return false;
			}
			// Towards the green figure, and every third step sideways round what is in the way.
			Actor player = Emulator.player();
			int dx = green.posX - player.posX, dy = green.posY - player.posY;
			// The XOR flips the axis on every third step. With dx 40 and dy 10, steps 0 and 1 go
			// across, but step 2 gives true ^ true = false and goes up or down.
			boolean across = Math.abs(dx) > Math.abs(dy) ^ step[0]++ % 3 == 2;
			int key = across ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
			Emulator.game.keyPressed(key);
			try {
				// The key is held for 150 ms, long enough for the game to take at least one step.
				Thread.sleep(150);
			} catch (InterruptedException e) {
			}
			Emulator.game.keyReleased(key);
			return false;
		}, 40000);
		assertTrue(Emulator.data().isVisited(0, 5) || Emulator.data().isVisited(0, 6));
	}

	static Object field(String name) {
		return Emulator.get(GameScene.class, Emulator.scene(), name);
	}

	/** The level byte of the saved game, after the flag, the items and 27 levels of 190 bytes. */
	static int savedLevel() {
		// The offset is 1 + 8 + 27 * 190 = 5139 in record 1 of SAVE.
		return ResourceLoader.readRecord("SAVE", 1)[1 + 8 + 27 * 190];
	}

	@Test
	public void eventsStartOnlyWhenTheirGatesPass() throws Exception {
		Emulator.newGame();
		Emulator.holdUntil(-2, () -> Emulator.player().posY >= 184, 3000);
		// The first walk down to y 184 opens no dialog, and neither does Fire facing Left, because
		// their gates do not pass yet.
		assertFalse(talking());
		Emulator.walk(-3);
		Emulator.press(-5);
		Emulator.ticks(3);
		assertFalse(talking());

		Emulator.walk(-1);
		talk();
		readOn();
		Emulator.holdUntil(-2, () -> Emulator.player().posY >= 184, 3000);
		talk();
		// After the dialog upward has been read, the same spot opens the prism dialog.
		assertTrue(((String[][]) field("textPages"))[0][0].startsWith("the prism"));
		readOn();
		Emulator.holdUntil(-4, WorldTest::talking, 3000);
		assertTrue(Emulator.data().isVisited(0, 4));
	}

	@Test
	public void dialogsScrollTurnPagesAndEndInTheirAction() throws Exception {
		GameScene scene = Emulator.newGame();
		Emulator.walk(-3);
		talk();
		assertTrue(scene.inMenu);
		assertArrayEquals(new int[] { 0, 1, 9 }, (int[]) field("lineKinds"));
		assertTrue(((String[][]) field("textPages"))[0].length > 5);
		Emulator.press(-2);
		// Each Down scrolls one line; the later press of '2' moves the offset back by one, from 3
		// to 2.
		assertEquals(1, field("scrollOffset"));
		Emulator.holdUntil(-2, () -> (Integer) field("scrollOffset") >= 3, 2000);
		Emulator.press('2');
		assertEquals(2, field("scrollOffset"));
		Emulator.paint();
		Emulator.press(-5);
		assertEquals(1, field("lineIndex"));
		// Fire goes to the next line of the dialog and resets the scroll to the top.
		assertEquals(0, field("scrollOffset"));
		Emulator.press(-5);
		// Bit 17 is still clear after the second Fire; the third Fire ends the dialog and runs its
		// action, which sets it.
		assertEquals(0L, Emulator.data().bits & 1L << 17);
		Emulator.press(-5);
		assertFalse(talking());
		assertTrue(Emulator.data().isBitSet(17));

		Emulator.holdUntil(-2, WorldTest::talking, 3000);
		assertTrue(scene.inDialog);
		assertEquals(9, ((int[]) field("lineKinds"))[0]);
		Emulator.paint();
	}

	@Test
	public void itemsAreGivenScrolledDescribedUsedAndTaken() throws Exception {
		GameScene scene = meetStranger();
		GameData data = Emulator.data();
		// Six items are held, bits 5, 8, 9, 16, 17 and 21, with 17, the hammer, selected.
		assertEquals(1L << 5 | 1L << 8 | 1L << 9 | 1L << 16 | 1L << 17 | 1L << 21, data.bits);
		assertEquals(17, data.lastBit);
		Emulator.press('#');
		assertEquals(21, data.lastBit);
		assertEquals("coins", Emulator.get(GameScene.class, scene, "hint"));
		assertTrue(scene.shiftX > 0);
		Emulator.paint();
		Emulator.press('#');
		// Bit 21 is the highest item, so '#' stays on it instead of wrapping.
		assertEquals(21, data.lastBit);
		for (int i = 0; i < 5; i++) {
			Emulator.waitFor(() -> scene.shiftX == 0 && scene.shiftY == 0, 2000);
			// Each '*' moves to the next lower item, 21, 17, 16, 9, 8, 5. The wait lets the slide
			// of the previous change settle first.
			Emulator.press('*');
		}
		assertEquals(5, data.lastBit);
		Emulator.press('0');
		Emulator.waitFor(WorldTest::talking, 2000);
		assertTrue(((String[][]) field("textPages"))[0][0].startsWith("a small prism"));
		readOn();

		for (int i = 0; i < 4; i++)
			Emulator.press('#');
		// Four presses of '#' step from 5 through 8, 9 and 16 back to 17.
		assertEquals(17, data.lastBit);
		breakBarrier();
		assertFalse(data.isBitSet(17));
		// Using the hammer on the barrier takes it away, and the selection falls to the next lower
		// item, 16.
		assertEquals(16, data.lastBit);
	}

	@Test
	public void objectStatesAreKeptOnReentryAndAfterLoading() throws Exception {
		meetStranger();
		breakBarrier();
		// Breaking the barrier sets mark 3 on object 5 of level 0 and hides its token.
		assertEquals(3, Emulator.data().getMark(0, 5));
		assertFalse(Emulator.token(5).visible);
		toMirrorHall();
		Emulator.holdUntil(-2, () -> Emulator.scene().subPhase >= 0, 4000);
		Emulator.waitFor(() -> GameData.getLevel() == 0, 4000);
		assertFalse(Emulator.token(5).visible);
		// After leaving level 0 and coming back, the token is still hidden and is also inactive.
		assertTrue(Emulator.token(5).inactive);

		Emulator.toMenu(false);
		Emulator.press(-2);
		Emulator.press(-5);
		// Loading from the menu brings back level 0 with the barrier still gone and item 16 still
		// held.
		assertEquals(0, GameData.getLevel());
		assertFalse(Emulator.token(5).visible);
		assertTrue(Emulator.data().isBitSet(16));

		Emulator.press(-6);
		Emulator.press(-2);
		Emulator.press(-5);
		Emulator.press(-5);
		assertEquals(14, Emulator.game.currentScene);
		// Scene 14 shows token 5 visible again, unlike the loaded game.
		assertTrue(Emulator.token(5).visible);
	}

	@Test
	public void mapChangesMoveTheCameraBehindTheCurtainAndSaveButOnTheLastLevel() throws Exception {
		Emulator.newGame();
		Emulator.holdUntil(-1, () -> GameData.getLevel() == 1, 5000);
		assertEquals(-1, Emulator.scene().subPhase);
		assertEquals(88, Emulator.player().posX);
		assertEquals(1, Emulator.player().getState());
		// Entering level 1 saves the game, with level byte 1.
		assertEquals(1, savedLevel());

		meetStranger();
		breakBarrier();
		Emulator.holdUntil(-4, () -> Emulator.scene().subPhase >= 0, 4000);
		// The map change has begun while the level is still 0; the switch to 7 happens behind the
		// curtain.
		assertEquals(0, GameData.getLevel());
		Emulator.waitFor(() -> GameData.getLevel() == 7, 4000);
		assertEquals(1, Emulator.player().getState());
		waitForTitle();
		Emulator.walk(-4);
		Emulator.holdUntil(-1, () -> GameData.getLevel() == 19, 4000);
		waitForTitle();
		Emulator.holdUntil(-2, () -> GameData.getLevel() == 7, 4000);
		waitForTitle();
		// Returning from level 19 puts the player between x 22 and 154 on level 7.
		assertTrue(Emulator.player().posX > 22 && Emulator.player().posX < 154);
		hallToChamber();
		// The saved level is still 7 after entering level 26. That level is the last, index 26 of
		// the 27 saved levels, and entering it does not save.
		assertEquals(7, savedLevel());
	}

	@Test
	public void eachEndingIsReachedFromItsEvent() throws Exception {
		toChamber();
		// Each pair holds a sideways key, where 0 means no sideways step, and the scene that the
		// event reaches.
		int[][] endings = { { -3, 9 }, { 0, 10 }, { -4, 12 } };
		for (int[] ending : endings) {
			if (ending[0] != 0)
				Emulator.walk(ending[0]);
			Emulator.walk(-1);
			talk();
			readOn();
			assertEquals(ending[1], Emulator.game.currentScene);
			Emulator.press(-6);
			assertEquals(3, Emulator.game.currentScene);
			Emulator.press(-2);
			Emulator.press(-5);
			// Continuing from the menu loads the save from level 7, so the route goes through the
			// hall again.
			Emulator.waitFor(() -> GameData.getLevel() == 7, 2000);
			waitForTitle();
			hallToChamber();
		}
		Emulator.holdUntil(-4, () -> Emulator.player().posX >= 119, 3000);
		Emulator.walk(-1);
		talk();
		readOn();
		// A fourth event, further Right at x 119 or more, reaches scene 11.
		assertEquals(11, Emulator.game.currentScene);
	}

	static int pixel(int image) {
		int[] rgb = new int[1];
		Emulator.game.renderer.images[image].getRGB(rgb, 0, 1, 0, 0, 1, 1);
		// Reads the top-left pixel of a renderer image, with the alpha byte masked off.
		return rgb[0] & 0xffffff;
	}

	static int count(int[] pixels, int rgb) {
		int count = 0;
		for (int pixel : pixels)
			if ((pixel & 0xffffff) == rgb)
				count++;
		return count;
	}

	@Test
	public void paletteNoiseAndFlashFollowTheMap() throws Exception {
		GameScene scene = Emulator.newGame();
		scene.mood = 1;
		scene.ambientTimer = 1000;
		// On level 0 no pixel of the noise colour appears, even with mood and ambientTimer forced.
		assertEquals(0, count(Emulator.paint(), 0xbebebe));
		Emulator.holdUntil(-1, () -> GameData.getLevel() == 1, 5000);
		waitForTitle();
		assertEquals(0x909090, pixel(9));
		scene.mood = 1;
		assertTrue(count(Emulator.paint(), 0xbebebe) > 0);
		scene.timer = 0;
		Emulator.waitFor(() -> Emulator.data().dayPhase == 1, 2000);
		synchronized (Emulator.game) {
		}
		// At dayPhase 1 the red channel mixes 63 parts of 0x90 with 37 of 0xcc: (144 * 63 + 204 *
		// 37) / 100 = 166. The empty lock above waits for the tick that changed the palette to
		// finish.
		assertEquals((0x90 * 63 + 0xcc * 37) / 100, pixel(9) >> 16);

		meetStranger();
		breakBarrier();
		toMirrorHall();
		Emulator.holdUntil(-2, () -> Emulator.scene().subPhase >= 0, 4000);
		Emulator.waitFor(() -> GameData.getLevel() == 0, 4000);
		waitForTitle();
		assertEquals(0x909090, pixel(9));
		Emulator.walk(-2);
		toMirrorHall();
		hallToChamber();
		// In the chamber the red channel is (144 * 60 + 72 * 40) / 100 = 115.
		assertEquals((0x90 * 60 + 0x48 * 40) / 100, pixel(9) >> 16);
		Emulator.walk(-1);
		Emulator.recording = true;
		talk();
		// Recording keeps every frame. The index is row 8, column 2 of a 176-pixel-wide frame, and
		// one recorded frame must show it white.
		Emulator.waitFor(() -> Emulator.frames.stream().anyMatch(frame -> (frame[(6 + 2) * 176 + 2] & 0xffffff) == 0xffffff), 2000);
		Emulator.recording = false;
		// Once the dialog is open the pixel is no longer white, so the flash lasts only for a
		// while.
		assertNotEquals(0xffffff, Emulator.paint()[(6 + 2) * 176 + 2] & 0xffffff);
	}
}
