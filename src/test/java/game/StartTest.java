package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startingRunsTheThreeLoaderStagesToTheEnd() throws Exception
	{
		Emulator emulator = Emulator.start();
		GameScreen screen = emulator.screen;
		int total = screen.getSlotCount2() + screen.getSlotCount() + screen.gameLoop.getLoadCount();
		for (int i = 0; i < 100 && screen.flags != 7; i++)
		{
			emulator.frames(1);
		}
		assertEquals(7, screen.flags);
		assertEquals(total, screen.phase);
	}
}
