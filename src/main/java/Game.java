/*
 * Runs a full-screen canvas that loads a string table, a sprite sheet and one sound, then repaints
 * from a background thread that also applies queued sound events. init splits the strings resource
 * into lines and loads the sheet and the sound, then calls resume; resume queues sound 0 and
 * starts a thread on run. suspend clears running, joins that thread, then calls
 * SoundManager.updateChannels, and release also frees the sheet. paint stores its Graphics in
 * display, and the static helpers that take no Graphics draw on display, so they need a paint
 * first.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas. init loads the strings, the sprite sheet and a sound and starts the loop that
 * applies the sound queue and repaints; paint draws a string and an animation with the engine. The
 * static members are the drawing helpers that the engine calls.
 */
final class Game extends Canvas implements Runnable
{
	static MIDlet midlet;
	static Game game;
	/**
	 * run keeps looping only while this is true; suspend clears it, and volatile lets the loop
	 * thread see the change.
	 */
	static volatile boolean running;

	// The Graphics being painted on: paint sets it.
	static Graphics display;

	// Pixel buffer shared by the engine; RichTextView grows it.
	static int[] scratchBuffer;

	// Angles are in degrees: turnUnits make a full turn.
	static final int turnUnits = 360;
	static final int quarterTurn = turnUnits / 4;

	// The character map for setRemapTable: one bucket, holding the space (frame 2). Every other
	// character draws frame 1, the placeholder glyph.
	private static final short[] characterMap = { 1, ' ', 2 };

	private static String[] strings;
	private static FlipRenderer sheet;
	private static int alphaColor;
	private static Thread loop;
	private static int tick;

	Game(MIDlet owner, Object arg)
	{
		midlet = owner;
		setFullScreenMode(true);
	}

	void init()
	{
		SoundManagerGame.viewWidth = getWidth();
		SoundManagerGame.viewHeight = getHeight();
		try
		{
			String text = new String(readResource("/strings.txt"), "UTF-8");
			strings = new String[RichTextView.countLines(text)];
			// Lines run up to each '\n', and the last one runs to the end of the text: for "A\nB"
			// the first pass takes "A" and moves start to 2, and the second finds no '\n' and
			// takes "B".
			for(int i = 0, start = 0; i < strings.length; i++)
			{
				int end = text.indexOf('\n', start);
				if(end < 0)
				{
					end = text.length();
				}
				strings[i] = text.substring(start, end);
				start = end + 1;
			}
			sheet = new FlipRenderer();
			sheet.loadResource(readResource("/sheet.bin"), 0);
			sheet.setRemapTable(characterMap);
			SoundManager.initialize(0);
			SoundManager.loadSoundData(readResource("/sound.mid"), 0, 0, false);
		}
		catch(Exception e)
		{
			// Any failure, including a missing resource, is rethrown with only its toString text,
			// so init returns only once everything has loaded.
			throw new IllegalStateException(e.toString());
		}
		// resume comes last, so the loop never runs before the strings, the sheet and the sound
		// exist.
		resume();
	}

	/**
	 * Queues the sound and starts the loop.
	 */
	void resume()
	{
		SoundManager.queueSound(0, 0, 0, 1, 100);
		// A new Thread is made on each call, because a Thread that has ended cannot be started
		// again.
		loop = new Thread(this);
		loop.start();
	}

	/**
	 * Stops the loop, waits for it to end, then stops the sound.
	 */
	static void suspend()
	{
		running = false;
		try
		{
			// The wait can include the loop's 100 ms sleep; an interrupt skips the rest of the
			// wait.
			loop.join();
		}
		catch(InterruptedException ignored)
		{
		}
		SoundManager.updateChannels();
	}

	static void release()
	{
		suspend();
		// The sheet is freed only after the loop has ended, so the loop asks for no further
		// repaint.
		sheet.releaseMemory();
		game = null;
	}

	public void run()
	{
		while(running)
		{
			// Queued sound events are applied here, once a pass, so while the loop is stopped they
			// stay queued.
			SoundManager.processEvents();
			tick++;
			repaint();
			try
			{
				// A pass takes about 100 ms, so tick, and with it the sprite's animation frame,
				// moves on about ten times a second.
				Thread.sleep(100);
			}
			catch(InterruptedException ignored)
			{
			}
		}
	}

	protected void paint(Graphics g)
	{
		display = g;
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		sheet.drawText(g, getString(0), 40, 40, 0);
		// With an animation length of 4, tick 6 draws frame 2; a length of 0 would make the modulo
		// throw.
		sheet.drawSubTile(g, 0, tick % sheet.getAnimLength(0), 40, 100, 0, 0, 0);
	}

