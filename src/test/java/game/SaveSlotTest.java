/*
 * Checks the save-slot flow from the main menu: the slot list, name entry, the story pages,
 * continue or new game on a used slot, and level select, and that each step is kept in record S0.
 * block gives a slot's byte offset in that record, rows joins the four text rows so a whole menu
 * is compared at once, and newGame is the shared path that fills a slot. The last test gives one
 * MemoryRecordStoreManager to two Emulator starts, so the second start reads what the first one
 * saved.
 */
package game;

import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.LEFT;
import static game.Emulator.RIGHT;
import static game.Emulator.SOFT_RIGHT;
import static game.Emulator.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

public class SaveSlotTest
{
	/** Byte offset of save slot s's block in the S0 record. */
	static int block(int slot)
	{
		// A 7-byte header, then 186 bytes per slot: slot 2 starts at 7 + 372 = 379. In a block,
		// bytes 0 to 2 hold the name, 3 the level, 4 the unlocked levels and 185 a flag that is 1
		// while the slot is empty.
		return 7 + 186 * slot;
	}

	static String rows()
	{
		return GameScreen.rowTexts[0] + "|" + GameScreen.rowTexts[1] + "|" + GameScreen.rowTexts[2] + "|" + GameScreen.rowTexts[3];
	}

	/** From the main menu: Play, the empty slot on row slot + 1, name entry of "BC9" and its two story pages. */
	static void newGame(Emulator emulator, int slot) throws Exception
	{
		emulator.choose(0);
		emulator.choose(slot + 1);
		assertEquals(22, emulator.scene());
		emulator.press('2');
		emulator.press('2');
		emulator.key(RIGHT);
		emulator.key(DOWN);
		emulator.key(DOWN);
		emulator.key(RIGHT);
		emulator.key(UP);
		assertEquals("BC9", emulator.screen.editBuffer.toString());
		emulator.key(FIRE);
		assertEquals(24, emulator.scene());
		assertEquals("Page one.", GameScreen.rowTexts[0].toString());
		emulator.key(FIRE);
		assertEquals("Page two.", GameScreen.rowTexts[0].toString());
		emulator.key(FIRE);
		assertEquals(23, emulator.scene());
	}

	@Test
	public void theSlotListShowsATitleRowAndThreeEmptySlotsAndBackReturnsToTheMainMenu() throws Exception
	{
		Emulator emulator = Emulator.start().toMainMenu();
		emulator.choose(0);
		assertEquals(20, emulator.scene());
		assertEquals("Choose a slot|Empty|Empty|Empty", rows());
		emulator.key(UP);
		// Row 0 is the title, so UP wraps to the last slot row, 3, instead of stopping on the
		// title.
		assertEquals("up wraps past the title row", 3, emulator.screen.menuCursor);
		emulator.key(SOFT_RIGHT);
		assertEquals(3, emulator.scene());
	}

	@Test
	public void aNewGameOnAnEmptySlotTakesANameShowsTheStoryAndSavesTheSlot() throws Exception
	{
		Emulator emulator = Emulator.start().toMainMenu();
		newGame(emulator, 1);
		GameScreen screen = emulator.screen;
		assertEquals(1, screen.level);
		assertEquals(1, screen.unlockedLevels);
		byte[] record = GameScreen.loadRecord("S0", 0);
		assertEquals("BC9", new String(record, block(1), 3, "ISO-8859-1"));
		// Byte 185 drops to 0 only for the slot that was filled; the other slots keep their empty
		// flag of 1.
		assertEquals("in use", 0, record[block(1) + 185]);
		assertEquals("still empty", 1, record[block(0) + 185]);
		emulator.key(SOFT_RIGHT);
		assertEquals(20, emulator.scene());
		assertEquals("Choose a slot|Empty|BC9|Empty", rows());
	}

	@Test
	public void cancellingTheNameEntryLeavesTheSlotAsItWas() throws Exception
	{
		Emulator emulator = Emulator.start().toMainMenu();
		byte[] before = GameScreen.loadRecord("S0", 0);
		emulator.choose(0);
		emulator.choose(1);
		assertEquals(22, emulator.scene());
		emulator.press('5');
		// SOFT_RIGHT cancels after one key, and the record stays byte for byte as before.
		emulator.key(SOFT_RIGHT);
		assertEquals(20, emulator.scene());
		assertEquals("Choose a slot|Empty|Empty|Empty", rows());
		assertArrayEquals("nothing saved", before, GameScreen.loadRecord("S0", 0));
	}

