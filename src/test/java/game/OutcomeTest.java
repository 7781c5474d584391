/*
 * Plays whole levels through the Emulator to check how play ends: story triggers opening their
 * text, a level completed or failed at the sign, game over after the last life, and the whole game
 * finished on level 7. A test starts a fresh Emulator at a level, may set objectBaseX of objects
 * it does not want met to 1000, then moves the player with goTo or PlayTest.walkTo. It asserts on
 * GameScreen fields, on the scene id and on the first text row, and one test also reads the saved
 * S0 record at SaveSlotTest.block offsets.
 */
package game;

import static game.Emulator.FIRE;
import static game.Emulator.LEFT;
import static game.Emulator.RIGHT;
import static game.Emulator.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OutcomeTest
{
	/** Object indices of level 2's and level 7's records (data/MakeData.java). */
	static final int GOAL = 1, SIGN = 2;
	/**
	 * Level 7's fight targets and the objects carried between fights: ENTITIES[stage] is fought in
	 * stages 0 to 3, and CARRYABLES[stage] is carried only after stages 0 to 2, since stage 3 ends
	 * the loop before any carrying.
	 */
	static final int[] ENTITIES = { 3, 10, 6, 11 }, CARRYABLES = { 4, 8, 5 };

	/** Holds right or left, one frame a step, until the player is within 3 pixels of x. */
	static void goTo(Emulator emulator, int x)
	{
		GameScreen screen = emulator.screen;
		// Stops after 300 frames, once playerPos is null, once the player is within 3 pixels, or
		// as soon as any scene other than play (sceneId 0) opens, so a message met on the way ends
		// the walk and the test can check it.
		for (int i = 0; i < 300 && screen.playerPos != null && Math.abs(screen.playerPos[0] - x) > 3 && screen.sceneId == 0; i++)
		{
			// The direction is chosen again every frame, so overshooting the target turns the
			// player back.
			emulator.hold(screen.playerPos[0] < x ? RIGHT : LEFT, 1);
		}
	}

	@Test
	public void storyTriggersOnLevelOneOpenTheirMessagesAndConfirmReturnsToPlay() throws Exception
	{
		Emulator emulator = Emulator.start().toLevel(1);
		GameScreen screen = emulator.screen;
		goTo(emulator, 140);
		assertEquals(28, emulator.scene());
		assertEquals(1, screen.storyProgress);
		assertEquals("Hint 1", GameScreen.rowTexts[0].toString());
		emulator.key(FIRE);
		assertEquals(0, screen.sceneId);
		// The container blocks the player before x 216 while closed, so it is moved away to let
		// the walk reach the second trigger at 245.
		screen.objectBaseX[PlayTest.CONTAINER] = 1000;
		goTo(emulator, 245);
		assertEquals(28, emulator.scene());
		assertEquals(2, screen.storyProgress);
		// At storyProgress 2 the hint row gets a suffix after its text, which the expected string
		// checks.
		assertEquals("value 2 appends a suffix", "Hint 2 Suffix A", GameScreen.rowTexts[0].toString());
	}

	@Test
	public void levelTwoTriggersSpeakOnlyFromTheEighthMessageOn() throws Exception
	{
		Emulator emulator = Emulator.start().toLevel(2);
		GameScreen screen = emulator.screen;
		// With the goal item moved away, walking to 120 meets only the story trigger.
		screen.objectBaseX[GOAL] = 1000;
		goTo(emulator, 120);
		assertEquals("storyProgress 0 is below 8", 0, screen.sceneId);
		// The player steps back out of the trigger first, so that walking in again after
		// storyProgress is raised to 8 fires it anew.
		goTo(emulator, 80);
		screen.storyProgress = 8;
		goTo(emulator, 120);
		assertEquals(28, emulator.scene());
		assertEquals(9, screen.storyProgress);
		assertEquals("Hint 9", GameScreen.rowTexts[0].toString());
	}

	@Test
	public void theLastGoalItemAndThenTheSignCompleteTheLevel() throws Exception
	{
		Emulator emulator = Emulator.start().toLevel(2);
		GameScreen screen = emulator.screen;
		// The goal item lies on the way to 140; taking it raises unlockedLevels from 2 to 3 and
		// sets levelComplete before the sign is reached.
		goTo(emulator, 140);
		assertEquals(28, emulator.scene());
		assertEquals("All items found", GameScreen.rowTexts[0].toString());
		assertEquals(3, screen.unlockedLevels);
		assertEquals(1, screen.levelComplete);
		emulator.key(FIRE);
		goTo(emulator, 200);
		assertEquals(25, emulator.scene());
		assertEquals("Level complete", GameScreen.rowTexts[0].toString());
		assertNull("the level's resources are released", screen.playerPos);
		assertEquals("the level-end sound", 2, screen.soundPlayer.soundId[0]);
		byte[] record = GameScreen.loadRecord("S0", 0);
		// Offset 3 of a slot block holds the current level and offset 4 the unlocked levels; both
		// are now 3.
		assertEquals("saved at the next level", 3, record[SaveSlotTest.block(0) + 3]);
		assertEquals(3, record[SaveSlotTest.block(0) + 4]);
		emulator.key(FIRE);
		assertEquals(23, emulator.scene());
		assertEquals("Level 3 is offered", "3", GameScreen.rowTexts[0].toString());
	}

	@Test
	public void theSignBeforeTheGoalItemShowsTheResultWithoutCompletingTheLevel() throws Exception
	{
		Emulator emulator = Emulator.start().toLevel(2);
		GameScreen screen = emulator.screen;
		// Without the goal item taken, the sign at 200 shows the failed result and the level and
		// unlocked levels stay at 2.
		screen.objectBaseX[GOAL] = 1000;
		goTo(emulator, 200);
		assertEquals(25, emulator.scene());
		assertEquals("Level failed", GameScreen.rowTexts[0].toString());
		assertEquals(0, screen.levelComplete);
		assertEquals(2, screen.unlockedLevels);
		emulator.key(FIRE);
		assertEquals(23, emulator.scene());
		assertEquals(2, screen.level);
	}

	@Test
	public void losingTheLastLifeEndsTheGameAndConfirmReloadsTheSlot() throws Exception
	{
		Emulator emulator = Emulator.start().toLevel(1);
		GameScreen screen = emulator.screen;
		screen.objectBaseX[PlayTest.CONTAINER] = 1000;
		// With no lives and no health left, the next hurt ends the game instead of costing a life.
		screen.lives = 0;
		screen.health = 0;
		// The patroller walks 256..320, so walking to 300 meets it; walkTo also stops once
		// gameOver is set.
		PlayTest.walkTo(emulator, 300);
		// The scene may open some frames after the hit, so up to 20 frames are stepped until play
		// stops.
		for (int i = 0; i < 20 && screen.sceneId == 0; i++)
		{
			emulator.frames(1);
		}
		assertEquals(1, screen.gameOver);
		assertEquals("the pause scene in its game-over form", 26, emulator.scene());
		emulator.key(FIRE);
		assertEquals(23, emulator.scene());
		// Confirming reloads the slot, which puts back the 2 lives saved there rather than keeping
		// the 0 set above.
		assertEquals("the slot's lives are back", 2, screen.lives);
	}

	@Test
	public void finishingTheStagedEntityOfLevelSevenCompletesTheGame() throws Exception
	{
		Emulator emulator = Emulator.start().toLevel(7);
		GameScreen screen = emulator.screen;
		goTo(emulator, 120);
		// The walk to 120 passes both weapon keys.
		assertEquals("both weapon keys", 2, screen.weaponsOwned);
		for (int stage = 0; stage < 4; stage++)
		{
			int entity = ENTITIES[stage];
			// Each press of '0' cycles the weapon; even stages fight with weapon 1 and odd stages
			// with weapon 2.
			while (screen.weapon != (stage % 2 == 0 ? 1 : 2))
			{
				emulator.press('0');
			}
			// Object records are 8 bytes each, so entity 3's record starts at byte 24 and its done
			// bit is bit 0 of byte 27; the loop ends when that bit is set, after 300 frames, or
			// when the level is released.
			for (int i = 0; i < 300 && screen.playerPos != null && (screen.objectRecords[(entity << 3) + 3] & 1) == 0; i++)
			{
				// Health is refilled every frame so the fight cannot end in game over.
				screen.health = 3;
				int x = screen.objectBaseX[entity] + screen.spriteOffsetX[entity];
				// While byte 1 of the record is above 0, the player first closes to within 4
				// pixels of 20 pixels left of the entity's drawn x; otherwise it attacks.
				if (screen.objectRecords[(entity << 3) + 1] > 0 && Math.abs(screen.playerPos[0] - (x - 20)) > 4)
				{
					emulator.hold(screen.playerPos[0] < x - 20 ? RIGHT : LEFT, 1);
				}
				else
				{
					emulator.press(FIRE);
				}
			}
			if (stage == 3)
			{
				break;
			}
			assertEquals("stage " + stage + " done", stage + 1, screen.entityStage);
			// Standing on the carryable object, attack switches to the other half of the level.
			goTo(emulator, screen.objectBaseX[CARRYABLES[stage]] - 24);
			// UP is pressed and released directly on the screen around each frame of walking
			// right, until carrying becomes nonzero or 40 frames pass.
			for (int i = 0; i < 40 && screen.carrying == 0; i++)
			{
				screen.keyPressed(UP);
				emulator.hold(RIGHT, 1);
				screen.keyReleased(UP);
			}
			emulator.press(FIRE);
			emulator.frames(30);
			// levelHalf alternates: 1 after stage 0, 0 after stage 1, 1 after stage 2.
			assertEquals(1 - stage % 2, screen.levelHalf);
		}
		for (int i = 0; i < 60 && screen.sceneId == 0; i++)
		{
			emulator.frames(1);
		}
		assertEquals(1, screen.gameCompleted);
		assertEquals(25, emulator.scene());
		assertEquals("Game complete", GameScreen.rowTexts[0].toString());
		emulator.key(FIRE);
		// From the final picture, one more confirm leads to scene 2.
		assertEquals("the final picture", 12, emulator.scene());
		emulator.key(FIRE);
		assertEquals(2, emulator.scene());
	}
}
