/*
 * Runs the game for tests. start launches the headless emulator and waits for the first paint;
 * screen points Game.display at a fresh 480 by 800 image, so later drawing lands there. The other
 * helpers read that image back as 0xRRGGBB ints.
 */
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
		// The system class loader means the test reads the same Game statics that the running game
		// sets.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "game.jad", "GloftSHFA" });
		// Waits up to 200 * 20 ms = 4 s for the first paint, then returns even if none has come.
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

	/**
	 * The screen's pixels, without alpha, after the sheet draws a frame at (x, y).
	 */
	static int[] draw(SpriteSheet sheet, int frame, int x, int y, int transform)
	{
		Image screen = screen();
		sheet.drawTileWithSubs(Game.display, frame, x, y, transform, 0, 0);
		return pixels(screen);
	}

	static int[] pixels(Image image)
	{
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for(int i = 0; i < rgb.length; i++)
		{
			// Alpha is stripped, so assertions compare RGB alone.
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	/**
	 * The colours of a w by h region of 480-wide pixels, row by row.
	 */
	static int[] region(int[] pixels, int x, int y, int w, int h)
	{
		int[] out = new int[w * h];
		for(int i = 0; i < out.length; i++)
		{
			// Entry i is row y + i / w and column x + i % w of a 480-wide screen.
			out[i] = pixels[(y + i / w) * 480 + x + i % w];
		}
		return out;
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static int count(Image image, int color)
	{
		return count(pixels(image), color);
	}

	static int count(int[] pixels, int color)
	{
		int n = 0;
		for(int i = 0; i < pixels.length; i++)
		{
			if(pixels[i] == color)
			{
				n++;
			}
		}
		return n;
	}
}
