package game;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts game.GameMidlet in MicroEmulator's J2SE device without a window, the way the window
 * launcher sets it up, with an in-memory record store. The MIDlet's own frame thread is held when
 * GameScreen.run first asks the display for its size, before its first frame, so that the test steps
 * every frame itself.
 */
public class Emulator implements EmulatorContext, DisplayComponent
{
	/** MicroEmulator's key codes for the keys the tests press. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

	/** The emulator started last; MicroEmulator keeps its first device for later starts. */
	private static Emulator current;
	/** Holds the MIDlet's frame thread in its first getWidth call, before its first frame. */
	private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this)
	{
		public int getFullWidth()
		{
			current.holdFrameThread();
			return super.getFullWidth();
		}

		public int getWidth()
		{
			current.holdFrameThread();
			return super.getWidth();
		}
	};
	private final J2SEFontManager fontManager = new J2SEFontManager();
	private final J2SEInputMethod inputMethod = new J2SEInputMethod();
	private final SynchronousQueue<Thread> held = new SynchronousQueue<Thread>();
	private final CountDownLatch released = new CountDownLatch(1);
	public GameMidlet midlet;
	public GameScreen screen;
	public Graphics graphics;
	/** Set when the MIDlet tells the host that it is destroyed. */
	public volatile boolean destroyed;
	/** The MIDlet's own thread that runs GameScreen.run. */
	public Thread frameThread;

	/** Starts the MIDlet with an empty record store. */
	public static Emulator start() throws Exception
	{
		return start(new MemoryRecordStoreManager());
	}

	/** Starts the MIDlet with the given record store, so that a test can start it again on the same data. */
	public static Emulator start(RecordStoreManager records) throws Exception
	{
		final Emulator emulator = new Emulator();
		current = emulator;
		Common common = new Common(emulator)
		{
			public void notifyDestroyed(MIDletContext context)
			{
				emulator.destroyed = true;
				super.notifyDestroyed(context);
			}
		};
		common.setRecordStoreManager(records);
		List<String> params = new ArrayList<String>();
		params.add("--appclassloader");
		params.add("system");
		params.add(GameMidlet.class.getName());
		common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		common.initMIDlet(true);
		emulator.frameThread = emulator.held.poll(20, TimeUnit.SECONDS);
		if (emulator.frameThread == null)
		{
			throw new IllegalStateException("GameScreen.run did not start");
		}
		emulator.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		emulator.screen = emulator.midlet.screen;
		Method getGraphics = GameCanvas.class.getDeclaredMethod("getGraphics");
		getGraphics.setAccessible(true);
		emulator.graphics = (Graphics) getGraphics.invoke(emulator.screen);
		return emulator;
	}

	/** Draws n frames as GameScreen.run does. */
	public void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			this.screen.renderFrame(this.graphics);
		}
	}

	/**
	 * Steps frames past the loader and the logo until the scene has ended its intro and takes keys
	 * (a scene without an intro after 12 frames). The logo shows each picture for 2 seconds of
	 * real time, so its frames are 10 ms apart.
	 */
	public void ready() throws InterruptedException
	{
		for (int i = 0; i < 1000 && (this.screen.loaderStages != 7 || this.screen.sceneId == 1 || this.screen.sceneId != this.screen.nextSceneId
				|| this.screen.prevSceneId != this.screen.sceneId
				|| this.screen.scenePhase != 1 && this.screen.sceneFrames <= 12); i++)
		{
			frames(1);
			if (this.screen.sceneId == 1)
			{
				Thread.sleep(10);
			}
		}
	}

	/** The scene once it takes keys. */
	public int scene() throws InterruptedException
	{
		ready();
		return this.screen.sceneId;
	}

	/** Waits until the scene takes keys, presses the key and steps through the scene's leave phase. */
	public void key(int keyCode) throws InterruptedException
	{
		ready();
		press(keyCode);
		frames(6);
	}

	/** Answers the first-run questions (the language and sound rows under the cursor) up to the title. */
	public Emulator toTitle() throws InterruptedException
	{
		key(FIRE);
		key(FIRE);
		ready();
		// The title takes confirm after 5 frames and starts its music on frame 10.
		frames(10);
		return this;
	}

	public Emulator toMainMenu() throws InterruptedException
	{
		toTitle().key(FIRE);
		ready();
		return this;
	}

	/**
	 * From the main menu: a new game on the first slot with the name AAA, its story pages and, in
	 * level select with that many levels unlocked, the level given, stepped until the player stands
	 * on the floor.
	 */
	public Emulator toLevel(int level) throws InterruptedException
	{
		toMainMenu();
		choose(0);
		choose(1);
		for (int i = 0; i < 3; i++)
		{
			key(FIRE);
		}
		ready();
		this.screen.unlockedLevels = (byte) level;
		while (this.screen.level < level)
		{
			key(RIGHT);
		}
		key(FIRE);
		for (int i = 0; i < 100 && this.screen.gameLoaded == 0; i++)
		{
			frames(1);
		}
		frames(10);
		return this;
	}

	/** Holds a key down for n frames. */
	public void hold(int keyCode, int n)
	{
		this.screen.keyPressed(keyCode);
		frames(n);
		this.screen.keyReleased(keyCode);
		frames(1);
	}

	/** Moves the highlight of the open menu to item and confirms it. */
	public void choose(int item) throws InterruptedException
	{
		ready();
		while (this.screen.menuCursor < item)
		{
			key(DOWN);
		}
		while (this.screen.menuCursor > item)
		{
			key(UP);
		}
		key(FIRE);
	}

	/** Presses and releases a key, one frame apart, then draws one more frame. */
	public void press(int keyCode)
	{
		this.screen.keyPressed(keyCode);
		frames(1);
		this.screen.keyReleased(keyCode);
		frames(1);
	}

	/** Lets the MIDlet's own frame thread run on, e.g. to end through GameScreen.run. */
	public void release()
	{
		this.released.countDown();
	}

	private void holdFrameThread()
	{
		if (this.released.getCount() == 0)
		{
			return;
		}
		for (StackTraceElement element : Thread.currentThread().getStackTrace())
		{
			if (element.getClassName().equals(GameScreen.class.getName()) && element.getMethodName().equals("run"))
			{
				try
				{
					this.held.put(Thread.currentThread());
					this.released.await();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				return;
			}
		}
	}

	public void repaintRequest(int x, int y, int width, int height)
	{
	}

	public DisplayComponent getDisplayComponent()
	{
		return this;
	}

	public InputMethod getDeviceInputMethod()
	{
		return this.inputMethod;
	}

	public DeviceDisplay getDeviceDisplay()
	{
		return this.deviceDisplay;
	}

	public FontManager getDeviceFontManager()
	{
		return this.fontManager;
	}

	public InputStream getResourceAsStream(String name)
	{
		return Emulator.class.getResourceAsStream(name);
	}

	public void addDisplayRepaintListener(DisplayRepaintListener listener)
	{
	}

	public void removeDisplayRepaintListener(DisplayRepaintListener listener)
	{
	}

	public MutableImage getDisplayImage()
	{
		return null;
	}
}
