/*
 * Drives the main menu of a freshly booted game through Phone's key presses and checks the cursor,
 * the screen state and the drawn texts. Each test starts from mainMenu and then covers one area:
 * cursor wrap-around, the help and info screens, the difficulty setting, and the services list.
 * MainCanvas.difficulty is static, so its changes last through a whole test until the next boot
 * resets it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest
{
	/**
	 * Boots the phone and presses FIRE on the title, so every test here starts on screen 4 with
	 * the cursor on row 1.
	 */
	private Phone mainMenu() throws Exception
	{
		Phone phone = Phone.boot();
		phone.key(Phone.FIRE);
		assertEquals(4, phone.canvas.screenState);
		return phone;
	}

	/** Job 2. */
	@Test
	public void mainMenuWrapsAndSkipsContinue() throws Exception
	{
		Phone phone = mainMenu();
		// The cursor goes 1, then 3 on DOWN because row 2 (continue) is skipped while unpaid, back
		// to 1, then wraps to 8 on UP and to 1 again on DOWN.
		assertEquals(1, phone.canvas.cursor);
		phone.key(Phone.DOWN);
		assertEquals("continue is skipped", 3, phone.canvas.cursor);
		phone.key(Phone.UP);
		assertEquals(1, phone.canvas.cursor);
		phone.key(Phone.UP);
		assertEquals(8, phone.canvas.cursor);
		phone.key(Phone.DOWN);
		assertEquals(1, phone.canvas.cursor);
	}

	/** Job 12. */
	@Test
	public void helpAndInfoScrollAndGoBack() throws Exception
	{
		Phone phone = mainMenu();
		phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(6, phone.canvas.screenState);
		assertTrue(phone.drawnTexts().contains(phone.canvas.texts[95]));
		// These DOWNs move the screen's own cursor, not the main menu's, and scroll the first row,
		// texts[95], out of view.
		phone.keys(Phone.DOWN, Phone.DOWN);
		assertEquals(2, phone.canvas.cursor);
		assertFalse("the first row scrolled away", phone.drawnTexts().contains(phone.canvas.texts[95]));
		phone.key(Phone.FIRE);
		assertEquals(4, phone.canvas.screenState);

		phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(8, phone.canvas.screenState);
		// Ten DOWNs are more than the rows, so the cursor stops at 8 instead of wrapping, and the
		// last row, texts[11], stays drawn.
		for (int i = 0; i < 10; i++)
		{
			phone.key(Phone.DOWN);
		}
		assertEquals(8, phone.canvas.cursor);
		assertTrue("the last row", phone.drawnTexts().contains(phone.canvas.texts[11]));
		phone.key(Phone.FIRE);
		assertEquals(4, phone.canvas.screenState);
	}

	/** Job 10. */
	@Test
	public void difficultyCyclesAndTriplesEnemyAttack() throws Exception
	{
		Phone phone = mainMenu();
		// From row 1 the cursor goes to 3, 4 and then 5, because row 2 is skipped.
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(5, phone.canvas.cursor);
		// Each FIRE on row 5 raises the difficulty by one: 1 at boot, then 2, then 3.
		phone.key(Phone.FIRE);
		assertEquals(2, MainCanvas.difficulty);
		assertTrue(phone.drawnTexts().contains(phone.canvas.texts[19] + phone.canvas.texts[17]));
		phone.key(Phone.FIRE);
		assertEquals(3, MainCanvas.difficulty);
		// Three UPs go back 5, 4, 3 to row 1, and the two FIREs pass the briefing into play.
		phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
		assertEquals(0, phone.canvas.inGame);
		int enemies = 0;
		for (int i = 0; i < 65; i++)
		{
			GameState entity = phone.canvas.game.entities[i];
			// On level 1 a type 0 enemy has attack 1.
			if (entity.health > 0 && entity.type == 0 && entity.team == 1)
			{
				assertEquals(3, entity.attack);
				enemies++;
			}
		}
		// Requiring at least one enemy keeps the loop above from passing with nothing checked.
		assertTrue(enemies > 0);

		// SOFT_RIGHT, UP and FIRE leave the game by the pause menu, then row 5 is reached again,
		// and FIRE takes the difficulty past 3.
		phone.keys(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals("3 wraps to 1", 1, MainCanvas.difficulty);
	}

	/** Job 9. */
	@Test
	public void servicesBrowseScrollAndStayUnpaid() throws Exception
	{
		Phone phone = mainMenu();
		phone.keys(Phone.DOWN, Phone.FIRE);
		assertEquals(7, phone.canvas.screenState);
		assertEquals(0, phone.canvas.cursor);
		assertTrue(phone.drawnTexts().contains(SmsCracker.messages[0][1] + " 0/2"));
		// The description scrolls 3 pixels each frame, so three frames lower textScroll by 9.
		int scroll = phone.canvas.textScroll;
		phone.frames(3);
		assertEquals("the description scrolls", scroll - 9, phone.canvas.textScroll);

		phone.key(Phone.DOWN);
		assertEquals(1, phone.canvas.cursor);
		// The send fails in the emulator, and start2 returns before counting, so the row stays at
		// 0 of 2 and unpaid.
		phone.key(Phone.FIRE);
		assertFalse("the emulator sends no SMS", SmsCracker.isEnabled(1));
		assertEquals(0, SmsCracker.counters[1]);
		assertTrue(phone.drawnTexts().contains(SmsCracker.messages[1][1] + " 0/2"));

		// Five DOWNs from row 1 would wrap back to row 1, so ending on the last row shows that the
		// cursor stops at "back".
		for (int i = 0; i < SmsCracker.messages.length; i++)
		{
			phone.key(Phone.DOWN);
		}
		assertEquals(SmsCracker.messages.length - 1, phone.canvas.cursor);
		phone.key(Phone.FIRE);
		assertEquals(4, phone.canvas.screenState);
	}
}
