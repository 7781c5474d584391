/*
 * Plays level 1 through the Emulator to check the rules of play: loading and spawning, walking,
 * jumping, walls and the camera, pickups, the container, the patroller, the timed hazard, weapon
 * cycling, pause and hiding the canvas. OutcomeTest shares the object indices and walkTo. A test
 * that walks past an object it is not checking sets that object's objectBaseX to 1000 first, so it
 * can neither block nor hurt the player.
 */
package game;

import static game.Emulator.FIRE;
import static game.Emulator.LEFT;
import static game.Emulator.RIGHT;
import static game.Emulator.SOFT_RIGHT;
import static game.Emulator.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
	/**
	 * Object indices of level 1's record (data/MakeData.java). A test that walks past an object it
	 * is not about moves that object out of the way.
	 */
	static final int CONTAINER = 5, PATROLLER = 6, HAZARD = 7;

	/**
	 * Holds right until the player reaches x (or the game is over), confirming the story messages met
	 * on the way.
	 */
	static void walkTo(Emulator emulator, int x) throws Exception
	{
		GameScreen screen = emulator.screen;
		// Capped at 400 frames so a blocked player fails the assertion below instead of looping
		// forever.
		for (int i = 0; i < 400 && screen.playerPos[0] < x && screen.gameOver == 0; i++)
		{
			emulator.hold(RIGHT, 1);
			// A story message stops play; it is confirmed with FIRE so the walk can go on.
			if (screen.sceneId == 28)
			{
				emulator.ready();
				emulator.key(FIRE);
			}
		}
		assertTrue("reached " + x, screen.playerPos[0] >= x || screen.gameOver == 1);
	}

	@Test
	public void confirmingALevelFillsTheLoadingBarAndPutsThePlayerOnTheStartMarker() throws Exception
	{
		Emulator emulator = Emulator.start().toMainMenu();
		GameScreen screen = emulator.screen;
		// Row 0 of the main menu leads to the slot list and row 1 to the first slot's name entry;
		// the three confirms then pass the name entry and the two story pages and reach scene 23.
		emulator.choose(0);
		emulator.choose(1);
		for (int i = 0; i < 3; i++)
		{
			emulator.key(FIRE);
		}
		assertEquals(23, emulator.scene());
		emulator.press(FIRE);
		int progress = 0;
		// loadProgress must never fall between frames while loading runs, and it ends at 100.
		for (int i = 0; i < 100 && screen.gameLoaded == 0; i++)
		{
			assertTrue(screen.loadProgress >= progress);
			progress = screen.loadProgress;
			emulator.frames(1);
		}
		assertEquals(100, screen.loadProgress);
		assertEquals("levels 1-3 have one layer", 1, screen.layerCount);
		assertEquals(64, screen.playerPos[0]);
		assertEquals("11 below the start marker", 111, screen.playerPos[1]);
		emulator.frames(10);
		// Ten frames later the player has dropped to y 128, the ground height the jump test also
		// lands on.
		assertEquals(128, screen.playerPos[1]);
	}

	@Test
	public void thePlayerWalksJumpsStopsAtWallsAndTheCameraFollows() throws Exception
	{
		Emulator emulator = Emulator.start().toLevel(1);
		GameScreen screen = emulator.screen;
		emulator.hold(LEFT, 30);
		// Thirty frames of LEFT from the spawn x of 64 would pass 32 without a wall, so a value in
		// 32..39 shows the wall stopped the player.
		assertTrue("the left wall stops the player at " + screen.playerPos[0], screen.playerPos[0] >= 32 && screen.playerPos[0] < 40);
		assertEquals(0, screen.cameraX);
		emulator.press(UP);
		// Smaller y is higher up, so the minimum over 30 frames is the top of the jump, starting
		// from the ground at 128.
		int top = 128;
		for (int i = 0; i < 30; i++)
		{
			emulator.frames(1);
			top = Math.min(top, screen.playerPos[1]);
		}
		assertTrue("jumped to " + top, top < 110);
		assertEquals("landed", 128, screen.playerPos[1]);
		emulator.hold(RIGHT, 10);
		assertTrue(screen.playerPos[0] > 60);
		assertTrue("the camera follows", screen.cameraX > 0);
		// With a map only 96 wide the camera has nowhere to scroll, so cameraX settles back to 0.
		screen.mapWidth = 96;
		emulator.frames(20);
		assertEquals("a map three blocks wide keeps the view at 0", 0, screen.cameraX);
	}

	@Test
	public void pickupsRaisePowerTokensMaximumHealthAndHealth() throws Exception
	{
		Emulator emulator = Emulator.start().toLevel(1);
		GameScreen screen = emulator.screen;
		// 24 points plus the points picked up before x 200 reach 25, which raises the power level
		// to 2 and resets the points to 0.
		screen.powerPoints[0] = 24;
		// Starting at health 1 shows the heart's healing as 2, after the maximum-health pickup has
		// raised maxHealth to 3.
		screen.health = 1;
		walkTo(emulator, 200);
		assertEquals("25 points raise the power level", 2, screen.powerLevels[0]);
		assertEquals(0, screen.powerPoints[0]);
		assertEquals("token", 1, screen.tokenCount);
		assertEquals(3, screen.maxHealth);
		assertEquals("the heart heals one", 2, screen.health);
	}

	@Test
	public void anAttackOpensTheContainerWhichShowsWhatItHeld() throws Exception
	{
		Emulator emulator = Emulator.start().toLevel(1);
		GameScreen screen = emulator.screen;
		walkTo(emulator, 200);
		emulator.hold(RIGHT, 10);
		// A walk of ten more frames would pass 216 if the closed container did not block the
		// player.
		assertTrue("the closed container stops the player", screen.playerPos[0] < 216);
		int tokens = screen.tokenCount;
		emulator.press(FIRE);
		emulator.frames(10);
		assertEquals("it shows the token it held", 65556, screen.itemTypes[CONTAINER]);
		// Walking on over the opened container collects the token it held.
		walkTo(emulator, 240);
		assertEquals(tokens + 1, screen.tokenCount);
	}

	@Test
	public void thePatrollerWalksItsPathAndHurtsThePlayer() throws Exception
	{
		Emulator emulator = Emulator.start().toLevel(1);
		GameScreen screen = emulator.screen;
		screen.objectBaseX[CONTAINER] = 1000;
		walkTo(emulator, 240);
		// Tracks the smallest and largest drawn x of the patroller over 200 frames to find the
		// ends of its path.
		int left = 1000, right = 0;
		for (int i = 0; i < 200; i++)
		{
			emulator.frames(1);
			int x = screen.objectBaseX[PATROLLER] + screen.spriteOffsetX[PATROLLER];
			left = Math.min(left, x);
			right = Math.max(right, x);
		}
		assertTrue("patrols its path 256..320: " + left + ".." + right, Math.abs(left - 256) <= 4 && Math.abs(right - 320) <= 4);
		// At health 0 the next hit costs a life and refills health to maxHealth.
		screen.health = 0;
		int lives = screen.lives;
		// Bit 0x40 of playerFlags marks the player as hurt; bit 0x80 is set a few frames later
		// while the player blinks.
		for (int i = 0; i < 100 && (screen.playerFlags & 0x40) == 0; i++)
		{
			emulator.hold(RIGHT, 1);
		}
		assertTrue("hurt", (screen.playerFlags & 0x40) != 0);
		assertEquals("no health left costs a life", lives - 1, screen.lives);
		assertEquals(screen.maxHealth, screen.health);
		emulator.frames(6);
		assertTrue("then blinks", (screen.playerFlags & 0x80) != 0);
	}

	@Test
	public void theTimedHazardHurts() throws Exception
	{
		Emulator emulator = Emulator.start().toLevel(1);
		GameScreen screen = emulator.screen;
		screen.objectBaseX[PATROLLER] = 1000;
		screen.objectBaseX[CONTAINER] = 1000;
		// The player stands at 344 and waits up to 100 frames for the hazard's next active phase
		// to cost one health.
		walkTo(emulator, 344);
		int health = screen.health;
		for (int i = 0; i < 100 && screen.health == health; i++)
		{
			emulator.frames(1);
		}
		assertEquals(health - 1, screen.health);
	}

	@Test
	public void theWeaponKeyGivesAWeaponThatTheWeaponKeyCycles() throws Exception
	{
		Emulator emulator = Emulator.start().toLevel(1);
		GameScreen screen = emulator.screen;
		emulator.press('0');
		assertEquals("no weapon to cycle to", 0, screen.weapon);
		screen.objectBaseX[PATROLLER] = 1000;
		screen.objectBaseX[HAZARD] = 1000;
		screen.objectBaseX[CONTAINER] = 1000;
		walkTo(emulator, 384);
		// The weapon key at 384 equips weapon 2 at once; with one weapon owned, '0' cycles only
		// between 0 and 2.
		assertEquals(2, screen.weapon);
		assertEquals(1, screen.weaponsOwned);
		emulator.press('0');
		assertEquals(0, screen.weapon);
		emulator.press('0');
		assertEquals(2, screen.weapon);
	}

	@Test
	public void pauseResumesOrLeavesToTheMainMenuOrExits() throws Exception
	{
		Emulator emulator = Emulator.start().toLevel(1);
		GameScreen screen = emulator.screen;
		emulator.hold(RIGHT, 5);
		int x = screen.playerPos[0];
		emulator.press(SOFT_RIGHT);
		// In scene 26, row 0 resumes play and row 1 opens scene 27, where row 0 goes back to scene
		// 26 and row 1 goes on to the main menu and releases the level.
		assertEquals(26, emulator.scene());
		emulator.choose(0);
		assertEquals(0, screen.sceneId);
		assertEquals("resumed where it was", x, screen.playerPos[0]);
		emulator.press(SOFT_RIGHT);
		emulator.choose(1);
		assertEquals(27, emulator.scene());
		emulator.choose(0);
		assertEquals(26, emulator.scene());
		emulator.choose(1);
		emulator.choose(1);
		assertEquals(3, emulator.scene());
		assertNull("the level is unloaded", screen.playerPos);

		emulator = Emulator.start().toLevel(1);
		emulator.press(SOFT_RIGHT);
		// Row 2 of the pause scene, confirmed in scene 27, leads to scene 16.
		emulator.choose(2);
		assertEquals(27, emulator.scene());
		emulator.choose(1);
		assertEquals(16, emulator.scene());
	}

	@Test
	public void hidingTheCanvasStopsTheSoundAndPlayComesBackPaused() throws Exception
	{
		Emulator emulator = Emulator.start().toLevel(1);
		GameScreen screen = emulator.screen;
		screen.soundPlayer.play(0, 0, 1, 1);
		// A playing sound is stopped by hideNotify, which sets soundId[0] to -1; after showNotify,
		// play comes back in the pause scene within six frames.
		screen.hideNotify();
		assertEquals(-1, screen.soundPlayer.soundId[0]);
		screen.showNotify();
		emulator.frames(6);
		assertEquals(26, screen.sceneId);
		emulator.choose(0);
		assertEquals(0, screen.sceneId);
	}
}
