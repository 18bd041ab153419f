/*
 * Drives the game through Emulator from the sound prompt onward and checks scene numbers, menu
 * options, stored records, sound state and the player's position. Tests begin from wiped records
 * through start(true), toMenu or newGame, except where a save must survive a restart. The helpers
 * read the current MenuScreen's private fields by reflection, so they hold only while the current
 * scene is a MenuScreen. saveOnLevelOne supplies the save that the new game and load game tests
 * need.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 1 to 10: the menu, text and ending screens, from the MIDlet's start. */
public class MenuTest {
	/**
	 * Throws ClassCastException if the current scene is not a MenuScreen.
	 */
	static MenuScreen menu() {
		return (MenuScreen) Emulator.game.scenes[Emulator.game.currentScene];
	}

	static int cursor() {
		// On the text and ending screens the same field is the scroll line, as the instructions
		// and ending tests read it.
		return (Integer) Emulator.get(MenuScreen.class, menu(), "cursor");
	}

	static String option() {
		return ((String[]) Emulator.get(MenuScreen.class, menu(), "options"))[cursor()];
	}

	/** Moves the main menu's cursor to the option and selects it. */
	static void choose(String option) throws Exception {
		// Presses -2 at most six times, so the option must lie within six steps below the cursor;
		// the assert reports it if not, and -6 then selects.
		for (int i = 0; i < 6 && !option().equals(option); i++)
			Emulator.press(-2);
		assertEquals(option, option());
		Emulator.press(-6);
	}

	/** Plays from a new game up the corridor into the door, which saves on level 1. */
	static void saveOnLevelOne() throws Exception {
		Emulator.newGame();
		// The walk up reaches the door, whose bump node in level 0 moves the player to level 1.
		// The save can land after the level change, hence the separate wait.
		Emulator.holdUntil(-1, () -> GameData.getLevel() == 1, 5000);
		Emulator.waitFor(() -> Emulator.data().hasSave, 2000);
	}

	@Test
	public void soundPromptTakesOnlySoftKeysAndKeepsTheChoice() throws Exception {
		Emulator.start(true);
		assertEquals(0, Emulator.game.currentScene);
		// Neither -5 nor key 53 answers the prompt; only the soft keys do, -7 for no.
		Emulator.press(-5);
		Emulator.press(53);
		assertEquals(0, Emulator.game.currentScene);
		Emulator.press(-7);
		assertEquals(1, Emulator.game.currentScene);
		assertFalse(SoundPlayer.isSoundEnabled());
		// Record 1 of GameEffect holds the choice in its first byte, 0 for off.
		assertEquals(0, ResourceLoader.readRecord("GameEffect", 1)[0]);

		// A restart keeps the stored no until -6 answers yes, and that yes survives the next
		// restart.
		Emulator.start(false);
		assertFalse(SoundPlayer.isSoundEnabled());
		Emulator.press(-6);
		assertTrue(SoundPlayer.isSoundEnabled());
		Emulator.start(false);
		assertTrue(SoundPlayer.isSoundEnabled());
	}

	@Test
	public void introGoesOnByItselfAndAnyKeyOpensTheMenu() throws Exception {
		Emulator.start(true);
		Emulator.press(-7);
		// Ten ticks are about one second, still within the intro; it then reaches scene 2 unaided.
		Emulator.ticks(10);
		assertEquals(1, Emulator.game.currentScene);
		Emulator.waitFor(() -> Emulator.game.currentScene == 2, 4000);
		Emulator.press('7');
		assertEquals(3, Emulator.game.currentScene);
	}

	@Test
	public void mainMenuWrapsBothWays() throws Exception {
		Emulator.toMenu();
		assertEquals("new game", option());
		// Up from the first option wraps to the last. Then '8' moves down, '2' up, and two -2
		// presses from new game land on setting, the third option.
		Emulator.press(-1);
		assertEquals("about", option());
		Emulator.press('8');
		assertEquals("new game", option());
		Emulator.press('8');
		assertEquals("load game", option());
		Emulator.press('2');
		Emulator.press(-2);
		Emulator.press(-2);
		assertEquals("setting", option());
	}

