/*
 * Plays level 1 of a booted game, mostly by setting entity fields directly and then stepping
 * frames one at a time. play boots and starts a new game. enemyIndex finds an enemy in the 65
 * entity slots. onPlayer puts an entity on the player's position, and killer turns that entity
 * into a strong attacker after freeing all the others. The static fields of GameWorld, such as
 * level, score and playerIndex, are read and set directly, and they last across the frames of each
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest
{
	private Phone play() throws Exception
	{
		Phone phone = Phone.boot();
		phone.newGame();
		// inGame 0 means the game is being played, not a menu.
		assertEquals(0, phone.canvas.inGame);
		return phone;
	}

	/** Puts entity i on the player, standing still. */
	private GameState onPlayer(Phone phone, int i)
	{
		GameState entity = phone.canvas.game.entities[i];
		entity.posX = phone.player().posX;
		entity.posY = phone.player().posY;
		entity.accel = 0;
		return entity;
	}

	/**
	 * Returns the lowest-numbered live team-1 slot, and throws if there is none, so a test fails
	 * at once instead of running on without an enemy.
	 */
	private int enemyIndex(Phone phone)
	{
		for (int i = 0; i < 65; i++)
		{
			if (phone.canvas.game.entities[i].health > 0 && phone.canvas.game.entities[i].team == 1)
			{
				return i;
			}
		}
		throw new AssertionError("no enemy");
	}

	/** Job 3. */
	@Test
	public void newGameStartsLevelOneFromItsMap() throws Exception
	{
		Phone phone = Phone.boot();
		// Two FIREs pass the title menu and reach the briefing, screen 5; the third FIRE starts
		// play.
		phone.keys(Phone.FIRE, Phone.FIRE);
		assertEquals("the briefing", 5, phone.canvas.screenState);
		assertTrue(phone.drawnTexts().contains(phone.canvas.texts[25]));
		phone.key(Phone.FIRE);
		assertEquals(0, phone.canvas.inGame);
		assertEquals(0, GameWorld.level);
		GameWorld game = phone.canvas.game;
		assertEquals(18, GameWorld.mapCols);
		// The player marker stands at tile (2, 2) and becomes floor.
		assertEquals(40, phone.player().posX);
		assertEquals(40, phone.player().posY);
		assertEquals(1, game.tiles[2][2]);
		int enemies = 0, allies = 0, pickups = 0;
		for (int i = 0; i < 65; i++)
		{
			if (game.entities[i].health > 0 && i != GameWorld.playerIndex)
			{
				if (game.entities[i].team == 1)
				{
					enemies++;
				}
				else
				{
					allies++;
				}
			}
		}
		// Pickups live in the 40-slot projectile pool, and they are the types of 30 and above.
		for (int i = 0; i < 40; i++)
		{
			if (game.projectiles[i].health > 0 && game.projectiles[i].type >= 30)
			{
				pickups++;
			}
		}
		assertEquals(3, enemies);
		assertEquals(2, allies);
		assertEquals(2, pickups);
		Vector texts = phone.drawnTexts();
		assertTrue("the level title", texts.contains(phone.canvas.texts[0]));
		assertTrue("the HUD's item label", texts.contains(phone.canvas.texts[182]));
		// Twenty frames are enough for the level title to move out of the drawn texts.
		phone.frames(20);
		assertFalse("the title has risen", phone.drawnTexts().contains(phone.canvas.texts[0]));
	}

	/** Issue 6: every level loads and spawns its player and its exit, all of it drawable. */
	@Test
	public void everyLevelLoads() throws Exception
	{
		Phone phone = play();
		GameWorld game = phone.canvas.game;
		for (int level = 0; level < 6; level++)
		{
			// Calls initLevel directly for each of the six levels, with no briefing. Each level
			// must have a drawable image for every tile and exactly one exit tile, 60.
			GameWorld.level = level;
			game.initLevel();
			assertTrue(phone.player().health > 0);
			assertEquals(2, phone.player().type);
			int exits = 0, enemies = 0;
			for (int x = 0; x < GameWorld.mapCols; x++)
			{
				for (int y = 0; y < GameWorld.mapRows; y++)
				{
					assertNotNull("tile " + game.tiles[x][y], game.tileImages[game.tiles[x][y]]);
					exits += game.tiles[x][y] == 60 ? 1 : 0;
				}
			}
			for (int i = 0; i < 65; i++)
			{
				enemies += game.entities[i].health > 0 && game.entities[i].team == 1 ? 1 : 0;
			}
			assertEquals(1, exits);
			assertTrue(enemies > 0);
		}
	}

	/** Job 4: a held arrow moves the player, 5 jumps. */
	@Test
	public void arrowMovesAndFiveJumps() throws Exception
	{
		Phone phone = play();
		int x = phone.player().posX;
		// The key is held for four frames with press and release, because key would release it
		// after one frame.
		phone.press(Phone.RIGHT);
		phone.frames(4);
		phone.release(Phone.RIGHT);
		assertTrue(phone.player().posX > x);
		int y = phone.player().posY;
		// KEY_NUM8 raises posY, so larger y is further down.
		phone.press(Canvas.KEY_NUM8);
		phone.frames(4);
		phone.release(Canvas.KEY_NUM8);
		assertTrue(phone.player().posY > y);
		phone.press(Canvas.KEY_NUM9);
		phone.frames(1);
		phone.release(Canvas.KEY_NUM9);
		assertEquals("9 heads down and right", 6, phone.player().direction);

		// Ten frames give any earlier jump time to land, so height starts from 0.
		phone.frames(10);
		assertEquals(0, phone.player().height);
		phone.key(Canvas.KEY_NUM5);
		assertTrue(phone.player().height > 0);
	}

	/** Job 5: pause, then resume hands play back. */
	@Test
	public void pauseMenuOpensAndResumesPlay() throws Exception
	{
		Phone phone = play();
		// SOFT_RIGHT opens the pause menu, screen 1, with inGame 1, and FIRE on its first row
		// resumes play.
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(1, phone.canvas.screenState);
		assertEquals(1, phone.canvas.inGame);
		assertTrue(phone.drawnTexts().contains(phone.canvas.texts[77]));
		phone.key(Phone.FIRE);
		assertEquals(0, phone.canvas.inGame);
		int x = phone.player().posX;
		phone.press(Phone.RIGHT);
		phone.frames(4);
		phone.release(Phone.RIGHT);
		assertTrue("play goes on", phone.player().posX > x);
	}

	/** Job 4: a kill by the player crosses a rank and gives a stat point; 5 spends it. */
	@Test
	public void statPointEarnedAndSpent() throws Exception
	{
		Phone phone = play();
		int target = enemyIndex(phone);
		phone.clearOthers();
		// The kill adds 2 experience, so 6 becomes 8 and crosses a rank. The rank gives one stat
		// point in slot5 and switches actionMode to 1.
		phone.player().experience = 6;
		phone.player().health = 1000;
		phone.player().maxHealth = 1000;
		// One health lets the first hit kill the target, and the loop waits up to 40 frames for
		// it.
		phone.canvas.game.entities[target].health = 1;
		onPlayer(phone, target);
		phone.press(Canvas.KEY_STAR);
		for (int i = 0; i < 40 && phone.canvas.game.entities[target].health > 0; i++)
		{
			phone.frames(1);
		}
		phone.release(Canvas.KEY_STAR);
		assertEquals(0, phone.canvas.game.entities[target].health);
		assertEquals(8, phone.player().experience);
		assertEquals(1, SmsCracker.getValue(Settings.slot5));
		assertEquals("stat mode", 1, GameWorld.actionMode);
		assertEquals(phone.canvas.texts[103], phone.canvas.game.messageDetail);

		// In stat mode, 5 spends the point on 10 more maximum health, 1000 to 1010, and returns
		// actionMode to 0.
		phone.key(Canvas.KEY_NUM5);
		assertEquals(1010, phone.player().maxHealth);
		assertEquals(0, SmsCracker.getValue(Settings.slot5));
		assertEquals(0, GameWorld.actionMode);
	}

	/** A still enemy on the player that hits back every frame, hard. */
	private void killer(Phone phone)
	{
		int index = enemyIndex(phone);
		phone.clearOthers();
		GameState killer = onPlayer(phone, index);
		killer.health = 1000;
		killer.attack = 100;
		// maxSpeed 14 gives an attack interval of 15 - 14 = 1 frame, the rate the last test checks
		// for the player.
		killer.maxSpeed = 14;
	}

	/** Job 7 and 11: a death with no ally opens the result; a key keeps the best score. */
	@Test
	public void deathWithNoAllyEndsGameAndKeepsBestScore() throws Exception
	{
		Phone phone = play();
		// The score is set before the death so that the best-score screen can be checked for 123
		// later.
		GameWorld.score = 123;
		killer(phone);
		for (int i = 0; i < 20 && phone.canvas.inGame == 0; i++)
		{
			phone.frames(1);
		}
		// With no ally left, the death opens screen 2 with texts[83].
		assertEquals(2, phone.canvas.screenState);
		assertTrue(phone.drawnTexts().contains(phone.canvas.texts[83]));
		phone.key(Phone.FIRE);
		assertEquals(4, phone.canvas.screenState);
		// Three UPs from row 1 go to 8, 7 and 6, and FIRE there opens the best-score screen, 9.
		phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(9, phone.canvas.screenState);
		assertTrue(phone.drawnTexts().contains(phone.canvas.texts[73] + 123));
		phone.key(Phone.FIRE);
		assertEquals(4, phone.canvas.screenState);
	}

	/** Job 7: with an ally near, the ally is taken over and play goes on. */
	@Test
	public void deathWithAllyNearHandsOverControl() throws Exception
	{
		Phone phone = play();
		int ally = 0;
		// Keeps the last live team-0 type-2 entity other than the player. Because killer only
		// frees entities, this slot is picked before killer runs and then revived.
		for (int i = 0; i < 65; i++)
		{
			GameState entity = phone.canvas.game.entities[i];
			if (i != GameWorld.playerIndex && entity.health > 0 && entity.team == 0 && entity.type == 2)
			{
				ally = i;
			}
		}
		killer(phone);
		GameState helper = phone.canvas.game.entities[ally];
		helper.health = 10;
		// The helper is set 40 pixels across and 16 down from the player, near enough for control
		// to pass to it within 20 frames.
		helper.posX = phone.player().posX + 40;
		helper.posY = phone.player().posY + 16;
		for (int i = 0; i < 20 && GameWorld.playerIndex != ally; i++)
		{
			phone.frames(1);
		}
		assertEquals(ally, GameWorld.playerIndex);
		assertEquals(0, phone.canvas.inGame);
	}

	/** Job 4: the player, fighting with *, hits every 15 - maxSpeed frames. */
	@Test
	public void playerHitsAtItsOwnRate() throws Exception
	{
		Phone phone = play();
		int index = enemyIndex(phone);
		phone.clearOthers();
		GameState enemy = onPlayer(phone, index);
		// Very large health on both sides keeps either one from dying during the 20 counted
		// frames.
		enemy.health = 30000;
		enemy.attack = 1;
		phone.player().health = 30000;
		phone.player().maxHealth = 30000;
		phone.player().maxSpeed = 14;
		phone.press(Canvas.KEY_STAR);
		int hits = 0;
		for (int i = 0; i < 20; i++)
		{
			int health = enemy.health;
			phone.frames(1);
			hits += enemy.health < health ? 1 : 0;
		}
		phone.release(Canvas.KEY_STAR);
		// With a 1-frame interval, 20 frames would give close to 20 hits; asking for 10 leaves
		// room for frames spent before the first hit.
		assertTrue("hits: " + hits, hits >= 10);
	}
}
