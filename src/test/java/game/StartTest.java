/*
 * Checks start-up: the loader's three stages and the timing of the logo before the language
 * choice. Each wait is bounded, so a hang fails an assertion instead of looping forever.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startingRunsTheThreeLoaderStagesToTheEnd() throws Exception
	{
		Emulator emulator = Emulator.start();
		GameScreen screen = emulator.screen;
		// The expected progress is one step per sheet, text cell and sound loaded.
		int total = screen.getSheetCount() + screen.getTextCellCount() + screen.soundPlayer.getLoadCount();
		for (int i = 0; i < 100 && screen.loaderStages != 7; i++)
		{
			emulator.frames(1);
		}
		assertEquals(7, screen.loaderStages);
		assertEquals(total, screen.loaderProgress);
	}

	@Test
	public void theLogoShowsItsThreePicturesForTwoSecondsEachThenTheLanguageChoice() throws Exception
	{
		Emulator emulator = Emulator.start();
		GameScreen screen = emulator.screen;
		for (int i = 0; i < 100 && screen.sceneId != 1; i++)
		{
			emulator.frames(1);
		}
		assertEquals(1, screen.sceneId);
		long start = System.currentTimeMillis();
		// animationCounter counts the pictures whose 2 seconds are over.
		int pictures = 0;
		// The pictures change with real time, so the loop sleeps 10 ms a frame and gives up after
		// 10 seconds.
		while (screen.sceneId == 1 && System.currentTimeMillis() - start < 10000)
		{
			emulator.frames(1);
			pictures = Math.max(pictures, screen.animationCounter);
			Thread.sleep(10);
		}
		long shown = System.currentTimeMillis() - start;
		assertEquals(15, screen.sceneId);
		assertEquals(3, pictures);
		// Three pictures of 2 seconds each take at least 6000 ms; the 9000 ms upper bound leaves
		// room for slow frames.
		assertTrue("shown for " + shown + " ms", shown >= 6000 && shown < 9000);
	}
}