	@Test
	public void newGameStartsAtTheStartAndAsksBeforeWipingASave() throws Exception {
		Emulator.toMenu();
		// Key 53 starts a game at level 0 from the start position (99,121).
		Emulator.press(53);
		assertEquals(14, Emulator.game.currentScene);
		assertEquals(0, GameData.getLevel());
		assertEquals(99, Emulator.player().posX);
		assertEquals(121, Emulator.player().posY);

		saveOnLevelOne();
		Emulator.press(-6);
		assertEquals(3, Emulator.game.currentScene);
		choose("new game");
		// With a save present, new game asks first (scene 7): -7 backs out, -5 wipes and restarts.
		assertEquals(7, Emulator.game.currentScene);
		Emulator.press(-7);
		assertEquals(3, Emulator.game.currentScene);
		choose("new game");
		Emulator.press(-5);
		assertEquals(14, Emulator.game.currentScene);
		assertEquals(0, GameData.getLevel());
		assertEquals(121, Emulator.player().posY);
	}

	@Test
	public void loadGameGoesOnFromTheSaveOrStartsANewGame() throws Exception {
		Emulator.toMenu();
		choose("load game");
		assertEquals(8, Emulator.game.currentScene);
		// Without a save, load game shows scene 8, and -6 there starts a new game.
		Emulator.press(-6);
		assertEquals(14, Emulator.game.currentScene);
		assertEquals(0, GameData.getLevel());

		saveOnLevelOne();
		Emulator.toMenu(false);
		choose("load game");
		assertEquals(14, Emulator.game.currentScene);
		assertEquals(1, GameData.getLevel());
		assertEquals(88, Emulator.player().posX);
		assertEquals(110, Emulator.player().posY);
		// Loading restores the door's target: level 1 at (88,110) with state 1.
		assertEquals(1, Emulator.player().getState());
	}

	@Test
	public void settingsToggleSoundAndGoBackWhereTheyCameFrom() throws Exception {
		Emulator.toMenu();
		choose("setting");
		assertEquals(4, Emulator.game.currentScene);
		// In settings -5 toggles sound on and stores 1.
		Emulator.press(-5);
		assertTrue(SoundPlayer.isSoundEnabled());
		assertEquals(1, ResourceLoader.readRecord("GameEffect", 1)[0]);
		Emulator.press(-7);
		assertEquals(3, Emulator.game.currentScene);

		Emulator.newGame();
		GameScene scene = Emulator.scene();
		Emulator.press(-7);
		Emulator.press(-2);
		Emulator.press(-6);
		assertEquals(4, Emulator.game.currentScene);
		// In settings reached from the pause menu, 53 does not toggle, and -7 returns to pause
		// (scene 13) rather than the main menu.
		Emulator.press(53);
		assertTrue(SoundPlayer.isSoundEnabled());
		Emulator.press(-7);
		Emulator.waitFor(() -> Emulator.game.currentScene == 13, 2000);
		Emulator.press(-5);
		assertEquals(14, Emulator.game.currentScene);
		assertSame(scene, Emulator.scene());
	}

	@Test
	public void instructionsAndAboutScrollAndGoBack() throws Exception {
		Emulator.toMenu();
		choose("instructions");
		assertEquals(5, Emulator.game.currentScene);
		Emulator.press(-2);
		// Both '8' and -2 scroll down, so the cursor goes 0, 2, then back to 1 on -1.
		Emulator.press('8');
		assertEquals(2, cursor());
		Emulator.press(-1);
		assertEquals(1, cursor());
		Emulator.paint();
		Emulator.press(-7);
		assertEquals(3, Emulator.game.currentScene);
		choose("about");
		assertEquals(6, Emulator.game.currentScene);
		Emulator.press(-1);
		assertEquals(0, cursor());
		Emulator.press(-7);
		assertEquals(3, Emulator.game.currentScene);
	}

