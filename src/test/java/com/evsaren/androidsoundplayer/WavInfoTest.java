/*
 * Checks WavInfo.analyze on headers built by WavFiles.wav. PCM mono and stereo values must map to
 * AudioFormat constants, and a non-PCM fmt extension must be kept. Chunks between fmt and data
 * must be skipped together with their pad byte. Short, truncated or wrongly tagged input must be
 * refused.
 */
package com.evsaren.androidsoundplayer;

import static com.evsaren.androidsoundplayer.WavFiles.samples;
import static com.evsaren.androidsoundplayer.WavFiles.wav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class WavInfoTest {
	@Test
	public void analyzesPcmHeaders() {
		WavInfo mono = new WavInfo();
		assertTrue(mono.analyze(wav(1, 1, 8000, 8, null, samples(10))));
		assertEquals(8000, mono.getSamplingRate());
		assertEquals(AudioFormat.CHANNEL_OUT_MONO, mono.getChannelNum());
		assertEquals(AudioFormat.ENCODING_PCM_8BIT, mono.getBitPerSample());
		// With no extension the header is exactly 44 bytes, so the samples start at 44.
		assertEquals(44, mono.getFrequencyDataOffset());
		assertArrayEquals(samples(10), mono.getFrequencyData());

		WavInfo stereo = new WavInfo();
		assertTrue(stereo.analyze(wav(1, 2, 44100, 16, null, samples(40))));
		assertEquals(44100, stereo.getSamplingRate());
		assertEquals(AudioFormat.CHANNEL_OUT_STEREO, stereo.getChannelNum());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, stereo.getBitPerSample());
		assertEquals(40, stereo.getFrequencyDataSize());
	}

	@Test
	public void keepsTheExtensionOfANonPcmFormat() {
		WavInfo info = new WavInfo();
		// Format code 3 with a 3-byte extension gives an fmt size of 16 + 2 + 3 = 21, so the data
		// starts at 44 + 5 = 49.
		assertTrue(info.analyze(wav(3, 1, 8000, 16, new byte[] { 5, 6, 7 }, samples(8))));
		assertArrayEquals(new byte[] { 5, 6, 7 }, info.getExParam());
		assertEquals(44 + 2 + 3, info.getFrequencyDataOffset());
		assertArrayEquals(samples(8), info.getFrequencyData());
	}

	@Test
	public void skipsToTheDataChunk() {
		// an 18-byte PCM fmt chunk, whose data chunk starts at 38
		byte[] plain = wav(1, 1, 8000, 8, new byte[0], samples(10));
		WavInfo info = new WavInfo();
		assertTrue(info.analyze(plain));
		assertEquals(46, info.getFrequencyDataOffset());
		// then a LIST chunk of odd size, with its pad byte, before data
		byte[] list = { 'L', 'I', 'S', 'T', 5, 0, 0, 0, 'I', 'N', 'F', 'O', 0, 0 };
		// Inserting at 38 places LIST between fmt and data. Its odd size 5 is followed by one pad
		// byte, making 8 + 5 + 1 = 14 bytes, so the samples move from 46 to 60.
		ByteBuffer withList = ByteBuffer.allocate(plain.length + list.length)
				.put(plain, 0, 38).put(list).put(plain, 38, plain.length - 38);
		assertTrue(info.analyze(withList.array()));
		assertEquals(46 + list.length, info.getFrequencyDataOffset());
		assertArrayEquals(samples(10), info.getFrequencyData());
	}

	@Test
	public void refusesWhatIsNoWaveFile() {
		byte[] ok = wav(1, 1, 8000, 8, null, samples(10));
		// 35 bytes end before the data chunk's header, which starts at 36.
		assertFalse(new WavInfo().analyze(Arrays.copyOf(ok, 35)));
		// the data size runs past the end
		assertFalse(new WavInfo().analyze(Arrays.copyOf(ok, ok.length - 1)));
		// RIFF, WAVE, fmt and data in turn
		for (int at : new int[] { 0, 8, 12, 36 }) {
			byte[] bad = ok.clone();
			// Replacing the first byte of a tag is enough to stop it matching.
			bad[at] = 'X';
			assertFalse(new WavInfo().analyze(bad));
		}
	}
}
