/*
 * The game's sound player. It loads one sound file per loadNext call during the start-up loader and
 * plays them through MMAPI. play only queues a request; the player's own thread starts it, so a
 * slow sound device never holds up a frame. A sound file that is missing or cannot be played is
 * skipped: its id then stays silent.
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
	 * Per channel: the player that is playing and the request that waits for the thread. The
	 * scenes only use channel 0.
	 */
	public Player[] playing = new Player[1];
	public int[] requestId = { -1 };
	public int[] requestVolume = new int[1];
	public int[] requestLoops = new int[1];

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
		this.requestId[channel] = id;
		this.requestVolume[channel] = level * 100;
		this.requestLoops[channel] = loops;
	}

	public synchronized void stop(int channel)
	{
		this.requestId[channel] = -1;
		if (this.playing[channel] != null)
		{
			try
			{
				this.playing[channel].stop();
			}
			catch (Exception e) {}
			this.playing[channel] = null;
		}
	}

	public synchronized void stop()
	{
		for (int channel = 0; channel < this.playing.length; channel++)
		{
			stop(channel);
		}
	}

	/** Starts the queued requests until active is cleared. */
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

	public synchronized void startRequests()
	{
		for (int channel = 0; channel < this.playing.length; channel++)
		{
			int id = this.requestId[channel];
			if (id < 0)
			{
				continue;
			}
			stop(channel);
			Player player = this.players[id];
			try
			{
				player.setLoopCount(this.requestLoops[channel]);
				VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
				if (volume != null)
				{
					volume.setLevel(this.requestVolume[channel]);
				}
				player.start();
				this.playing[channel] = player;
			}
			catch (Exception e) {}
		}
	}
}
