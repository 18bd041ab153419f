import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts GameMidlet in MicroEmulator's headless host, with records kept in memory, and drives it
 * through GameScreen's key methods. A later start in the same JVM holds the running game and
 * starts the MIDlet again, as the phone would after the program is closed and opened.
 */
final class Emulator {
	static GameMidlet midlet;
	static GameMain game;
	/** The frames that the host paints while recording is on. */
	static final List<int[]> frames = new CopyOnWriteArrayList<>();
	static volatile boolean recording;

	/** Starts the program; wipeRecords leaves no save and no sound choice behind. */
	static void start(boolean wipeRecords) throws Exception {
		if (midlet == null) {
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
			waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet, 10000);
			midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
			Object display = DeviceFactory.getDevice().getDeviceDisplay();
			EmulatorContext context = (EmulatorContext) get(J2SEDeviceDisplay.class, display, "context");
			((NoUiDisplayComponent) context.getDisplayComponent()).addDisplayRepaintListener(image -> {
				if (recording)
					frames.add(image.getData().clone());
			});
		} else {
			game.paused = true;
			Field started = GameMidlet.class.getDeclaredField("started");
			started.setAccessible(true);
			started.set(null, false);
			if (wipeRecords) {
				String[] stores = RecordStore.listRecordStores();
				for (int i = 0; stores != null && i < stores.length; i++)
					RecordStore.deleteRecordStore(stores[i]);
			}
			GameMain old = game;
			midlet.startApp();
			waitFor(() -> Display.getDisplay(midlet).getCurrent() != old, 10000);
		}
		waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof GameMain, 10000);
		game = (GameMain) Display.getDisplay(midlet).getCurrent();
	}

	/** From a fresh start, answers the sound prompt with no and opens the main menu. */
	static void toMenu() throws Exception {
		toMenu(true);
	}

	/** Starts the program, answers the sound prompt with no and opens the main menu. */
	static void toMenu(boolean wipeRecords) throws Exception {
		start(wipeRecords);
		press(-7);
		press(-5);
		waitFor(() -> game.currentScene == 2, 5000);
		press(-5);
		waitFor(() -> game.currentScene == 3, 5000);
	}

	/**
	 * From a fresh start, begins a new game and waits until the level's title has gone. A new
	 * game sets the player walking down; a key released during the title stops that.
	 */
	static GameScene newGame() throws Exception {
		toMenu();
		press(-5);
		press(-2);
		waitFor(() -> game.currentScene == 14 && scene().phase == -1, 10000);
		return scene();
	}

	static GameScene scene() {
		return (GameScene) game.scenes[14];
	}

	static GameData data() {
		return (GameData) get(GameMain.class, null, "gameData");
	}

	static Actor player() {
		return (Actor) get(GameScene.class, scene(), "player");
	}

	static ItemTable level() {
		return (ItemTable) get(GameScene.class, scene(), "level");
	}

	static Token[] actors() {
		return (Token[]) get(GameScene.class, scene(), "actors");
	}

	/** The object with this tag on the current map. */
	static Token token(int tag) {
		for (Token token : actors())
			if (token != null && token.tag == tag && token != player())
				return token;
		return null;
	}

	static Object get(Class<?> type, Object owner, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void press(int key) {
		game.keyPressed(key);
		game.keyReleased(key);
	}

	/** Holds a key until the condition holds or the time runs out; true if it held. */
	static boolean holdUntil(int key, BooleanSupplier condition, long millis) throws Exception {
		game.keyPressed(key);
		try {
			return poll(condition, millis);
		} finally {
			game.keyReleased(key);
		}
	}

	/** Holds a movement key until the player has not moved for three game ticks (blocked). */
	static void walk(int key) throws Exception {
		Actor player = player();
		game.keyPressed(key);
		int[] last = { -1, -1, scene().tick };
		poll(() -> {
			if (player.posX != last[0] || player.posY != last[1]) {
				last[0] = player.posX;
				last[1] = player.posY;
				last[2] = scene().tick;
			}
			return scene().tick - last[2] >= 3;
		}, 8000);
		game.keyReleased(key);
		ticks(2);
	}

	static void ticks(int count) throws InterruptedException {
		Thread.sleep(count * 100L);
	}

	static boolean poll(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	static void waitFor(BooleanSupplier condition, long millis) throws Exception {
		if (!poll(condition, millis))
			throw new AssertionError("timed out");
	}

	/** Paints the current screen into a 176x220 image, as the host does, and returns its pixels. */
	static int[] paint() {
		Image image = Image.createImage(176, 220);
		game.paint(image.getGraphics());
		int[] pixels = new int[176 * 220];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
		return pixels;
	}
}
