/*
 * Checks SoundPoolPlayer through Robolectric's SoundPool shadow, reached by the private pool
 * field. A load counts as complete only after the test reports it with notifyPathLoaded. play
 * returns -1 for a sample that is not yet reported, reported failed, or unloaded. create accepts 1
 * to 256 voices.
 */
package com.evsaren.androidsoundplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundPoolPlayerTest {
	private final SoundPoolPlayer player = new SoundPoolPlayer();

	@Test
	public void playsALoadedSample() {
		assertTrue(player.create(4));
		int sample = player.loadSoundData("shot.wav", 1);
		pool().notifyPathLoaded("shot.wav", true);
		assertTrue(player.isLoadComplete(sample));
		assertTrue(player.play(sample, 0.5f, 2, 3) > 0);
		// The single volume is recorded as both left and right volume, 2 and 3 arrive as priority
		// and loop, and the rate is 1.0.
		assertEquals(new ShadowSoundPool.Playback(sample, 0.5f, 0.5f, 2, 3, 1.0f),
				pool().getPathPlaybacks("shot.wav").get(0));
	}

	@Test
	public void createTakesOneTo256Voices() {
		// 0 and 257 lie just outside the accepted range, and 256 is its upper end.
		assertFalse(player.create(0));
		assertFalse(player.create(257));
		assertTrue(player.create(256));
	}

	@Test
	public void playsMoreSamplesThanVoices() {
		player.create(1);
		player.loadSoundData("shot.wav", 1);
		// With one voice, a second sample still loads and can be played.
		int jump = player.loadSoundData("jump.wav", 1);
		pool().notifyPathLoaded("jump.wav", true);
		assertTrue(player.play(jump, 1.0f, 1, 0) > 0);
	}

	@Test
	public void playsOnlyWhileTheLoadIsReported() {
		player.create(4);
		int sample = player.loadSoundData("shot.wav", 1);
		int broken = player.loadSoundData("broken.wav", 1);
		// No load has been reported for shot.wav yet, so play refuses it.
		assertEquals(-1, player.play(sample, 1.0f, 1, 0));
		pool().notifyPathLoaded("broken.wav", false);
		assertFalse(player.isLoadComplete(broken));
		assertEquals(-1, player.play(broken, 1.0f, 1, 0));
		pool().notifyPathLoaded("shot.wav", true);
		// Even after a successful load, unloading makes play refuse the same id.
		player.unloadSoundData(sample);
		assertEquals(-1, player.play(sample, 1.0f, 1, 0));
	}

	private ShadowSoundPool pool() {
		SoundPool soundPool = ReflectionHelpers.getField(player, "soundPool");
		return shadowOf(soundPool);
	}
}