	static String getString(int id)
	{
		return strings[id];
	}

	private static byte[] readResource(String name) throws IOException
	{
		InputStream in = Game.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Reading stops when read returns 0 or -1; a missing resource leaves in null, and the
		// exception that follows becomes init's IllegalStateException.
		for(int n; (n = in.read(buffer)) > 0;)
		{
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * The cosine of an angle, in 14-bit fixed point (16384 is 1.0).
	 */
	static int lookupTrig(int angle)
	{
		// Adding 0.5 before floor rounds halves up: 60 gives 8192, 180 gives -16384, and 90 gives
		// 0.
		return (int) Math.floor(Math.cos(angle * 2 * Math.PI / turnUnits) * 16384 + 0.5);
	}

	static int minOf(int a, int b, int c, int d)
	{
		return Math.min(Math.min(a, b), Math.min(c, d));
	}

	static int maxOf(int a, int b, int c, int d)
	{
		return Math.max(Math.max(a, b), Math.max(c, d));
	}

	static void getImageRGB(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height)
	{
		image.getRGB(rgb, offset, scanlength, x, y, width, height);
	}

	/**
	 * Draws on display, not on a passed Graphics, so paint or Host.screen must have set display
	 * first.
	 */
	static void drawRect(int x, int y, int width, int height)
	{
		display.drawRect(x, y, width, height);
	}

	static void fillRect(Graphics g, int x, int y, int width, int height)
	{
		g.fillRect(x, y, width, height);
	}

	static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, y1, x2, y2);
	}

	static void setAlphaColor(int argb)
	{
		alphaColor = argb;
	}

	/**
	 * Fills a rect with the translucent colour given to setAlphaColor.
	 */
	static void fillAlphaRect(Graphics g, int x, int y, int width, int height)
	{
		int[] rgb = new int[width * height];
		for(int i = 0; i < rgb.length; i++)
		{
			rgb[i] = alphaColor;
		}
		drawRGB(g, rgb, 0, width, x, y, width, height, true, true, 0, -1);
	}

	/**
	 * Fills a rect on display with colours running from one side to the other; mode is the anchor
	 * of the side that starts with from: LEFT, RIGHT, TOP or BOTTOM.
	 */
	static void fillGradient(int x, int y, int width, int height, int from, int to, int mode)
	{
		boolean across = mode == Graphics.LEFT || mode == Graphics.RIGHT;
		int steps = across ? width : height;
		for(int i = 0; i < steps; i++)
		{
			// k counts lines from the side that starts with from, so RIGHT and BOTTOM run
			// backwards; any other mode acts as TOP.
			int k = mode == Graphics.RIGHT || mode == Graphics.BOTTOM ? steps - 1 - i : i;
			int color = 0;
			for(int shift = 0; shift < 24; shift += 8)
			{
				int a = from >> shift & 255;
				int b = to >> shift & 255;
				// Each channel is a*(n-1-k) + b*k over n-1, rounded half up: with 3 steps from 0
				// to 255, k = 1 gives (510 + 2) / 4 = 128. One step uses from alone, which also
				// avoids dividing by zero; the alpha bytes are never blended.
				color |= (steps > 1 ? ((a * (steps - 1 - k) + b * k) * 2 + steps - 1) / (2 * (steps - 1)) : a) << shift;
			}
			display.setColor(color);
			if(across)
			{
				display.drawLine(x + i, y, x + i, y + height - 1);
			}
			else
			{
				display.drawLine(x, y + i, x + width - 1, y + i);
			}
		}
	}

	/**
	 * Draws width by height pixels (offset 0, scanlength width, as the engine passes them) with the
	 * sprite transform: 1 flips x, 2 flips y, 4 turns a quarter. The anchor is -1, the top left. An
	 * image is drawn, as it clips and blends where Graphics.drawRGB does not on every host.
	 */
	static void drawRGB(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height,
			boolean processAlpha, boolean alpha, int transform, int anchor)
	{
		// For a quarter turn the sizes swap first, so a 3 by 2 block becomes a 2 by 3 image.
		if((transform & 4) != 0)
		{
			int swap = width;
			width = height;
			height = swap;
		}
		int[] pixels = SpriteSheet.transformPixels(rgb, width, height, transform);
		g.drawImage(Image.createRGBImage(pixels, width, height, processAlpha), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
