// Stand-in for Nokia's UI API: com.nokia.mid.sound.SoundListener.
package com.nokia.mid.sound;

public interface SoundListener {

	public void soundStateChanged(Sound sound, int event);
}
