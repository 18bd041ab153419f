/*
 * Starts the game once: the first startApp builds GameMain, primes the renderer cache and starts
 * the loop. Later calls do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	private static boolean started;

	public final void startApp() {
		if (!started) {
			GameMain gameMain = new GameMain(this, (byte)0, (short)188, (short)14);
			gameMain.renderer.updateDataCache(true);
			gameMain.start();
			started = true;
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}
}
