import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class ProgressTest
{
	/** Puts the player on the exit tile; the next frame finishes the level. */
	private void reachExit(Phone phone) throws InterruptedException
	{
		GameWorld game = phone.canvas.game;
		for (int x = 0; x < GameWorld.mapCols; x++)
		{
			for (int y = 0; y < GameWorld.mapRows; y++)
			{
				if (game.tiles[x][y] == 60)
				{
					phone.player().posX = x * 16 + 8;
					phone.player().posY = y * 16 + 8;
				}
			}
		}
		phone.frames(1);
		assertEquals("the player's stats", 11, phone.canvas.screenState);
	}

	/** Plays level 1 to its exit, starts level 2, and goes back to the main menu by the pause menu. */
	private Phone levelOneSaved() throws Exception
	{
		Phone phone = Phone.boot();
		phone.newGame();
		phone.player().health = 7;
		phone.player().experience = 17;
		reachExit(phone);
		phone.keys(Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
		assertEquals(4, phone.canvas.screenState);
		return phone;
	}

	/** Job 6: the exit, the stats, the next briefing and level, with the player carried over. */
	@Test
	public void levelCompleteOpensNextLevelAndSavesIt() throws Exception
	{
		Phone phone = Phone.boot();
		phone.newGame();
		phone.player().maxHealth = 40;
		reachExit(phone);
		assertTrue(phone.drawnTexts().contains(phone.canvas.texts[90] + phone.player().health + "/40"));
		phone.key(Phone.FIRE);
		assertEquals(5, phone.canvas.screenState);
		assertEquals(1, GameWorld.level);
		assertEquals("continue resumes here", 1, GameWorld.continueLevel);
		phone.canvas.recordStore.findEntry(9);
		assertEquals("saved in RMS", 1, phone.canvas.recordStore.getScore());
		assertTrue(phone.drawnTexts().contains(phone.canvas.texts[32]));
		phone.key(Phone.FIRE);
		assertEquals(0, phone.canvas.inGame);
		assertEquals(20, GameWorld.mapCols);
		assertEquals(40, phone.player().maxHealth);
		assertEquals(40, phone.player().health);
	}

	/** Job 6: the sixth briefing, then the ending after the sixth level. */
	@Test
	public void lastLevelBriefingAndEnding() throws Exception
	{
		Phone phone = Phone.boot();
		phone.keys(Phone.FIRE, Phone.FIRE);
		GameWorld.level = 5;
		Vector briefing = phone.drawnTexts();
		for (int line = 64; line <= 71; line++)
		{
			assertTrue("line " + line, briefing.contains(phone.canvas.texts[line]));
		}
		assertFalse(briefing.contains(phone.canvas.texts[79]));
		phone.key(Phone.FIRE);
		assertEquals(28, GameWorld.mapCols);
		reachExit(phone);
		phone.key(Phone.FIRE);
		assertEquals(2, phone.canvas.screenState);
		assertTrue("the ending", phone.drawnTexts().contains(phone.canvas.texts[79]));
		assertEquals("no level to continue", 0, GameWorld.continueLevel);
	}

	/** Job 8: a paid continue resumes at the saved level with the saved player and spends one. */
	@Test
	public void paidContinueResumesSavedLevel() throws Exception
	{
		Field paid = SmsCracker.class.getDeclaredField("paid");
		paid.setAccessible(true);
		try
		{
			Phone phone = levelOneSaved();
			phone.key(Phone.DOWN);
			assertEquals("continue is skipped while unpaid", 3, phone.canvas.cursor);
			phone.key(Phone.UP);

			// Paid by the test alone: the emulator sends no SMS.
			((boolean[]) paid.get(null))[Settings.slot2] = true;
			SmsCracker.setValue(Settings.slot2, 2);
			phone.key(Phone.DOWN);
			assertEquals(2, phone.canvas.cursor);
			assertTrue(phone.drawnTexts().contains(phone.canvas.texts[14] + 2));
			phone.key(Phone.FIRE);
			assertEquals(5, phone.canvas.screenState);
			assertEquals(1, SmsCracker.getValue(Settings.slot2));
			phone.key(Phone.FIRE);
			assertEquals(0, phone.canvas.inGame);
			assertEquals(1, GameWorld.level);
			assertEquals(7, phone.player().health);
			assertEquals(17, phone.player().experience);
		}
		finally
		{
			((boolean[]) paid.get(null))[Settings.slot2] = false;
		}
	}

	/** Jobs 13 and 14: exit saves the preferences; a new start brings them and the level back. */
	@Test
	public void exitThenNewStartRestoresDifficultyAndLevel() throws Exception
	{
		Phone phone = levelOneSaved();
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(2, MainCanvas.difficulty);
		phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
		assertEquals(8, phone.canvas.cursor);
		phone.canvas.lastInputTime = 0;
		phone.onEventThread(new Runnable()
		{
			public void run()
			{
				ww_Main.gameCanvas.keyPressed(Phone.FIRE);
			}
		});
		for (int i = 0; i < 100 && phone.canvas.timer != null; i++)
		{
			Thread.sleep(20);
		}
		assertEquals("the MIDlet has ended", null, phone.canvas.timer);

		MainCanvas.difficulty = 1;
		GameWorld.level = 0;
		GameWorld.continueLevel = 0;
		Phone.restart();
		assertEquals(2, MainCanvas.difficulty);
		assertEquals(1, GameWorld.continueLevel);
	}
}
