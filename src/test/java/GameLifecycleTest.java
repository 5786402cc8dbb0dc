/*
 * Runs pause, resume and destroy on the started game and checks the loop flag, sound 0 and
 * Game.game after each; each 300 ms sleep spans about three loop passes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameLifecycleTest
{
	@Test
	public void pauseStopsTheLoopAndTheSoundResumeRestartsThemExitReleases() throws Exception
	{
		Host.start();
		Host.midlet().pauseApp();
		assertFalse(Game.running);
		assertFalse(SoundManager.isPlaying(0));
		// With the loop stopped, a queued sound is not applied.
		SoundManager.queueSound(0, 0, 0, 1, 100);
		Thread.sleep(300);
		assertFalse(SoundManager.isPlaying(0));

		Host.midlet().startApp();
		Thread.sleep(300);
		assertTrue(Game.running);
		assertTrue(SoundManager.isPlaying(0));

		Host.midlet().destroyApp(true);
		assertNull(Game.game);
		assertFalse(Game.running);
		assertFalse(SoundManager.isPlaying(0));
	}
}
