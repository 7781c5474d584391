/*
 * The game's sound player. It loads one sound file per loadNext call during the start-up loader and
 * plays them through MMAPI. play only records what a channel should play; the player's own thread
 * starts it, so a slow sound device never holds up a frame. A sound file that is missing or cannot
 * be played is skipped: its id then stays silent.
 */
package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameLoop implements Runnable
{
	/**
	 * Sound files by id: 0 title music, 1 unused by the scenes, 2 level end.
	 */
	public static final String[] SOUND_FILES = { "/Z/S0.mid", "/Z/S1.mid", "/Z/S2.mid" };
	/**
	 * The run loop goes on while this is true; GameScreen.run clears it when the game ends.
	 */
	public boolean active = true;
	public GameScreen screen;
	/**
	 * Loaded players by sound id; null where the file was missing or unplayable.
	 */
	public Player[] players = new Player[SOUND_FILES.length];
	public int loadCount = 0;
	/**
	 * Per channel: the sound that plays there or waits for the thread to start it (-1: none), its
	 * volume and loop count, and whether the thread has started it. The scenes only use channel 0.
	 */
	public int[] soundId = { -1 };
	public int[] volume = new int[1];
	public int[] loops = new int[1];
	public boolean[] started = new boolean[1];

	public GameLoop(GameScreen screen)
	{
		this.screen = screen;
	}

	public int getLoadCount()
	{
		return SOUND_FILES.length;
	}

	/** Loads the next sound file; true once every file has had its turn. */
	public boolean loadNext()
	{
		if (this.loadCount < SOUND_FILES.length)
		{
			try
			{
				InputStream stream = this.screen.getClass().getResourceAsStream(SOUND_FILES[this.loadCount]);
				if (stream != null)
				{
					Player player = Manager.createPlayer(stream, "audio/midi");
					player.realize();
					this.players[this.loadCount] = player;
				}
			}
			catch (Exception e) {}
			this.loadCount++;
		}
		return this.loadCount >= SOUND_FILES.length;
	}

	/** Fetches the sound's data ahead of play, so that it starts without delay. */
	public void prepare(int id)
	{
		try
		{
			if (this.players[id] != null)
			{
				this.players[id].prefetch();
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Asks the thread to play sound id on channel, replacing what plays there. level is the sound
	 * setting, 0 = off, and gives the volume; loops is the number of times to play it.
	 */
	public synchronized void play(int id, int channel, int level, int loops)
	{
		if (level == 0 || this.players[id] == null)
		{
			return;
		}
		stop(channel);
		this.soundId[channel] = id;
		this.volume[channel] = level * 100;
		this.loops[channel] = loops;
	}

	public synchronized void stop(int channel)
	{
		if (this.started[channel])
		{
			try
			{
				this.players[this.soundId[channel]].stop();
			}
			catch (Exception e) {}
			this.started[channel] = false;
		}
		this.soundId[channel] = -1;
	}

	public synchronized void stop()
	{
		for (int channel = 0; channel < this.soundId.length; channel++)
		{
			stop(channel);
		}
	}

	/** Starts the requested sounds until active is cleared. */
	public void run()
	{
		while (this.active)
		{
			startRequests();
			try
			{
				Thread.sleep(20L);
			}
			catch (InterruptedException e) {}
		}
	}

	/** Starts each channel's sound from its beginning; one that fails to start stays silent. */
	public synchronized void startRequests()
	{
		for (int channel = 0; channel < this.soundId.length; channel++)
		{
			if (this.soundId[channel] < 0 || this.started[channel])
			{
				continue;
			}
			this.started[channel] = true;
			Player player = this.players[this.soundId[channel]];
			try
			{
				player.setLoopCount(this.loops[channel]);
				player.setMediaTime(0L);
				VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
				if (control != null)
				{
					control.setLevel(this.volume[channel]);
				}
				player.start();
			}
			catch (Exception e) {}
		}
	}
}
