// Stand-in for Nokia's UI API: com.nokia.mid.ui.DeviceControl. The vibrator and the lights are
// parts of the phone, so here both calls do nothing.
package com.nokia.mid.ui;

public final class DeviceControl {

	public static void startVibra(int frequency, long duration) {
	}

	public static void setLights(int light, int level) {
	}
}
