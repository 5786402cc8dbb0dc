import javax.microedition.lcdui.Image;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftSHFA in this JVM as MicroEmulator's headless host runs it, which also sets up the
 * device that Image, Graphics and Manager need.
 */
final class Host
{
	static void start() throws Exception
	{
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "game.jad", "GloftSHFA" });
		for(int i = 0; i < 200 && Game.display == null; i++)
		{
			Thread.sleep(20);
		}
	}

	static MIDletAccess midlet()
	{
		return MIDletBridge.getMIDletAccess(Game.midlet);
	}

	/**
	 * Starts the game and pauses it, so that a test has the engine to itself.
	 */
	static void startPaused() throws Exception
	{
		start();
		midlet().pauseApp();
	}

	/**
	 * A black 480 by 800 image, the canvas of the window, that Game now draws on.
	 */
	static Image screen()
	{
		Image screen = Image.createImage(480, 800);
		Game.display = screen.getGraphics();
		Game.display.setColor(0);
		Game.display.fillRect(0, 0, 480, 800);
		return screen;
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static int count(Image image, int color)
	{
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int n = 0;
		for(int i = 0; i < rgb.length; i++)
		{
			if((rgb[i] & 0xFFFFFF) == color)
			{
				n++;
			}
		}
		return n;
	}
}
