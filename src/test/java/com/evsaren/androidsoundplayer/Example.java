/*
 * Prints what each player does with one WAV file, taken from the wav system property or the
 * bundled sample. WavInfo's header values are printed first, and a refused file ends the run after
 * one line. Then AudioTrackStatic, AudioTrackStream and SoundPoolPlayer run in turn. A single
 * shadow listener counts the bytes handed to any AudioTrack, and the count is cleared between the
 * first two players. Nothing is asserted; the output is only for reading.
 */
package com.evsaren.androidsoundplayer;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.SoundPool;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/// 使用例: mvn -q test -Dtest=Example [-Dwav=FILE]
/// Robolectric stands in for the device; the example prints what the device was given.
///
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		String path = System.getProperty("wav", "src/test/resources/sample.wav");
		WavInfo info = new WavInfo();
		if (!info.analyze(Files.readAllBytes(Paths.get(path)))) {
			System.out.println(path + ": WavInfo refused the file");
			return;
		}
		// The getters return AudioFormat constants, so any value other than the mono or 8-bit
		// constant prints as stereo or 16-bit.
		System.out.println(path + ": " + info.getSamplingRate() + " Hz, "
				+ (info.getChannelNum() == AudioFormat.CHANNEL_OUT_MONO ? "mono" : "stereo") + ", "
				+ (info.getBitPerSample() == AudioFormat.ENCODING_PCM_8BIT ? "8" : "16") + "-bit, "
				+ info.getFrequencyDataSize() + " data bytes at offset " + info.getFrequencyDataOffset());

		// 端末に渡ったバイト数
		AtomicInteger taken = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> taken.addAndGet(data.length));

		AudioTrackStatic staticPlayer = new AudioTrackStatic();
		staticPlayer.create(path);
		AudioTrack staticTrack = ReflectionHelpers.getField(staticPlayer, "audioTrackStatic");
		// play does nothing until the loader thread has handed the track all its data
		while (staticTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			staticPlayer.play();
			Thread.sleep(10);
		}
		// getAndSet(0) reports the count and clears it in one step, so the stream player's count
		// starts from zero.
		System.out.println("AudioTrackStatic: the track took " + taken.getAndSet(0) + " bytes and plays");
		staticPlayer.delete();

		AudioTrackStream streamPlayer = new AudioTrackStream();
		// The stream track is built from the header values, so its format matches the data that
		// loadSoundData reads.
		streamPlayer.create(info.getSamplingRate(), info.getChannelNum(), info.getBitPerSample());
		streamPlayer.loadSoundData(path);
		streamPlayer.play(false);
		while (taken.get() < info.getFrequencyDataSize()) Thread.sleep(10);
		// The track is stopped once the polled count, checked every 10 ms, reaches the data-chunk
		// size.
		streamPlayer.stop();
		System.out.println("AudioTrackStream: the track took " + taken.get() + " bytes");
		streamPlayer.delete();

		SoundPoolPlayer poolPlayer = new SoundPoolPlayer();
		poolPlayer.create(4);
		// The returned id is the one later passed to isLoadComplete and play.
		int sample = poolPlayer.loadSoundData(path, 1);
		// Robolectric reports no load by itself: report it as the device does
		SoundPool soundPool = ReflectionHelpers.getField(poolPlayer, "soundPool");
		// Marks the path loaded, so that isLoadComplete and play see a finished load.
		shadowOf(soundPool).notifyPathLoaded(path, true);
		// getPathPlaybacks lists the plays that the pool received for this path.
		System.out.println("SoundPoolPlayer: sample " + sample + " loaded " + poolPlayer.isLoadComplete(sample)
				+ ", stream " + poolPlayer.play(sample, 0.5f, 1, 0)
				+ ", playbacks " + shadowOf(soundPool).getPathPlaybacks(path));
		poolPlayer.delete();
	}
}