	@Test
	public void aUsedSlotAsksContinueOrNewGameAndANewGameMustBeConfirmed() throws Exception
	{
		Emulator emulator = Emulator.start().toMainMenu();
		GameScreen screen = emulator.screen;
		newGame(emulator, 0);
		screen.unlockedLevels = 3;
		// RIGHT in level select moves to level 2, which is saved, before SOFT_RIGHT goes back to
		// the slot list.
		emulator.key(RIGHT);
		emulator.key(SOFT_RIGHT);
		emulator.choose(1);
		assertEquals(21, emulator.scene());
		// Row 1 of scene 21 asks for confirmation in scene 17, whose row 1 goes back to the slot
		// list and whose row 2 opens name entry.
		emulator.choose(1);
		assertEquals(17, emulator.scene());
		emulator.choose(1);
		assertEquals("No returns to the slot list", 20, emulator.scene());
		emulator.choose(1);
		emulator.choose(1);
		emulator.choose(2);
		assertEquals(22, emulator.scene());
		emulator.key(FIRE);
		assertEquals(24, emulator.scene());
		assertEquals("the slot starts over", 1, screen.level);
		assertEquals(1, screen.unlockedLevels);
		// Confirming the new name resets the saved unlocked levels at offset 4 to 1.
		assertEquals(1, GameScreen.loadRecord("S0", 0)[block(0) + 4]);
	}

	@Test
	public void levelSelectStepsWithinTheUnlockedLevelsSavesEachChangeAndStartsTheLevel() throws Exception
	{
		Emulator emulator = Emulator.start().toMainMenu();
		GameScreen screen = emulator.screen;
		newGame(emulator, 0);
		screen.unlockedLevels = 3;
		// The level stays within 1..unlockedLevels: LEFT at 1 stays at 1 and the third RIGHT stays
		// at 3, and each change is written to the record.
		emulator.key(LEFT);
		assertEquals("not below 1", 1, screen.level);
		for (int i = 0; i < 3; i++)
		{
			emulator.key(RIGHT);
		}
		assertEquals("not above the unlocked levels", 3, screen.level);
		emulator.key(LEFT);
		assertEquals(2, screen.level);
		assertEquals("Level 2 is saved", 2, GameScreen.loadRecord("S0", 0)[block(0) + 3]);
		emulator.key(FIRE);
		assertEquals(0, screen.sceneId);
		// FIRE starts loading; up to 50 frames are stepped until gameLoaded is set.
		for (int i = 0; i < 50 && screen.gameLoaded == 0; i++)
		{
			emulator.frames(1);
		}
		assertEquals(1, screen.gameLoaded);
		assertEquals(2, screen.level);
	}

	@Test
	public void theSlotsSurviveARestartAndContinueResumesAtTheSavedLevel() throws Exception
	{
		MemoryRecordStoreManager records = new MemoryRecordStoreManager();
		Emulator emulator = Emulator.start(records).toMainMenu();
		newGame(emulator, 2);
		emulator.screen.unlockedLevels = 4;
		// Two RIGHT steps from level 1 with 4 unlocked reach level 3, each saved; the new Emulator
		// below then reads it from the shared store.
		emulator.key(RIGHT);
		emulator.key(RIGHT);

		emulator = Emulator.start(records).toMainMenu();
		emulator.choose(0);
		assertEquals(20, emulator.scene());
		assertEquals("Choose a slot|Empty|Empty|BC9", rows());
		emulator.choose(3);
		assertEquals(21, emulator.scene());
		// Row 0 of scene 21 continues at the saved level, with the saved unlocked levels and name.
		emulator.choose(0);
		assertEquals(23, emulator.scene());
		assertEquals(3, emulator.screen.level);
		assertEquals(4, emulator.screen.unlockedLevels);
		assertArrayEquals("BC9".toCharArray(), emulator.screen.playerName);
	}
}
