/*
 * Checks AudioTrackStatic against Robolectric's AudioTrack shadow. A generated WAV file is written
 * to a temporary folder and loaded through create, and the bytes that the shadow's data listener
 * receives are compared with the file's samples. The first test then walks the track through play,
 * pause, resume and stop, reading the private track field to check each play state. The second
 * test checks that create returns false for an empty path, a missing file and a file with no WAV
 * header.
 */
package com.evsaren.androidsoundplayer;

import static com.evsaren.androidsoundplayer.WavFiles.samples;
import static com.evsaren.androidsoundplayer.WavFiles.waitFor;
import static com.evsaren.androidsoundplayer.WavFiles.wav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackStaticTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void playsALoadedFileFromTheTrack() throws Exception {
		File file = folder.newFile("tone.wav");
		// The file has format code 1, two channels at 22050 Hz with 16 bits, 3000 sample bytes and
		// no fmt extension.
		Files.write(file.toPath(), wav(1, 2, 22050, 16, null, samples(3000)));
		ByteArrayOutputStream taken = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> taken.write(data, 0, data.length));

		AudioTrackStatic player = new AudioTrackStatic();
		assertTrue(player.create(file.getPath()));
		// The private field is read by reflection, so renaming it breaks this test.
		AudioTrack track = ReflectionHelpers.getField(player, "audioTrackStatic");
		// play does nothing until the loader thread has handed the track all its data
		waitFor(() -> {
			player.play();
			return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
		});
		// Once the track plays, the listener must have seen exactly the 3000 sample bytes, with no
		// header bytes among them.
		assertArrayEquals(samples(3000), taken.toByteArray());
		player.pause();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		player.resume();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		player.stop();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
	}

	@Test
	public void createRefusesWhatItCannotLoad() throws Exception {
		File text = folder.newFile("text.wav");
		// The file exists but holds only eight ASCII bytes, so it has no RIFF header to read.
		Files.write(text.toPath(), "no sound".getBytes());
		assertFalse(new AudioTrackStatic().create(""));
		assertFalse(new AudioTrackStatic().create(new File(folder.getRoot(), "missing.wav").getPath()));
		assertFalse(new AudioTrackStatic().create(text.getPath()));
	}
}
