/*
 * Starts the game, waits up to 5 seconds for sound 0 to play, then pauses and paints once onto a
 * fresh black screen. Pausing first stops the loop from asking for repaints while the white text
 * and orange sprite pixels are counted.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameTest
{
	@Test
	public void startPaintsTheTextAndTheSpriteAndPlaysTheSound() throws Exception
	{
		Host.start();
		assertNotNull("the host painted the canvas", Game.display);
		// The loop's first processEvents creates the player, which takes a moment.
		for(int i = 0; i < 250 && !SoundManager.isPlaying(0); i++)
		{
			Thread.sleep(20);
		}
		assertEquals(0, SoundManager.getCurrentSound(0));
		assertTrue(SoundManager.isPlaying(0));

		Host.midlet().pauseApp();
		Image screen = Host.screen();
		Game.game.paint(Game.display);
		// "Welcome" is seven 6 by 10 placeholder glyphs, 8 apart, at (40, 40) of the landscape,
		// which FlipRenderer turns to x 430 to 439 and y 40 on.
		assertEquals(7 * 60, Host.count(screen, 0xFFFFFF));
		assertEquals(0xFFFFFF, Host.pixel(screen, 435, 40 + 6 * 8));
		assertEquals(0, Host.pixel(screen, 435, 46));
		// One 16 by 16 sprite frame at x 364 (480 - 100 - 16).
		assertEquals(16 * 16, Host.count(screen, 0xFF8000));
		assertEquals(0xFF8000, Host.pixel(screen, 370, 60));
	}
}
