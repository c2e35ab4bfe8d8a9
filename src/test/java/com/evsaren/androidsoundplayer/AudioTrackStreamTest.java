/*
 * Checks AudioTrackStream's one-shot and looping playback. Before each test a 40000-byte stereo,
 * 16-bit, 44100 Hz WAV is written, a track is created with the matching format, and the file is
 * loaded. A ShadowAudioTrack listener collects every byte written to the track in order.
 * ShadowMarkerAudioTrack keeps the notification marker that the shadow would otherwise drop, and
 * reachMarker delivers the marker event through AudioTrack's own event entry. One test expects a
 * single pass and a stop at the marker; the other expects each looped pass to repeat the samples
 * and to move the marker.
 */
package com.evsaren.androidsoundplayer;

import static com.evsaren.androidsoundplayer.WavFiles.samples;
import static com.evsaren.androidsoundplayer.WavFiles.waitFor;
import static com.evsaren.androidsoundplayer.WavFiles.wav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTrackStreamTest.ShadowMarkerAudioTrack.class)
public class AudioTrackStreamTest {
	/**
	 * This is the number of sample bytes in the file; at 4 bytes per stereo 16-bit frame it is
	 * 10000 frames.
	 */
	private static final int SIZE = 40000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Collects bytes across all passes, so pass n occupies bytes (n - 1) * SIZE to n * SIZE - 1.
	 */
	private final ByteArrayOutputStream taken = new ByteArrayOutputStream();
	private final AudioTrackStream player = new AudioTrackStream();

	@Before
	public void load() throws Exception {
		File file = folder.newFile("music.wav");
		Files.write(file.toPath(), wav(1, 2, 44100, 16, null, samples(SIZE)));
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> taken.write(data, 0, data.length));
		// The format must match the file's header, because the marker arithmetic below assumes
		// 4-byte frames.
		assertTrue(player.create(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT));
		assertTrue(player.loadSoundData(file.getPath()));
	}

	@Test
	public void playsTheWholeDataOnceAndStopsAtTheMarker() throws Exception {
		player.play(false);
		waitFor(() -> taken.size() >= SIZE);
		assertArrayEquals(samples(SIZE), taken.toByteArray());
		// the marker is in frames (4 bytes each) since play
		assertEquals(SIZE / 4, track().getNotificationMarkerPosition());
		// After a one-shot play reaches its marker, the track must be stopped, and resume must not
		// start it again.
		reachMarker();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track().getPlayState());
		player.resume();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track().getPlayState());
	}

	@Test
	public void loopsAtTheMarkerAlsoAfterPauseAndResume() throws Exception {
		player.play(true);
		waitFor(() -> taken.size() >= SIZE);
		// The first marker ends pass one. The loop then writes the data again, so taken grows to
		// 80000 bytes and the marker moves on to 2 * 40000 / 4 = 20000 frames.
		reachMarker();
		waitFor(() -> taken.size() >= 2 * SIZE);
		assertEquals(2 * SIZE / 4, track().getNotificationMarkerPosition());
		// paused with all written, the loop starts over at resume
		player.pause();
		player.resume();
		waitFor(() -> taken.size() >= 3 * SIZE);
		// After resume the marker counts one pass from the restart, 10000 frames, instead of
		// continuing from 20000.
		assertEquals(SIZE / 4, track().getNotificationMarkerPosition());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
		player.delete();
		// Bytes 80000 to 119999 are the pass written after resume, and they must equal the file's
		// samples again.
		byte[] pass = new byte[SIZE];
		System.arraycopy(taken.toByteArray(), 2 * SIZE, pass, 0, SIZE);
		assertArrayEquals(samples(SIZE), pass);
	}

	private AudioTrack track() {
		// Reads the private track field by reflection, so it must follow any rename in
		// AudioTrackStream.
		return ReflectionHelpers.getField(player, "audioTrackStream");
	}

	/// Robolectric reaches no marker by itself: report it as the device does
	private void reachMarker() {
		// Both postEventFromNative and NATIVE_EVENT_MARKER are reached by reflection. The main
		// looper is idled afterwards so that work the event posts there runs before the caller
		// checks the track.
		ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
				ClassParameter.from(Object.class, new WeakReference<>(track())),
				ClassParameter.from(int.class, ReflectionHelpers.getStaticField(AudioTrack.class, "NATIVE_EVENT_MARKER")),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
				ClassParameter.from(Object.class, null));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/// Robolectric keeps no marker position: this keeps it, as the device does
	@Implements(AudioTrack.class)
	public static class ShadowMarkerAudioTrack extends ShadowAudioTrack {
		/**
		 * Holds the last position set through the marker call, in frames; it is 0 until set.
		 */
		private int marker;

		@Implementation
		protected int native_set_marker_pos(int marker) {
			// Returning SUCCESS makes the set look accepted to AudioTrack's caller.
			this.marker = marker;
			return AudioTrack.SUCCESS;
		}

		@Implementation
		protected int native_get_marker_pos() {
			return marker;
		}
	}
}
