/*
 * The MIDlet that starts the game: it creates the GameScreen once, loads its tables with initGame,
 * shows it and runs its frame loop on a thread of its own. GameScreen.run ends the MIDlet itself
 * once runState is 0.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	/**
	 * GameScreen.run loops while this is not 0; the goodbye scene and destroyApp set it to 0.
	 */
	public int runState = 1;
	public Display display;
	public GameScreen screen;

	protected void startApp()
	{
		// startApp runs again after every pauseApp; the screen and its thread are made only once.
		if (this.screen == null)
		{
			this.display = Display.getDisplay(this);
			this.screen = new GameScreen(this);
			this.screen.initGame();
			this.display.setCurrent(this.screen);
			new Thread(this.screen).start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		this.runState = 0;
	}
}
