// Stand-in for Nokia's UI API: com.nokia.mid.sound.Sound, the phone's tone player. No tone is
// made here; the sound keeps its data and tells its listener when it is stopped.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;
	public static final int SOUND_STOPPED = 1;

	private byte[] data;
	private SoundListener listener;
	private boolean playing;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public void setGain(int gain) {
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void play(int loop) {
		playing = data != null;
	}

	public void stop() {
		if (playing) {
			playing = false;
			if (listener != null) {
				listener.soundStateChanged(this, SOUND_STOPPED);
			}
		}
	}
}