	@Test
	public void pauseAndTheMenuResumeTheSameGame() throws Exception {
		GameScene scene = Emulator.newGame();
		// Moves the player so the resumed position can be compared.
		Emulator.holdUntil(-4, () -> Emulator.player().posX > 99, 2000);
		int x = Emulator.player().posX;
		Emulator.press(-7);
		assertEquals(13, Emulator.game.currentScene);
		Emulator.press(-5);
		assertEquals(14, Emulator.game.currentScene);
		assertSame(scene, Emulator.scene());

		Emulator.press(-6);
		assertEquals(3, Emulator.game.currentScene);
		assertEquals("resume game", option());
		Emulator.press(-5);
		assertSame(scene, Emulator.scene());
		assertEquals(x, Emulator.player().posX);

		Emulator.press(-7);
		Emulator.press(-2);
		Emulator.press(-2);
		// The third pause option leads to the main menu.
		Emulator.press(-5);
		assertEquals(3, Emulator.game.currentScene);
	}

	@Test
	public void endingScrollsItsTextAndSkipsToTheTitle() throws Exception {
		Emulator.toMenu();
		Emulator.game.setScene((byte) 10);
		// Checks that the pixel at column 88 of row 73 is not opaque black.
		assertTrue(Emulator.paint()[(17 + 50 + 6) * 176 + 88] != 0xff000000);
		Emulator.press(-2);
		assertEquals(1, cursor());
		// -7 does nothing on the ending; -6 skips it.
		Emulator.press(-7);
		assertEquals(10, Emulator.game.currentScene);
		Emulator.press(-6);
		assertEquals(3, Emulator.game.currentScene);

		// The ending's music is sampled here, and this host cannot prepare it; the title theme
		// still starts once the cooldown has passed.
		SoundPlayer.setSoundEnabled(true);
		((byte[]) Emulator.get(SoundPlayer.class, null, "sampleTypes"))[2] = 1;
		Emulator.game.setScene((byte) 10);
		Emulator.ticks(10);
		Emulator.press(-6);
		Emulator.waitFor(() -> playing(0), 3000);
	}

	static boolean playing(int track) {
		// A track counts as playing only once its player exists and is STARTED.
		Player player = ((Player[]) Emulator.get(SoundPlayer.class, null, "players"))[track];
		return player != null && player.getState() == Player.STARTED;
	}

	@Test
	public void leavingStopsTheMusicAndHoldsTheGameAndComingBackGoesOn() throws Exception {
		Emulator.start(true);
		// -6 answers yes, so the title music plays.
		Emulator.press(-6);
		Emulator.press(-5);
		Emulator.waitFor(() -> Emulator.game.currentScene == 2, 5000);
		Emulator.press(-5);
		Emulator.waitFor(() -> playing(0), 3000);
		Emulator.game.hideNotify();
		assertFalse(playing(0));
		Emulator.ticks(6);
		Emulator.game.showNotify();
		Emulator.waitFor(() -> playing(0), 3000);

		Emulator.ticks(6);
		Emulator.press(-5);
		Emulator.press(-2);
		GameScene scene = Emulator.scene();
		Emulator.waitFor(() -> scene.phase == -1 && playing(ItemTable.levelTracks[0]), 10000);
		Emulator.game.hideNotify();
		assertFalse(playing(ItemTable.levelTracks[0]));
		Emulator.ticks(2);
		int tick = scene.tick;
		Emulator.ticks(6);
		// The tick count standing still while hidden shows the game is held; showing it again
		// opens the pause scene rather than the game.
		assertEquals(tick, scene.tick);
		Emulator.game.showNotify();
		Emulator.waitFor(() -> Emulator.game.currentScene == 13, 2000);
		Emulator.ticks(6);
		Emulator.press(-5);
		assertSame(scene, Emulator.scene());
		assertEquals(14, Emulator.game.currentScene);
		Emulator.waitFor(() -> scene.tick > tick && playing(ItemTable.levelTracks[0]), 3000);
	}
}
