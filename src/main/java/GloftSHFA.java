/*
 * Ties the MIDlet lifecycle to the static Game object: the first start builds and initialises it,
 * later starts resume it, pausing suspends it and destroying releases it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSHFA extends MIDlet
{
	public GloftSHFA()
	{
		Game.midlet = this;
	}

	public void destroyApp( boolean unconditional )
	{
		if ( Game.game != null )
		{
			Game.release();
		}
		notifyDestroyed();
	}

	public void pauseApp()
	{
		if ( Game.game != null )
		{
			Game.suspend();
		}
		notifyPaused();
	}

	public void startApp()
	{
		// startApp runs again after a pause, so a null Game marks the first launch.
		if ( Game.game == null )
		{
			Game.game = new Game( this, null );
			Display.getDisplay( this ).setCurrent( Game.game );
			Game.running = true;
			Game.game.init();
		} else
		{
			Display.getDisplay( this ).setCurrent( Game.game );
			Game.running = true;
			Game.game.resume();
		}
	}
}
