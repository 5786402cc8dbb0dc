/*
 * Checks that Actor stores its eight constructor arguments in order, starts timer and counter at
 * 0, and that isAlive is true at health 6 but false at 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 12: the actor record.
 */
public class ActorTest
{
	@Test
	public void keepsEachArgumentInItsFieldAndIsAliveWhileHealthIsAboveZero()
	{
		// Arguments: type, x, y, width, frame, health, speed, height.
		Actor actor = new Actor(1, 2, 3, 4, 5, 6, 7, 8);
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 0, 0 }, new int[] { actor.type, actor.x, actor.y, actor.width,
				actor.frame, actor.health, actor.speed, actor.height, actor.timer, actor.counter });
		assertTrue(actor.isAlive());
		actor.health = 0;
		assertFalse(actor.isAlive());
	}
}
