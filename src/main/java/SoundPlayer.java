/*
 * Loads all sound clips from one packed resource and plays them through two back ends: Nokia Sound
 * objects for entries of type 2, and MMAPI Players for the other types. All state is static, so
 * the public constructor must run once before any other call; it allocates the per-index arrays,
 * loads the clips and applies the saved sound and vibration settings from a record store. Player
 * playback is handed to a worker thread and followed by a 500 ms cooldown thread, during which
 * further play requests are dropped. Nokia sounds start on the caller's thread, and their looping
 * is done by restarting them from the SoundListener callback.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements SoundListener, Runnable {

	/**
	 * Indexed by an entry's type byte; entries of type 2 never use it because they go through
	 * Nokia Sound.
	 */
	private static final String[] mimeTypes = new String[] { "audio/midi", "audio/x-wav", "", "audio/amr" };
	/**
	 * Counts Player creations in prepare; every fifth one closes all Players first.
	 */
	private static int  playerCount		 = 0;
	private static boolean soundEnabled  = true,
						   vibrationEnabled = false,
						   lightsEnabled = false;
	private static ByteArrayInputStream[] streams;
	private static Player[] players;
	private static Sound[] midiSounds;
	private static byte[][] sampleData;
	private static byte[] sampleTypes;
	private static byte sampleFormat = -1;	// -1 未偵測, 1 第一筆 Nokia 音效以 "J:" 開頭, 否則 0
	/**
	 * Index of the sound currently playing, or -1 when none is.
	 */
	private static int  playingIndex = -1;
	private static boolean looping;
	private static SoundPlayer instance;
	private static Thread playThread;
	private static short soundCount;
	/**
	 * pendingIndex and pendingLoop carry a request from play to playPending on the worker thread.
	 */
	private static int pendingIndex;
	private static boolean pendingLoop;
	private byte kind;
	/**
	 * The two task instances differ only in kind, which run dispatches on.
	 */
	private static Runnable playTask = new SoundPlayer(SoundPlayer.P_PLAY),
							cooldownTask = new SoundPlayer(SoundPlayer.P_COOLDOWN);

	// 播放 Player 音效後的冷卻旗標
	private static boolean coolingDown = false;
  
	public SoundPlayer(short count) {
		// Kept so every Nokia Sound gets this object as its listener.
		instance = this;
		soundCount = count;
		// 宣告儲存陣列
		sampleTypes = new byte[count];
		streams = new ByteArrayInputStream[count];
		sampleData = new byte[count][];
		midiSounds = new Sound[count];
		players = new Player[count];
		// 取聲音檔案載入
		loadSounds();
		// 讀取聲音設置相關 (SOUND/VIBRATION)
		loadSettings();
	}

	// 讀取聲音資料
	private void loadSounds() {
		try {
			// Layout: an int count N, then N+1 int offsets, then the entries back to back; entry i
			// spans offsets[i+1]-offsets[i] bytes. For example offsets {0,10,25} give entries of
			// 10 and 15 bytes, each one byte shorter in format 0 because its first byte is the
			// type.
			DataInputStream in = ResourceLoader.openStream("/sound.dat");
			int[] offsets = new int[in.readInt() + 1];
			for (int i = 0; i < offsets.length; ++i)
				offsets[i] = in.readInt();
			for (int i = 0; i < offsets.length - 1; ++i) {
				if (sampleFormat == 1) {
					sampleTypes[i] = 2;
					sampleData[i] = new byte[offsets[i + 1] - offsets[i]];
				} else {
					sampleTypes[i] = in.readByte();
					sampleData[i] = new byte[offsets[i + 1] - offsets[i] - 1];
				}
				in.readFully(sampleData[i]);
				// Format detection runs once, on the first entry; with format 1 the later entries
				// have no type byte and are all treated as Nokia sounds.
				if (sampleFormat == -1) {
					if (sampleTypes[i] == 2 && sampleData[i][0] == 'J' && sampleData[i][1] == ':') {
						final byte[] temp = new byte[sampleData[i].length + 1];
						temp[0] = 2;
						System.arraycopy(sampleData[i], 0, temp, 1, sampleData[i].length);
						sampleData[i] = temp;
						sampleFormat = 1;
					} else
						sampleFormat = 0;
				}
				// The stream wraps the array so prepare can rewind it and build a fresh Player
				// from it each time.
				streams[i] = new ByteArrayInputStream(sampleData[i]);
			}
			in.close();
		} catch (Exception ignored) {	
		}
	}
	
	// 準備呼叫指定項目 (index)
	public static final synchronized void prepare(int index) {
		try {
			if (sampleTypes[index] != 2) { // Player
				// For example the fifth and tenth creations close every Player before building the
				// new one.
				if (++playerCount % 5 == 0)
					releaseAll();
				// Rewinds the shared stream, which an earlier Player may have read to the end.
				streams[index].reset();
				players[index] = Manager.createPlayer(streams[index], mimeTypes[sampleTypes[index]]);
				players[index].realize();
				players[index].prefetch();
			} else { // Nokia Sound
				if (sampleData != null) {
					// Gain and listener are set here; the listener is what makes looping playback
					// restart.
					midiSounds[index] = new Sound(sampleData[index], Sound.FORMAT_TONE);
					midiSounds[index].init(sampleData[index], Sound.FORMAT_TONE);
					midiSounds[index].setGain(200);
					midiSounds[index].setSoundListener(instance);
				}
			}
		} catch (Exception e) {
			// Any failure closes everything, so the next prepare starts from freshly created
			// objects.
			releaseAll();
		}
	}
	
	// 撥放指定項目, loop:可否循環播放
	public static final void play(int index, boolean loop) {
		// Requests are dropped silently while sound is off, for a negative index, or during the
		// cooldown.
		if (!soundEnabled || index < 0 || coolingDown)
		  	return;
		
		if (sampleTypes[index] == 2) {		// Nokia Sound
			// A looping sound that is already playing is left alone; a one-shot request always
			// restarts. play(0) repeats endlessly and play(1) plays once.
			if (playingIndex != index || !loop) {
				if (playingIndex != -1) stopAll();
				if (midiSounds[index] == null) prepare(index);
				looping = loop;
				if (loop) midiSounds[index].play(0);
				else midiSounds[index].play(1);
				playingIndex = index;
			}
		} else {									// Player
			// The cooldown flag is set even when a worker is still running and the request is
			// dropped; only the cooldown thread started by playPending clears it.
			coolingDown = true;
			if (playThread == null) {
				pendingIndex = index;
				pendingLoop = loop;
				playThread = new Thread(playTask);
				playThread.start();
				// 配置撥放新的音樂
			}
		}
	}
	
	// 停止所有聲音
	public static final void stopAll() {
		try {
			for (int i = 0; i < soundCount; ++i) {
				if (sampleTypes[i] != 2) {
					if (players[i] != null && players[i].getState() == Player.STARTED) players[i].stop();
				} else {
					if (playingIndex == i && midiSounds[i] != null) {
						// looping is cleared before stop so soundStateChanged does not replay on
						// SOUND_STOPPED; a looping sound is then discarded, so the next play
						// prepares a new one.
						final boolean loop = looping; looping = false;
						midiSounds[i].stop();
						if (loop) midiSounds[i] = null;
						playingIndex = -1;
					}
				}
			}
		} catch (Exception ignored) {
		}
	}
	
	// 釋放指定項目
	public static final synchronized void release(int index) {
		try {
			// Nokia sounds are stopped first if playing, then dropped; Players are closed and
			// dropped.
			if (sampleTypes[index] == 2) {
				stopMidi(index);
				midiSounds[index] = null;
			} else {
				if (players[index] != null) {
					players[index].close();
					players[index] = null;
				}
			}
		} catch (Exception ignored) {
		}
	}

	// 關閉指定項目
	private static synchronized void stopMidi(int index) {
		if (index != -1 && playingIndex == index && midiSounds[index] != null) {
			final boolean loop = looping; looping = false;
			midiSounds[index].stop();
			if (loop) midiSounds[index] = null;
			playingIndex = -1;
		}
	}
	
	// 釋放全部
	public static final synchronized void releaseAll() {
		try {
			for (int i = 0; i < soundCount; ++i) {
				if (sampleTypes[i] == 2) {
					release(i);
				} else {
					if (players[i] != null) {
						players[i].close();
						players[i] = null;
					}
				}
			}
		} catch (Exception ignored) {
		}
	}

	// 震動(設有啟動震動)
	public static final void vibrate() {
		// Vibrates at intensity 100 for 200 ms, only when vibration is enabled.
		if (!vibrationEnabled) return;
		try {
			DeviceControl.startVibra(100, 200L);
		} catch (Exception ignored) {
		}
	}
	
	// 燈光
	public static final synchronized void flashLights() {
		// Sets light 0 to level 100 when lights are enabled.
		if (lightsEnabled) DeviceControl.setLights(0, 100);
	}
	
	// 讀取音效設定記錄, 不存在則建立
	private static void loadSettings() {
		// Record 1 holds the sound flag and record 2 the vibration flag, one byte each, nonzero
		// meaning on; a new store starts with sound on and vibration off.
		if (ResourceLoader.hasStore("GameEffect")) {
			final byte[] soundData = ResourceLoader.readRecord("GameEffect", 1);
			final byte[] vibrateData = ResourceLoader.readRecord("GameEffect", 2);
			setSoundEnabled(soundData[0] != 0);
			setVibrationEnabled(vibrateData[0] != 0);
		} else {
			ResourceLoader.createStore("GameEffect");
			ResourceLoader.addRecord("GameEffect", new byte[] { 1 });
			ResourceLoader.addRecord("GameEffect", new byte[1]);
		}
	}
	
	// 聲音是否開啟
	public static final boolean isSoundEnabled() {
		return soundEnabled;
	}
	
	// 設置聲音
	public static final void setSoundEnabled(boolean enabled) {
		// The flag is written to the store first, then applied; turning sound off also stops
		// everything playing.
		ResourceLoader.setRecord("GameEffect", 1, new byte[] { (byte) (enabled ? 1 : 0) });
		soundEnabled = enabled;
		if (!enabled) stopAll();
	}
	
	// 設置震動
	public static final void setVibrationEnabled(boolean enabled) {
		ResourceLoader.setRecord("GameEffect", 2, new byte[] { (byte) (enabled ? 1 : 0) });
		vibrationEnabled = enabled;
	}
	
	// kind:0 => 配置撥放 playPending, kind:1 => 冷卻
	public final void run() {
		switch (kind) {
			// The worker clears playThread when done so play can start the next one.
			case P_PLAY:
				playPending(); playThread = null;
				break;
			case P_COOLDOWN:
				// 冷卻一下再播下一個
				try{ Thread.sleep(500L); }catch (InterruptedException e) { }
				coolingDown = false;
				break;
		}
	}

	// 準備新的音樂撥放
	private static synchronized void playPending() {
		// 編號:pendingIndex 循環:pendingLoop
		
		// 先關閉所有音樂
		stopAll();
		// 決定要的播放的物件
		playingIndex = pendingIndex;
		// The request is copied into the playing state after stopAll has already reset it.
		looping = pendingLoop;
		// 確定有建立物件類別
		if (players[playingIndex] == null || players[playingIndex].getState() == Player.CLOSED) prepare(playingIndex);
		// 回到0秒 從頭開始播放
		try {
			// Failures while rewinding or starting only trigger a garbage collection; the cooldown
			// still starts.
			streams[playingIndex].reset();
			players[playingIndex].setMediaTime(0);
		} catch (Exception e) { System.gc(); }
		// 是否要循環撥放呢?
		try {
			// A loop count of -1 repeats without end; 1 plays once.
			if (looping) players[playingIndex].setLoopCount(-1);
			else players[playingIndex].setLoopCount(1);
			// 開始播放具體音效物件
			players[playingIndex].start();
		} catch (Exception e) { System.gc(); }
		// 啟動冷卻
		(new Thread(cooldownTask)).start();
	}

	// Nokia Sound 停止時若需循環則重新播放
	public final void soundStateChanged(Sound sound, int event) {
		// Restarts only the sound that is current and still marked looping; stopAll and stopMidi
		// clear looping first, so deliberate stops are not undone.
		if (looping && event == Sound.SOUND_STOPPED && playingIndex != -1 && midiSounds[playingIndex] != null && sound != null && sound.equals(midiSounds[playingIndex])) {
			sound.play(0);
		}
	}
	// 宣告傳入常數
	private static final byte P_PLAY = 0, P_COOLDOWN = 1;
	// 執行用的工作物件
	private SoundPlayer(byte kind) { this.kind = kind; }

}
