/*
 * Drives the sound queue by hand: with the game loop paused, each test queues plays and stops with
 * queueSound and applies them with processEvents, since nothing changes before that call. Every
 * test starts from initialize, which turns sound back on and loads two MIDI sounds built by midi
 * into slots 0 and 1.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10: the queued sound system, with MIDI players, the type that plays on this host.
 */
public class SoundManagerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// The game's own loop is stopped, so that the test applies the queue itself.
		Host.startPaused();
	}

	// A silent MIDI file of the given length in quarter notes.
	static byte[] midi(int quarters)
	{
		// Eight quarters give 768 ticks, written as two bytes of seven bits each with the top bit
		// set on the first: 0x86, then 0. Tick counts up to 16383 fit this form.
		int ticks = quarters * 96;
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 5,
				(byte) (0x80 | ticks >> 7), (byte) (ticks & 127), (byte) 0xFF, 0x2F, 0 };
	}

	/**
	 * Runs before each test, so slots 0 and 1 are filled afresh with the eight-quarter sound
	 * (loaded with false) and the nine-quarter sound (loaded with true).
	 */
	@Before
	public void initialize() throws Exception
	{
		SoundManagerGame.soundMuted = false;
		SoundManager.initialize(0);
		SoundManager.loadSoundData(midi(8), 0, 0, false);
		SoundManager.loadSoundData(midi(9), 0, 1, true);
	}

	@Test
	public void queuedSoundPlaysAndStops()
	{
		assertTrue(SoundManager.isLoaded(0));
		assertTrue(SoundManager.isLoaded(1));
		assertFalse(SoundManager.isLoaded(2));
		SoundManager.queueSound(0, 0, 0, 1, 100);
		assertEquals(-1, SoundManager.getCurrentSound(0));
		SoundManager.processEvents();
		assertTrue(SoundManager.isPlaying(0));
		assertEquals(0, SoundManager.getCurrentSound(0));

		// The stop is queued as well, so the sound keeps playing until the next processEvents.
		SoundManager.stopChannel(0);
		assertTrue(SoundManager.isPlaying(0));
		SoundManager.processEvents();
		assertFalse(SoundManager.isPlaying(0));

		// The preloaded sound plays too, and updateChannels stops it at once.
		SoundManager.queueSound(0, 1, 0, 1, 100);
		SoundManager.processEvents();
		assertTrue(SoundManager.isPlaying(0));
		assertEquals(1, SoundManager.getCurrentSound(0));
		SoundManager.updateChannels();
		assertFalse(SoundManager.isPlaying(0));
	}

	@Test
	public void emptyDataNegativeSoundsAndMutingStartNothing() throws Exception
	{
		SoundManager.loadSoundData(null, 0, 2, false);
		SoundManager.loadSoundData(new byte[0], 0, 3, true);
		assertFalse(SoundManager.isLoaded(2) || SoundManager.isLoaded(3));
		// A negative sound and the unloaded slot 2 are both queued, and processing them starts
		// nothing.
		SoundManager.queueSound(0, -1, 0, 1, 100);
		SoundManager.queueSound(0, 2, 0, 1, 100);
		SoundManager.processEvents();
		assertEquals(-1, SoundManager.getCurrentSound(0));

		SoundManagerGame.soundMuted = true;
		SoundManager.queueSound(0, 0, 0, 1, 100);
		SoundManager.processEvents();
		assertFalse(SoundManager.isPlaying(0));
		assertEquals(-1, SoundManager.getCurrentSound(0));
	}

	@Test
	public void aPlayingSoundGivesWayOnlyToOneAtOrBelowItsPosition()
	{
		SoundManager.queueSound(0, 0, 50, 1, 100);
		SoundManager.processEvents();
		// Sound 1 at 60 lies above the playing sound's 50, so it is refused; queued again at 50,
		// it replaces it.
		SoundManager.queueSound(0, 1, 60, 1, 100);
		SoundManager.processEvents();
		assertEquals(0, SoundManager.getCurrentSound(0));
		SoundManager.queueSound(0, 1, 50, 1, 100);
		SoundManager.processEvents();
		assertEquals(1, SoundManager.getCurrentSound(0));
		assertTrue(SoundManager.isPlaying(0));
	}

	@Test
	public void aQueuedPlayIsDroppedByALaterOneAtOrBelowItsPosition()
	{
		// Both plays wait in the same batch, and the later one at 40 is at or below the earlier
		// one's 50, so the earlier one is dropped before it starts.
		SoundManager.queueSound(0, 0, 50, 1, 100);
		SoundManager.queueSound(0, 1, 40, 1, 100);
		SoundManager.processEvents();
		assertEquals(1, SoundManager.getCurrentSound(0));

		// Kept, the first starts and the second, above its position, does not replace it.
		SoundManager.updateChannels();
		SoundManager.queueSound(0, 0, 30, 1, 100);
		SoundManager.queueSound(0, 1, 40, 1, 100);
		SoundManager.processEvents();
		assertEquals(0, SoundManager.getCurrentSound(0));
	}

	@Test
	public void theQueueWrapsRoundItsSevenSlots()
	{
		// A stop and a play each round make twelve events, so the write position must wrap past
		// the seven slots.
		for(int round = 0; round < 6; round++)
		{
			SoundManager.stopChannel(0);
			SoundManager.queueSound(0, round % 2, 0, 1, 100);
			SoundManager.processEvents();
			assertEquals(round % 2, SoundManager.getCurrentSound(0));
			assertTrue(SoundManager.isPlaying(0));
		}
	}

	@Test
	public void aSoundWithNoPlayerDropsOnlyItsOwnEvent() throws Exception
	{
		// A WAV sound: this host has no device for sampled sound, so createPlayer throws
		// (HOST.md).
		SoundManager.loadSoundData(new byte[] { 'R', 'I', 'F', 'F', 40, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0,
				0, 0, 1, 0, 1, 0, 0x40, 0x1F, 0, 0, 0x40, 0x1F, 0, 0, 1, 0, 8, 0, 'd', 'a', 't', 'a', 4, 0, 0, 0, 0, 0, 0, 0 }, 1, 2, false);
		// Sound 2 at 10, then sound 0 at 20: 20 lies above 10, so both events stay queued, and
		// only the failing one is lost.
		SoundManager.queueSound(0, 2, 10, 1, 100);
		SoundManager.queueSound(0, 0, 20, 1, 100);
		SoundManager.processEvents();
		assertEquals(0, SoundManager.getCurrentSound(0));
		assertTrue(SoundManager.isPlaying(0));
	}

	@Test
	public void theGamesSoundTypeIsOneThatCreatePlayerTakes() throws Exception
	{
		// getContentType(0) must name a type for which the host's Manager makes a player from
		// midi's bytes and realizes it; the player is then closed.
		Player player = Manager.createPlayer(new ByteArrayInputStream(midi(1)), SoundManagerGame.getContentType(0));
		player.realize();
		assertEquals(Player.REALIZED, player.getState());
		player.close();
	}
}
