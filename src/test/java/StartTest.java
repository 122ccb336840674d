/*
 * Watches a real start with the phone's own frame timer running. It polls every 5 ms, for up to 20
 * seconds, and notes whether screen 13, screen 12 and a notifyTimer above 1 appeared before title
 * screen 0. It then waits for slideOffset to reach centerX, checks that the art loaded, and
 * presses FIRE on the event thread, expecting the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1, with the phone's own frame timer running in real time. */
public class StartTest
{
	@Test
	public void splashLoadingAndTitleThenMainMenu() throws Exception
	{
		MainCanvas old = ww_Main.gameCanvas;
		Phone.start();
		boolean splash = false, logo = false, loading = false;
		long end = System.currentTimeMillis() + 20000;
		MainCanvas canvas = ww_Main.gameCanvas;
		// Comparing with old keeps a canvas left by an earlier test from counting as this start's
		// screens.
		while ((canvas == old || canvas == null || canvas.screenState != 0) && System.currentTimeMillis() < end)
		{
			Thread.sleep(5);
			canvas = ww_Main.gameCanvas;
			if (canvas != old && canvas != null)
			{
				splash |= canvas.screenState == 13;
				logo |= canvas.screenState == 12;
				loading |= canvas.notifyTimer > 1;
			}
		}
		assertTrue("splash, then logo, then the loading line", splash && logo && loading);
		assertEquals(0, canvas.screenState);
		while (canvas.slideOffset < canvas.centerX && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
		assertNotNull("the pak's art", canvas.game.imgHudBar);
		assertNotNull("the title image", canvas.game.imgLogo);
		Thread.sleep(150);
		final MainCanvas shown = canvas;
		canvas.midlet.display.callSerially(new Runnable()
		{
			public void run()
			{
				shown.keyPressed(Phone.FIRE);
			}
		});
		while (canvas.screenState != 4 && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
		assertEquals("the main menu", 4, canvas.screenState);
	}
}
