/*
 * Camera stand-in (stubs/camera): MicroEmulator's Manager answers null for "capture://" locators.
 * This one, put before the emulator's jar on the JVM class path, hands out the capture Player of
 * CapturePlayer for them, and the emulator's own sampled/MIDI players and tone as before.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone tone = new PCTone();

	public static String[] getSupportedContentTypes(String protocol) {
		return "capture".equals(protocol) ? new String[] { "image/png", "image/jpeg" } : new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[] { "capture" };
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator != null && locator.startsWith("capture://")) {
			return new CapturePlayer(locator);
		}
		// Also thrown for TONE_DEVICE_LOCATOR, which MMAPI turns into a tone Player.
		throw new MediaException("Unsupported locator: " + locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		} else if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		// Unknown types give null here, unlike MMAPI, which throws MediaException.
		return null;
	}

	public static synchronized void playTone(int frequency, int time, int volume) throws MediaException {
		tone.play(frequency, time, volume);
	}
}
