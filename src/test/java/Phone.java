import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts ww_Main in MicroEmulator without a display, as org.microemu.app.Headless does, stops its
 * frame timer and then drives frames and keys one at a time on the phone's event thread.
 */
public class Phone
{
	static final int	FIRE	= -5, UP = -1, DOWN = -2, RIGHT = -4, SOFT_RIGHT = -7;

	MainCanvas			canvas;

	/** Starts ww_Main on a new, empty record store, with the statics as a new VM has them. */
	static void start()
	{
		MainCanvas.difficulty = 1;
		GameWorld.level = 0;
		for (int slot = 0; slot <= Settings.slot5; slot++)
		{
			SmsCracker.setValue(slot, 0);
		}
		Headless.main(new String[] { "--appclassloader", "system", "ww_Main" });
	}

	/** A fresh MIDlet on the title screen. */
	static Phone boot() throws Exception
	{
		MainCanvas old = ww_Main.gameCanvas;
		start();
		return attach(old);
	}

	/** A new start of ww_Main on the same record store. */
	static Phone restart() throws Exception
	{
		MainCanvas old = ww_Main.gameCanvas;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return attach(old);
	}

	private static Phone attach(MainCanvas old) throws Exception
	{
		Phone phone = new Phone();
		long end = System.currentTimeMillis() + 10000;
		while ((ww_Main.gameCanvas == old || ww_Main.gameCanvas == null || ww_Main.gameCanvas.timer == null)
				&& System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
		phone.canvas = ww_Main.gameCanvas;
		phone.onEventThread(new Runnable()
		{
			public void run()
			{
				// A cancelled timer in its place keeps paint from starting the frame loop again.
				Timer stopped = new Timer();
				stopped.cancel();
				ww_Main.gameCanvas.stopTimer();
				ww_Main.gameCanvas.timer = stopped;
			}
		});
		phone.sync();
		// The two splash screens, then the loading line, up to the title.
		for (int i = 0; i < 200 && phone.canvas.screenState != 0; i++)
		{
			if (phone.canvas.screenState >= 12 && phone.canvas.notifyTimer == 0)
			{
				phone.key(FIRE);
			}
			else
			{
				phone.frames(1);
			}
		}
		if (phone.canvas.screenState != 0)
		{
			throw new IllegalStateException("no title: screen " + phone.canvas.screenState);
		}
		return phone;
	}

	void onEventThread(Runnable task)
	{
		canvas.midlet.display.callSerially(task);
	}

	/** Waits until the event thread has handled everything that was queued before. */
	void sync() throws InterruptedException
	{
		final CountDownLatch done = new CountDownLatch(1);
		onEventThread(new Runnable()
		{
			public void run()
			{
				done.countDown();
			}
		});
		if (!done.await(10, TimeUnit.SECONDS))
		{
			throw new IllegalStateException("the event thread does not answer");
		}
	}

	/** Frames as the timer runs them: RepaintTask, then the repaint it asks for. */
	void frames(int count) throws InterruptedException
	{
		for (int i = 0; i < count; i++)
		{
			new RepaintTask(canvas).run();
			sync();
		}
	}

	/** Frames until a menu takes input and draws again after the last action. */
	void settle() throws InterruptedException
	{
		for (int i = 0; i < 100 && canvas.inGame != 0 && canvas.slideOffset <= canvas.centerX - 5; i++)
		{
			frames(1);
		}
	}

	/** A key pressed and let go within one frame, once the screen takes input again. */
	void key(final int keyCode) throws InterruptedException
	{
		settle();
		canvas.lastInputTime = 0;
		press(keyCode);
		frames(1);
		release(keyCode);
	}

	void keys(int... keyCodes) throws InterruptedException
	{
		for (int i = 0; i < keyCodes.length; i++)
		{
			key(keyCodes[i]);
		}
	}

	void press(final int keyCode) throws InterruptedException
	{
		onEventThread(new Runnable()
		{
			public void run()
			{
				ww_Main.gameCanvas.keyPressed(keyCode);
			}
		});
		sync();
	}

	void release(final int keyCode) throws InterruptedException
	{
		onEventThread(new Runnable()
		{
			public void run()
			{
				ww_Main.gameCanvas.keyReleased(keyCode);
			}
		});
		sync();
	}

	/** From the title: new game, through the briefing, into play on level 1. */
	void newGame() throws InterruptedException
	{
		keys(FIRE, FIRE, FIRE);
	}

	GameState player()
	{
		return canvas.game.entities[GameWorld.playerIndex];
	}

	/** Frees every entity but the player. */
	void clearOthers()
	{
		for (int i = 0; i < 65; i++)
		{
			if (i != GameWorld.playerIndex)
			{
				canvas.game.entities[i].health = 0;
			}
		}
	}

	/** The texts that one more frame draws. */
	Vector drawnTexts() throws InterruptedException
	{
		settle();
		final Vector texts = new Vector();
		canvas.paint(new Graphics()
		{
			public void drawString(String text, int x, int y, int anchor)
			{
				texts.addElement(text);
			}

			public void drawImage(Image image, int x, int y, int anchor)
			{}

			public void drawRect(int x, int y, int width, int height)
			{}

			public void fillRect(int x, int y, int width, int height)
			{}

			public void setColor(int rgb)
			{}

			public void setFont(Font font)
			{}
		});
		return texts;
	}
}
