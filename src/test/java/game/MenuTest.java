/*
 * Drives the menus with key presses through the emulator and checks the scenes reached, the
 * language and sound settings, the record they are saved in, and the title music on channel 0. It
 * also checks the exit path that ends the MIDlet and its frame thread. Scenes seen here are 15
 * language choice, 10 sound question, 2 title, 3 main menu, 8 options with its choices 14 and 11,
 * 5 help with pages 7 and info 6, 4 about, 20 after Play, 21 exit question and 16 goodbye.
 */
package game;

import static game.Emulator.FIRE;
import static game.Emulator.SOFT_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void firstRunChoosesLanguageAndSoundSavesThemAndStartsTheTitleMusic() throws Exception
	{
		Emulator emulator = Emulator.start();
		GameScreen screen = emulator.screen;
		assertEquals(15, emulator.scene());
		emulator.choose(1);
		assertEquals(1, screen.languageIndex);
		assertEquals("Francais", GameScreen.rowTexts[1].toString());
		assertEquals(10, emulator.scene());
		emulator.choose(1);
		assertEquals(0, screen.soundLevel);
		assertEquals(2, emulator.scene());
		// The title starts its music on frame 10, so 12 frames are enough to show that sound off
		// requests nothing.
		emulator.frames(12);
		assertEquals("sound off plays nothing", -1, screen.soundPlayer.soundId[0]);
		// The settings record keeps the sound level in byte 5 and the language index in byte 6;
		// the options test reads the same bytes after choosing index 2.
		byte[] record = GameScreen.loadRecord("S0", 0);
		assertEquals(565, GameScreen.readIntAt(record, 0));
		assertEquals(0, record[5]);
		assertEquals(1, record[6]);

		// A new start has an empty record store, so the first-run questions come back. toTitle
		// confirms the top rows, which give sound level 1, and the title then requests sound 0 on
		// channel 0.
		emulator = Emulator.start().toTitle();
		assertEquals(1, emulator.screen.soundLevel);
		assertEquals(0, emulator.screen.soundPlayer.soundId[0]);
		emulator.key(FIRE);
		assertEquals(3, emulator.scene());
		// Leaving the title for the main menu stops the music.
		assertEquals(-1, emulator.screen.soundPlayer.soundId[0]);
	}

	@Test
	public void backOnTheFirstRunLanguageChoiceDoesNothing() throws Exception
	{
		Emulator emulator = Emulator.start();
		// On the first run back starts no leave, so nextSceneId also stays 15.
		emulator.key(SOFT_RIGHT);
		emulator.frames(10);
		assertEquals(15, emulator.scene());
		assertEquals(15, emulator.screen.nextSceneId);
	}

	@Test
	public void mainMenuOpensPlayOptionsHelpAboutAndBackReturnsToTheTitle() throws Exception
	{
		Emulator emulator = Emulator.start().toMainMenu();
		// Scenes reached from main menu items 0 to 4. Item 4 opens the exit question, whose row 0
		// goes back on confirm, so FIRE stands in for back there.
		int[] scenes = { 20, 8, 5, 4, 21 };
		for (int item = 0; item < scenes.length; item++)
		{
			emulator.choose(item);
			assertEquals(scenes[item], emulator.scene());
			if (scenes[item] == 4)
			{
				assertEquals("version row", "1.3.0", GameScreen.rowTexts[1].toString());
			}
			emulator.key(item == 4 ? FIRE : SOFT_RIGHT);
			assertEquals("back from " + scenes[item], 3, emulator.scene());
		}
		emulator.key(SOFT_RIGHT);
		assertEquals(2, emulator.scene());
	}

	@Test
	public void optionsChangeLanguageAndSoundAndSaveThem() throws Exception
	{
		Emulator emulator = Emulator.start().toMainMenu();
		GameScreen screen = emulator.screen;
		emulator.choose(1);
		emulator.choose(0);
		assertEquals(14, emulator.scene());
		emulator.choose(2);
		assertEquals(8, emulator.scene());
		assertEquals(2, screen.languageIndex);
		emulator.choose(1);
		assertEquals(11, emulator.scene());
		emulator.choose(0);
		assertEquals(8, emulator.scene());
		assertEquals(0, screen.soundLevel);
		byte[] record = GameScreen.loadRecord("S0", 0);
		assertEquals(0, record[5]);
		assertEquals(2, record[6]);
		// Reopening the language choice from options, back now returns to options, unlike on the
		// first run.
		emulator.choose(0);
		emulator.key(SOFT_RIGHT);
		assertEquals("back from the language choice", 8, emulator.scene());
		emulator.key(SOFT_RIGHT);
		assertEquals(3, emulator.scene());
	}

	@Test
	public void helpShowsTwoPagesAndTheInfoPage() throws Exception
	{
		Emulator emulator = Emulator.start().toMainMenu();
		GameScreen screen = emulator.screen;
		emulator.choose(2);
		emulator.choose(0);
		assertEquals(7, emulator.scene());
		assertEquals("Page one.", GameScreen.rowTexts[0].toString());
		// Inside scene 7 confirm turns the page instead of leaving.
		emulator.key(FIRE);
		assertEquals(7, emulator.scene());
		assertEquals("Page two.", GameScreen.rowTexts[0].toString());
		emulator.key(SOFT_RIGHT);
		assertEquals(5, emulator.scene());
		emulator.choose(1);
		assertEquals(6, emulator.scene());
		assertEquals("Info text.", GameScreen.rowTexts[0].toString());
	}

	@Test
	public void exitNoReturnsToTheMenuAndYesEndsTheMidletAfterTheGoodbye() throws Exception
	{
		Emulator emulator = Emulator.start().toMainMenu();
		GameScreen screen = emulator.screen;
		emulator.choose(4);
		emulator.choose(0);
		assertEquals(3, emulator.scene());
		emulator.choose(4);
		emulator.choose(1);
		assertEquals(16, emulator.scene());
		// This confirm comes before the goodbye's 24-frame wait ends and is ignored; the one after
		// 30 more frames sets runState to 0.
		emulator.press(FIRE);
		assertEquals("confirm waits 24 frames", 1, emulator.midlet.runState);
		emulator.frames(30);
		emulator.press(FIRE);
		assertEquals(0, emulator.midlet.runState);
		// Until released, the frame thread is held in GameScreen.run. Once free, run sees runState
		// 0, clears the sound player's active flag and ends the MIDlet, which sets destroyed.
		emulator.release();
		emulator.frameThread.join(10000);
		assertFalse(emulator.frameThread.isAlive());
		assertFalse(screen.soundPlayer.active);
		assertTrue(emulator.destroyed);
	}
}
