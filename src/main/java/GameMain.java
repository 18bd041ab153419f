/*
 * Keeps one GameData shared by every scene and a 15-slot scene table. It switches scenes by
 * stopping the current scene, building the target (slot 14 gets a GameScene, any other slot a
 * MenuScreen) and then starting it.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMain extends GameScreen {
	private static GameData gameData;

	public GameMain(MIDlet midlet, byte startupScene, short imageCount, short soundCount) {
		super(midlet, imageCount, soundCount);
		gameData = new GameData();
		scenes = new Callback[15];
		setScene(startupScene);
	}

	
	public final synchronized void setScene(byte scene) {
		if (this.scenes[this.currentScene] != null) {
			this.scenes[this.currentScene].onStop();
		}
		// Stage 2 keeps the old scene object in its slot. Stage 3 skips building, so the target
		// slot must already hold a scene.
		if (gameData.stage != 2) {
			this.scenes[this.currentScene] = null;
		}
		this.currentScene = scene;
		if (gameData.stage != 3) {
			switch (scene) {
				case 14:
					if (gameData.stage != 2) {
						this.scenes[14] = new GameScene(this, gameData);
					}
					break;
				default:
					this.scenes[scene] = new MenuScreen(this, gameData);
					break;
			}
		}
		this.scenes[scene].onStart();
	}
}
