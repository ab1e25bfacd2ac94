package com.obbedor.wise.seller.camera.utils;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/** Beeps once when a code has been read. */
public class BeepManager {

	private ToneGenerator tone;

	public BeepManager(Activity activity) {
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public synchronized void playBeep() {
		try {
			if (tone == null)
				tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
		} catch (RuntimeException e) {
			// no audio device: the scan goes on without the sound
			tone = null;
		}
	}

	public synchronized void close() {
		if (tone != null) {
			tone.release();
			tone = null;
		}
	}
}
