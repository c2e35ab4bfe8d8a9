/*
 * Builds WAV byte arrays with known headers and sample bytes for the tests, and polls for results
 * produced on other threads.
 */
package com.evsaren.androidsoundplayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/// テスト用のWAVEデータ作成と待機
///
class WavFiles {
	/// RIFF, fmt (with the extension bytes ex, when not null) and data, in that order
	static byte[] wav(int formatCode, int channels, int rate, int bits, byte[] ex, byte[] samples) {
		// An extension adds a 2-byte size field plus its bytes; a 3-byte ex gives exSize 5 and an
		// fmt chunk size of 21.
		int exSize = (ex == null) ? 0 : 2 + ex.length;
		ByteBuffer b = ByteBuffer.allocate(44 + exSize + samples.length).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its first 8 bytes.
		b.put(ascii("RIFF")).putInt(b.capacity() - 8).put(ascii("WAVE"));
		b.put(ascii("fmt ")).putInt(16 + exSize).putShort((short) formatCode).putShort((short) channels);
		// Byte rate and block align: with 2 channels and 16 bits at 44100 Hz, these are 176400 and
		// 4.
		b.putInt(rate).putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
		if (ex != null) b.putShort((short) ex.length).put(ex);
		b.put(ascii("data")).putInt(samples.length).put(samples);
		return b.array();
	}

	static byte[] samples(int size) {
		byte[] samples = new byte[size];
		// Adding i / 256 shifts the pattern by one in each 256-byte block, so i = 0 gives 0 and i
		// = 256 gives 1. A range read from the wrong offset therefore does not match.
		for (int i = 0; i < size; i++) samples[i] = (byte) (i * 7 + i / 256);
		return samples;
	}

	/// Waits up to ten seconds for what the players' threads do.
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// Throwing AssertionError makes JUnit report the wait as a test failure.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(5);
		}
	}

	private static byte[] ascii(String id) {
		return id.getBytes(StandardCharsets.US_ASCII);
	}
}
