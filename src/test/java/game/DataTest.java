/*
 * Checks that the generated level and text data load through GameScreen's own loaders. Each of the
 * seven levels must load with the expected map size, layer count, start marker and goal count. The
 * first-run language choice must show the five language names.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataTest
{
	@Test
	public void everyLevelRecordAndMapLoadThroughTheGamesLoaders() throws Exception
	{
		Emulator emulator = Emulator.start();
		GameScreen screen = emulator.screen;
		emulator.ready();
		// Block maps are 16 blocks wide for levels 1 and 7 and 8 elsewhere. A block is 4x4 tiles
		// of 8 pixels, so the widths are 16*32 = 512 and 8*32 = 256, and five block rows give 160.
		int[] mapWidths = { 512, 256, 256, 256, 256, 256, 512 };
		for (int level = 1; level <= 7; level++)
		{
			// What level select's confirm sets before the play frames load the level.
			screen.level = (byte) level;
			screen.keyTable = screen.gameKeyTable;
			screen.resourcesLoaded = 0;
			screen.gameLoaded = 0;
			screen.loadProgress = 0;
			screen.nextSceneId = screen.sceneId = 0;
			// Loading takes several frames, so the test steps up to 50 until gameLoaded turns 1.
			for (int i = 0; i < 50 && screen.gameLoaded == 0; i++)
			{
				emulator.frames(1);
			}
			assertEquals("level " + level + " loaded", 1, screen.gameLoaded);
			assertEquals(mapWidths[level - 1], screen.mapWidth);
			assertEquals("levels 4-7 have two background layers", level < 4 ? 1 : 2, screen.layerCount);
			assertEquals(160, screen.mapHeight);
			assertEquals("start marker", -1, screen.itemTypes[0]);
			assertEquals(64, screen.playerPos[0]);
			assertEquals("goal items (level 7 ends with its staged entity)", level == 7 ? 0 : 1, screen.goalItemsLeft);
			assertNotNull(screen.tileLayer);
			// The ground fills block row 4, so after falling the player's base point rests at 4*32
			// = 128.
			emulator.frames(20);
			assertEquals("the player stands on the floor", 128, screen.playerPos[1]);
			// Frees this level so the next pass loads everything again.
			screen.releaseResources();
		}
	}

	@Test
	public void theLanguageChoiceShowsTheFiveLanguageNamesAsTextBoxes() throws Exception
	{
		Emulator emulator = Emulator.start();
		GameScreen screen = emulator.screen;
		assertEquals(15, emulator.scene());
		String[] languages = { "English", "Francais", "Deutsch", "Italiano", "Espanol" };
		for (int row = 0; row < 5; row++)
		{
			assertEquals(languages[row], GameScreen.rowTexts[row].toString());
			assertTrue("box " + row, screen.boxImages[row] != null);
		}
	}
}
