/*
 * Runs a full-screen MIDP game canvas on its own thread and holds the helpers the rest of the game
 * shares. run draws and flushes one frame per pass, paced by frameDelay, until the midlet's
 * runState becomes 0. It then stops soundPlayer and destroys the midlet. Key callbacks turn raw codes
 * into bit masks through keyTable and queue them in two 16-slot rings, which advanceKeyRing
 * drains one slot per call; updateKeyEdges reads the live state instead. Static helpers read
 * little-endian values, save and load RMS records, lay out wrapped text and rebuild images from
 * packed chunk data.
 */
package game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable
{

	/**
	 * Minimum milliseconds between frame starts; run yields until a frame has lasted longer than
	 * this.
	 */
    //다음 프레임까지의 대기 시간
	public long frameDelay;
	public long frameStartTime;
	public boolean hidden = false;
	/**
	 * How long the last frame took in milliseconds, measured from frameStartTime.
	 */
	public long frameDuration = 0L;
    // 오른쪽 아래 소프트키 문자열
	public StringBuffer rightSoftkeyText = null;
    // 왼쪽 아래 소프트키 문자열
	public StringBuffer leftSoftkeyText = null;
	/**
	 * Copied into lastKeyTime on each key press; resetKeyState also uses it as its loop counter
	 * and leaves it at 16.
	 */
    /**
     * Frame counter, incremented at the start of every `renderFrame`. Code sets it to -1 so the
     * next frame sees 0, or to 0 mid-frame so this frame's softkey bar check at the end passes.
     */
	public int frameState = 0;
    /**
     * Both Graphics fields point at the object passed to `renderFrame` only while that call runs;
     * they are nulled again at its end, so they cannot be used outside a frame.
     */
	public Graphics screenGraphics;
	public Graphics bufferGraphics;
    /**
     * Bit value 4 is cleared by both hideNotify and showNotify.
     */
    //프로그래스바 준비 단계
	public int loaderStages = 0;
    //프로그래스바 준비용 변수
	public int loaderProgress = 0;
    /**
     * Supplies the first startup loading stage through `getLoadCount` and `loadNext`. The title,
     * gameplay and scene-0 entry code also call its `prepare`, `play` and `stop` methods.
     */
	public GameLoop soundPlayer;
	public Thread soundThread;
	public int soundLevel = 1;
	public int frameCounter = 0;
	/**
	 * Absolute System.currentTimeMillis deadline at which updateVibration stops the vibration
	 * while vibrationRunning is 1.
	 */
	public long vibrationDeadline;
	/**
	 * Set to 1 while a vibration with a deadline is running; stopVibration resets it to 0.
	 */
	public int vibrationRunning = 0;
    /**
     * Shared static font, reassigned in this method before each text measurement or softkey draw.
     * Code must not assume it still holds the font set earlier.
     */
	public static Font textFont;
	/**
	 * Width in pixels of the widest line from the last drawWrappedText drawing pass.
	 */
	public static int maxLineWidth;
	/**
	 * Texts spliced into wrapped text by '&N' markers, numbered from 1.
	 */
    /**
     * Row texts that menu scenes fill on their first frame before calling `navigateItems`. Rows 0
     * to 4 are written here, and each scene writes only the rows it needs.
     */
	public static StringBuffer[] rowTexts;
	/**
	 * Character position where the next paged drawWrappedText call starts; 0 means the start of
	 * the text.
	 */
	public static int textOffset;
	/**
	 * Size of the last image that loadImage decoded successfully.
	 */
	public static int imageWidth;
	public static int imageHeight;
	/**
	 * Ring slot that advanceKeyRing consumes next; head and tail both wrap within 0..15.
	 */
	public int keyHead;
	public int keyTail;
	/**
	 * Bits of keys that are down now, updated at once by each press and release.
	 */
	public int keysDown;
	/**
	 * Bits held as replayed through the ring, one slot per advanceKeyRing call.
	 */
	public int replayedKeys;
	/**
	 * 16-slot ring of press bits, written at keyTail and read at keyHead.
	 */
	public int[] pressRing;
	/**
	 * 16-slot ring of release bits, parallel to pressRing.
	 */
	public int[] releaseRing;
    /**
     * Bit 4 is jump, bit 2 is right and bit 1 is left; handlePlayerKeys tests them together to start a
     * directional jump and may clear bit 4 itself.
     */
	public int heldKeys;
	public int keysPrev;
	/**
	 * Bits that became set since the previous update.
	 */
    /**
     * Bit 0x10 starts an attack or a character switch and bit 0x2000 cycles the weapon.
     */
    /**
     * Key bits tested once per frame. 0x10 confirms or advances a scene, 0x80 goes back or opens
     * the pause scene, and bits 1 and 2 step the level number in scene 23. It is zeroed when a key
     * ends a scene's intro or leave phase.
     */
	public int pressedKeys;
	public int lastKey;
	public int lastKeyTime;
	/**
	 * Number of consecutive presses of the same key code; a different key restarts it at 1.
	 */
	public int tapCount;
	/**
	 * Maps each index from mapKeyToIndex to the key bits it sets, so it needs at least 35 entries.
	 */
    /**
     * initGame points this at the same array as menuKeyTable, so a write through either field shows
     * through the other.
     */
    /**
     * Switched to `menuKeyTable` while a menu scene is open, and to `gameKeyTable` when play starts or
     * resumes.
     */
	public int[] keyTable;
    /**
     * Used here only to pick `slideInSide` in the range 0..3 on each scene change.
     */
	public Random random;
    // MAP
  /**
   * Subtracted from world coordinates to get the screen positions handed to drawCell.
   */
    /**
     * Reference x for isNearView: an object counts as near when its x lies from 64 below to 128
     * above this value.
     */
	public int cameraX;
    /**
     * cameraX and cameraY are the map pixel at the top-left corner of the view, kept between 0
     * and the map size minus 128 by the scroll methods.
     */
	public int cameraY;
	public int viewWidth;
	public int viewHeight;
	public int mapWidth;
	public int mapHeight;
	public int mapColumns;
	public int mapRows;
	public int tileSize;
	public int scrollX;
	public int scrollY;
	public byte[] levelData;
	public byte[] blockMap;
	public byte[] collisionMap;
	public int layerWidth;
	public int layerHeight;
	public Image backgroundImage;
	public TiledLayer tileLayer;
	public StringBuffer cachedText = null;
	public StringBuffer cachedLabel = null;
	public int textSpeed = 80;
	public int[] spriteFrame;
	public int[] spriteType;
	public int[] spriteState;
	public int[] spriteTimer;
	public int[] spriteFlags;
	public Image[] spriteImages;
	public byte playerDirection;
	public byte playerFrame;
	public byte playerAction;
	public byte playerLives;
	public byte playerWeapon;
	public int playerX;
	public int playerY;
	public int playerSpeedX;
	public int playerSpeedY;
	public int playerHealth;
	public int playerScore;
	public byte selectedIndex = -1;
	public byte menuPage = 0;
	public byte menuCount;
	public int targetX;
	public int targetY;
	public byte enemyIndex;
	public byte enemyDirection;
	public byte enemyFrame;
	public int enemyX;
    /**
     * Flag word of the current scene, loaded from `sceneFlagTable` during the intro. 0x2 draws the
     * moving pattern, 0x80 and 0x100 skip intro and leave waits, 0x200 and 0x800 shape the clip.
     */
	public int sceneFlags;
	public byte jumpState;
	public byte jumpCounter;
	public byte fallCounter;
	public byte attackState;
	public byte attackCounter;
	public byte hitCounter;
	public byte invincibleTime;
	public byte blinkCounter;
	public byte bonusType;
	public byte bonusCount;
	public byte itemType;
	public byte itemCount;
	public int itemX;
	public int itemY;
	public int stageWidth;
	public int stageHeight;
	public int stageTime;
	public int stageBonus;
	public int timeLeft;
	public int hiScore;
	public byte soundState;
	public byte musicState;
	public byte vibrationOn;
	public byte languageIndex;
	public byte[] inventory;
	public byte weatherType;
	public byte doorState;
	public byte keyCount;
	public byte switchState;
	public byte ringShrinking;
	public byte ringGrowing;
	public byte bossHealth;
	public byte bossFrame;
	public byte bossDirection;
	public byte bossTimer;
	public byte effectType;
	public byte effectFrame;
	public byte effectTimer;
	public byte shakeTimer;
	public byte flashTimer;
	public byte fadeDirection;
	public byte dialogState;
	public byte dialogLine;
	public byte dialogSpeaker;
	public byte cursorX;
	public byte cursorY;
	public byte cursorBlink;
	public byte pauseState;
	public byte pauseIndex;
	public byte confirmState;
	public byte confirmIndex;
	public byte[] saveData;
	public byte[] settingsData;
	public short frameCount;
	public int animationTimer;
	public short originX;
	public short originY;
	public int particleCount;
	public int[] particleX;
	public int[] particleY;
	public int[] particleSpeedX;
	public int[] particleSpeedY;
	public int bulletCount;
	public int bulletSpeed;
	public int bulletDamage;
	public int bulletRange;
	public short bulletIndex;
    /**
     * Frames since the scene or its leave phase began. It restarts at 0 on each switch and is
     * raised once at the end of every menu frame.
     */
	public int sceneFrames;
	public int comboTimer;
	public int multiplier;
	public int bonusScore;
	public int displayScore;
	public int scoreStep;
	public int gemCount;
	public byte[] objectTypes;
	public byte[] objectStates;
	public byte[] objectFrames;
	public byte[] objectFlags;
	public byte[] objectLayers;
	public byte[] objectDirections;
	public short[] objectX;
	public short[] objectY;
	public short[] objectWidth;
	public short[] objectHeight;
	public short[] objectSpeedX;
	public short[] objectSpeedY;
	public int[] animationFrames;
	public int[] animationOffsets;
	public int[] frameDelays;
	public byte triggerType;
	public byte triggerState;
	public byte triggerIndex;
	public byte triggerCount;
	public short[] pathPoints;
	public int pathLength;
	public short[] waypoints;
	public byte waypointIndex;
	public byte waypointCount;
	public byte routeDirection;
	public byte routeState;
    /**
     * Gameplay loading position from 0 to 100. Steps 0 to 18 are fixed, 19 to 79 are advanced by
     * `loadStep`, 80 loads the layers and jumps to 100, and 100 marks the level loaded on
     * the following frame.
     */
	public int loadProgress = 0;
	public int scrollSpeed = 64;
	public int menuDelay = 150;
	public int[] highScores;
	public int[] levelScores;
	public int[] levelTimes;
    /**
     * Used as the number of background layers and as the length of every per-layer array.
     */
	public byte layerCount = 0;
	public byte controlMode;
	public byte soundVolume = 0;
	public int loadStep = 0;
	public int loadTotal = 0;
	public int introTimer = 0;
	public int creditsOffset = 0;
	public int helpOffset = 0;
	public boolean paused = false;
	public int pauseTimer;
	public byte inputMode = 0;
    /**
     * Holds three 3-character names, one per save slot; slot s uses indices s*3 to s*3+2.
     */
    /**
     * Three characters per save slot; slot s uses positions 3s to 3s+2.
     */
	public char[] slotNames;
	public char[] charset;
	public int nameLength;
	public byte charIndex;
	public byte letterCase;
	public byte editState;
	public byte editCursor;
	public byte rankIndex;
	public byte rankCount;
	public byte rankPage;
	public byte[] rankData;
	public long lastUpdateTime;
	public int currentWorld = 0;
	public int worldCount = 1;
	public int levelCount;
	public int levelIndex;
	public byte tutorialStep = 0;
	public byte hintIndex = 0;
	public byte hintState = 0;
	public int experience = 0;
	public int money = 0;
	public int strength = 1;
	public int defense = 1;
	public int agility = 1;
    /**
     * Scene that was left last, set when the leave phase switches scenes. Several scenes choose
     * their next step by it.
     */
	public int lastSceneLeft = 0;
    /**
     * 1 lets the title scene call `soundPlayer.prepare` and `play` on its tenth frame; the title sets
     * it to 0 when `wasHidden` was set on entry.
     */
	public int titleMusic = 0;
	public int playTime = 0;
	public int[] shopPrices;
	public int[] shopItems;
	public int[] upgradeLevels;
	public int[] upgradeCosts;
	public Image[] iconImages;
	public int iconWidth;
	public int iconHeight;
	public int shopIndex = 0;
	public int shopColumns = 2;
	public int[] palette;
	public int paletteSize;
	public int paletteIndex;
	public boolean paletteChanged;
	public int messageTimer = 0;
	public int[] messageQueue;
	public int messageCount;
	public StringBuffer statusText;
	public int statusX;
	public int statusY;
	public int[] lineOffsets;
	public byte[] fontWidths;
	public short[][] spriteClipX;
	public short[][] spriteClipY;
	public short[][] spriteClipW;
	public short[][] spriteClipH;
	public Image[] sheetImages;
	public int sheetCount;
	public int sheetIndex;
	public int sheetWidth;
	public int sheetHeight;
	public int loadedSheets = 0;
	public byte sheetState;
	public byte[] sheetFlags;
	public StringBuffer[][] textTable;
	public int textPage = 0;
	public int[][] levelTable;
    /** Owning midlet. */
	private GameMidlet midlet;
	public boolean initialized = false;
	public int resumeState = 0;

	/**
	 * Frames are drawn only while isShown is true, but the loop keeps polling runState, so a
	 * hidden canvas idles rather than exits.
	 */
	public void run()
	{
		removeCommand(null);
		setFullScreenMode(true);
		Graphics graphics = getGraphics();
		while(this.midlet.runState != 0)
		{
			if(isShown())
			{
				this.frameStartTime = System.currentTimeMillis();
				renderFrame(graphics);
				flushGraphics();
				// Wait until the frame delay has passed
				while((this.frameDuration = System.currentTimeMillis() - this.frameStartTime) <= this.frameDelay)
				{
					Thread.yield();
				}
				// Recomputed after the wait, so frameDuration records the full frame length including
				// the yield time. For example, with frameDelay 50 and 30 ms of drawing, the wait
				// adds about 20 ms.
				this.frameDuration = System.currentTimeMillis() - this.frameStartTime;
			}
			Thread.yield();
		}
		// Reached only once runState is 0; game logic is stopped before the midlet is destroyed
		// and the system is notified.
		this.soundPlayer.stop();
		this.soundPlayer.active = false;
		this.midlet.destroyApp(false);
		this.midlet.notifyDestroyed();
	}

	public void setSoftkeys(StringBuffer left, StringBuffer right)
	{
		// Keeps the caller's buffers themselves, not copies, so later edits to them show through.
		this.leftSoftkeyText = left;
		this.rightSoftkeyText = right;
	}

	public void stopVibration()
	{
		this.vibrationRunning = 0;
		try
		{
			// vibrate(0) stops any running vibration; exceptions are swallowed so stopping never
			// throws.
			this.midlet.display.vibrate(0);
		}
		catch (Exception e) {}
	}

	public void updateVibration()
	{
		if(this.vibrationRunning == 1)
		{
			// Because vibrationDeadline is a deadline, the vibration ends on the first call after that
			// moment.
			if(System.currentTimeMillis() > this.vibrationDeadline)
			{
				stopVibration();
			}
		}
	}

	public static int toUnsigned(byte value)
	{
		// Maps a signed byte to 0..255; for example, -1 becomes 255 and 5 stays 5.
		return (value + 256 & 0xFF);
	}

	// Reads a little-endian int from the array
	public static int readIntAt(byte[] data, int offset)
	{
		// Each lower byte is lifted to 0..255 so its sign cannot spill into higher bytes; bytes
		// 0xFF,0,0,0 give 255 rather than -1.
		int b0 = data[offset++];
		if (b0 < 0)
		{
			b0 = (256 + b0);
		}

		int b1 = data[offset++];
		if (b1 < 0)
		{
			b1 = (256 + b1);
		}

		int result = (b0) | (b1 << 8);
		int b2 = data[offset++];
		if (b2 < 0)
		{
			b2 = (256 + b2);
		}

		result |= b2 << 16;
		// The top byte can stay signed, because shifting it by 24 pushes any sign extension out of
		// the int.
		int b3 = data[offset];
		result |= b3 << 24;
		return result;
	}

	// Writes a little-endian int into the array and returns the next offset
	public static int writeIntAt(int value, byte[] data, int offset)
	{
		data[offset++] = (byte)(value & 0xFF);
		data[offset++] = (byte)(value >> 8 & 0xFF);
		data[offset++] = (byte)(value >> 16 & 0xFF);
		data[offset++] = (byte)(value >> 24 & 0xFF);
		// Returns offset + 4, ready for the next write.
		return offset;
	}

	public InputStream openResource(String path)
	{
		// Returns null when the resource does not exist.
		return getClass().getResourceAsStream(path);
	}

	public static int readUnsignedByte(InputStream stream)
	{
		try
		{
			// Returns -1 both at the end of the stream and on an I/O error.
			return stream.read();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public static byte readByte(InputStream stream)
	{
		try
		{
			// End of stream also yields -1, the same value as a stored 0xFF byte.
			return (byte)stream.read();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public static short readShort(InputStream stream)
	{
		short value = 0;
		try
		{
			// Low byte first, then the high byte shifted by 8.
			value = (short)stream.read();
			value = (short)(value | stream.read() << 8);
		}
		catch (Exception e)
		{
		}
		return value;
	}

	public static int readInt(InputStream stream)
	{
		int value = 0;
		try
		{
			// Four bytes little-endian, lowest first; an exception keeps the bytes read so far.
			value = (short)stream.read();
			value |= stream.read() << 8;
			value |= stream.read() << 16;
			value |= stream.read() << 24;
		}
		catch (Exception e)
		{
		}
		return value;
	}

	public static void readBytes(InputStream stream, byte[] buffer, int offset, int length)
	{
		try
		{
			// Stores length bytes whatever happens; past the end of the stream the remaining slots
			// get -1.
			for (int n = 0; n < length; n++)
			{
				buffer[offset++] = readByte(stream);
			}
		}
		catch (Exception e)
		{
		}
	}

	public static void readInts(InputStream stream, int[] buffer, int offset, int length)
	{
		try
		{
			for (int n = 0; n < length; n++)
			{
				buffer[offset++] = readInt(stream);
			}
		}
		catch (Exception e)
		{
		}
	}

	public static int skipBytes(InputStream stream, int length)
	{
		try
		{
			// Returns how many bytes were actually skipped, which may be fewer than length, or -1
			// on error.
			return (int)stream.skip(length);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public static void closeStream(InputStream stream)
	{
		try
		{
			stream.close();
		}
		catch (Exception e) {}
	}

	// Closes a record store left open by a failed save or load; a store that never opened is skipped.
	public static void closeStore(RecordStore store)
	{
		try
		{
			store.closeRecordStore();
		}
		catch (Exception e) {}
	}

	public static int saveRecord(String storeName, int index, int length, byte[] data)
	{
		RecordStore store = null;
		// RMS record IDs start at 1, so slot index 0 is stored as record 1.
		index++;
		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			// Pads the store with empty records until the target record exists, so setRecord never
			// targets a missing ID; saving slot 2 into an empty store adds records 1 to 3.
			for (int n = store.getNumRecords(); n < index; n++)
			{
				store.addRecord(null, 0, 0);
			}
			// Space freed by overwriting the existing record counts toward the needed length; if
			// there is still too little, nothing is written and -1 is returned.
			if (store.getSizeAvailable() + store.getRecordSize(index) < length)
			{
				store.closeRecordStore();
				return -1;
			}
			store.setRecord(index, data, 0, length);
			int written = length;
			if (store != null)
			{
				store.closeRecordStore();
			}
			// On success, returns the number of bytes written.
			return written;
		}
		catch (RecordStoreException e)
		{
			closeStore(store);
			return -1;
		}
	}

	public static byte[] loadRecord(String storeName, int index)
	{
		RecordStore store = null;
		index++;
		try
		{
			// Opens without creating, so a missing store ends in the RecordStoreException handler
			// and yields null.
			store = RecordStore.openRecordStore(storeName, false);
			// A slot beyond the stored records also yields null rather than an exception.
			if (store.getNumRecords() < index)
			{
				store.closeRecordStore();
				return null;
			}
			byte[] record = store.getRecord(index);
			if (store != null)
			{
				store.closeRecordStore();
			}
			return record;
		}
		catch (RecordStoreException e)
		{
			closeStore(store);
		}
		return null;
	}

	public static void drawOutlinedText(String text, Graphics g, int x, int y, int anchor)
	{
		// Draws the text nine times, at every offset from -1 to +1 in x and y including the
		// centre; callers then draw the face colour on top, leaving a one-pixel halo.
		for (int dx = -1; dx < 2; dx++)
		{
			for (int dy = -1; dy < 2; dy++)
			{
				g.drawString(text, x + dx, y + dy, anchor);
			}
		}
	}

	// Mode bits: 1 = outline, 2 = centre vertically, 4 = page from textOffset up to maxHeight.
	// '@' ends a line, '&N' inserts rowTexts[N - 1], '\u00a7' draws as a space.
	public static int drawWrappedText(StringBuffer buffer, Graphics g, int x, int y, int anchor, int fontFace, int fontStyle, int fontSize, int lineHeight, int maxWidth, int maxHeight, int color, int mode, int outlineColor, int reserved)
	{
		String text = buffer.toString();
		
		// The font is kept in the static textFont and used for all width measurements; g may be
		// null to measure without drawing.
		textFont = Font.getFont(fontFace, fontStyle, fontSize);
		if (g != null)
		{
			g.setFont(textFont);
		}
		String word = "";
		// Starts at one lineHeight so the mode 4 page check counts the line about to be drawn.
		int linesDrawn = lineHeight;
		if ((mode & 4) != 0)
		{
			text = text.substring(textOffset);
		}
		int wordIdx = 0;
		int baseIdx = 0;
		
		StringBuffer line = new StringBuffer();
		int textLen = text.length();
		maxLineWidth = 0;
		int originalY = y;
		if ((mode & 2) != 0)
		{
			// In centring mode this pass only measures: y counts the total height from 0 and
			// nothing is drawn.
			y = 0;
		}
		while (baseIdx < textLen)
		{
			int wordEnd = text.indexOf(" ", wordIdx);
			if (wordEnd == -1)
			{
				wordEnd = text.length() - 1;
			}
			word = text.substring(wordIdx, wordEnd + 1);
			int breakIdx = word.indexOf("@");
			if (breakIdx != -1)
			{
				word = word.substring(0, breakIdx);
				baseIdx++;
			}
			else if (word.indexOf("&") != -1)
			{
				// Parses the digits after the '&', so the marker must start the word; digitLen
				// ends as 1 plus the digit count. For example, "&12 " selects rowTexts[11] and
				// gives digitLen 3.
				int rowNum = 0;
				int digitLen = 1;
				while (digitLen < word.length())
				{
					char c = word.charAt(digitLen);
					if (c < '0' || c > '9')
					{
						break;
					}
					rowNum = 10 * rowNum + (c - '0');
					digitLen++;
				}
				String rowText = rowTexts[rowNum - 1].toString();
				// The marker is replaced in text by its content, and the same position is scanned
				// again, so inserted words wrap like any others. baseIdx absorbs the removed
				// marker and textLen grows by the inserted length, which keeps both counts in
				// step.
				text = new StringBuffer().append(text.substring(0, wordIdx)).append(rowText).append(text.substring(wordIdx + digitLen)).toString();
				baseIdx += digitLen;
				textLen += rowText.length();
				word = "";
			}
			else
			{
				wordIdx += word.length();
			}
			// Measures the current line with the new word added, to decide whether the word still
			// fits.
			int wordWidth = textFont.stringWidth(new StringBuffer().append(word).append(line.toString()).toString());
			// A line is emitted when the word would overflow, when the text is used up, or at an
			// '@' break; an overflowing word is carried into the next line by the append below.
			if (wordWidth > maxWidth || baseIdx + line.length() >= textLen || breakIdx != -1)
			{
				if (breakIdx != -1)
				{
					// At '@', the text before it joins the line only if it fits, and wordIdx then
					// moves past the '@'.
					if (wordWidth < maxWidth)
					{
						line.append(word);
						wordIdx += breakIdx + 1;
					}
					word = "";
				}
				if ((mode & 2) == 0)
				{
					String lineStr = line.toString().replace('\u00a7', ' ');
					if (g != null)
					{
						int lineWidth = 0;
						if ((anchor & 1) != 0)
						{
							lineWidth = 0 * lineStr.length() >> 1;
						}
						if ((mode & 1) != 0)
						{
							g.setColor(outlineColor);
							drawOutlinedText(lineStr, g, x - lineWidth, y, anchor);
						}
						g.setColor(color);
						g.drawString(lineStr, x - lineWidth, y, anchor);
					}
					int lineStrWidth = textFont.stringWidth(lineStr);
					if (lineStrWidth > maxLineWidth)
					{
						maxLineWidth = lineStrWidth;
					}
				}
				// Adds the emitted line to the consumed-character count before the line is
				// cleared.
				baseIdx += line.length();
				line.setLength(0);
				y += lineHeight;
				linesDrawn += lineHeight;
				// In paging mode, stops once the next line would go past maxHeight.
				if ((mode & 4) != 0 && linesDrawn > maxHeight)
				{
					break;
				}
			}
			line.append(word);
		}
		if ((mode & 2) != 0)
		{
			// Second pass with bit 2 cleared, starting half the measured height above the
			// requested y; three 12-pixel lines give y 36, so drawing starts at y - 18.
			return drawWrappedText(buffer, g, x, originalY - (y >> 1), anchor, fontFace, fontStyle, fontSize, lineHeight, maxWidth, maxHeight, color, mode & -3, outlineColor, reserved);
		}
		if ((mode & 4) != 0)
		{
			if (baseIdx < textLen)
			{
				// Moves textOffset to the start of the first undrawn word, so the next call shows
				// the next page; once all text has fitted it returns to 0.
				textOffset += wordIdx - word.length();
			}
			else
			{
				textOffset = 0;
			}
		}
		// Returns the y just below the last line.
		return y;
	}

	public static Image loadImage(String name)
	{
		// Images are read from the /Z/ resource folder; on failure null is returned and imageWidth
		// and imageHeight keep their old values.
		String path = new StringBuffer().append("/Z/").append(name).toString();
		try
		{
			Image img = Image.createImage(path);
			imageWidth = img.getWidth();
			imageHeight = img.getHeight();
			return img;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public Image loadPackedImage(String path, int size, int paletteIndex, int chunkIndex)
	{
		// Reads exactly size bytes, so size must match the resource length; readBytes pads with -1
		// past the end.
		byte[] data = new byte[size];
		InputStream stream = openResource(path);
		readBytes(stream, data, 0, size);
		closeStream(stream);
		return buildPackedImage(data, paletteIndex, chunkIndex);
	}

	// Splices the selected chunks (each its length + 12 bytes) of a packed image into one buffer and decodes it
	public static Image buildPackedImage(byte[] data, int paletteIndex, int chunkIndex)
	{
		Image image = null;
		// The last 16 bytes of data hold three little-endian offsets: a chunk that can be swapped,
		// the start of the list of selectable chunks, and the closing chunk.
		int firstOffset = readIntAt(data, data.length - 16);
		int listOffset = readIntAt(data, data.length - 12);
		int tailOffset = readIntAt(data, data.length - 8);
		// Chunk lengths are stored big-endian, unlike the trailer offsets.
		int tailLength = (data[tailOffset] << 24 | (data[tailOffset + 1] + 256 & 0xFF) << 16 | (data[tailOffset + 2] + 256 & 0xFF) << 8 | data[tailOffset + 3] + 256 & 0xFF) + 12;
		int firstLength = (data[firstOffset] << 24 | (data[firstOffset + 1] + 256 & 0xFF) << 16 | (data[firstOffset + 2] + 256 & 0xFF) << 8 | data[firstOffset + 3] + 256 & 0xFF) + 12;
		int sourceOffset;
		// Variant 0 keeps the chunk already at firstOffset; variant k takes the (k-1)th
		// replacement stored right after the closing chunk, each firstLength long. For example,
		// tailOffset 100, tailLength 12, firstLength 40 and paletteIndex 2 give sourceOffset 152.
		if (paletteIndex == 0)
		{
			sourceOffset = firstOffset;
		}
		else
		{
			paletteIndex--;
			sourceOffset = tailOffset + tailLength + firstLength * paletteIndex;
		}
		// Walks the chunk list, stepping over chunkIndex chunks to reach the chosen one.
		for (; chunkIndex > 0; chunkIndex--)
		{
			int skipLength = (data[listOffset] << 24 | (data[listOffset + 1] + 256 & 0xFF) << 16 | (data[listOffset + 2] + 256 & 0xFF) << 8 | data[listOffset + 3] + 256 & 0xFF) + 12;
			listOffset += skipLength;
		}
		int chunkLength = (data[listOffset] << 24 | (data[listOffset + 1] + 256 & 0xFF) << 16 | (data[listOffset + 2] + 256 & 0xFF) << 8 | data[listOffset + 3] + 256 & 0xFF) + 12;
		int totalLength = tailOffset + chunkLength + tailLength;
		byte[] buffer = new byte[totalLength];
		// The output is everything before the closing chunk, with the swappable chunk overwritten
		// in place, then the chosen list chunk, then the closing chunk. Replacements must be
		// firstLength long because they overwrite the same bytes.
		System.arraycopy(data, 0, buffer, 0, tailOffset);
		System.arraycopy(data, sourceOffset, buffer, firstOffset, firstLength);
		System.arraycopy(data, listOffset, buffer, tailOffset, chunkLength);
		System.arraycopy(data, tailOffset, buffer, tailOffset + chunkLength, tailLength);
		try
		{
			// The image stays null if the assembled bytes do not decode.
			image = Image.createImage(buffer, 0, totalLength);
		}
		catch (Exception e) {}
		buffer = null;
		data = null;
		System.gc();
		return image;
	}

	public static void drawProgressBar(int x, int y, int width, int height, int value, int max, int borderColor, int fillColor, Graphics g)
	{
		int innerWidth = width - 4;
		// Draws a white background, then a one-pixel border inside the bounds, then a fill inset
		// by 2 pixels on each side.
		g.setColor(16777215);
		g.fillRect(x, y, width, height);
		g.setColor(borderColor);
		g.drawRect(x, y, width - 1, height - 1);
		// The fill is scaled to the inner width; width 54, value 30 and max 60 give 25 pixels. max
		// must be non-zero.
		int fillWidth = value * innerWidth / max;
		g.setColor(fillColor);
		g.fillRect(x + 2, y + 2, fillWidth, height - 4);
	}

	public int mapKeyToIndex(int keyCode)
	{
		// The digit keys map to 0..9, and '*' and '#' map to 10 and 11.
		if (keyCode == KEY_NUM0)
		{
			return 0;
		}
		if (keyCode == KEY_NUM1)
		{
			return 1;
		}
		if (keyCode == KEY_NUM2)
		{
			return 2;
		}
		if (keyCode == KEY_NUM3)
		{
			return 3;
		}
		if (keyCode == KEY_NUM4)
		{
			return 4;
		}
		if (keyCode == KEY_NUM5)
		{
			return 5;
		}
		if (keyCode == KEY_NUM6)
		{
			return 6;
		}
		if (keyCode == KEY_NUM7)
		{
			return 7;
		}
		if (keyCode == KEY_NUM8)
		{
			return 8;
		}
		if (keyCode == KEY_NUM9)
		{
			return 9;
		}
		if (keyCode == KEY_STAR)
		{
			return 10;
		}
		if (keyCode == KEY_POUND)
		{
			return 11;
		}
		if (keyCode == 32768)
		{
			return 32;
		}
		if (keyCode == 32769)
		{
			return 33;
		}
		// These fixed negative codes are tested before game actions, so they take precedence over
		// anything getGameAction reports for them.
		if (keyCode == -3)
		{
			return 20;
		}
		if (keyCode == -4)
		{
			return 21;
		}
		if (keyCode == -1)
		{
			return 18;
		}
		if (keyCode == -2)
		{
			return 19;
		}
		if (keyCode == -6)
		{
			return 15;
		}
		if (keyCode == -7)
		{
			return 16;
		}
		if (keyCode == -10)
		{
			return 12;
		}
		if (keyCode == -8)
		{
			return 14;
		}
		// Otherwise the MIDP game action decides: UP, DOWN, LEFT, RIGHT, FIRE and GAME_A to GAME_D
		// map to 23..31.
		int action = getGameAction(keyCode);
		if (action == UP)
		{
			return 23;
		}
		if (action == DOWN)
		{
			return 24;
		}
		if (action == LEFT)
		{
			return 25;
		}
		if (action == RIGHT)
		{
			return 26;
		}
		if (action == FIRE)
		{
			return 27;
		}
		if (action == GAME_A)
		{
			return 28;
		}
		if (action == GAME_B)
		{
			return 29;
		}
		if (action == GAME_C)
		{
			return 30;
		}
		if (action == GAME_D)
		{
			return 31;
		}
		// Any other key maps to 34.
		return 34;
	}

	public void keyReleased(int keyCode)
	{
		// The release clears the same bits its press set, looked up through the same table.
		releaseKeyBits(this.keyTable[mapKeyToIndex(keyCode)]);
	}

	public void keyPressed(int keyCode)
	{
		this.lastKeyTime = this.frameState;
		// Counts consecutive presses of the same code in tapCount; any other key restarts the
		// count at 1.
		if (this.lastKey == keyCode)
		{
			this.tapCount++;
		}
		else
		{
			this.tapCount = 1;
		}
		this.lastKey = keyCode;
		pressKeyBits(this.keyTable[mapKeyToIndex(keyCode)]);
	}

	// Key presses and releases are queued in 16-slot ring buffers
	public void pressKeyBits(int bits)
	{
		// keysDown changes immediately, while the slot at keyTail records the press for
		// advanceKeyRing to replay later.
		this.keysDown |= bits;
		this.pressRing[this.keyTail++] |= bits;
		// Wraps the tail within 0..15; more than 16 unread events reuse slots and merge their
		// bits.
		this.keyTail &= 15;
	}

	public void releaseKeyBits(int bits)
	{
		// Only the released bits are cleared.
		this.keysDown &= ~bits;
		this.releaseRing[this.keyTail++] |= bits;
		this.keyTail &= 15;
	}

	public void updateKeyEdges()
	{
		// Reads keysDown directly, so edges follow the live state rather than the queue.
		this.heldKeys = this.keysDown;
		this.pressedKeys = (this.heldKeys ^ this.keysPrev) & this.heldKeys;
		this.keysPrev = this.heldKeys;
	}

	public void advanceKeyRing()
	{
		// Applies the head slot: its release bits are cleared first, then its press bits are set.
		this.replayedKeys &= ~this.releaseRing[this.keyHead];
		this.replayedKeys |= this.pressRing[this.keyHead];
		// Empties the slot so that writes arriving after the tail wraps start clean.
		this.pressRing[this.keyHead] = 0;
		this.releaseRing[this.keyHead] = 0;
		// The head moves only while it is behind the tail, so each call replays at most one slot
		// and an empty ring stays put.
		if (this.keyHead != this.keyTail)
		{
			this.keyHead = this.keyHead + 1 & 15;
		}
		this.heldKeys = this.replayedKeys;
		// For example, previous 0b0101 and current 0b0110 give newly pressed bits 0b0010.
		this.pressedKeys = (this.heldKeys ^ this.keysPrev) & this.heldKeys;
		this.keysPrev = this.heldKeys;
	}

	public void resetKeyState()
	{
		this.frameState = 0;
		while (frameState < 16)
		{
			this.releaseRing[this.frameState] = 0;
			this.pressRing[this.frameState] = 0;
			this.frameState++;
		}
		// The chained assignment zeroes every key field in one statement.
		this.heldKeys = (this.tapCount = this.lastKeyTime = this.lastKey = this.pressedKeys = this.keysPrev = this.replayedKeys = this.keysDown = this.keyTail = 0);
		// The head starts at 15 with the tail at 0, so the first advanceKeyRing consumes the empty
		// slot 15 and then moves to slot 0, where the first event lands.
		this.keyHead = 15;
	}

	public void releaseImages()
	{
		this.cachedText = null;
		this.cachedLabel = null;
		this.blockMap = null;
		// Replaces the background with a blank 8x8 image and points the tile layer at it, so
		// neither keeps the old image reachable when gc runs.
		this.backgroundImage = Image.createImage(8, 8);
		if (this.tileLayer != null)
		{
			this.tileLayer.setStaticTileSet(this.backgroundImage, 8, 8);
		}
		System.gc();
	}

    /*
     * Scrolls a 128 by 128 pixel view over a block-based tile map, draws repeating background layers,
     * and tests points and boxes against map tiles and game objects. loadStep loads the map in stages
     * and stores it as blocks of 4 by 4 tiles of 8 pixels: indexArray names a block for each map cell,
     * tileLibrary names a tile for each position in a block, and mapArray gives each tile an
     * attribute. A TiledLayer of 17 by 17 cells works as a wrapping buffer. scrollTo and redrawAll
     * refill all of it, scrollTowards refills one column and one row per step, and paintTiles draws it
     * with wrap-around copies. The collision methods share scratch fields such as objLeft, objTop and
     * objectOffset, so each helper relies on the call that last set them.
     */
    public long time;
    public Thread threadGame;
    public static StringBuffer[] stringTable;
    /**
     * Size of the wrapping cell buffer on each axis, set to 17 by loadStep.
     */
    public int tilesX;
    public int tilesY;
    /**
     * The buffer size in pixels, 17 times 8, so 136; paintTiles wraps offsets by these values.
     */
    public int rightTileWidth;
    public int bottomTileHeight;
    /**
     * Map size in blocks; one block is 32 pixels across.
     */
    public int mapTilesX;
    public int mapTilesY;
    public int mapSize;
    /**
     * 16 tile bytes per block, stored row after row in groups of 4; the bytes are signed and are
     * read as 0 to 255.
     */
    public byte[] tileLibrary;
    /**
     * One block id per map cell, in row-major order, mapTilesX entries per row.
     */
    public byte[] indexArray;
    /**
     * Attribute per tile value; cellAt uses its low 4 bits as the collision code.
     */
    public byte[] mapArray;
    /**
     * Screen position where the view and its clip rectangle start.
     */
    public int viewX;
    public int viewY;
    public StringBuffer tempLoad = null;
    /**
     * The next stage loadStep will run; 80 is the first stage.
     */
    public int loadState = 80;

    // LAYERS
    public int[] layerWidths;
    public int[] layerHeights;
    /**
     * Horizontal scroll of each layer; paintLayers folds it into the range 0 to the image width.
     */
    public int[] offsetXTable;
    /**
     * Screen y of each layer, copied from layerBaseY by updateLayers.
     */
    public int[] layerY;
    public int[] layerColors;
    /**
     * Set from `layerWidths` right after the level layers load: one value per layer, computed from
     * the 128-pixel screen width.
     */
    public int[] layerMinX;
    public int[] layerBaseY;
    public Image[] imageLayers;

    // COLLISIONS
    public int cellX;
    public int cellY;
    public int cellTileX;
    public int cellTileY;
    public int cellIndex;
    public int cellValue;
    public int objectOffset;
    public byte deltaY;
    public byte stateFlag;
    /**
     * How far the player falls this frame; landing tests accept an overlap up to this much, and a
     * landing sets it to 0.
     */
    /**
     * Added to playerPos[1] to give the bottom edge of the player's collision box; initLevelState
     * sets it from gravity.
     */
    public int speedY;
    /**
     * Top-left pixel of the tile last examined by cellAt.
     */
    public int cellLeft;
    public int cellTop;
    public byte levelFlag;
    public byte levelHalf;
    public byte weapon;
  /**
   * Number of leading entries of activeIndices that the entity loop steps.
   */
    /**
     * Number of valid entries at the front of activeIndices; initLevelState seeds it and
     * collectActiveSprites rebuilds it.
     */
    public byte activeCount;
    public byte tokenCount;
    public byte landFlag;
    /**
     * Indexed by weapon; entries 0 and 2 also pick the damage applied by type-specific hits.
     */
  /**
   * Per-slot count raised each time powerPoints wraps, capped at 3.
   */
    public byte[] powerLevels;
    /**
     * Bits 0x40 and 0x80 suppress the edge codes that edgeCode returns.
     */
  /**
   * Bit 3 sends the effect sprites left instead of right; bit 5 is cleared while the staged entity
   * walks and set when one of its stages ends.
   */
    /**
     * Shared bit set. 0x40 records a bullet hit already taken and blocks further hits. 0x40 or
     * 0x80 doubles the wall push in level 7. 8 picks the first of each playerState pair. 0x20
     * is set on level start and cleared when lives runs out.
     */
    /**
     * Bit 1 means airborne, 8 means facing left, 0x10 means the falling animation has begun, 0x400
     * means an attack is running, and 4 and 0x800 block idling and attacking respectively.
     */
    /**
     * Bit 0x20 makes an unpaused play frame call `handlePlayerKeys` before the world update.
     */
    public short playerFlags;
    public int layerIndex;
    public int objectIndex;
    public int objLeft;
    public int objTop;
    public int frameIndex;
    /**
     * 8 bytes per object, starting at id times 8: byte 3 holds flags, byte 6 the frame, and bytes
     * 0, 1 and 7 are counters.
     */
	/**
	 * Eight bytes per object, located by slot << 3: byte 3 bit 0 marks it used up, byte 4 picks a
	 * savedBits bit, and byte 7 is the carried flag.
	 */
  /**
   * Eight bytes per entity: 0 recordFrame, 1 recordKind, 3 flags, 4 recordBit, 5 recordTimer, 7
   * recordState.
   */
    /**
     * Eight bytes per object. Byte 3 holds flags: 1, 2 and 4 keep an object out of
     * collectActiveSprites, and 2 also keeps it out of checkCollisions. Byte 4 picks a savedBits
     * bit, byte 5 a collectedFlags bit, and byte 6 is passed to checkObjectCollision. Byte 7 starts as
     * the high half of the item type and is later reused as a per-object flag.
     */
    /**
     * Eight bytes per sprite, found at index << 3: byte 0 is added to the sprite's frame, byte 3
     * holds the foreground (2) and skip (1) bits, and byte 7 selects an overlay.
     */
    public byte[] objectRecords;
    /**
     * Object ids to scan, the first activeCount entries being live.
     */
    /**
     * Object indices currently near the player; activeCount says how many are valid, with room for
     * 30.
     */
    public byte[] activeIndices;
    /**
     * 4 bytes per frame: left offset, top offset, width, height.
     */
    /**
     * Four bytes per frame for 16 frames from resource D10; bytes 2 and 3 of a frame serve as
     * width and height in the bullet test.
     */
    public byte[] hitBoxes;
  /**
   * Base x of each entity, with objectBaseY holding the base y; positions are these plus the
   * offsets in spriteOffsetX and spriteOffsetY.
   */
    /**
     * Base x of each object from the level data; collectActiveSprites adds spriteOffsetX to it.
     */
    public short[] objectBaseX;
    /**
     * Base y of each object; collectActiveSprites adds spriteOffsetY to it.
     */
    public short[] objectBaseY;
    public short[] spriteOffsetX;
    public short[] spriteOffsetY;
  /**
   * Behaviour code per entity; several branches rewrite it to switch an entity between codes.
   */
    public int[] itemTypes;
    /**
     * Index 0 is the player's x; index 1 is the player's y, which landing snaps to an object's
     * top, so it marks the bottom.
     */
    /**
     * Player x and y. The collision box spans x - 5 to x + 3 and reaches 15 up from y + speedY.
     */
    public int[] playerPos;
    public int tileVariant = 0;

    // Loads the map in several steps; returns the next step to run
    public int loadStep(StringBuffer sheetPath, StringBuffer mapPath, int mapOffset, StringBuffer libraryPath, int libraryOffset, int sheetSize) {
        
        // Stages run in the fixed order 80, 20, 40, 60, 65, one per call, so the caller polls
        // until 65 comes back. Any state not matched here, 65 included, falls through to the end
        // and restarts at 80. Stage 80 keeps the image that stage 60 later hands to tileLayer.
        if (loadState == 80) {
            backgroundImage = loadPackedImage(sheetPath.toString(), sheetSize, tileVariant, 0);
            
            loadState = 20;
            return loadState;
        }
        if (loadState == 20) {
            
            // After libraryOffset bytes are skipped, the library stream holds a block count
            // followed by 16 tile bytes per block.
            InputStream inputStream = openResource(libraryPath.toString());
            
            skipBytes(inputStream, libraryOffset);
            byte tileTotal = readByte(inputStream);

            // each library entry is a block of 4 x 4 tiles
            tileLibrary = new byte[tileTotal * 4 * 4];
            for (int i = 0; i < tileTotal; i++) {
                readBytes(inputStream, tileLibrary, i * 4 * 4, 16);
            }
            
            // The stored count is one less than the real one, so a stored 255 yields 256 entries,
            // enough for every unsigned tile value that cellAt uses as an index.
            int attributeCount = toUnsigned(readByte(inputStream));
            attributeCount++;
            mapArray = new byte[attributeCount];
            readBytes(inputStream, mapArray, 0, attributeCount);
            closeStream(inputStream);
            
            loadState = 40;
            return loadState;
        }
        if (loadState == 40) {
            
            InputStream inputStream = openResource(mapPath.toString());
            
            // After mapOffset bytes are skipped, the record holds one byte of width and one of height in
            // blocks, then one block byte per map cell.
            skipBytes(inputStream, mapOffset);
            
            mapTilesX = readByte(inputStream);
            mapTilesY = readByte(inputStream);

            mapSize = mapTilesX * mapTilesY;

            indexArray = new byte[mapSize];
            readBytes(inputStream, indexArray, 0, mapSize);
            closeStream(inputStream);
            
            // Each block is 4 tiles of 8 pixels, or 32 pixels, so a map 10 blocks wide is 320
            // pixels wide.
            mapWidth = mapTilesX * 4 * 8;
            mapHeight = mapTilesY * 4 * 8;
            cameraX = 0;
            cameraY = 0;
            
            loadState = 60;
            
            return loadState;
        } else if (loadState == 60) {
            
            // 17 cells of 8 pixels make a 136-pixel buffer, one tile more than the 128-pixel view,
            // so a partly scrolled view still has its next column filled; tileLayer must already
            // exist with at least 17 by 17 cells.
            tilesX = 17;
            rightTileWidth = tilesX * 8;
            viewX = 0;
            
            tilesY = 17;
            bottomTileHeight = tilesY * 8;
            viewY = 0;
            
            tileLayer.setStaticTileSet(backgroundImage, 8, 8);
            
            loadState = 65;
            return loadState;
        }
        loadState = 80;
        return loadState;
    }
    
    /**
     * Swaps the tile images without reloading map data, then repaints every buffer cell from the
     * current offsets; size and variant only reach loadPackedImage.
     */
    public void loadTileSheet(StringBuffer path, int size, int variant) {
       
        backgroundImage = loadPackedImage(path.toString(), size, variant, 0);
        tileLayer.setStaticTileSet(backgroundImage, 8, 8);
        
        redrawAll();
    }
    
    /**
     * Puts the point at the center of the view, 64 being half of 128, then clamps to the map. The
     * lower clamp runs last, so a map narrower than 128 pixels ends at 0. With mapWidth 320, x 300
     * becomes 236 and is clamped to 192. A jump can expose any number of new cells, so the whole
     * buffer is refilled.
     */
    public void scrollTo(int x, int y) {
        x -= 64;
        y -= 64;
        if (x > mapWidth - 128) {
            x = mapWidth - 128;
        }
        if (y > mapHeight - 128) {
            y = mapHeight - 128;
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        cameraX = x;
        cameraY = y;
        
        redrawAll();
    }
    
    /**
     * Centers on the point gradually, through the 8-pixel step limit of scrollTowards, rather than
     * jumping as scrollTo does.
     */
    public void centerOn(int x, int y) {
        scrollTowards(x - 64, y - 64);
    }
    
    // Moves the view at most 8 pixels per axis and refills the uncovered column and row
    public void scrollTowards(int x, int y) {
        
        // The target is clamped into the scrollable range before the step limit is applied; the
        // lower clamp runs last, as in scrollTo, so a map narrower than 128 pixels ends at 0.
        if (x > mapWidth - 128) {
            x = mapWidth - 128;
        }
        if (y > mapHeight - 128) {
            y = mapHeight - 128;
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        
        // xAux and yAux are the pixel column and row that just entered the view: the far edge,
        // offset plus 128, when moving right or down, and the new offset itself when moving left
        // or up.
        int xAux, yAux;
        
        // The step is capped at 8 pixels, one tile, because only one buffer column and one row are
        // refilled per call, and a larger step would leave stale cells. Moving from cameraX 40
        // toward 60, the view goes to 48 and pixel column 176 is filled.
        if (cameraX <= x) {
            if (cameraX + 8 < x) {
                x = cameraX + 8;
            }
            xAux = x + 128;
        } else {
            if (cameraX - 8 > x) {
                x = cameraX - 8;
            }
            xAux = x;
        }
        
        cameraX = x;
        
        if (cameraY <= y) {
            if (cameraY + 8 < y) {
                y = cameraY + 8;
            }
            yAux = y + 128;
        } else {
            if (cameraY - 8 > y) {
                y = cameraY - 8;
            }
            yAux = y;
        }
        
        cameraY = y;
        
        // The fills must follow the offset updates, so that the column starts at the new top edge
        // and the row at the new left edge.
        fillColumn(xAux, cameraY);
        fillRow(cameraX, yAux, -1);
    }
    
    /**
     * Fills all tilesY buffer rows, 8 pixels apart, starting at the view's top, each one across
     * from cameraX.
     */
    public void redrawAll() {
        for (int i = 0; i < tilesY; i++) {
            fillRow(cameraX, cameraY + (i << 3), -1);
        }
    }
    
    /**
     * Writes one buffer column from pixel (x, y) downward. Negative coordinates are made positive
     * and x is held inside the map.
     */
    public void fillColumn(int x, int y) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (x >= mapWidth) {
            x = mapWidth - 1;
        }
        
        // A shift by 3 turns pixels into tiles, and modulo 17 turns tiles into buffer cells. The
        // low two bits give the tile's place inside its block, and a further shift by 2 gives the
        // block. For x 100 and y 50 this gives tiles 12 and 6, places 0 and 2, and block 3, 1.
        int xAux = x >> 3;
        int tempMapIndexX = xAux % tilesX;
        
        int yAux = y >> 3;
        int tempMapIndexY = yAux % tilesY;
        
        int tileIndexX = xAux & 3;
        int tileIndexY = yAux & 3;
        int tileIndex = 0;
        
        xAux >>= 2;
        yAux >>= 2;
        xAux += yAux * mapTilesX;
        
        // Each block owns 16 library bytes, so the tile's byte is at block id times 16, plus its
        // column, plus its row times 4.
        tileIndex = indexArray[xAux] << 4;
        tileIndex += tileIndexX + (tileIndexY << 2);
        
        int tilesCount;
        
        // The row count is limited to what lies below y, shifted to tiles and capped at the buffer
        // height; with mapHeight 320 and y 300 it is 19 >> 3, which is 2.
        int tempAux = mapHeight - 1 - y;
        tempAux >>= 3;
        
        if (tempAux >= tilesY) {
            tilesCount = tilesY;
        } else {
            tilesCount = tempAux;
        }
        
        for (int i = 0; i < tilesCount; i++) {
            setCellTile(tempMapIndexX, tempMapIndexY, tileLibrary[tileIndex]);
            
            // The buffer row wraps to 0 at tilesY, which matches the pixel modulo used in
            // paintTiles.
            tempMapIndexY++;
            if (tempMapIndexY == tilesY) {
                tempMapIndexY = 0;
            }
            
            tileIndexY++;
            
            // next block of the map once the 4 rows of this one are done
            if (tileIndexY == 4) {
                // The block below is a whole row of blocks further on, mapTilesX entries; inside a
                // block the next tile row is 4 bytes further on.
                xAux += mapTilesX;
                tileIndexY = 0;
                tileIndex = indexArray[xAux] << 4;
                tileIndex += tileIndexX + (tileIndexY << 2);
            } else {
                tileIndex += 4;
            }
        }
    }
    
    /**
     * Works like fillColumn but across; a tilesCount of -1 asks for as many tiles as fit between x
     * and the map's right edge, capped at tilesX.
     */
    public void fillRow(int x, int y, int tilesCount) {
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (y >= mapHeight) {
            y = mapHeight-1;
        }
        
        
        int xAux = x >> 3;
        int tempMapIndexX = xAux % tilesX;
        
        int yAux = y >> 3;
        int tempMapIndexY = yAux % tilesY;
        
        int tileIndexX = xAux & 3;
        // The row inside the block is stored already multiplied by 4, since it stays the same
        // along the whole row.
        int tileIndexY = (yAux & 3) << 2;
        
        xAux >>= 2;
        yAux >>= 2;
        xAux += yAux * mapTilesX;
        
        int tileIndex = indexArray[xAux] << 4;
        tileIndex += tileIndexX + tileIndexY;
        
        if (tilesCount == -1) {
            int tempAux = mapWidth - 1 - x;
            tempAux >>= 3;
            
            if (tempAux >= tilesX) {
                tilesCount = tilesX;
            } else {
                tilesCount = tempAux;
            }
        }
        
        for (int i = 0; i < tilesCount; i++) {
            setCellTile(tempMapIndexX, tempMapIndexY, tileLibrary[tileIndex]);
            
            tempMapIndexX++;
            if (tempMapIndexX == tilesX) {
                tempMapIndexX = 0;
            }
            
            tileIndexX++;
            
            // next block of the map once the 4 columns of this one are done
            if (tileIndexX == 4) {
                // The next block to the right is the next indexArray entry; inside a block the
                // next tile is the next library byte.
                xAux++;
                tileIndexX = 0;
                tileIndex = indexArray[xAux] << 4;
                tileIndex += tileIndexX + tileIndexY;
            } else {
                tileIndex++;
            }
        }
    }
    
    /**
     * Sets the buffer cell at column and row to the tile of a library byte. The byte
     * is signed, so 256 is added to get 0 to 255, and then 1 more because TiledLayer keeps cell
     * value 0 for an empty cell and numbers static tiles from 1.
     */
    public void setCellTile(int column, int row, int tile) {
        
        if (tile < 0) {
            tile += 256;
        }
        
        tileLayer.setCell(column, row, tile + 1);
    }
    
    public void paintTiles() {
        
        // leave room at the bottom while a caption or message is shown
        if (rightSoftkeyText == null && leftSoftkeyText == null) {
            screenGraphics.setClip(viewX, viewY, 128, 128);
        } else {
            screenGraphics.setClip(viewX, viewY, 128, 117);
        }

        // The buffer wraps, so map pixel x lies at buffer pixel x mod 136. The layer is drawn
        // shifted left by that amount; when less than 128 pixels of it remain to the right, a
        // second copy 136 pixels further shows the wrapped cells. For cameraX 200, scrollX is 64,
        // 72 pixels remain, and the copy starts at viewX + 72.
        int scrollX = cameraX % rightTileWidth;
        int scrollY = cameraY % bottomTileHeight;
        
        tileLayer.setPosition(viewX - scrollX, viewY - scrollY);
        tileLayer.paint(screenGraphics);
        
        if (rightTileWidth - scrollX < 128) {
            tileLayer.setPosition(viewX - scrollX + rightTileWidth, viewY - scrollY);
            tileLayer.paint(screenGraphics);
        }
        
        // The same test is made for rows, and when both axes wrap a fourth copy covers the
        // bottom-right corner.
        if (bottomTileHeight - scrollY < 128) {
            tileLayer.setPosition(viewX - scrollX, viewY - scrollY + bottomTileHeight);
            tileLayer.paint(screenGraphics);
            
            if (rightTileWidth - scrollX < 128) {
                tileLayer.setPosition(viewX - scrollX + rightTileWidth, viewY - scrollY + bottomTileHeight);
                tileLayer.paint(screenGraphics);
            }
        }
    }
    
    /**
     * Every per-layer array gets layerCount entries; this must run before loadLayer, updateLayers
     * and paintLayers.
     */
    public void allocLayers(int count) {
        this.layerCount = (byte) count;
        layerWidths = new int[this.layerCount];
        layerHeights = new int[this.layerCount];
        offsetXTable = new int[this.layerCount];
        layerY = new int[this.layerCount];
        layerColors = new int[this.layerCount];
        layerMinX = new int[this.layerCount];
        layerBaseY = new int[this.layerCount];
        imageLayers = new Image[this.layerCount];
    }
    
    /**
     * Loads one layer image into slot index and stores its size for paintLayers; the result is
     * always 100.
     */
    public int loadLayer(StringBuffer path, int size, int variant, int index) {
        imageLayers[index] = loadPackedImage(path.toString(), size, variant, 0);
        
        layerWidths[index] = imageLayers[index].getWidth();
        layerHeights[index] = imageLayers[index].getHeight();
        return 100;
    }
    
    /**
     * Each offset is first brought into the range 0 to the width, so the first copy starts at or
     * left of the screen edge; the do-while draws at least once and repeats until x reaches 128.
     * With width 48 and offset -10, the offset becomes 38 and copies land at -38, 10, 58 and 106.
     */
    public void paintLayers() {
        for (layerIndex = 0; layerIndex < layerCount; layerIndex++) {
            if (offsetXTable[layerIndex] < 0) {
                offsetXTable[layerIndex] += layerWidths[layerIndex];
            }
            offsetXTable[layerIndex] %= layerWidths[layerIndex];
            
            // repeat the layer image across the screen width
            int x = -offsetXTable[layerIndex];
            do {
                screenGraphics.drawImage(imageLayers[layerIndex], x, layerY[layerIndex], Graphics.TOP | Graphics.LEFT);
                x += layerWidths[layerIndex];
            } while (x < 128);
        }
        
        // Fills from the top of the screen down to layer 0's y with layerColors[0]; because it is
        // drawn after the images, it covers any other layer in that band.
        if (layerCount > 0 && layerY[0] > 0) {
            screenGraphics.setColor(layerColors[0]);
            screenGraphics.fillRect(0, 0, 128, layerY[0]);
        }
    }
    
    /**
     * Gives each layer a horizontal offset from offsetX by a right shift that depends on its
     * index. With status 0 and layerCount 3, an offsetX of 247 gives 256 shifted by 4, 3 and 2, so
     * 16, 32 and 64 for layers 0 to 2. Any other status reverses the order, with layer 0 shifted
     * by 2 and layer 2 by 4.
     */
    public void updateLayers(int offsetX, int offsetY, int status) {
        for (layerIndex = 0; layerIndex < layerCount; layerIndex++) {
            if (status == 0) {
                int xTemp = offsetX + 9;
                xTemp >>= (layerCount - layerIndex);
                xTemp >>= 1;
                offsetXTable[layerIndex] = xTemp;
            } else {
                offsetXTable[layerIndex] = offsetX >> (layerIndex + 1);
                offsetXTable[layerIndex] >>= 1;
            }
            
            
            layerY[layerIndex] = layerBaseY[layerIndex];
        }
    }
        
    /**
     * Drops every per-layer array and asks for a garbage collection; allocLayers must run again
     * before any layer method is used.
     */
    public void releaseLayers() {
        layerWidths = null;
        layerHeights = null;
        offsetXTable = null;
        layerY = null;
        layerColors = null;
        layerMinX = null;
        layerBaseY = null;
        imageLayers = null;
       
        System.gc();
    }
    
    /**
     *  COLISIONES
     */
    
    // Returns the collision attribute of the tile under the given pixel
    public byte cellAt(int x, int y) {
        
        // Uses the same pixel, tile and block arithmetic as fillColumn. The library byte is made
        // unsigned and indexes mapArray, whose low 4 bits are returned. The tile's top-left pixel
        // is left in cellLeft and cellTop; for x 100 and y 50 these are 96 and 48. x and y
        // must lie inside the map, since no index is bounded here.
        cellX = x >> 3;
        cellY = y >> 3;
        cellTileX = cellX & 3;
        cellTileY = cellY & 3;
        cellX >>= 2;
        cellY >>= 2;
        cellIndex = cellX + cellY * mapTilesX;
        cellValue = (indexArray[cellIndex] << 4) + cellTileX + (cellTileY << 2);
        cellValue = tileLibrary[cellValue];
        if (cellValue < 0) {
            cellValue += 256;
        }
        cellValue = mapArray[cellValue] & 0xf;
        cellTop = (cellY << 5) + (cellTileY << 3);
        cellLeft = (cellX << 5) + (cellTileX << 3);
        return (byte)cellValue;
    }
    
    /**
     * Reads objLeft, so its answer depends on the object that checkObjectCollision last placed.
     * When neither bit 0x40 nor 0x80 of playerFlags is set, it returns 16 if aux lies left of
     * the object and 17 otherwise; when either bit is set it returns 0.
     */
    public byte edgeCode(int aux) {
        if (aux < objLeft) {
            if ((playerFlags & 0x40) == 0 && (playerFlags & 0x80) == 0) {
                return 16;
            }
        } else {
            if ((playerFlags & 0x40) == 0 && (playerFlags & 0x80) == 0) {
                return 17;
            }
        }
        return 0;
    }

    /**
     * Scans the active objects for the first hit box that contains the point, applies that
     * object's type rule and stops there. Objects without flag 8 are skipped before their box is
     * placed; those with flag 0x10 are skipped after it.
     */
    public int checkObjectHit(int x, int y) {
        for (objectIndex = 0; objectIndex < activeCount; objectIndex++) {
            if ((objectRecords[(activeIndices[objectIndex] << 3) + 3] & 8) == 0) {
                continue;
            }
            
            objLeft = objectBaseX[activeIndices[objectIndex]] + spriteOffsetX[activeIndices[objectIndex]];
            objTop = objectBaseY[activeIndices[objectIndex]] + spriteOffsetY[activeIndices[objectIndex]];
            
            objectOffset = activeIndices[objectIndex] << 3;
            frameIndex = objectRecords[objectOffset + 6];
            
            objLeft += hitBoxes[(frameIndex << 2) + 0];
            objTop += hitBoxes[(frameIndex << 2) + 1];

            if ((objectRecords[objectOffset + 3] & 0x10) != 0) {
                continue;
            }
            
            // Both edges count on x, but neither edge counts on y.
            if (x >= objLeft && x <= objLeft + hitBoxes[(frameIndex << 2) + 2] &&
                    y > objTop && objTop + hitBoxes[(frameIndex << 2) + 3] > y) {
                
                if (itemTypes[activeIndices[objectIndex]] == 65549) {

                    // reduceHealth and reduceStamina act on objectOffset, which at this point
                    // refers to the object that was hit.
                    if (powerLevels[0] == 2 &&
                            weapon == 0) {
                        reduceHealth(1);
                    }
                    if (powerLevels[0] == 3 &&
                            weapon == 0) {
                        reduceHealth(1);
                    }
                } else if (itemTypes[activeIndices[objectIndex]] == 65548 &&
                        weapon == 0) {
                    reduceHealth(1);
                } else if (itemTypes[activeIndices[objectIndex]] == 65550 &&
                        weapon == 0) {
                    if (powerLevels[0] == 3) {
                        reduceHealth(1);
                    }
                } else if (itemTypes[activeIndices[objectIndex]] == 196619 &&
                        weapon == 2) {
                    if (powerLevels[2] == 1) {
                        reduceStamina(1);
                    }
                    if (powerLevels[2] == 2) {
                        reduceStamina(2);
                    }
                    if (powerLevels[2] == 3) {
                        reduceStamina(3);
                    }
                } else if (itemTypes[activeIndices[objectIndex]] == 196615 &&
                        objectRecords[objectOffset + 0] > 0 &&
                        weapon == 2) {
                    // Only flag 0x10 is set, so later scans skip this object.
                    objectRecords[objectOffset + 3] |= 0x10;
                } else if (itemTypes[activeIndices[objectIndex]] == 262144) {
                    if (levelHalf == 1 &&
                            weapon == 2) {
                        reduceStamina(1);
                    }
                    if (levelHalf == 0 &&
                            weapon == 1) {
                        reduceStamina(1);
                    }
                } else if (objectRecords[objectOffset + 1] > 0) {
                    // Any other object whose byte 1 is above 0 loses powerLevels[weapon] when
                    // levelHalf and weapon are 1 and 2, or 0 and 1; the compound byte
                    // subtraction narrows, so the value can go below 0.
                    if (levelHalf == 1 &&
                            weapon == 2) {
                        objectRecords[objectOffset + 1] -= powerLevels[weapon];
                        objectRecords[objectOffset + 3] |= 0x10;
                    }
                    if (levelHalf == 0 &&
                            weapon == 1) {
                        objectRecords[objectOffset + 1] -= powerLevels[weapon];
                        objectRecords[objectOffset + 3] |= 0x10;
                    }
                }
                
                // Any hit returns 1, except a type 196615 object whose byte 0 is 0, which returns
                // 0 as a miss does.
                if (itemTypes[activeIndices[objectIndex]] == 196615 && objectRecords[objectOffset + 0] == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
        
        return 0;
    }
    
    /**
     * While byte 7 is positive it is lowered and flag 0x10 is set; at exactly 0 only the flag is
     * set, and a negative value is left as it is.
     */
    public void reduceHealth(int h) {
        if (objectRecords[objectOffset + 7] > 0) {
            objectRecords[objectOffset + 7] -= h;
            objectRecords[objectOffset + 3] |= 0x10;
        } else if (objectRecords[objectOffset + 7] == 0) {
            objectRecords[objectOffset + 3] |= 0x10;
        }
    }
    
    /**
     * Byte 1 is lowered, and the object flagged, only while byte 1 is positive.
     */
    public void reduceStamina(int s) {
        if (objectRecords[objectOffset + 1] > 0) {
            objectRecords[objectOffset + 1] -= s;
            objectRecords[objectOffset + 3] |= 0x10;
        }
    }

    // Tests a box of the given size against one object's hit box and returns a collision code
    public byte checkObjectCollision(int x, int y, byte width, byte height, byte objectId, byte frame) {
        // The box spans x to x + width across and y - height to y down, so y is its bottom edge.
        // Type 196608 ignores the object's offsets. deltaY is how far the bottom lies below the
        // object's top, cast to a byte. An object with flag 0x40 reports only code 14, and only
        // when the boxes overlap across and the object's top or bottom edge falls strictly inside
        // the box's height.
        objectOffset = objectId << 3;
        if (itemTypes[objectId] == 196608) {
            objLeft = objectBaseX[objectId];
            objTop = objectBaseY[objectId];
        } else {
            objLeft = objectBaseX[objectId] + spriteOffsetX[objectId];
            objTop = objectBaseY[objectId] + spriteOffsetY[objectId];
        }
        objLeft += hitBoxes[(frame << 2) + 0];
        objTop += hitBoxes[(frame << 2) + 1];
        deltaY = (byte) (y - objTop);
        if ((objectRecords[objectOffset + 3] & 0x40) != 0) {
            // The boxes overlap across when the box's left or right edge lies inside the hit box,
            // or when the box spans the hit box.
            if (x >= objLeft && x <= objLeft + hitBoxes[(frame << 2) + 2]
                    || x + width >= objLeft && x + width <= objLeft + hitBoxes[(frame << 2) + 2]
                    || x < objLeft && x + width >= objLeft + hitBoxes[(frame << 2) + 2]) {
                if (itemTypes[objectId] == 196609) {
                    if (objTop < y && objTop > y - height
                            || objTop + hitBoxes[(frame << 2) + 3] < y && objTop + hitBoxes[(frame << 2) + 3] > y - height) {
                        return 14;
                    }
                } else if (objTop < y && objTop > y - height
                        || objTop + hitBoxes[(frame << 2) + 3] < y && objTop + hitBoxes[(frame << 2) + 3] > y - height) {
                    return 14;
                }
            }
        } else if (x >= objLeft && x <= objLeft + hitBoxes[(frame << 2) + 2]
                || x + width >= objLeft && x + width <= objLeft + hitBoxes[(frame << 2) + 2]
                || x < objLeft && x + width >= objLeft + hitBoxes[(frame << 2) + 2]) {
            landFlag = 0;
            // Type 196608 also counts as a landing when the bottom is 0 to 3 pixels below its top.
            // Otherwise a landing needs the bottom at most speedY below the top and no more
            // than 5 above it; with speedY 4, a y of objTop + 3 gives deltaY 3 and lands.
            if (itemTypes[objectId] == 196608 && deltaY <= 3 && deltaY >= 0) {
                landFlag = 1;
            }
            // landing on top of the object
            if (deltaY <= speedY && deltaY > -6 || landFlag == 1) {
                // Types 65551 and 65564 return before the center test; the others need centerX, 2
                // left of playerPos[0], or the point half a width right of it, to lie within the
                // hit box.
                int centerX = playerPos[0] - 2;
                if (itemTypes[objectId] == 65551) {
                    playerPos[1] = objTop;
                    speedY = 0;
                    return 18;
                }
                if (itemTypes[objectId] == 65564) {
                    return 20;
                }
                if (centerX + (width >> 1) >= objLeft && centerX + (width >> 1) <= objLeft + hitBoxes[(frame << 2) + 2]
                        || centerX < objLeft && centerX + (width >> 1) >= objLeft + hitBoxes[(frame << 2) + 2]
                        || centerX >= objLeft && centerX <= objLeft + hitBoxes[(frame << 2) + 2]
                        || centerX >= objLeft && centerX + (width >> 1) <= objLeft + hitBoxes[(frame << 2) + 2]) {
                    if (itemTypes[objectId] == 65548 || itemTypes[objectId] == 65549 || itemTypes[objectId] == 65550
                            || itemTypes[objectId] == 131072 || itemTypes[objectId] == 196608) {
                        // Landing on type 196608 moves its y offset down 4 once, sets byte 7 to 1
                        // and snaps the player's bottom to the object's top with speedY 0.
                        if (itemTypes[objectId] == 196608) {
                            if (spriteOffsetY[objectId] == 0) {
                                spriteOffsetY[objectId] += 4;
                            }
                            objectRecords[objectOffset + 7] = 1;
                            playerPos[1] = objTop;
                            speedY = 0;
                        }
                        if (itemTypes[objectId] == 131072 && tokenCount > 0) {
                            return 19;
                        }
                        return 1;
                    }
                    if (itemTypes[objectId] == 196615) {
                        if (objectRecords[objectOffset + 0] != 0) {
                            return edgeCode(centerX);
                        }
                        return 0;
                    }
                    if (itemTypes[objectId] == 262144) {
                        return 16;
                    }
                    if ((objectRecords[objectOffset + 3] & 8) != 0) {
                        return edgeCode(centerX);
                    }
                }
            } else if ((objTop < y || objTop < y - height)
                    && (objTop + hitBoxes[(frame << 2) + 3] > y || objTop + hitBoxes[(frame << 2) + 3] > y - height)) {
                // side contact
                if (itemTypes[objectId] == 65548 || itemTypes[objectId] == 65549 || itemTypes[objectId] == 65550
                        || itemTypes[objectId] == 131072) {
                    if (itemTypes[objectId] == 131072 && tokenCount > 0) {
                        return 19;
                    }
                    // A box that starts left of the object is pushed out on the left with code 13
                    // and returns 9; otherwise it is pushed out on the right with code 12 and
                    // returns 10.
                    if (x < objLeft) {
                        return (byte) pushPlayerAside(13, frame);
                    }
                    return (byte) pushPlayerAside(12, frame);
                }
                if (itemTypes[objectId] == 65551) {
                    playerPos[1] = objTop;
                    speedY = 0;
                    return 18;
                }
                if (itemTypes[objectId] == 65564) {
                    return 20;
                }
                if (itemTypes[objectId] == 196615) {
                    if (objectRecords[objectOffset + 0] != 0) {
                        return edgeCode(x);
                    }
                    return 0;
                }
                if (itemTypes[objectId] == 262144) {
                    return 16;
                }
                if ((objectRecords[objectOffset + 3] & 8) != 0) {
                    return edgeCode(x);
                }
            }
        }
        return 0;
    }

    // Moves the player just outside the object's hit box on the given side
    public int pushPlayerAside(int side, int frame) {
        // Needs objLeft from checkObjectCollision, and the 5-pixel gap puts the player clear of
        // the hit box. With objLeft 100 and width 16, side 12 puts x at 121 and returns 10; any
        // other side puts x at 95 and returns 9.
        if (side == 12) {
            playerPos[0] = objLeft + hitBoxes[(frame << 2) + 2] + 5;
            return 10;
        }
        playerPos[0] = objLeft - 5;
        return 9;
    }

    /*
     * Holds the state of a side-scrolling platform game as public fields on a GameCanvas, and steps
     * the player one tick at a time. updatePlayer applies the hurt and recovery timers, gravity and
     * map-cell probes, then sets groundType and stops the fall on landing. handleObject reads the
     * cell code in one slot of the shared contacts array and applies the matching pickup, key, sign,
     * grab, release or damage effect. Both methods change playerFlags, health, lives and the
     * state/nextSceneId pair, which are always set together.
     */
	public int mode;
	public int[] lookupTable;
  /**
   * Raised by stage-6 containers and never past 4.
   */
    /**
     * Value that armor is refilled to when a bullet hit costs a life in checkCollisions.
     */
	public byte maxHealth;
  /**
   * Added with speedY to the player's y to give the start of the downward scan for stage-3
   * shots.
   */
	public byte gravity;
	public byte maxFallSpeed;
	/**
	 * Starts at -1 and rises once per falling tick, so the falling flag 0x10 is set on the fourth
	 * tick in the air.
	 */
    /**
     * -1 is the value restored whenever the falling animation flag 0x10 is cleared.
     */
	public byte airFrame = -1;
	public byte jumpStep = 0;
	public byte playerHitFlag;
	public int objectType;
  /**
   * Hit boxes outlive the effect only while this is 18 or 19.
   */
	public byte playerState;
	public byte groundType;
	public int landingY;
	public byte floorCell;
	public byte goalItemsLeft;
	public byte weaponsOwned;
    /**
     * Besides normal frame numbers, a negative value marks the first tick of a ranged attack, when
     * drawPlayer positions the shot and then snaps the value to 0.
     */
	public byte animFrame;
	public byte gameOver;
  /**
   * Set from byte 7 of the record checkStoryTriggers acts on.
   */
	public byte messageKind;
  /**
   * Raised by stage-10 containers and never past 9.
   */
    /**
     * Decremented on a bullet hit once armor is zero; going below zero clears playerFlags bit
     * 0x20.
     */
	public byte lives;
	public byte health;
	public byte airFrames;
	public byte stage;
	public byte hurtTimer;
    /**
     * Bit mask tested with record byte 5 of type 65558 objects; a set bit keeps that object hidden
     * when the level starts.
     */
	public byte collectedFlags;
    /**
     * When it equals 10 during an unpaused play frame, the level restarts and the value becomes
     * -1, so the restart runs once.
     */
	public byte levelEndPending;
  /**
   * Base index into savedBits; opened-container bits go to savedBitsRow + 4, + 5 and + 7.
   */
    /**
     * Offset into savedBits: 16 shorts per level (level - 1), plus 8 more for the second object
     * range.
     */
	public byte savedBitsRow;
    /**
     * Upper bound for `level` in the level select scene; the right arrow is drawn only while
     * the level is below it.
     */
	public byte unlockedLevels;
	public byte levelComplete;
  /**
   * Per-slot counter that wraps at 25; each wrap raises the matching powerLevels slot.
   */
	public byte[] powerPoints;
  /**
   * Shared loop counter: the effect reset, the entity loop, checkStoryTriggers and damageSprite all use it,
   * so calling checkStoryTriggers while the entity loop runs would move the loop.
   */
    /**
     * Shared loop counter: every loop below overwrites it, and checkCollisions passes it to
     * handleObject.
     */
    /**
     * Shared loop counter for drawHud, drawSprites and drawForegroundSprites.
     */
	public int loopIndex;
	public int contactY;
	public int previousY;
	public int carriedFlagIndex;
	/**
	 * Cell codes: index 0 is the floor probe, 1 and 2 are side probes, and 3 and 4 are reset to 0
	 * at the start of each airborne or ground step.
	 */
    /**
     * Slots 1 and 2 hold the cells probed left and right by resolveHorizontal; slots 3 and 4 hold
     * the two object-test results of checkCollisions.
     */
    /**
     * Index 0 is the tile under the player, index 1 blocks leftward steps when 8, index 2 blocks
     * rightward steps when 8, and indexes 3 and 4 block right on 9 and left on 10.
     */
	public byte[] contacts;
	/**
	 * Indexed from savedBitsRow, using offsets 0 to 2 and 6 to 7 below.
	 */
    /**
     * Saved bit rows consulted by loadResources; nothing here allocates it, so it must be filled
     * before loadResources runs.
     */
    /**
     * Holds 12 groups of eight values. A save slot stores indices 0-2 and 4-7 of each group and
     * never index 3.
     */
	public short[] savedBits;
  /**
   * Must be 1 for checkStoryTriggers's first test and 2 for its second.
   */
    /**
     * level starts at LEVEL_2 (2); loadLevelHalf indexes startTable with level - 1, so
     * it must stay at 1 or more.
     */
    /**
     * Picks the level's data files, theme, sprites and start table row while loading. Level select
     * keeps it within 1..`unlockedLevels` and raises 0 to 1.
     */
	public byte level = 2;
    /**
     * Scene requested by the current scene. Any difference from `sceneId` starts the leave
     * phase, which copies it across.
     */
	public int nextSceneId = 1;
  /**
   * Set together with nextSceneId, to 28 by checkStoryTriggers and to 25 at the staged entity's end.
   */
    /**
     * The attack and falling animations only advance on ticks where this is 0.
     */
    /**
     * Current scene id. 0 runs gameplay, any other value runs the menu scene with that number.
     */
	public int sceneId = 1;

	// Reacts to the player touching an object, depending on the contact cell type.
	public void handleObject(int objectIndex, int contactSlot)
	{
		// The type comes from loopIndex's slot, but the byte record comes from objectIndex;
		// slot 3 gives objectOffset 24.
		objectType = itemTypes[activeIndices[loopIndex]];
		objectOffset = activeIndices[objectIndex] << 3;
		// Cell 14 is a collectable; after any of the effects below the slot is set back to 0.
		if (contacts[contactSlot] == 14)
		{
			if (objectType == 65536 || objectType == 65540 || objectType == 65544 || objectType == 65558 || objectType == 65556 || objectType == 65561 || objectType == 65563
					|| objectType == 65562)
			{
				byte kind = objectRecords[objectOffset + 1];
				// Power pickups count only while byte 7 of the record is 1.
				if (kind >= 1 && kind <= 4 && objectRecords[objectOffset + 7] == 1)
				{
					objectRecords[objectOffset + 5] = 0;
					objectRecords[objectOffset + 3] |= 1;
					powerPoints[kind - 1]++;
					// every 25 points raise the power level, up to 3
					if (powerPoints[kind - 1] >= 25)
					{
						// Extra points carry over: 27 points leave 2. The 25 are taken off even
						// when the level is already 3.
						powerPoints[kind - 1] -= 25;
						if (powerLevels[kind - 1] < 3)
						{
							powerLevels[kind - 1]++;
						}
					}
					if (objectType == 65536)
					{
						// Byte 4 selects the bit, so a value of 5 sets bit 5 (32) in this level's
						// flag word.
						savedBits[savedBitsRow + 2] |= 1 << objectRecords[objectOffset + 4];
					}
					if (objectType == 65540)
					{
						savedBits[savedBitsRow + 1] |= 1 << objectRecords[objectOffset + 4];
					}
					if (objectType == 65544)
					{
						savedBits[savedBitsRow + 0] |= 1 << objectRecords[objectOffset + 4];
					}
				}
				else if (kind == 5 && objectRecords[objectOffset + 7] == 1)
				{
					objectRecords[objectOffset + 5] = 0;
					objectRecords[objectOffset + 3] |= 1;
					tokenCount++;
					savedBits[savedBitsRow + 7] |= 1 << objectRecords[objectOffset + 4];
				}
				else if (kind == 6 && objectRecords[objectOffset + 7] == 1)
				{
					if (maxHealth < 4)
					{
						maxHealth++;
					}
					objectRecords[objectOffset + 3] |= 1;
					// Here byte 5 gives the bit index and is not cleared.
					collectedFlags |= 1 << objectRecords[objectOffset + 5];
				}
				else if (kind >= 7 && kind <= 10 && objectRecords[objectOffset + 7] == 1)
				{
					byte powerIndex = (byte) (kind - 7);
					// Kinds 7 to 10 map to power indexes 0 to 3. Each pickup adds 5 points and
					// raises the level once the total reaches 25, while it is below 3, without
					// taking the points off.
					powerPoints[powerIndex] += 5;
					if (powerPoints[powerIndex] >= 25 && powerLevels[powerIndex] < 3)
					{
						powerLevels[powerIndex]++;
					}
				}
			}
			if (objectType == 327682 || objectType == 327681)
			{
				if (objectType == 327682)
				{
					weapon = 2;
				}
				else
				{
					weapon = 1;
				}
				objectRecords[objectOffset + 5] = 0;
				objectRecords[objectOffset + 3] |= 1;
				weaponsOwned++;
			}
			if (objectType == 196609)
			{
				objectRecords[objectOffset + 5] = 0;
				objectRecords[objectOffset + 3] |= 1;
				goalItemsLeft--;
				// The last item ends the level: state 28 and one more unlocked level, up to 7.
				if (goalItemsLeft == 0)
				{
					messageKind = 18;
					sceneId = 28;
					nextSceneId = 28;
					if (unlockedLevels < 7)
					{
						unlockedLevels++;
					}
					levelComplete = 1;
				}
				savedBits[savedBitsRow + 6] |= 1 << objectRecords[objectOffset + 4];
			}
			if (objectType == 65559)
			{
				// A heart is used up only when it heals, so at full health it stays in place.
				if (health < maxHealth)
				{
					health++;
					objectRecords[objectOffset + 3] |= 1;
				}
				if (health > maxHealth)
				{
					health = maxHealth;
				}
			}
			contacts[contactSlot] = 0;
		}
		else if (contacts[contactSlot] == 20)
		{
			levelEndPending = 10;
			// Sign cell: state 25 if the level is done or items remain, state 23 if all items are
			// taken and it is not yet marked complete.
			if (levelComplete == 1 || goalItemsLeft > 0)
			{
				sceneId = 25;
				nextSceneId = 25;
			}
			if (levelComplete == 0 && goalItemsLeft == 0)
			{
				sceneId = 23;
				nextSceneId = 23;
			}
		}
		else if (contacts[contactSlot] == 19)
		{
			tokenCount--;
			objectRecords[objectOffset + 3] |= 1;
			contacts[contactSlot] = 0;
			savedBits[savedBitsRow + 6] |= 1 << objectRecords[objectOffset + 4];
		}
		else if (contacts[contactSlot] == 18)
		{
			// Grabbing marks the object carried and remembers where its flag is, then turns the
			// slot into a solid cell (1).
			objectRecords[objectOffset + 7] = 1;
			carriedFlagIndex = objectOffset + 7;
			carrying = 1;
			contacts[contactSlot] = 1;
		}
		else if (contacts[contactSlot] != 16 && contacts[contactSlot] != 17)
		{
			// Any other cell releases a carried object of type 65551, or resets the state of a
			// carried type-196608 object.
			if (contacts[contactSlot] != 1)
			{
				if (objectType == 65551)
				{
					objectRecords[objectOffset + 7] = 0;
					carrying = 0;
				}
				if (objectType == 196608 && objectRecords[objectOffset + 7] == 1)
				{
					spriteOffsetY[activeIndices[loopIndex]] = 0;
					objectRecords[objectOffset + 7] = 0;
				}
			}
		}
		else if ((playerFlags & 0x40) == 0)
		{
			// harmful object: start the hurt state
			playerFlags |= 0x40;
			// Facing bit 8 picks hurt animation 8 or 7.
			if ((playerFlags & 8) != 0)
			{
				playerState = 8;
			}
			else
			{
				playerState = 7;
			}
			// With playerHitFlag set, the harmful cell stays solid (1) instead of being cleared.
			if (playerHitFlag == 0)
			{
				contacts[contactSlot] = 0;
			}
			else
			{
				contacts[contactSlot] = 1;
			}
			// Health is lost first; at 0 a life goes and health refills. When lives drop below 0,
			// flag 0x20 is cleared instead.
			if (health > 0)
			{
				health--;
			}
			else
			{
				lives--;
				if (lives >= 0)
				{
					health = maxHealth;
				}
				else
				{
					playerFlags &= ~0x20;
				}
			}
		}
	}

	// Per-frame player update: hurt timing, gravity and collision with the map.
	public void updatePlayer()
	{
		if (playerState != -1)
		{
			// Hurt phase lasts 5 ticks, pushing x back 6 per tick in world 7, then hands over to
			// the 10-tick recovery flag 0x80.
			if ((playerFlags & 0x40) != 0)
			{
				if (hurtTimer < 5)
				{
					hurtTimer++;
					if (level == 7 && playerHitFlag == 0)
					{
						if ((playerFlags & 8) != 0)
						{
							playerPos[0] -= 6;
						}
						else
						{
							playerPos[0] -= 6;
						}
					}
				}
				else
				{
					playerFlags &= ~0x40;
					playerFlags |= 0x80;
					hurtTimer = 0;
					if (playerHitFlag == 1)
					{
						playerHitFlag = 0;
					}
					// Game over when lives is below 0, or when it is 0 and health is negative.
					if (lives == 0 && health < 0 || lives < 0)
					{
						gameOver = 1;
						sceneId = 26;
						nextSceneId = 26;
					}
					if ((playerFlags & 1) != 0)
					{
						setJumpState();
					}
					else
					{
						setWalkState();
					}
				}
			}
			// Runs in the same call as the handover, so recovery counts from 1.
			if ((playerFlags & 0x80) != 0)
			{
				if (level == 7)
				{
					contacts[3] = 10;
				}
				if (hurtTimer < 10)
				{
					hurtTimer++;
				}
				else
				{
					playerFlags &= ~0x80;
					hurtTimer = 0;
				}
			}
			contacts[3] = 0;
			contacts[4] = 0;
			if ((playerFlags & 1) != 0)
			{
				checkCollisions();
				// Map probes run only with a 7-pixel margin: for mapWidth 176, x must be 8 to 165.
				if (playerPos[0] - 3 - 4 > 0 && playerPos[0] + 3 + 4 < mapWidth - 3)
				{
					contacts[0] = cellAt(playerPos[0], playerPos[1] + speedY + gravity);
					// && binds tighter, so cell 1 always snaps y to cellTop, but cell 8 only while
					// falling.
					if (contacts[0] == 1 || contacts[0] == 8 && speedY > 0)
					{
						playerPos[1] = cellTop;
					}
					if (contacts[0] == 8)
					{
						speedY = 1;
					}
					previousY = playerPos[1];
					landingY = cellTop;
					if (playerPos[1] - previousY > 4)
					{
						playerPos[1] = previousY + 4;
					}
					resolveHorizontal();
				}
				else
				{
					contacts[0] = cellAt(playerPos[0], playerPos[1] + speedY);
					resolveHorizontal();
				}
				// Moves freely when clear below or rising; otherwise it steps exactly onto
				// landingY if that is within one speedY step.
				if (contacts[0] == 0 && (contacts[3] == 0 || contacts[3] == 9 || contacts[3] == 10) || speedY < 0)
				{
					playerPos[1] += speedY;
				}
				else if (landingY - playerPos[1] <= speedY && landingY - playerPos[1] > 0)
				{
					playerPos[1] += landingY - playerPos[1];
				}
				// Gravity is added after the move here. With speedY -6 and gravity 1, the next
				// tick moves by -5.
				speedY += gravity;
				if (speedY > maxFallSpeed)
				{
					speedY = maxFallSpeed;
				}
			}
			else
			{
				if (playerPos[0] - 3 - 4 > 0 && playerPos[0] + 3 + 4 < mapWidth - 3)
				{
					contacts[0] = cellAt(playerPos[0], playerPos[1] + speedY);
					if (contacts[0] == 1 || contacts[0] == 8 || (playerFlags & 0x800) != 0)
					{
						playerPos[1] = cellTop;
					}
					contactY = cellTop;
					// On a hit, probes one pixel higher and keeps the first result if that probe
					// is empty.
					byte firstCell = contacts[0];
					if (firstCell != 0)
					{
						contacts[0] = cellAt(playerPos[0], playerPos[1] + speedY - 1);
					}
					if (contacts[0] == 0)
					{
						contacts[0] = firstCell;
					}
					groundType = 2;
					resolveHorizontal();
					if (contacts[0] == 8)
					{
						// Cell 8 with a side probe also on cell 8 is dropped, so the player does
						// not stand on it.
						if (contacts[1] == 8 || contacts[2] == 8)
						{
							contacts[0] = 0;
						}
					}
					else if (contacts[0] == 0)
					{
						contacts[0] = firstCell;
					}
					if (contacts[0] == 2 && (playerFlags & 0x40) == 0 && (playerFlags & 0x80) == 0)
					{
						// standing on a harmful cell
						playerFlags |= 0x40;
						if ((playerFlags & 8) != 0)
						{
							playerState = 8;
						}
						else
						{
							playerState = 7;
						}
						animFrame = 0;
						if (health > 0)
						{
							health--;
						}
						else
						{
							lives--;
							if (lives >= 0)
							{
								health = maxHealth;
							}
						}
						// Sets the timer to 5, so the next tick skips the push-back and goes
						// straight to recovery.
						hurtTimer = 5;
					}
					checkCollisions();
				}
				else
				{
					contacts[0] = cellAt(playerPos[0], playerPos[1] + speedY);
					resolveHorizontal();
				}
				if (contacts[0] == 0 && (playerFlags & 0x800) == 0)
				{
					// On this path gravity is added before the move, and the speed is capped after
					// it.
					if (contacts[4] != 1 && (contacts[3] != 1 || contacts[3] == 10 || contacts[3] == 9))
					{
						speedY += gravity;
						playerPos[1] += speedY;
						if (speedY > maxFallSpeed)
						{
							speedY = maxFallSpeed;
						}
						airFrame++;
						if (airFrame > 2)
						{
							playerFlags |= 0x10;
						}
						if ((playerFlags & 0x400) == 0 && (playerFlags & 0x10) != 0)
						{
							if ((playerFlags & 8) != 0)
							{
								playerState = 2;
							}
							else
							{
								playerState = 3;
							}
							animFrame++;
							// The falling animation loops frames 3, 4, 5.
							if (animFrame > 5)
							{
								animFrame = 3;
							}
						}
					}
				}
				else if ((playerFlags & 0x10) != 0 && (playerFlags & 0x400) == 0)
				{
					animFrame = 2;
				}
			}
		}
		checkStoryTriggers(playerPos[0], playerPos[1] - 15);
		floorCell = contacts[0];
		// groundType is 0 in the air, 1 on the first tick of contact and 2 afterwards.
		if (floorCell != 1 && floorCell != 2 && floorCell != 8 && contacts[3] != 1 && contacts[4] != 1)
		{
			groundType = 0;
		}
		else
		{
			if (groundType == 0)
			{
				groundType = 1;
			}
			else
			{
				groundType = 2;
			}
			// landed: stop falling
			if (speedY > 0)
			{
				// Clears flag bits 1 and 4. On cell 8 the last fall step is still applied before
				// speedY is zeroed.
				playerFlags &= ~5;
				airFrames = 0;
				jumpStep = 0;
				if (floorCell == 8)
				{
					playerPos[1] += speedY;
				}
				speedY = 0;
			}
		}
	}

    /*
     * Runs one frame of world logic and resolves hits against collision records. updateEntities first
     * plays a short burst effect when either of two hit boxes strikes an object, then steps each
     * active entity through the behaviour its itemTypes code selects: animated pickups, containers
     * that reveal contents, patrollers with knockback, a timed hazard, and a staged entity with a
     * charge-and-fire cycle. Per-entity state sits in 8-byte objectRecords records that the loop unpacks
     * into shared scalar fields, changes, and writes back at the end of each step. damageSprite works
     * on those same fields and on loopIndex, so it only makes sense inside that loop. checkStoryTriggers tests
     * a point against the 8-byte triggerRecords records to advance storyProgress and set the next scene.
     */
  /**
   * Value at offset 6 of a triggerRecords record that makes checkStoryTriggers act on it; records with any
   * other value there are passed over.
   */
  private static final int TRIGGER_MODE = 14;
  public byte animPhase;
  /**
   * Index of the entity being stepped, used to index all per-entity arrays.
   */
  public int entityIndex;
  /**
   * Unpacked byte 3 of the current record, used as bits: bit 1 skips the entity, bit 4 marks a
   * pending hit, bit 5 blocks damageSprite and the staged walk, bit 6 is set when a container
   * yields its contents, and bit 0 is set by damageSprite, by risen pickups and at stage ends.
   */
  public byte recordFlags;
  /**
   * Unpacked byte 0: an animation counter whose range depends on the type.
   */
  public byte recordFrame;
  /**
   * Unpacked byte 1: picks a container's contents, and for other types whether a hit gives
   * knockback (nonzero) or damageSprite (zero).
   */
  public byte recordKind;
  /**
   * Unpacked byte 7: the four-state patrol machine (0 to 3), or the cycle counter of the timed
   * hazard.
   */
  public byte recordState;
  /**
   * Unpacked byte 5: frame counter for pickup animation, bobbing and knockback.
   */
  public byte recordTimer;
  /**
   * Unpacked byte 4: the bit number an opened container sets in savedBits, or a knockback counter
   * for types that bob with recordTimer.
   */
  public byte recordBit;

  // x and y offsets of the three hit-effect sprites
  public byte[] burstOffsetX;
  /**
   * Y offsets of the same three sprites; all three only decrease, so every sprite climbs upward as
   * it spreads.
   */
  public byte[] burstOffsetY;

  /**
   * Zero means no effect is running; 1 to 5 are drawing frames; 6 clears the hit boxes and returns
   * to zero.
   */
  public byte attackPhase;

  public byte hitCount;
  /**
   * Number of 8-byte records in triggerRecords that checkStoryTriggers scans.
   */
  public short triggerRecordCount;
  /**
   * A value of -1 marks an empty hit box; shotY is parallel.
   */
    /**
     * Coordinate slots paired with shotY; -1 in both marks a slot as empty.
     */
  public int[] shotX;
  public int[] shotY;

  /**
   * firstPath and endPath bound the search of the pathTable path table.
   */
    /**
     * Half-open range of path records in pathTable, set the same way as firstSprite and endIdx.
     */
  public int firstPath;
  public int endPath;
  /**
   * Advanced by checkStoryTriggers; below 8 the x-only test applies, from 8 to 10 the x-and-y test does.
   */
  public short storyProgress;
  /**
   * Path-table entry found for the current entity, also reused as the bullet slot index.
   */
  public int pathIndex;
  public int hitPointIndex;
  /**
   * Entity position taken at the start of its step; moves made later in the same frame do not
   * update spriteX or spriteY, so bound tests lag one step.
   */
  public int spriteX;
  public int spriteY;
  public int recordOffset;
  /**
   * Eight bytes per record: x at 0 and 1 and y at 2 and 3 (low byte first), width at 4, height at
   * 5, mode at 6, and at 7 a value where -1 means the record is used up.
   */
  public byte[] triggerRecords;
  /**
   * Path table of five shorts per entry: entity index at 0, left bound at 2, right bound at 4.
   */
    /**
     * Five shorts per path record; loadResources fills slots 0, 2 and 4 and leaves slots 1 and 3
     * at zero.
     */
  public short[] pathTable;
  /**
   * Entity whose base x the staged entity walks toward, one per entityStage.
   */
    /**
     * In level 7, indices of type 65551 objects: first-range ones in even slots and
     * second-range ones in odd slots. stageEntities does the same for type 262144.
     */
  public int[] stageCarryables;
  /**
   * Entity whose flag bit 0 is cleared when a stage ends, one per entityStage.
   */
  public int[] stageEntities;

  /**
   * Stage of the staged entity; stages 0 to 2 walk to a checkpoint, and from stage 3 on the final
   * phase runs after a hit.
   */
  public byte entityStage;
  public byte chargeActive;

  public byte chargeTimer;
  public byte poseTimer;

  /**
   * X of four shot slots, where -1 marks a free slot.
   */
    /**
     * Start x of each of four bullets, -1 when the slot is free; projectileTravel is added to it, and
     * all bullets share the row bulletRow.
     */
    /**
     * A value of -1 marks a free slot; drawHud frees a slot once its travel runs out.
     */
  public short[] bulletX;
  /**
   * One row shared by all shots, overwritten by each new one.
   */
  public int bulletRow;
    /**
     * Starts at 0 and drops by 3 each drawn frame, shifting the drawn x leftward.
     */
  public short[] projectileTravel;
  public byte gameCompleted;


  public int cameraTargetX = 64;
  public int cameraTargetY = 150;

  /**
   * Expects the hit boxes, the objectRecords records, the path table and the per-entity arrays to be
   * filled, and cameraX, cameraY, g and bufferGraphics to be set for drawing.
   */
  public void updateEntities()
  {

    // Only while no effect runs does a hit box get tested; the first one for which checkObjectHit
    // gives 1 starts the effect, and the break stops the second from being tested that frame.
    for (hitPointIndex = 0; hitPointIndex < 2; hitPointIndex++)
    {
      if (shotX[hitPointIndex] != -1) {
        if (attackPhase == 0)
            if (checkObjectHit(shotX[hitPointIndex], shotY[hitPointIndex]) == 1) {
                // Every particle restarts at the hit point.
                for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                    burstOffsetX[loopIndex] = 0;
                    burstOffsetY[loopIndex] = 0;
                }

                attackPhase = 1;
                break;
            }
      }
    }

    if (attackPhase > 0) {

      // the three hit-effect sprites spread away from the hit point
      if ((playerFlags & (1 << 3)) != 0)
      {
          // Offsets move before drawing, so after five frames particle 0 is 20 px across and 5 up,
          // particle 1 is 15 across and 10 up, and particle 2 is 25 across and 15 up.
          burstOffsetX[0] -= 4;
          burstOffsetY[0]--;
          burstOffsetX[1] -= 3;
          burstOffsetY[1] -= 2;
          burstOffsetX[2] -= 5;
          burstOffsetY[2] -= 3;

      } else
      {
          burstOffsetX[0] += 4;
          burstOffsetY[0]--;
          burstOffsetX[1] += 3;
          burstOffsetY[1] -= 2;
          burstOffsetX[2] += 5;
          burstOffsetY[2] -= 3;

      }

      if (attackPhase < 2)
      {
          // The burst cell is drawn on phase 1 only; it and the particles are always placed from
          // hit box 0.
          drawCell(shotX[0] - 8 - cameraX, shotY[0] - 4 - cameraY, 65555, screenGraphics, bufferGraphics);
      }
      if (attackPhase < 6)
      {
          drawCell(shotX[0] + burstOffsetX[0] - cameraX, shotY[0] + burstOffsetY[0] - cameraY, 65554, screenGraphics, bufferGraphics);
          drawCell(shotX[0] + burstOffsetX[1] - cameraX, shotY[0] + burstOffsetY[1] - cameraY, 65554, screenGraphics, bufferGraphics);
          drawCell(shotX[0] + burstOffsetX[2] - cameraX, shotY[0] + burstOffsetY[2] - cameraY, 65554, screenGraphics, bufferGraphics);

          // Phases 1 to 5 draw, so the particles show for five frames before the clearing frame.
          attackPhase++;
      } else {
          // Emptying both boxes lets the test at the top start a new effect on a later frame.
          shotX[0] = -1;
          shotY[0] = -1;

          shotX[1] = -1;
          shotY[1] = -1;

          attackPhase = 0;

      }

    } else if (playerState != 19 && playerState != 18) {
      // With no effect running, any playerState other than 18 or 19 empties both hit boxes each
      // frame.
      shotX[0] = -1;
      shotY[0] = -1;
      shotX[1] = -1;
      shotY[1] = -1;
    }


    for (loopIndex = 0; loopIndex < activeCount; loopIndex++)
    {

      // Entity 5 gives record offset 40.
      recordOffset = activeIndices[loopIndex] << 3;

      entityIndex = activeIndices[loopIndex];

      recordFlags = objectRecords[recordOffset + 3];
      recordFrame = objectRecords[recordOffset + 0];

      recordKind = objectRecords[recordOffset + 1];
      recordState = objectRecords[recordOffset + 7];
      recordTimer = objectRecords[recordOffset + 5];
      recordBit = objectRecords[recordOffset + 4];

      // For example, base x 100 and offset -8 give spriteX 92.
      spriteX = objectBaseX[entityIndex] + spriteOffsetX[entityIndex];
      spriteY = objectBaseY[entityIndex] + spriteOffsetY[entityIndex];


      // An entity with flag bit 1 is skipped entirely, including the write-back at the end.
      if ((recordFlags & (1 << 1)) == 0) {
        if (itemTypes[entityIndex] == 65536 || itemTypes[entityIndex] == 65540 || itemTypes[entityIndex] == 65544 || itemTypes[entityIndex] == 65556 || itemTypes[entityIndex] == 65558 || itemTypes[entityIndex] == 65561 || itemTypes[entityIndex] == 65563 || itemTypes[entityIndex] == 65562 || itemTypes[entityIndex] == 327702)
        {

          if (itemTypes[entityIndex] != 65556) {
            // 20 frames of recordTimer counting, then recordFrame steps 1, 2, 3 on the next three
            // frames, then both reset, giving a 24-frame cycle; 65556 holds still.
            if (recordTimer < 20) { recordTimer++; } else if (recordFrame < 3) {
              recordFrame++;
            } else {
              recordTimer = recordFrame = 0;
            }
          }

          // A revealed item, still carrying its nonzero recordKind, rises 4 px a frame; from
          // offset 0 it passes -20 on the sixth frame (-24) and gets flag bit 0.
          if (recordKind != 0 && recordState == 0) {
            spriteOffsetY[entityIndex] -= 4;
            if (spriteOffsetY[entityIndex] < -20) {
              recordFlags |= (1);
            }
          }
        }
        if (
                itemTypes[entityIndex] == 65548
                        || itemTypes[entityIndex] == 65549
                        || itemTypes[entityIndex] == 65550)
        {

          // A pending hit opens the container only when recordState is 0; the bit numbered by
          // recordBit records it in the savedBits word for its type.
          if ((recordFlags & (1 << 4)) != 0 && recordState == 0) {
            if (itemTypes[entityIndex] == 65548) {
              savedBits[savedBitsRow + 4] |= (1 << recordBit);
            }
            if (itemTypes[entityIndex] == 65549) {
              savedBits[savedBitsRow + 5] |= (1 << recordBit);
            }
            if (itemTypes[entityIndex] == 65550) {
              savedBits[savedBitsRow + 7] |= (1 << recordBit);
            }

            if (recordKind >= 1 && recordKind <= 4) {

              // Stages 1 to 4 map to codes 65536, 65540, 65544 and 65548, four apart.
              itemTypes[entityIndex] = 65536 + ((recordKind - 1) << 2);
              recordFlags |= (1 << 6);
              powerPoints[recordKind - 1]++;
              // Each opened container adds 1, so the 25th one wraps the counter and raises
              // powerLevels.
              if (powerPoints[recordKind - 1] >= 25) {
                powerPoints[recordKind - 1] -= 25;
                if (powerLevels[recordKind - 1] < 3) {
                    powerLevels[recordKind - 1]++;
                }
              }

            } else if (recordKind == 5)
            {
              itemTypes[entityIndex] = 65556;
              recordFlags |= (1 << 6);
              recordState = 0;
              // The type becomes 65556, which the pickup animation above leaves still.
              tokenCount++;

            } else if (recordKind == 6) {
              itemTypes[entityIndex] = 65558;
              recordFlags |= (1 << 6);
              if (maxHealth < 4) {
                  maxHealth++;
              }

              objectRecords[recordOffset + 3] |= 1;
              // The collectedFlags bit is chosen by record byte 5.
              collectedFlags |= (1 << objectRecords[recordOffset + 5]);
              recordState = 0;

            } else if (recordKind >= 7 && recordKind < 10) {
              itemTypes[entityIndex] = 65561 + (recordKind - 7);
              // These add 5, so five make a wrap; for example 23 + 5 = 28 wraps to 3 and raises
              // powerLevels.
              powerPoints[recordKind - 7] += 5;
              recordFlags |= (1 << 6);
              if (powerPoints[recordKind - 7] >= 25) {
                powerPoints[recordKind - 7] -= 25;
                if (powerLevels[recordKind - 7] < 3) {
                    powerLevels[recordKind - 7]++;
                }
              }
            } else if (recordKind == 10)
            {
              itemTypes[entityIndex] = 327702;
              recordFlags |= (1 << 6);

              if (lives < 9) {
                  lives++;
              }

              objectRecords[recordOffset + 3] |= 1;
              recordState = 0;

            } else {
              // Any other recordKind sets bit 0 and drops the pending hit.
              recordFlags |= (1 << 0);
              recordFlags &= ~(1 << 4);
            }


          }
          if ((recordFlags & (1 << 4)) != 0 && recordState != 0) {
            // A hit that arrives while recordState is nonzero is dropped.
            recordFlags &= ~(1 << 4);
          }


        }

        if (itemTypes[entityIndex] == 65559) {
          // Toggles recordFrame between 0 and 1 every frame.
          if (recordFrame == 0) { recordFrame++; } else {
            recordFrame = 0;
          }
        }

        if (itemTypes[entityIndex] == 65564) {
            // The offset cycles 0, 1, 2, 3, 4, 0 over five frames.
            spriteOffsetX[entityIndex]++;
            if (spriteOffsetX[entityIndex] > 4) {
                spriteOffsetX[entityIndex] = 0;
            }
        }

        // Patroller family: the 131072 codes and the 196608 codes keep to their own pair as they
        // turn.
        if (itemTypes[entityIndex] == 131072 + 1 || itemTypes[entityIndex] == 131072 + 3
                || itemTypes[entityIndex] == 196608 + 3 || itemTypes[entityIndex] == 196608 + 5) {

          // find this entity's patrol range; its bounds are at offsets 2 and 4
          for (pathIndex = firstPath; pathIndex < endPath; pathIndex++) {
            if (entityIndex == pathTable[pathIndex * 5 + 0])
              break;
          }

          // With no matching entry the entity uses entry 0's bounds; entries before firstPath are
          // never searched.
          if (pathIndex == endPath) {
            pathIndex = 0;
          }
            if ((recordFlags & (1 << 4)) != 0)
                  {
                      if (recordKind > 0)
                          {
                              // Knockback lasts three frames, with recordTimer counting 1 to 3;
                              // each frame moves 4 px away from the player, so 12 px in all, and
                              // on the fourth frame the count resets and the pending hit clears.
                              recordFrame ^= 1;
                              recordTimer++;
                              if (recordTimer < 4) {
                                  if (playerPos[0] - spriteX > 0)
                                  {
                                      spriteOffsetX[entityIndex] -= 4;

                                      // Steps back 4 px at a time until x - 7 is inside the bound;
                                      // with left bound 100 and x - 7 at 96, one step gives 100
                                      // and stops.
                                      while (objectBaseX[entityIndex] + spriteOffsetX[entityIndex] - 7 < pathTable[pathIndex * 5 + 2])
                                          spriteOffsetX[entityIndex] += 4;
                                  } else
                                  {
                                      spriteOffsetX[entityIndex] += 4;

                                      while (objectBaseX[entityIndex] + spriteOffsetX[entityIndex] - 7 > pathTable[pathIndex * 5 + 4])
                                          spriteOffsetX[entityIndex] -= 4;
                                  }
                              } else {
                                  recordTimer = 0;
                                  recordFlags &= ~(1 << 4);

                              }
                          }
                      else
                          {
                              // With recordKind 0 a hit pushes the base x back 11 px once, through
                              // damageSprite.
                              damageSprite(11, 0);
                          }
                  } else
                  {

                      recordFrame ^= 1;


                      // States: 0 waits a frame, 1 walks left 2 px a frame, 2 waits a frame, 3
                      // walks right, and then the cycle repeats.
                      if (recordState == 0)
                          {
                              recordState++;
                          } else if (recordState == 1)
                          {
                              if (itemTypes[entityIndex] != 196608 + 5 && itemTypes[entityIndex] != 196608 + 3)
                                  itemTypes[entityIndex] = 131072 + 1;
                              else
                                  itemTypes[entityIndex] = 196608 + 3;

                              // The test uses spriteX from before this frame's step, so with left
                              // bound 100 the entity goes 101 to 99, then turns on the next frame.
                              if (spriteX < pathTable[pathIndex * 5 + 2])
                                  recordState = 2;
                              else
                                  spriteOffsetX[entityIndex] -= 2;
                          } else if (recordState == 2)
                          {
                              recordState++;
                          } else if (recordState == 3)
                          {
                              if (itemTypes[entityIndex] != 196608 + 5 && itemTypes[entityIndex] != 196608 + 3)
                                  itemTypes[entityIndex] = 131072 + 3;
                              else
                                  itemTypes[entityIndex] = 196608 + 5;

                              if (spriteX > pathTable[pathIndex * 5 + 4])
                                  recordState = 0;
                              else
                                  spriteOffsetX[entityIndex] += 2;
                          }

                  }
        }

        // Timed hazard: recordState counts frames and recordFrame opens from 0 to 3 and closes again.
        if (itemTypes[entityIndex] == 196608 + 7) {
            if ((recordFlags & (1 << 4)) != 0) {
                if (recordFrame > 0)
                {
                    // A hit while open subtracts 15; a result under 30 jumps to -60, so from 40 it
                    // drops to 25, then -60, and needs 90 frames to reach 30 again; recordFrame
                    // falls by one but not below 1.
                    recordState -= 15;
                    if (recordState < 30)
                        recordState = -60;

                    if (recordFrame - 1 > 0)
                        recordFrame--;
                }
                recordFlags &= ~(1 << 4);
            } else
            {

                // Under 30 it stays shut, from 30 to 59 recordFrame climbs to 3, and from 60 it
                // closes one step a frame; once shut, recordState resets to 0 and becomes 1 this
                // frame.
                if (recordState < 30)
                {

                    recordFrame = 0;
                }

                else if (recordState >= 30 && recordState < 60)
                {
                    if (recordFrame < 3)
                        recordFrame++;

                } else
                {
                    if (recordFrame > 0)
                        recordFrame--;
                    else
                        recordState = 0;
                }

                recordState++;
            }

        }


        // Second patroller family: the same state machine, plus a cell check on knockback and a 1
        // px wobble.
        if (itemTypes[entityIndex] == 131072 + 5 || itemTypes[entityIndex] == 131072 + 7)
        {

          for (pathIndex = firstPath; pathIndex < endPath; pathIndex++) {
            if (entityIndex == pathTable[pathIndex * 5 + 0])
              break;
          }

          if (pathIndex == endPath) {
            pathIndex = 0;
          }

            if ((recordFlags & (1 << 4)) != 0)
                {
                    if (recordKind > 0)
                        {
                            recordFrame ^= 1;
                            recordTimer++;
                            if (recordTimer < 4) {
                                if (playerPos[0] - spriteX > 0)
                                {
                                    // Knockback here is 8 px; a landing spot whose cell reads 8 is
                                    // undone in 8 px steps before the bound clamp runs.
                                    spriteOffsetX[entityIndex] -= 8;
                                    while (cellAt(objectBaseX[entityIndex] + spriteOffsetX[entityIndex] - 7, objectBaseY[entityIndex]) == 8)
                                        spriteOffsetX[entityIndex] += 8;

                                    while (objectBaseX[entityIndex] + spriteOffsetX[entityIndex] - 7 < pathTable[pathIndex * 5 + 2])
                                        spriteOffsetX[entityIndex] += 4;
                                } else
                                {
                                    spriteOffsetX[entityIndex] += 8;
                                    while (cellAt(objectBaseX[entityIndex] + spriteOffsetX[entityIndex] + 7, objectBaseY[entityIndex]) == 8)
                                        spriteOffsetX[entityIndex] -= 8;


                                    while (objectBaseX[entityIndex] + spriteOffsetX[entityIndex] - 7 > pathTable[pathIndex * 5 + 4])
                                        spriteOffsetX[entityIndex] -= 4;
                                }

                            } else
                            {
                                recordTimer = 0;
                                recordFlags &= ~(1 << 4);

                            }
                        } else
                        {
                            // With recordKind 0 a hit pushes the base x back 7 px once.
                            damageSprite(7, 0);
                        }
                } else
                {
                    recordFrame ^= 1;


                    // recordFrame has just toggled, so y alternates -1 and +1 and the net drift is
                    // zero.
                    if ((recordFrame & 1) != 0)
                        spriteOffsetY[entityIndex]--;
                    else
                        spriteOffsetY[entityIndex]++;


                    if (recordState == 0)
                        {

                            recordState++;
                        } else if (recordState == 1)
                        {
                            itemTypes[entityIndex] = 131072 + 5;

                            if (spriteX < pathTable[pathIndex * 5 + 2])
                                recordState = 2;
                            else
                                spriteOffsetX[entityIndex] -= 2;
                        } else if (recordState == 2)
                        {
                            recordState++;
                        } else if (recordState == 3)
                        {
                            itemTypes[entityIndex] = 131072 + 7;

                            if (spriteX > pathTable[pathIndex * 5 + 4])
                                recordState = 0;
                            else
                                spriteOffsetX[entityIndex] += 2;
                        }


                }
        }

        // Third patroller family; bobbing uses recordTimer, so knockback counts in recordBit.
        if (itemTypes[entityIndex] == 196608 + 11 || itemTypes[entityIndex] == 196608 + 12)
        {
            if ((recordFlags & (1 << 4)) == 0)
                {


                    for (pathIndex = firstPath; pathIndex < endPath; pathIndex++) {
                        if (entityIndex == pathTable[pathIndex * 5 + 0])
                            break;
                    }

                    if (pathIndex == endPath) {
                        pathIndex = 0;
                    }


                    // bob up and down over an 8-step cycle
                    if (recordTimer >= 0 && recordTimer < 4)
                        spriteOffsetY[entityIndex]--;
                    else if (recordTimer < 8)
                        spriteOffsetY[entityIndex]++;
                    else
                        recordTimer = -1;

                    if (recordState == 0)
                        {

                            recordState++;
                        } else if (recordState == 1)
                        {
                            itemTypes[entityIndex] = 196608 + 11;

                            if (spriteX < pathTable[pathIndex * 5 + 2])
                                recordState = 2;
                            else
                                spriteOffsetX[entityIndex] -= 2;
                        } else if (recordState == 2)
                        {
                            recordState++;

                        } else if (recordState == 3)
                        {
                            itemTypes[entityIndex] = 196608 + 12;

                            if (spriteX > pathTable[pathIndex * 5 + 4])
                                recordState = 0;
                            else
                                spriteOffsetX[entityIndex] += 2;
                        }

                    recordTimer++;

                } else
                {
                    if (recordKind > 0)
                        {
                            // Three knockback frames of 8 px, checked only against cells reading 8
                            // and not clamped to the path bounds.
                            recordBit++;
                            if (recordBit < 4) {
                                if (playerPos[0] - spriteX > 0)
                                {
                                    spriteOffsetX[entityIndex] -= 8;
                                    // Being pushed left while coded 196619 sets state 3, so the
                                    // next patrol frame walks right; the other direction sets
                                    // state 1.
                                    if (itemTypes[entityIndex] == 196608 + 11)
                                        recordState = 3;
                                    while (cellAt(objectBaseX[entityIndex] + spriteOffsetX[entityIndex] - 8, objectBaseY[entityIndex]) == 8)
                                        spriteOffsetX[entityIndex] += 8;
                                } else
                                {
                                    spriteOffsetX[entityIndex] += 8;

                                    if (itemTypes[entityIndex] == 196608 + 12)
                                        recordState = 1;
                                    while (cellAt(objectBaseX[entityIndex] + spriteOffsetX[entityIndex] + 8, objectBaseY[entityIndex]) == 8)
                                        spriteOffsetX[entityIndex] -= 8;

                                }
                            } else {
                                recordBit = 0;
                                recordFlags &= ~(1 << 4);

                            }
                        } else
                        {
                            damageSprite(8, 0);
                        }
                }
        }

          // Staged entity: patrols and bobs until hit, then either takes knockback or, with
          // recordKind 0, walks stage by stage toward checkpoint entities and fires between
          // stages.
          if (itemTypes[entityIndex] == 262144)
          {


            for (pathIndex = firstPath; pathIndex < endPath; pathIndex++) {
              if (entityIndex == pathTable[pathIndex * 5 + 0])
                break;
            }

            if (pathIndex == endPath) {
              pathIndex = 0;
            }

              if ((recordFlags & (1 << 4)) != 0)
              {

                  if (recordKind > 0)
                  {


                      recordBit++;
                      // Three 8 px knockback frames hold pose 3, clamped with a 13 px margin, and
                      // then the pose and the pending hit clear.
                      if (recordBit < 4)
                      {
                          recordFrame = 3;
                          if (playerPos[0] - spriteX > 0)
                          {
                              spriteOffsetX[entityIndex] -= 8;
                              while (objectBaseX[entityIndex] + spriteOffsetX[entityIndex] - 13 < pathTable[pathIndex * 5 + 2])
                                  spriteOffsetX[entityIndex] += 4;
                          } else
                          {
                              spriteOffsetX[entityIndex] += 8;
                              while (objectBaseX[entityIndex] + spriteOffsetX[entityIndex] - 13 > pathTable[pathIndex * 5 + 4])
                                  spriteOffsetX[entityIndex] -= 4;
                          }
                      } else {
                          recordBit = 0;
                          recordFlags &= ~(1 << 4);
                          recordFrame = 0;
                      }
                  } else
                  {


                      // For stages 0 to 2, the first four frames after the hit hold pose 3, and
                      // then the walk below starts toggling frames.
                      if (entityStage < 3)
                      {
                          if (recordBit < 4)
                          {
                              recordFrame = 3;
                              recordBit++;
                              if (recordBit == 4)
                                  recordFrame = 0;
                          }
                      } else
                          recordBit++;
                      {
                          if ((recordFlags & (1 << 5)) == 0)
                          {
                              if (entityStage < 3)
                              {
                                  // Walks right 2 px a frame while the checkpoint's base x is
                                  // still ahead of spriteX - 13, keeping cameraTargetX and cameraTargetY on the
                                  // entity.
                                  if (objectBaseX[stageCarryables[entityStage]] - (spriteX - 13) > 0)
                                  {
                                      if (recordBit == 4)
                                      recordFrame ^= 1;
                                      spriteOffsetX[entityIndex] += 2;

                                      playerFlags &= ~(1 << 5);
                                      cameraTargetX = spriteX;
                                      cameraTargetY = spriteY;
                                  } else
                                  {
                                      cameraTargetX = spriteX;
                                      cameraTargetY = spriteY;
                                      // At the checkpoint recordFrame is raised to at least 2 and
                                      // then counts up by one a frame; starting from 3 it reaches
                                      // 6 in three frames.
                                      if (recordFrame < 2)
                                          recordFrame = 2;
                                      recordFrame++;


                                      if (recordFrame == 6)
                                      {
                                          // Stage end: this entity gets bit 0, hitBoxes returns
                                          // to its narrow values, entityStage advances, and the next
                                          // checkpoint entity and the stageEntities entity get bit 0
                                          // cleared.
                                          recordFlags |= (1 << 0);

                                          hitBoxes[(13 << 2) + 0] = -13;
                                          hitBoxes[(13 << 2) + 2] = 26;

                                          entityStage++;

                                          if (entityStage < 4)
                                              objectRecords[(stageCarryables[entityStage] << 3) + 3] &= ~1;
                                          objectRecords[(stageEntities[entityStage] << 3) + 3] &= ~1;
                                          playerFlags |= (1 << 5);
                                      }
                                  }
                              } else
                              {
                                  // From stage 3 on, the entity walks right 2 px a frame and
                                  // flickers recordFrame between 10 and 0 on frameState bit 0.
                                  spriteOffsetX[entityIndex] += 2;

                                  playerFlags &= ~(1 << 5);
                                  cameraTargetX = spriteX;
                                  cameraTargetY = spriteY;

                                  if (recordBit < 20)
                                  {
                                      if ((frameState & 1) != 0)

                                          recordFrame = 10;

                                      else
                                          recordFrame = 0;
                                  } else {
                                      // After 20 frames of the final walk the entity gets bit 0
                                      // and scene 25 is set.
                                      recordBit = 0;
                                      recordFlags |= (1);

                                      levelComplete = 1;

                                      gameCompleted = 1;
                                      levelEndPending = 10;
                                      nextSceneId = 25;
                                      sceneId = 25;
                                  }
                              }
                          }

                      }

                  }
              } else
              {
                  // The same 9-frame bob as the patrollers.
                  if (recordTimer >= 0 && recordTimer < 4)
                      spriteOffsetY[entityIndex]--;
                  else if (recordTimer < 8)
                      spriteOffsetY[entityIndex]++;
                  else
                      recordTimer = -1;

                  // Patrol runs at 1 px a frame and pauses while poseTimer counts down a firing
                  // pose.
                  if (poseTimer == 0)
                  {
                      recordFrame ^= 1;

                      if (recordState == 0)
                      {

                          recordState++;
                      } else if (recordState == 1)
                      {
                          itemTypes[entityIndex] = 0x00040000;

                          if (spriteX < pathTable[pathIndex * 5 + 2])
                              recordState = 2;
                          else
                              spriteOffsetX[entityIndex]--;
                      } else if (recordState == 2)
                      {
                          recordState++;
                      } else if (recordState == 3)
                      {

                          itemTypes[entityIndex] = 0x00040000;

                          if (spriteX > pathTable[pathIndex * 5 + 4])
                              recordState = 0;
                          else
                              spriteOffsetX[entityIndex]++;
                      }
                  }
                  // From stage 1 on, a charge starts whenever the previous one has ended and no
                  // pose is running.
                  if (entityStage == 1 || entityStage == 2 || entityStage == 3)
                  {
                      if (poseTimer == 0)
                          if (chargeActive == 0)
                          {


                              recordFrame = 2;
                              chargeActive = 1;
                              // Stage 2 holds the pose 10 frames with a 40-frame timer, stage 3
                              // holds 5 with 30, and stage 1 holds 5 with 20.
                              if (entityStage == 2)
                              {
                                  chargeTimer = 40;
                                  poseTimer = 10;
                              } else if (entityStage == 3)
                              {
                                  chargeTimer = 30;
                                  poseTimer = 5;
                              } else
                              {
                                  chargeTimer = 20;
                                  poseTimer = 5;
                              }


                              // While the pose lasts these two hitBoxes entries take the wide
                              // values; they return to -13 and 26 when poseTimer reaches zero or a
                              // stage ends.
                              hitBoxes[(13 << 2) + 0] = -43;
                              hitBoxes[(13 << 2) + 2] = 56;

                              if (entityStage == 2) {
                                  // Takes the first free slot of four; if all are busy no shot
                                  // spawns.
                                  for (pathIndex = 0; pathIndex < 4; pathIndex++) {
                                      if (bulletX[pathIndex] == -1) {

                                          bulletX[pathIndex] = (short) (objectBaseX[entityIndex] + spriteOffsetX[entityIndex] - 13 - 10);
                                          // The shot starts 23 px left of the entity, 17 px below
                                          // its base y.
                                          bulletRow = (short) (objectBaseY[entityIndex] + 17);
                                          projectileTravel[pathIndex] = 0;
                                          break;
                                      }
                                  }


                              }

                              if (entityStage == 3) {
                                  for (pathIndex = 0; pathIndex < 4; pathIndex++) {
                                      if (bulletX[pathIndex] == -1) {


                                          // scan downwards below the player for the first non-empty cell
                                          byte found = 0;
                                          int oy;
                                          // The loop adds 8 after the test, so oy ends one cell
                                          // past the hit; a hit at 120 leaves oy at 128 and the
                                          // row at 128 - 8 - 2 - 10 = 108.
                                          for (oy = playerPos[1] + speedY + gravity; found == 0; oy += 8)
                                          {
                                              found = cellAt(playerPos[0], oy);
                                          }

                                          bulletX[pathIndex] = (short) (objectBaseX[entityIndex] + spriteOffsetX[entityIndex] - 13 - 10);
                                          bulletRow = (short) oy - 8 - 2;
                                          bulletRow -= 10;
                                          projectileTravel[pathIndex] = 0;

                                          break;
                                      }
                                  }

                              }
                          }

                      // For stage 2 the start frame already counts down to 9 and 39, the timer
                      // reaches 0 on frame 40, frame 41 ends the charge, and frame 42 starts the
                      // next, so one shot goes out every 41 frames.
                      if (chargeActive == 1) {


                          if (poseTimer > 0)
                          {

                              poseTimer--;

                              if (poseTimer == 0)
                              {
                                  recordFrame = 0;

                                  hitBoxes[(13 << 2) + 0] = -13;
                                  hitBoxes[(13 << 2) + 2] = 26;
                              }
                          }
                          else
                              recordFrame = 0;
                          if (chargeTimer > 0)
                              chargeTimer--;
                          else
                              chargeActive = 0;
                      }

                  }
                  recordTimer++;
              }
          }


        // The changed fields go back into the record so they carry over to the next frame,
        // including changes damageSprite made.
        objectRecords[recordOffset + 3] = recordFlags;

        objectRecords[recordOffset + 0] = recordFrame;

        objectRecords[recordOffset + 1] = recordKind;
        objectRecords[recordOffset + 7] = recordState;
        objectRecords[recordOffset + 5] = recordTimer;
        objectRecords[recordOffset + 4] = recordBit;

      }
    }



  }

  // pushes the current entity back once; bit 0x20 blocks further pushes until cleared
  public void damageSprite(int dx, int dy)
  {

    if ((recordFlags & (1 << 5)) == 0)
    {
      // Reads activeIndices[loopIndex], so it acts on the entity the loop in updateEntities is
      // stepping; a base x of 100 hit with dx 11 becomes 89.
      objectBaseX[activeIndices[loopIndex]] -= dx;
      objectBaseY[activeIndices[loopIndex]] -= dy;
      // Bit 0 is set here; bit 5 keeps the push from repeating until something clears it.
      recordFlags |= (1);
      recordFlags |= (1 << 5);
      recordFrame = 0;
    }

  }

  /**
   * Checks point (x, y) against every live record; several records can be used up in one call
   * unless the early return fires.
   */
  public void checkStoryTriggers(int x, int y)
  {


    for (loopIndex = 0; loopIndex < triggerRecordCount; loopIndex += 1)
    {
      recordOffset = (loopIndex * 8);
      // Bytes 0 and 1 form x, low byte first with the high byte shifted by 8, and bytes 2 and 3
      // form y the same way.
      spriteX = toUnsigned(triggerRecords[recordOffset + 0]);
      spriteX += toUnsigned(triggerRecords[recordOffset + 1]) << 8;

      spriteY = toUnsigned(triggerRecords[recordOffset + 2]);
      spriteY += toUnsigned(triggerRecords[recordOffset + 3]) << 8;


      // A record whose byte 7 is -1 is already used up and is skipped.
      if (triggerRecords[recordOffset + 7] != -1) {
        if (isNearView(spriteX) != 0)
        {
          // x must lie strictly between the record's left edge and left edge plus width; both
          // edges miss.
          if (x > spriteX && x < spriteX + triggerRecords[recordOffset + 4]) {
            // First test: level 1, storyProgress under 8, and ringGrowing and ringShrinking both 0.
            if (level == 1 && storyProgress < 8 &&
                    ringGrowing == 0 && ringShrinking == 0)
            {
              if (triggerRecords[recordOffset + 6] == TRIGGER_MODE) {
                messageKind = triggerRecords[recordOffset + 7];
                // levelHalf 0 accepts up to four hits, counting each; levelHalf 1 accepts one when
                // weaponsOwned is 1, or when weaponsOwned is 0 and exactly four hits were counted.
                if (levelHalf == 0 && hitCount < 4 ||
                        weaponsOwned == 0 && levelHalf == 1 && hitCount == 4 ||
                        weaponsOwned == 1 && levelHalf == 1) {
                  if (levelHalf == 0) {
                      hitCount++;
                  }

                  // A record whose value is 4, hit in levelHalf 1, is used up without advancing
                  // storyProgress, and the return ends the scan.
                  if (levelHalf == 1 && triggerRecords[recordOffset + 7] == 4) {
                    triggerRecords[recordOffset + 7] = -1;
                    return;
                  }
                    // Otherwise storyProgress advances, the record is used up, and scene 28 is set.
                    storyProgress++;
                    triggerRecords[recordOffset + 7] = -1;
                    sceneId = 28;
                    nextSceneId = 28;
                }

              }
            } else
            {
              // Reached whenever the first test fails; also needs level 2, storyProgress 8 to 10,
              // and y strictly inside the record's height.
              if (level == 2 && storyProgress >= 8 && storyProgress < 11 &&
                      y > spriteY && y < spriteY + triggerRecords[recordOffset + 5])
              {
                if (triggerRecords[recordOffset + 6] == TRIGGER_MODE) {
                  messageKind = triggerRecords[recordOffset + 7];
                  triggerRecords[recordOffset + 7] = -1;
                    // A record with value 7 advances storyProgress, but sets scene 28 only when
                    // tokenCount is 0.
                    if (messageKind == 7)
                    {
                        if (tokenCount == 0)
                        {
                            storyProgress++;
                            sceneId = 28;
                            nextSceneId = 28;
                        } else
                            storyProgress++;
                    }
                    else
                    {
                        storyProgress++;
                        sceneId = 28;
                        nextSceneId = 28;
                    }

                }

              }

            }

          }

        }
      }

    }



  }

    /*
     * Holds the per-level world state of a GameCanvas game, with the routines that load it, reset it
     * and test the player against it. loadResources reads one level's object and path records, chosen
     * by level, into parallel arrays indexed by object number. initLevelState then resets flags
     * and places the player on the start record. collectActiveSprites gathers the objects near the
     * player into activeIndices, and checkCollisions tests the player box against that list and, in
     * level 7, against up to four bullets. Loop counters such as loopIndex and recordOffset are
     * shared fields, so each method leaves them changed for the next.
     */
    public int optionCount;
    public int enemyCount;
    public int[] enemyY;
    public int[] cellIndexTable;
    public byte jumpSpeed;
    public byte facing2 = 0;
    public byte crouching;
    public byte activeIndex;
    /**
     * Scene phase: 0 intro, 1 shown, 2 leaving. Entry code of most scenes needs it at 0 together
     * with `sceneFrames` 0.
     */
    public byte scenePhase;
    public byte walkFrames;
    public byte fallSpeed;
    public byte maxFall;
    public byte partyCount;
    public byte hurtFrames;
    public byte fadeAlpha;
    public int idleLeftFrame;
    public int idleRightFrame;
    public int walkLeftFrame;
    public int walkRightFrame;
    public int jumpLeftFrame;
    public int jumpRightFrame;
    public int hurtRightFrame;
    public int hurtLeftFrame;
    public byte cooldown;
    public byte carrying;
    public byte facing;
    /**
     * Index of the object whose item type is -1; initLevelState places the player at that object's
     * position.
     */
    public byte startObject;
    public byte lineSpacing;
    public short fadeTimer;
    /**
     * The four level header counts: firstObjects and secondObjects are the first-range and second-range
     * object counts, and firstPaths and secondPaths are the matching path counts.
     */
    public short firstPaths;
    public short secondPaths;
    public short firstObjects;
    public short secondObjects;
    public int fadeLevel;
    /**
     * Read by applyStartTable at (level - 1) * 6 + levelHalf * 3, so it holds three ints per
     * level half and two halves per level; only the first two of each three are read.
     */
    public int[] startTable;
    public int[] shotVelocity;
    /**
     * Half-open range of object indices scanned by collectActiveSprites; loadResources switches it
     * for each pass, and initLevelState sets it back to 0 to firstObjects.
     */
    public int firstSprite;
    public int endIdx;
    public int cellBase;
    public byte[] foregroundSprites;
    /**
     * Text ids for scene 28, indexed by `storyProgress` - 1, or by 17 when `messageKind` is 18.
     * `storyProgress` must therefore be at least 1 when that scene opens.
     */
    public int[] endTextIds;
    public byte beamFrame;
    public byte beamAltFrame;
    public byte menuFlag;
    public int loadedTileVariant = 0;
    public int layerVariant = 0;
    public int loadedLayerVariant = 0;
    /**
     * Top row of the menu clip when a scene's flags lack 0x800; the clip height shrinks by the
     * same amount.
     */
    public int menuTop = 0;

    /**
     * Tests the player against live bullets in level 7, then against the objects in
     * activeIndices, filling contacts[3] and [4]. Both slots are written only while zero, so
     * they keep any earlier nonzero value.
     */
    public void checkCollisions() {
        if (this.level == 7) {
            for (int i = 0; i < 4; ++i) {
                if (this.bulletX[i] == -1) continue;
                int bulletFrame = 0;
                // Frame used for the bullet size: 14 for entityStage 2, 15 for entityStage 3,
                // otherwise frame 0.
                if (this.entityStage == 2) {
                    bulletFrame = 14;
                }
                if (this.entityStage == 3) {
                    bulletFrame = 15;
                }
                int boxX = this.playerPos[0] - 5;
                int boxY = this.playerPos[1] + this.speedY;
                int boxWidth = 8;
                int boxHeight = 15;
                int bulletLeft = this.bulletX[i] + this.projectileTravel[i];
                int bulletTop = this.bulletRow;
                // Skip unless the boxes overlap in x (player left edge inside the bullet, right
                // edge inside it, or the player spanning it) and the bullet's top or bottom lies
                // strictly inside the player's height, or if 0x40 already records a hit. With
                // playerPos (100, 50), speedY 2 and a bullet at x 98 with width 4, the player
                // spans 95 to 103 and covers 98 to 102, so x overlaps.
                if (!(boxX >= bulletLeft && boxX <= bulletLeft + this.hitBoxes[(bulletFrame << 2) + 2] || boxX + boxWidth >= bulletLeft && boxX + boxWidth <= bulletLeft + this.hitBoxes[(bulletFrame << 2) + 2] || boxX < bulletLeft && boxX + boxWidth >= bulletLeft + this.hitBoxes[(bulletFrame << 2) + 2]) || !(bulletTop < boxY && bulletTop > boxY - boxHeight || bulletTop + this.hitBoxes[(bulletFrame << 2) + 3] < boxY && bulletTop + this.hitBoxes[(bulletFrame << 2) + 3] > boxY - boxHeight) || (this.playerFlags & 0x40) != 0) continue;
                // Mark the hit and free the bullet slot so the same bullet cannot hit again.
                this.playerFlags = (short)(this.playerFlags | 0x40);
                this.projectileTravel[i] = 0;
                this.bulletX[i] = -1;
                if ((this.playerFlags & 8) != 0) {
                    this.playerFlags = (short)(this.playerFlags & 0xFFFFFFF7);
                }
                this.playerState = 7;
                // armor absorbs the hit first, then a life is lost
                if (this.health > 0) {
                    this.health = (byte)(this.health - 1);
                    continue;
                }
                this.lives = (byte)(this.lives - 1);
                // While lives stays at 0 or above, armor refills to maxHealth; lives going from 0 to
                // -1 clears bit 0x20 instead.
                if (this.lives >= 0) {
                    this.health = this.maxHealth;
                    continue;
                }
                this.playerFlags = (short)(this.playerFlags & 0xFFFFFFDF);
            }
        }
        // Looks for the first object touching the player box (slot 3) and a second, different
        // object touching the box raised by one pixel (slot 4).
        this.loopIndex = 0;
        while (this.loopIndex < this.activeCount) {
            if ((this.objectRecords[(this.activeIndices[this.loopIndex] << 3) + 3] & 2) == 0) {
                if (this.contacts[3] == 0) {
                    this.contacts[3] = this.checkObjectCollision(this.playerPos[0] - 5, this.playerPos[1] + this.speedY, (byte)8, (byte)15, this.activeIndices[this.loopIndex], this.objectRecords[(this.activeIndices[this.loopIndex] << 3) + 6]);
                    // handleObject runs after every slot-3 test, hit or not, and receives the list
                    // position rather than the object index.
                    this.handleObject(this.loopIndex, 3);
                    if (this.contacts[3] != 0) {
                        this.activeIndex = (byte)this.loopIndex;
                        // After the first hit the scan restarts at index 1, because loopIndex is
                        // incremented below, to look for the second object.
                        this.loopIndex = 0;
                    }
                } else if (this.contacts[4] == 0 && this.activeIndex != this.loopIndex) {
                    this.contacts[4] = this.checkObjectCollision(this.playerPos[0] - 5, this.playerPos[1] + this.speedY - 1, (byte)8, (byte)15, this.activeIndices[this.loopIndex], this.objectRecords[(this.activeIndices[this.loopIndex] << 3) + 6]);
                }
                // Stop once both slots are filled, leaving loopIndex on the object that filled the
                // last one.
                if (this.contacts[3] != 0 && this.contacts[4] != 0) break;
            }
            ++this.loopIndex;
        }
        // Entered only after an early break. Objects after the break point whose type is 196608
        // and whose byte 7 is 1 get their y offset reset and byte 7 cleared. A full scan leaves
        // loopIndex at activeCount + 1, so nothing runs.
        if (++this.loopIndex < this.activeCount) {
            while (this.loopIndex < this.activeCount) {
                this.entityIndex = this.activeIndices[this.loopIndex];
                this.recordOffset = this.activeIndices[this.loopIndex] << 3;
                if (this.itemTypes[this.entityIndex] == 196608 && this.objectRecords[this.recordOffset + 7] == 1) {
                    this.spriteOffsetY[this.activeIndices[this.loopIndex]] = 0;
                    this.objectRecords[this.recordOffset + 7] = 0;
                }
                ++this.loopIndex;
            }
            return;
        }
    }

    /**
     * Keeps the player at x 3 or more and pushes them out of cells of value 8, probed one pixel
     * above playerPos[1] on each side.
     */
    public void resolveHorizontal() {
        if (this.playerPos[0] - 3 <= 0) {
            this.playerPos[0] = 3;
        }
        // In level 7 the left probe reaches 6 pixels out, matching the wider push below;
        // otherwise it reaches 3.
        if (this.level == 7) {
            this.contacts[1] = this.cellAt(this.playerPos[0] - 6, this.playerPos[1] - 1);
        } else {
            this.contacts[1] = this.cellAt(this.playerPos[0] - 3, this.playerPos[1] - 1);
        }
        this.contacts[2] = this.cellAt(this.playerPos[0] + 3, this.playerPos[1] - 1);
        // A value of 8 on the left pushes right and on the right pushes left, so hits on both
        // sides cancel. The step is 6 in level 7 with 0x40 or 0x80 set, otherwise 3.
        if (this.contacts[1] == 8) {
            if (this.level == 7 && (this.playerFlags & 0x40) != 0 || this.level == 7 && (this.playerFlags & 0x80) != 0) {
                this.playerPos[0] = this.playerPos[0] + 6;
            } else {
                this.playerPos[0] = this.playerPos[0] + 3;
            }
        }
        if (this.contacts[2] == 8) {
            if (this.level == 7 && (this.playerFlags & 0x40) != 0 || this.level == 7 && (this.playerFlags & 0x80) != 0) {
                this.playerPos[0] = this.playerPos[0] - 6;
            } else {
                this.playerPos[0] = this.playerPos[0] - 3;
            }
        }
    }

    /**
     * Picks two values from startTable and a savedBits row for the current level and levelHalf.
     * For level 3 and levelHalf 1 the buffer indices are 15 and 16, and savedBitsRow is 8 + 32 =
     * 40.
     */
    public void applyStartTable() {
        this.tileVariant = this.startTable[this.levelHalf * 3 + (this.level - 1) * 6 + 0];
        this.layerVariant = this.startTable[this.levelHalf * 3 + (this.level - 1) * 6 + 1];
        this.savedBitsRow = (byte)(8 * this.levelHalf + (this.level - 1 << 4));
        // fadeLevel starts at 0 for levelHalf 0 and at 255 for any other half.
        if (this.levelHalf == 0) {
            this.fadeLevel = 0;
        } else {
            this.fadeLevel = 255;
        }
        this.playerFlags = (short)(this.playerFlags & 0xFFFFFFDF);
    }

    /**
     * Starts the circle fade that swaps to the other half of the level after levelHalf changed:
     * growRing doubles ringRadius from 4 until the circle covers the screen, then loadLevelHalf loads
     * that half.
     */
    public void startHalfSwitch() {
        applyStartTable();
        this.ringRadius = 4;
        this.ringGrowing = 1;
    }

    /** Called on every entry into play; nothing more needs setting up there. */
    public void enterGame() {
    }

    /**
     * Resets the animation and picks playerState 0 when playerFlags bit 8 is set, else 1;
     * setJumpState does the same with 2 and 3.
     */
    public void setWalkState() {
        this.animFrame = 0;
        if ((this.playerFlags & 8) != 0) {
            this.playerState = 0;
        } else {
            this.playerState = 1;
        }
    }

    public void setJumpState() {
        this.animFrame = 0;
        if ((this.playerFlags & 8) != 0) {
            this.playerState = 2;
        } else {
            this.playerState = 3;
        }
    }

    /**
     * Loads frame sizes from D10, 19 ints from D11 and the current level's record from D9. The
     * record holds four counts, then for each of two ranges the object records followed by the
     * path records, then collision bytes. savedBits must already hold its rows, because each
     * object's hidden flag is restored from it.
     */
    public void loadResources() {
        InputStream is = this.openResource("D10");
        this.hitBoxes = new byte[64];
        readBytes(is, this.hitBoxes, 0, 64);
        closeStream(is);
        this.endTextIds = new int[19];
        is = this.openResource("D11");
        readInts(is, this.endTextIds, 0, 19);
        closeStream(is);
        is = this.openResource("D9");
        // skip to this level's record in the map data
        if (this.level == 1) {
            skipBytes(is, 0);
        } else if (this.level == 2) {
            skipBytes(is, 308);
        } else if (this.level == 3) {
            skipBytes(is, 1338);
        } else if (this.level == 4) {
            skipBytes(is, 2446);
        } else if (this.level == 5) {
            skipBytes(is, 3680);
        } else if (this.level == 6) {
            skipBytes(is, 5052);
        }
        // A level outside 1 to 7 skips nothing and so reads the first level's record.
        if (this.level == 7) {
            skipBytes(is, 6448);
        }
        this.firstObjects = readShort(is);
        this.firstPaths = readShort(is);
        this.secondObjects = readShort(is);
        this.secondPaths = readShort(is);
        // Shift binds after addition, so this is eight bytes per object; 20 first-range and 10
        // second-range objects give 240 bytes.
        this.objectRecords = new byte[this.firstObjects + this.secondObjects << 3];
        this.pathTable = new short[5 * (this.firstPaths + this.secondPaths)];
        // recordOffset briefly holds the total object count here; the loop below reuses it as a
        // record offset.
        this.recordOffset = this.firstObjects + this.secondObjects;
        this.itemTypes = new int[this.recordOffset];
        this.objectBaseX = new short[this.recordOffset];
        this.objectBaseY = new short[this.recordOffset];
        this.spriteOffsetX = new short[this.recordOffset];
        this.spriteOffsetY = new short[this.recordOffset];
        int counter = 0;
        int pass = 0;
        // Pass 0 reads the first range and pass 1 the second; savedBitsRow points at the 8-short
        // savedBits row for that level and range.
        while (pass < 2) {
            if (pass == 0) {
                this.firstSprite = 0;
                this.endIdx = this.firstObjects;
                this.savedBitsRow = (byte)(this.level - 1 << 4);
            } else {
                this.firstSprite = this.firstObjects;
                this.endIdx = this.firstObjects + this.secondObjects;
                this.savedBitsRow = (byte)(8 + (this.level - 1 << 4));
            }
            this.loopIndex = this.firstSprite;
            while (this.loopIndex < this.endIdx) {
                // Each object record is two shorts, the base x and y, followed by eight bytes into
                // objectRecords.
                this.objectBaseX[this.loopIndex] = readShort(is);
                this.objectBaseY[this.loopIndex] = readShort(is);
                this.recordOffset = this.loopIndex << 3;
                this.objectRecords[this.recordOffset + 0] = readByte(is);
                this.objectRecords[this.recordOffset + 1] = readByte(is);
                this.objectRecords[this.recordOffset + 2] = readByte(is);
                // Byte 2 is signed. For example, byte 2 of 12 with byte 7 of 1 gives 65548, and
                // byte 2 of -1 with byte 7 of 0 gives -1, the start marker.
                this.itemTypes[this.loopIndex] = this.objectRecords[(this.loopIndex << 3) + 2];
                this.objectRecords[this.recordOffset + 3] = readByte(is);
                this.objectRecords[this.recordOffset + 4] = readByte(is);
                this.objectRecords[this.recordOffset + 5] = readByte(is);
                this.objectRecords[this.recordOffset + 6] = readByte(is);
                this.objectRecords[this.recordOffset + 7] = readByte(is);
                // item type: record byte 2 plus record byte 7 as the upper half
                this.itemTypes[this.loopIndex] += this.objectRecords[this.recordOffset + 7] << 16;
                // Types with a saved state are hidden (flag 1) when their bit, chosen by byte 4,
                // is set in their own savedBits column. The columns are 0 for 65544, 1 for 65540, 2
                // for 65536, 4 for 65548, 5 for 65549, 6 for 131072 and 196609, and 7 for 65550
                // and 65556.
                if (this.itemTypes[this.loopIndex] == 65544 && (this.savedBits[this.savedBitsRow + 0] & 1 << this.objectRecords[this.recordOffset + 4]) != 0) {
                    this.objectRecords[this.recordOffset + 3] = (byte)(this.objectRecords[this.recordOffset + 3] | 1);
                }
                if (this.itemTypes[this.loopIndex] == 65536 && (this.savedBits[this.savedBitsRow + 2] & 1 << this.objectRecords[this.recordOffset + 4]) != 0) {
                    this.objectRecords[this.recordOffset + 3] = (byte)(this.objectRecords[this.recordOffset + 3] | 1);
                }
                if (this.itemTypes[this.loopIndex] == 65540 && (this.savedBits[this.savedBitsRow + 1] & 1 << this.objectRecords[this.recordOffset + 4]) != 0) {
                    this.objectRecords[this.recordOffset + 3] = (byte)(this.objectRecords[this.recordOffset + 3] | 1);
                }
                if (this.itemTypes[this.loopIndex] == 65548 && (this.savedBits[this.savedBitsRow + 4] & 1 << this.objectRecords[this.recordOffset + 4]) != 0) {
                    this.objectRecords[this.recordOffset + 3] = (byte)(this.objectRecords[this.recordOffset + 3] | 1);
                }
                if (this.itemTypes[this.loopIndex] == 65549 && (this.savedBits[this.savedBitsRow + 5] & 1 << this.objectRecords[this.recordOffset + 4]) != 0) {
                    this.objectRecords[this.recordOffset + 3] = (byte)(this.objectRecords[this.recordOffset + 3] | 1);
                }
                if ((this.itemTypes[this.loopIndex] == 65550 || this.itemTypes[this.loopIndex] == 65556) && (this.savedBits[this.savedBitsRow + 7] & 1 << this.objectRecords[this.recordOffset + 4]) != 0) {
                    this.objectRecords[this.recordOffset + 3] = (byte)(this.objectRecords[this.recordOffset + 3] | 1);
                }
                if ((this.itemTypes[this.loopIndex] == 131072 || this.itemTypes[this.loopIndex] == 196609) && (this.savedBits[this.savedBitsRow + 6] & 1 << this.objectRecords[this.recordOffset + 4]) != 0) {
                    this.objectRecords[this.recordOffset + 3] = (byte)(this.objectRecords[this.recordOffset + 3] | 1);
                }
                ++this.loopIndex;
            }
            // Path records are three shorts stored in slots 0, 2 and 4 of a five-short group.
            if (pass == 0) {
                this.firstPath = 0;
                this.endPath = this.firstPaths;
            } else {
                this.firstPath = this.firstPaths;
                this.endPath = this.firstPaths + this.secondPaths;
            }
            this.loopIndex = this.firstPath;
            while (this.loopIndex < this.endPath) {
                this.pathTable[this.loopIndex * 5 + 0] = readShort(is);
                this.pathTable[this.loopIndex * 5 + 2] = readShort(is);
                this.pathTable[this.loopIndex * 5 + 4] = readShort(is);
                ++this.loopIndex;
            }
            ++pass;
        }
        // After both passes come a count, then eight bytes per entry of collision data.
        this.triggerRecordCount = readShort(is);
        this.triggerRecords = new byte[8 * this.triggerRecordCount];
        readBytes(is, this.triggerRecords, 0, 8 * this.triggerRecordCount);
        closeStream(is);
    }

    public void setPlayerCells(int idleLeft, int idleRight, int walkLeft, int walkRight, int jumpLeft, int jumpRight, int hurtLeft, int hurtRight) {
        this.idleLeftFrame = idleLeft;
        this.idleRightFrame = idleRight;
        this.walkLeftFrame = walkLeft;
        this.walkRightFrame = walkRight;
        this.jumpLeftFrame = jumpLeft;
        this.jumpRightFrame = jumpRight;
        this.hurtLeftFrame = hurtLeft;
        this.hurtRightFrame = hurtRight;
    }

    /**
     * Sets the fixed movement and camera values used at every level start.
     */
    public void initConstants() {
        this.jumpSpeed = -11;
        this.gravity = 2;
        this.maxFallSpeed = 4;
        this.setPlayerCells(1, 0, 7, 2, 18, 12, 41, 39);
        this.walkFrames = 4;
        this.fallSpeed = 4;
        this.maxFall = 6;
        this.partyCount = 6;
        this.hurtFrames = 1;
        this.fadeAlpha = 1;
    }

    /**
     * Returns 1 when x lies from cameraX - 64 to cameraX + 128 inclusive, else 0; with cameraX
     * at 200 that range is 136 to 328.
     */
    public int isNearView(int x) {
        if (x >= this.cameraX - 64 && x <= this.cameraX + 128) {
            return 1;
        }
        return 0;
    }

    /**
     * Resets the player and every object for a fresh start on the current level, seeds the active
     * list and places the player on the start record. It needs loadResources to have run for this
     * level, since it reads the counts and arrays that loadResources allocates.
     */
    public void initLevelState() {
        this.speedY = this.gravity;
        this.playerPos = new int[2];
        this.contacts = new byte[5];
        this.burstOffsetX = new byte[3];
        this.burstOffsetY = new byte[3];
        this.shotX = new int[2];
        this.shotY = new int[2];
        this.shotVelocity = new int[2];
        this.goalItemsLeft = 0;
        this.facing2 = 0;
        this.gameOver = 0;
        this.messageKind = 0;
        this.playerFlags = 0;
        this.animFrame = 0;
        this.playerState = 1;
        this.activeCount = 0;
        this.startObject = 0;
        this.lineSpacing = 0;
        this.crouching = 0;
        this.cooldown = 0;
        this.levelComplete = 0;
        this.weapon = 0;
        this.ringShrinking = 1;
        this.ringGrowing = 0;
        this.fadeTimer = 0;
        this.hitCount = 0;
        this.carriedFlagIndex = 0;
        // storyProgress 4 starts hitCount at 4 instead of 0.
        if (this.storyProgress == 4) {
            this.hitCount = 4;
        }
        this.playerFlags = (short)(this.playerFlags | 0x20);
        this.activeIndices = new byte[30];
        this.foregroundSprites = new byte[30];
        this.stageCarryables = new int[4];
        this.stageEntities = new int[5];
        this.bulletX = new short[4];
        this.projectileTravel = new short[4];
        this.beamFrame = 0;
        this.beamAltFrame = 1;
        this.gameCompleted = 0;
        this.menuFlag = 0;
        this.poseTimer = 0;
        this.initConstants();
        this.loopIndex = 0;
        // Per-object reset: offsets and byte 0 are cleared, byte 7 is reset as a flag, and byte 1
        // and the byte-3 flags are set by type.
        while (this.loopIndex < this.firstObjects + this.secondObjects) {
            this.spriteOffsetX[this.loopIndex] = 0;
            this.spriteOffsetY[this.loopIndex] = 0;
            this.cellBase = this.loopIndex << 3;
            this.objectRecords[this.cellBase + 0] = 0;
            // 65548, 65549 and 65550 get byte 7 = 1 and flag 8. The listed 655xx types get byte 7
            // = 1 and flag 0x40. All remaining types get bytes 7 and 1 cleared.
            if (this.itemTypes[this.loopIndex] == 65548) {
                this.objectRecords[this.cellBase + 7] = 1;
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 8);
            } else if (this.itemTypes[this.loopIndex] == 65549) {
                this.objectRecords[this.cellBase + 7] = 1;
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 8);
            } else if (this.itemTypes[this.loopIndex] == 65550) {
                this.objectRecords[this.cellBase + 7] = 1;
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 8);
            } else if (this.itemTypes[this.loopIndex] != 65536 && this.itemTypes[this.loopIndex] != 65540 && this.itemTypes[this.loopIndex] != 65544 && this.itemTypes[this.loopIndex] != 65556 && this.itemTypes[this.loopIndex] != 65558 && this.itemTypes[this.loopIndex] != 65561 && this.itemTypes[this.loopIndex] != 65563 && this.itemTypes[this.loopIndex] != 65562) {
                this.objectRecords[this.cellBase + 7] = 0;
                this.objectRecords[this.cellBase + 1] = 0;
            } else {
                this.objectRecords[this.cellBase + 7] = 1;
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 0x40);
            }
            // These types override byte 1 with a mode value of 1 to 4 and set flag 8; 196619 and
            // 262144 also clear byte 4, and 262144 clears byte 7.
            if (this.itemTypes[this.loopIndex] == 131073) {
                this.objectRecords[this.cellBase + 1] = 1;
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 8);
            }
            if (this.itemTypes[this.loopIndex] == 196611) {
                this.objectRecords[this.cellBase + 1] = 1;
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 8);
            }
            if (this.itemTypes[this.loopIndex] == 196619) {
                this.objectRecords[this.cellBase + 1] = 3;
                this.objectRecords[this.cellBase + 4] = 0;
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 8);
            }
            if (this.itemTypes[this.loopIndex] == 196615) {
                this.objectRecords[this.cellBase + 1] = 3;
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 8);
            }
            if (this.itemTypes[this.loopIndex] == 131077) {
                this.objectRecords[this.cellBase + 1] = 2;
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 8);
            }
            if (this.itemTypes[this.loopIndex] == 262144) {
                this.objectRecords[this.cellBase + 1] = 4;
                this.objectRecords[this.cellBase + 4] = 0;
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 8);
                this.objectRecords[this.cellBase + 7] = 0;
            }
            // Flag-8 objects other than 65548 to 65550 are always shown again, undoing the saved
            // hidden flag from loadResources.
            if ((this.objectRecords[this.cellBase + 3] & 8) != 0 && this.itemTypes[this.loopIndex] != 65548 && this.itemTypes[this.loopIndex] != 65549 && this.itemTypes[this.loopIndex] != 65550) {
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] & 0xFFFFFFFE);
            }
            // 327681, 327682 and 65559 get flag 0x40; weaponsOwned of 1 hides 327682, and weaponsOwned of 2
            // hides both 327682 and 327681.
            if (this.itemTypes[this.loopIndex] == 327682 || this.itemTypes[this.loopIndex] == 327681 || this.itemTypes[this.loopIndex] == 65559) {
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 0x40);
                if (this.weaponsOwned == 1 && this.itemTypes[this.loopIndex] == 327682) {
                    this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 1);
                }
                if (this.weaponsOwned == 2 && (this.itemTypes[this.loopIndex] == 327682 || this.itemTypes[this.loopIndex] == 327681)) {
                    this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 1);
                }
            }
            // Each visible 196609 object gets flag 0x40 and adds one to goalItemsLeft, so goalItemsLeft starts as
            // the count of those left.
            if (this.itemTypes[this.loopIndex] == 196609 && (this.objectRecords[this.cellBase + 3] & 1) == 0) {
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 0x40);
                this.goalItemsLeft = (byte)(this.goalItemsLeft + 1);
            }
            // Uses cameraX as it stands now; scrollTo runs only after this loop.
            if (this.isNearView(this.objectBaseX[this.loopIndex]) != 0) {
                this.activeIndices[this.activeCount] = (byte)this.loopIndex;
                this.activeCount = (byte)(this.activeCount + 1);
            }
            // The -1 record is the start point: its index goes to startObject and it is hidden. With
            // several such records, the last one wins.
            if (this.itemTypes[this.loopIndex] == -1) {
                this.startObject = (byte)this.loopIndex;
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 1);
            }
            if (this.itemTypes[this.loopIndex] == -2) {
                this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 1);
            }
            // Byte 5 matters only for 65558, which stays hidden when its collectedFlags bit is
            // set; every other type has byte 5 zeroed.
            if (this.itemTypes[this.loopIndex] == 65558) {
                if ((this.collectedFlags & 1 << this.objectRecords[this.cellBase + 5]) != 0) {
                    this.objectRecords[this.cellBase + 3] = (byte)(this.objectRecords[this.cellBase + 3] | 1);
                }
            } else {
                this.objectRecords[this.cellBase + 5] = 0;
            }
            ++this.loopIndex;
        }
        // The slot counters step by 2 and switch to 1 after the last first-range object, so
        // first-range objects take even slots and second-range objects odd slots.
        if (this.level == 7) {
            byte carryableSlot = 0;
            byte entitySlot = 0;
            this.loopIndex = 0;
            while (this.loopIndex < this.firstObjects + this.secondObjects) {
                if (this.itemTypes[this.loopIndex] == 65551) {
                    this.stageCarryables[carryableSlot] = this.loopIndex;
                    carryableSlot = (byte)(carryableSlot + 2);
                }
                if (this.itemTypes[this.loopIndex] == 262144) {
                    this.stageEntities[entitySlot] = this.loopIndex;
                    entitySlot = (byte)(entitySlot + 2);
                }
                if (this.loopIndex == this.firstObjects - 1) {
                    carryableSlot = 1;
                    entitySlot = 1;
                }
                ++this.loopIndex;
            }
            // Only slot 0 of each list stays shown; slots 1 to 3 of stageCarryables and 1 to 4 of
            // stageEntities are hidden, and all four bullets are freed.
            this.entityStage = 0;
            this.objectRecords[(this.stageCarryables[0] << 3) + 3] = (byte)(this.objectRecords[(this.stageCarryables[0] << 3) + 3] & 0xFFFFFFFE);
            this.objectRecords[(this.stageEntities[0] << 3) + 3] = (byte)(this.objectRecords[(this.stageEntities[0] << 3) + 3] & 0xFFFFFFFE);
            this.loopIndex = 0;
            while (this.loopIndex < 4) {
                this.bulletX[this.loopIndex] = -1;
                this.projectileTravel[this.loopIndex] = 0;
                ++this.loopIndex;
            }
            this.loopIndex = 1;
            while (this.loopIndex < 4) {
                this.objectRecords[(this.stageCarryables[this.loopIndex] << 3) + 3] = (byte)(this.objectRecords[(this.stageCarryables[this.loopIndex] << 3) + 3] | 1);
                this.objectRecords[(this.stageEntities[this.loopIndex] << 3) + 3] = (byte)(this.objectRecords[(this.stageEntities[this.loopIndex] << 3) + 3] | 1);
                ++this.loopIndex;
            }
            this.objectRecords[(this.stageEntities[4] << 3) + 3] = (byte)(this.objectRecords[(this.stageEntities[4] << 3) + 3] | 1);
        }
        // Places the player 11 below the start record and scrolls to 11 further down; a start
        // record at (40, 100) puts the player at (40, 111) and scrolls to (40, 122).
        this.cameraTargetX = this.playerPos[0] = this.objectBaseX[this.startObject];
        this.cameraTargetY = this.playerPos[1] = this.objectBaseY[this.startObject] + 11;
        this.scrollTo(this.cameraTargetX, this.cameraTargetY + 11);
        this.redrawAll();
        this.levelHalf = 0;
        // The scan and path ranges go back to the first range, with savedBitsRow on this level's first
        // savedBits row.
        this.firstSprite = 0;
        this.endIdx = this.firstObjects;
        this.savedBitsRow = (byte)(this.level - 1 << 4);
        this.carrying = 0;
        this.firstPath = 0;
        this.endPath = this.firstPaths;
        this.loadedTileVariant = 0;
        this.loadedLayerVariant = 0;
        this.shotX[0] = -1;
        this.shotY[0] = -1;
        this.shotX[1] = -1;
        this.shotY[1] = -1;
        this.attackPhase = 0;
        this.menuTop = 0;
    }

    /**
     * Rebuilds activeIndices from objects firstSprite to endIdx - 1 that lie near the player and
     * are not hidden by flags 1, 2 or 4 of byte 3.
     */
    public void collectActiveSprites() {
        this.activeCount = 0;
        this.loopIndex = this.firstSprite;
        while (this.loopIndex < this.endIdx) {
            this.spriteX = this.objectBaseX[this.loopIndex] + this.spriteOffsetX[this.loopIndex];
            this.spriteY = this.objectBaseY[this.loopIndex] + this.spriteOffsetY[this.loopIndex];
            // Position is base plus offset. This test needs x below player x + 32, y within 71 of
            // player y, and flags 1 and 4 clear. recordOffset is updated only when the earlier tests
            // pass.
            if (this.spriteX < this.playerPos[0] + 32 && this.spriteY > this.playerPos[1] - 72 && this.spriteY < this.playerPos[1] + 72 && (this.objectRecords[(this.recordOffset = this.loopIndex << 3) + 3] & 1) == 0 && (this.objectRecords[this.recordOffset + 3] & 4) == 0) {
                // level 7 accepts x from 63 left of the player up to the + 32 bound. Other
                // states stop at 15 right, so that bound never decides there. With the player at
                // (100, 50), a non-7 state accepts x 37 to 115 and y -21 to 121.
                if (this.level == 7) {
                    if (this.spriteX > this.playerPos[0] - 64 && this.spriteX < this.playerPos[0] + 64 && (this.objectRecords[this.recordOffset + 3] & 2) == 0) {
                        this.activeIndices[this.activeCount] = (byte)this.loopIndex;
                        this.activeCount = (byte)(this.activeCount + 1);
                    }
                } else if (this.spriteX > this.playerPos[0] - 64 && this.spriteX < this.playerPos[0] + 16 && (this.objectRecords[this.recordOffset + 3] & 2) == 0) {
                    this.activeIndices[this.activeCount] = (byte)this.loopIndex;
                    this.activeCount = (byte)(this.activeCount + 1);
                }
            }
            ++this.loopIndex;
        }
    }

    /*
     * Runs one side-scrolling game screen in which every method reads and writes the same public
     * fields rather than passing values between calls. handlePlayerKeys turns key bits and the tiles
     * around the player into movement, a player state code and bits in playerFlags. drawShadow,
     * drawPlayer, drawSprites, drawForegroundSprites and drawHud then draw relative to
     * cameraX/cameraY, and drawPlayer also advances attack animations and places hit points in
     * shotX/shotY. drawForegroundSprites only works on the list that drawSprites fills, so it must run
     * after drawSprites in the same frame. releaseResources nulls the shared arrays, so none of the
     * other methods may run after it until the arrays are rebuilt.
     */
    public long frameTime;
    public StringBuffer textBuffer = null;
    public int menuIndex = 0;
    public int result;
    public TiledLayer tiledLayer;
    public int[] frameData;
    /**
     * 3 carries rightward movement and 1 carries leftward movement through a jump that started
     * with that direction held, and 0 means no carried direction.
     */
    public byte moveDirection = 0;
    /**
     * Counts airborne ticks with the jump key up; reaching 4 drops the carried direction.
     */
    public byte jumpHoldTicks = 0;
    public byte jumpTicks;
    public byte tileUnder;
    public byte characterChanged;
    public byte[] mapData;
    public byte attackTimer;
    public byte foregroundCount;
    public byte jumpPhase;
    public byte moving;
    public byte landingType;
    public short switchTimer;
    public int switchPhase;
    public int slotIndex;
    public int spriteBase;
    public int tickCount = 0;

    // ── HUD ───────────────────────────────────────────────────────────────────

    /** Status rows: selected-weapon icon, level pips, goal-item digit, lives, health, tokens. */
    public void drawHud() {
        // The weapon block is anchored at x 48 and y 2; the icon sits 10 px left of the anchor and
        // the level pips start 6 px right of it.
        int weaponX = 48;
        int hudY = 2;
        drawCell(weaponX, hudY, 0x50003, screenGraphics, bufferGraphics);
        drawCell(weaponX - 14 + 4, hudY + 2, 0x50000 + weapon, screenGraphics, bufferGraphics);

        // Level pips for the selected weapon
        loopIndex = 0;
        // One pip per weapon level, 6 px apart; for example, level 2 draws pips at x 54 and 60,
        // both at y 3.
        while (loopIndex < powerLevels[weapon]) {
            drawCell(weaponX + 6 + loopIndex * 6, hudY + 1, 0x50004 + weapon, screenGraphics, bufferGraphics);
            loopIndex++;
        }
        drawCell(weaponX + 7, hudY + 8, 0x50007 + weapon, screenGraphics, bufferGraphics);

        // Two-digit counter for the selected weapon
        int tens = powerPoints[weapon] / 10;
        drawCell(weaponX + 16, hudY + 7, 0x5000B + tens, screenGraphics, bufferGraphics);
        drawCell(weaponX + 21, hudY + 7, 0x5000B + (powerPoints[weapon] - tens * 10), screenGraphics, bufferGraphics);

        drawCell(0, 0, 0x50016, screenGraphics, bufferGraphics);

        // A negative lives value draws the base digit cell, so it shows the same as zero lives.
        if (lives < 0) {
            drawCell(13, 2, 0x5000B, screenGraphics, bufferGraphics);
        } else {
            drawCell(13, 2, 0x5000B + lives, screenGraphics, bufferGraphics);
        }

        // ── Health row: filled units, then empty ones ────────────────────
        int healthX = 0;
        // Filled cells come first, then empty ones up to maxHealth: health 3 with maxHealth 5
        // draws filled cells at x 2, 8 and 14 and empty cells at 20 and 26; a negative health
        // draws none.
        if (health >= 0) {
            loopIndex = 0;
            while (loopIndex < health) {
                drawCell(healthX + 2 + loopIndex * 6, 15, 0x50017, screenGraphics, bufferGraphics);
                loopIndex++;
            }
            loopIndex = health;
            while (loopIndex < maxHealth) {
                drawCell(healthX + 2 + loopIndex * 6, 15, 0x50018, screenGraphics, bufferGraphics);
                loopIndex++;
            }
        }

        int goalX = 116;
        drawCell(goalX, hudY, 0x50015, screenGraphics, bufferGraphics);
        // Only the ones digit of goalItemsLeft is drawn, so 25 shows cell 0x5000B+5; the tens value is
        // computed only to strip it.
        int goalTens = goalItemsLeft / 10;
        drawCell(goalX - 6, hudY + 2, 0x5000B + (goalItemsLeft - goalTens * 10), screenGraphics, bufferGraphics);

        int tokenX = 117;
        int tokenY = 13;
        drawCell(tokenX, tokenY, 0x5000A, screenGraphics, bufferGraphics);
        // tokenCount is added straight to the digit base, so values above 9 index past the ten digit
        // cells.
        drawCell(tokenX - 8, tokenY, 0x5000B + tokenCount, screenGraphics, bufferGraphics);

        // ── Projectiles ──────────────────────────────────────────────────
        if (level == 7) {
            // Projectiles are only advanced and drawn in game state 7, and this pass moves them as
            // well as drawing them, so calling drawHud twice per frame would move them twice.
            slotIndex = 0;
            while (slotIndex < 4) {
                if (bulletX[slotIndex] != -1) {
                    if (entityStage == 3) {
                        // Type 3 travel falls by 3 per frame until it is no longer above -128:
                        // from 0 it reaches -129 after 43 frames, and on the next frame the slot
                        // is reset to travel 0 and freed.
                        if (projectileTravel[slotIndex] > -128) {
                            projectileTravel[slotIndex] -= 3;
                        } else {
                            projectileTravel[slotIndex] = 0;
                            bulletX[slotIndex] = -1;
                        }
                        // Both beam frame counters cycle 0, 1, 2 and are shared by all slots, so
                        // every active beam advances them again in the same frame.
                        if (beamFrame < 2) {
                            beamFrame++;
                        } else {
                            beamFrame = 0;
                        }
                        if (beamAltFrame < 2) {
                            beamAltFrame++;
                        } else {
                            beamAltFrame = 0;
                        }
                        // Two beam cells side by side, drawn only while the slot is still in use
                        if (bulletX[slotIndex] != -1) {
                            drawCell(bulletX[slotIndex] - cameraX + projectileTravel[slotIndex],
                                    bulletRow - cameraY, 0x40007 + beamFrame, screenGraphics, bufferGraphics);
                            // The second beam cell sits 8 px left of the first, giving a two-cell-wide
                            // beam.
                            drawCell(bulletX[slotIndex] - 8 - cameraX + projectileTravel[slotIndex],
                                    bulletRow - cameraY, 0x40007 + beamAltFrame, screenGraphics, bufferGraphics);
                        }
                    } else {
                        // Other projectile types travel farther, running until travel is no longer
                        // above -255, which takes 86 frames from 0, and use the single cell
                        // 0x40006.
                        if (projectileTravel[slotIndex] > -255) {
                            projectileTravel[slotIndex] -= 3;
                        } else {
                            projectileTravel[slotIndex] = 0;
                            bulletX[slotIndex] = -1;
                        }
                        if (bulletX[slotIndex] != -1) {
                            drawCell(bulletX[slotIndex] - cameraX + projectileTravel[slotIndex],
                                    bulletRow - cameraY, 0x40006, screenGraphics, bufferGraphics);
                        }
                    }
                }
                slotIndex++;
            }
            return;
        }
    }

    // ── Sprites ──────────────────────────────────────────────────────────────

    /**
     * Draws visible background sprites and collects visible solid and
     * foreground sprite indices for later passes.
     */
    public void drawSprites() {
        foregroundCount = 0;
        activeCount = 0;

        // Only sprites from firstSprite up to but not including endIdx are considered.
        loopIndex = firstSprite;
        while (loopIndex < endIdx) {
            spriteX = objectBaseX[loopIndex];
            spriteY = objectBaseY[loopIndex];

            spriteX += spriteOffsetX[loopIndex];
            spriteY += spriteOffsetY[loopIndex];

            // Cull against the camera
            if (spriteY < cameraY + 128 &&
                spriteY > cameraY - 72 &&
                spriteX < cameraX + 256 &&
                spriteX > cameraX - 256 &&
                spriteX > cameraX - 260 &&
                spriteX < cameraX + 260) {

                // Sprite 5, for example, has its flag bytes at 40 to 47, so its bit flags are read
                // from index 43.
                spriteBase = loopIndex << 3;

                // Bit 2 takes priority and sends the sprite to the foreground list; otherwise bit
                // 1 hides the sprite and leaves it out of the solid list, and only sprites with
                // neither bit are drawn now and listed as solid.
                if ((objectRecords[spriteBase + 3] & 2) == 0) {
                    if ((objectRecords[spriteBase + 3] & 1) == 0) {
                        if ((objectRecords[spriteBase + 3] & 1) == 0) {
                            drawCell(spriteX - cameraX, spriteY - cameraY,
                                    itemTypes[loopIndex] + objectRecords[spriteBase + 0], screenGraphics, bufferGraphics);

                            // Secondary overlay frame
                            if (itemTypes[loopIndex] == 0x1000F &&
                                    objectRecords[spriteBase + 7] == 1) {
                                drawCell(spriteX - cameraX, spriteY - cameraY,
                                        itemTypes[loopIndex] + objectRecords[spriteBase + 7], screenGraphics, bufferGraphics);
                            }
                        }
                        // Indices are stored as bytes, so sprite indices must fit in 0..127 to
                        // read back unchanged in later passes.
                        activeIndices[activeCount] = (byte) loopIndex;
                        activeCount++;
                    }
                } else {
                    // Foreground sprite, drawn in a later pass
                    foregroundSprites[foregroundCount] = (byte) loopIndex;
                    foregroundCount++;
                }
            }
            loopIndex++;
        }
    }

    /**
     * Draws the foreground sprites collected by drawSprites().
     */
    public void drawForegroundSprites() {
        // Walks the list built by drawSprites this frame; foregroundCount is reset only there.
        loopIndex = 0;
        while (loopIndex < foregroundCount) {
            // Bit 2 is tested again, so a sprite whose flag was cleared since drawSprites ran is
            // skipped.
            if ((objectRecords[(foregroundSprites[loopIndex] << 3) + 3] & 2) != 0) {
                spriteX = objectBaseX[foregroundSprites[loopIndex]];
                spriteY = objectBaseY[foregroundSprites[loopIndex]];

                spriteX += spriteOffsetX[foregroundSprites[loopIndex]];
                spriteY += spriteOffsetY[foregroundSprites[loopIndex]];

                drawCell(spriteX - cameraX, spriteY - cameraY,
                        itemTypes[foregroundSprites[loopIndex]] +
                        objectRecords[(foregroundSprites[loopIndex] << 3) + 0], screenGraphics, bufferGraphics);
            }
            loopIndex++;
        }
    }

    // ── Resource cleanup ──────────────────────────────────────────────────────

    public void releaseResources() {
        // After these assignments every draw and update method would fail on a null array, so they
        // must not run until the level data is loaded again.
        playerPos         = null;
        contacts     = null;
        activeIndices      = null;
        foregroundSprites = null;
        triggerRecords       = null;
        pathTable      = null;
        objectRecords       = null;
        itemTypes      = null;
        objectBaseX       = null;
        objectBaseY       = null;
        spriteOffsetX     = null;
        spriteOffsetY     = null;
        hitBoxes      = null;
        endTextIds      = null;
        shotX             = null;
        shotY             = null;
        shotVelocity      = null;
        startTable         = null;
        stageCarryables      = null;
        stageEntities      = null;
        bulletX       = null;
        projectileTravel  = null;
        levelData         = null;
        mapData           = null;
        releaseSheet(0);
        releaseSheet(1);
        releaseSheet(2);
        releaseSheet(3);
        releaseSheet(5);
        releaseTextSlot(2);
        releaseTextSlot(3);
        releaseLayers();
        releaseImages();
        // Requests collection once all references above are dropped, so the freed arrays and
        // images can be reclaimed.
        System.gc();
    }

    // ── Player input and movement ─────────────────────────────────────────────

    public void handlePlayerKeys() {
        // Cleared each tick and set by either movement branch; the idle check at the end of this
        // method reads it.
        moving = 0;

        // While airborne with the jump key up, jump phase 1 advances to 2 and phase 3 to 4, but
        // only when landingType is 2, and the airborne tick count grows.
        if ((heldKeys & 4) == 0 && (playerFlags & 1) != 0) {
            if (jumpPhase == 1) {
                if (landingType == 2) {
                    jumpPhase = 2;
                } else {
                    jumpPhase = 1;
                }
            }
            if (jumpPhase == 3 && landingType == 2) {
                jumpPhase = 4;
            }
            jumpHoldTicks++;
        }

        // Jump together with a direction records that direction in moveDirection and restarts the
        // tick count, so the direction persists through the jump.
        if ((heldKeys & 4) != 0 && (heldKeys & 2) != 0) {
            playerFlags &= ~8;
            moveDirection = 3;
            jumpHoldTicks = 0;
        } else if ((heldKeys & 4) != 0 && (heldKeys & 1) != 0) {
            playerFlags |= 8;
            moveDirection = 1;
            jumpHoldTicks = 0;
        }

        // After four airborne ticks without the jump key, the carried direction is dropped and any
        // jump bit is cleared from heldKeys.
        if (jumpHoldTicks == 4) {
            moveDirection = 0;
            heldKeys &= ~4;
        }

        // The right branch runs when left is not held and no leftward carry exists; every other
        // case, including a leftward carry of 1, falls to the left branch, and with no direction
        // at all the right branch does nothing.
        if ((heldKeys & 1) == 0 && moveDirection != 1) {
            // Moving right
            if ((heldKeys & 2) != 0 || moveDirection == 3) {
                moving = 1;
                playerFlags &= ~8;
                if (moveDirection == 1) {
                    moveDirection = 0;
                }
                // The player steps 3 px only while more than 6 px from the right edge: with
                // mapWidth 256, x 249 moves to 252, while x 250 snaps to 253.
                if (playerPos[0] + 3 < mapWidth - 3) {
                    if (playerState == 1 || playerState == 0 || playerState == 12 || playerState == 13) {
                        playerState = 1;
                        // Cycles animFrame from 0 through walkFrames inclusive, so the walk uses
                        // walkFrames + 1 frames.
                        if (animFrame < walkFrames) {
                            animFrame++;
                        } else {
                            animFrame = 0;
                        }
                        // Walking cancels a falling animation left over from a jump.
                        if ((playerFlags & 0x10) != 0) {
                            playerFlags &= ~0x10;
                            airFrame = -1;
                            animFrame = 0;
                        }
                        moveDirection = 0;
                        // Because && binds tighter than ||, the step happens when no blocking tile
                        // is around, or whenever the tile under the player is 8.
                        if (contacts[2] != 8 && contacts[3] != 9 && contacts[4] != 9 || contacts[0] == 8) {
                            playerPos[0] += 3;
                        }
                    }
                    // A jump pose with animFrame 1 on the ground has landed: on groundType 2 it
                    // turns into walking, otherwise it keeps the jump pose while stepping.
                    if (playerState == 2 || playerState == 3) {
                        if (animFrame == 1 && (playerFlags & 1) == 0) {
                            if (groundType == 2) {
                                playerState = 1;
                                animFrame = 0;
                                playerFlags &= ~0x10;
                                airFrame = -1;
                            } else if (contacts[3] != 9 && contacts[2] != 8 && contacts[4] != 9 || contacts[0] == 8) {
                                playerFlags &= ~8;
                                playerFlags &= ~0x10;
                                playerState = 3;
                                playerPos[0] += 3;
                            }
                        } else {
                            playerFlags &= ~8;
                            playerState = 3;
                            if (contacts[3] != 9 && contacts[2] != 8 && contacts[4] != 9 || contacts[0] == 8) {
                                playerPos[0] += 3;
                            }
                        }
                    }
                } else {
                    // Pins the player to the right edge and resets the animation when grounded.
                    playerPos[0] = mapWidth - 3;
                    if ((playerFlags & 1) == 0) {
                        animFrame = 0;
                    }
                }
            }
        } else {
            // Moving left
            moving = 1;
            playerFlags |= 8;
            if (moveDirection == 3) {
                moveDirection = 0;
            }
            // Once x - 3 is no longer positive, x is pinned to 3 and the walk step below is
            // skipped.
            if (playerPos[0] - 3 <= 0) {
                playerPos[0] = 3;
            }
            if (playerPos[0] - 3 > 0) {
                if (playerState == 0 || playerState == 1 || playerState == 12 || playerState == 13) {
                    if ((playerFlags & 0x10) != 0) {
                        playerFlags &= ~0x10;
                        airFrame = -1;
                        animFrame = 0;
                    }
                    playerState = 0;
                    moveDirection = 0;
                    if (animFrame < walkFrames) {
                        animFrame++;
                    } else {
                        animFrame = 0;
                    }
                    // Leftward movement mirrors the right side using tiles 1 (value 8) and 3, 4
                    // (value 10), with the same tile-8-underfoot override.
                    if (contacts[1] != 8 && contacts[3] != 10 && contacts[4] != 10 || contacts[0] == 8) {
                        playerPos[0] -= 3;
                    }
                }
                if (playerState == 2 || playerState == 3) {
                    if (animFrame == 1 && (playerFlags & 1) == 0) {
                        if (groundType == 2) {
                            playerState = 0;
                            animFrame = 0;
                            playerFlags &= ~0x10;
                            airFrame = -1;
                        } else if (contacts[3] != 10 && contacts[1] != 8 && contacts[4] != 10 || contacts[0] == 8) {
                            playerState = 2;
                            playerFlags |= 8;
                            playerPos[0] -= 3;
                        }
                    } else {
                        playerState = 2;
                        playerFlags |= 8;
                        if (contacts[3] != 10 && contacts[1] != 8 && contacts[4] != 10 || contacts[0] == 8) {
                            playerPos[0] -= 3;
                        }
                    }
                }
            } else {
                playerPos[0] = 3;
                // At the left edge a landed jump pose on groundType 2 turns into the left walk
                // state.
                if ((playerState == 2 || playerState == 3) && animFrame == 1 && (playerFlags & 1) == 0 && groundType == 2) {
                    playerState = 0;
                    animFrame = 0;
                }
            }
        }

        // Cycle the selected weapon
        if ((pressedKeys & 0x2000) != 0) {
            if (weaponsOwned == 2) {
                if (weapon < weaponsOwned) {
                    weapon++;
                } else {
                    weapon = 0;
                }
            } else if (weaponsOwned == 1) {
                if (weapon == 0) {
                    weapon = 2;
                } else {
                    weapon = 0;
                }
            }
        }

        if ((heldKeys & 4) != 0) {
            // Jump
            if ((playerFlags & 1) == 0 && (contacts[0] != 0 || contacts[1] != 0 || contacts[2] != 0 || contacts[3] != 0)) {
                if (groundType == 2 && (playerState == 1 || playerState == 0 || playerState == 12 || playerState == 13)) {
                    playerFlags |= 1;
                    jumpTicks = 0;
                    jumpPhase = 1;
                    // Clearing the tile under the player stops the idle check in this same tick
                    // from treating the player as standing.
                    contacts[0] = 0;
                    speedY = jumpSpeed;
                    setJumpState();
                }
                // Holding jump while in a landed jump pose (state 2, 3 or 9 with animFrame 1)
                // clears the fall state, and calls setWalkState unless an attack is running.
                if ((playerState == 2 || playerState == 3 || playerState == 9) && animFrame == 1) {
                    playerFlags &= ~0x10;
                    airFrame = -1;
                    jumpPhase = 0;
                    if ((playerFlags & 0x400) == 0) {
                        setWalkState();
                    }
                }
            }
        } else if ((pressedKeys & 0x10) != 0 && (playerFlags & 0x800) == 0) {
            // When switching is allowed the attack key switches character instead of attacking,
            // and the switch counters restart.
            if (carrying == 1) {
                if (levelHalf == 0) {
                    levelHalf = 1;
                } else {
                    levelHalf = 0;
                }
                startHalfSwitch();
                characterChanged = 1;
                switchTimer = 0;
                switchPhase = 2;
            } else {
                // Attack, hurt and idle states clear the attack flag, so pressing attack again
                // during an attack restarts it from frame 0.
                if (playerState == 17 || playerState == 16 || playerState == 19 || playerState == 18
                        || playerState == 8 || playerState == 7 || playerState == 13 || playerState == 12) {
                    playerFlags &= ~0x400;
                }
                if (playerState == 15 || playerState == 14) {
                    playerFlags &= ~0x400;
                }
                // Start an attack with the selected weapon
                if ((playerFlags & 0x400) == 0) {
                    if (weapon == 1) {
                        if ((playerFlags & 8) != 0) {
                            playerState = 15;
                        } else {
                            playerState = 14;
                        }
                        animFrame = 0;
                        playerFlags |= 0x400;
                        attackTimer = 0;
                    } else if (weapon == 0) {
                        // The melee attack for weapon 0 starts only on groundType 1 or 2.
                        if (groundType == 1 || groundType == 2) {
                            if ((playerFlags & 8) != 0) {
                                playerState = 17;
                            } else {
                                playerState = 16;
                            }
                            animFrame = 0;
                            playerFlags |= 0x400;
                            attackTimer = 0;
                        }
                    } else {
                        // Any other weapon starts a ranged attack with a negated frame (-23 facing
                        // left, -27 facing right), which drawPlayer reads as the signal to place
                        // the shot.
                        if ((playerFlags & 8) != 0) {
                            playerState = 19;
                            animFrame = 23;
                        } else {
                            playerState = 18;
                            animFrame = 27;
                        }
                        shotVelocity[0] = 0;
                        shotVelocity[1] = 0;
                        animFrame = (byte) -animFrame;
                        playerFlags |= 0x400;
                        attackTimer = 0;
                    }
                }
            }
        }

        tileUnder = contacts[0];
        // Go idle when standing still on the ground
        if (heldKeys == 0 && (contacts[3] == 1 || tileUnder == 1 || tileUnder == 8) && (playerFlags & 1) == 0 && (playerFlags & 4) == 0 && (playerFlags & 0x400) == 0
                || moving == 0 && groundType == 2 && (playerFlags & 1) == 0 && (playerFlags & 4) == 0) {
            if (playerState == 1 || playerState == 0) {
                animFrame = 0;
                if (playerState == 0) {
                    playerState = 12;
                } else {
                    playerState = 13;
                }
            }
            // A landed jump pose returns to the idle state for its facing, unless an attack holds
            // the current state.
            if ((playerState == 2 || playerState == 3) && animFrame == 1) {
                playerFlags &= ~0x10;
                airFrame = -1;
                jumpPhase = 0;
                playerFlags &= ~0x10;
                if ((playerFlags & 0x400) == 0) {
                    if ((playerFlags & 8) != 0) {
                        playerState = 12;
                    } else {
                        playerState = 13;
                    }
                }
            }
        }
    }

    /** Puts the player back into a jump or walk state for the current facing. */
    public void restorePlayerState() {
        // Airborne maps to the jump pose 2 (left) or 3 (right), and grounded maps to walking 0
        // (left) or 1 (right); attacks call this when they finish.
        if ((playerFlags & 1) != 0) {
            if ((playerFlags & 8) != 0) {
                playerState = 2;
            } else {
                playerState = 3;
            }
        } else if ((playerFlags & 8) != 0) {
            playerState = 0;
        } else {
            playerState = 1;
        }
    }

    /** Draws the player's shadow on the ground below, split where the ground height changes. */
    public void drawShadow() {
        byte tile = 0;
        // Each probe steps down 8 px from the player's next foot position until cellAt returns a
        // non-zero tile, so a solid tile must exist somewhere below or the loop never ends.
        int probeY = playerPos[1] + speedY + gravity;
        while (tile == 0) {
            tile = cellAt(playerPos[0], probeY);
            probeY += 8;
        }
        int groundCenter = this.cellTop;
        byte tileLeft = 0;
        int probeLeftY = playerPos[1] + speedY + gravity;
        int leftX = playerPos[0] - 7;
        // Near the left level edge (x - 7 < 0) the left probe is skipped, and groundLeft then
        // repeats the centre probe's cellTop.
        if (leftX >= 0) {
            while (tileLeft == 0) {
                tileLeft = cellAt(leftX, probeLeftY);
                probeLeftY += 8;
            }
        }
        // Each ground height is whatever cellTop holds just after its probe loop ends.
        int groundLeft = this.cellTop;
        byte tileRight = 0;
        int probeRightY = playerPos[1] + speedY + gravity;
        int rightX = playerPos[0] + 7;
        while (tileRight == 0) {
            tileRight = cellAt(rightX, probeRightY);
            probeRightY += 8;
        }
        int groundRight = this.cellTop;
        // When the left and right ground heights differ, the shadow is drawn in two parts split
        // around cellLeft, each at its own ground height.
        if (groundRight != groundLeft) {
            if (groundCenter == groundLeft) {
                // With x 100 and cellLeft 104, rightX is 107, so cutWidth is 14 - 3 - 2 = 9; values
                // outside 0..14 skip both parts.
                int cutWidth = 14 - (rightX - cellLeft) - 2;
                if (cutWidth <= 14 && cutWidth >= 0) {
                    drawClipped(playerPos[0] - cameraX, groundLeft - cameraY, 24, screenGraphics, bufferGraphics, 0, 0, cutWidth, 2);
                }
                if (cutWidth <= 14 && cutWidth >= 0) {
                    drawClipped(cellLeft + 8 - cameraX, groundRight - cameraY, 24, screenGraphics, bufferGraphics, cutWidth, 0, 14, 2);
                }
            }
            if (groundCenter == groundRight) {
                // With x 100 and cellLeft 110, cutWidth is 14 - (107 - 102) = 9; here the second part
                // is placed at cellLeft rather than at cellLeft + 8.
                int cutWidth = 14 - (rightX - (cellLeft - 8));
                if (cutWidth <= 14 && cutWidth >= 0) {
                    drawClipped(playerPos[0] - cameraX, groundLeft - cameraY, 24, screenGraphics, bufferGraphics, 0, 0, cutWidth, 2);
                }
                if (cutWidth <= 14 && cutWidth >= 0) {
                    drawClipped(cellLeft - cameraX, groundRight - cameraY, 24, screenGraphics, bufferGraphics, cutWidth, 0, 14, 2);
                }
            }
        } else {
            // Level ground draws the whole shadow cell at the last probed height.
            drawCell(playerPos[0] - cameraX, this.cellTop - cameraY, 24, screenGraphics, bufferGraphics);
        }
    }

    /** Draws the player for the current state and advances attack animations and shots. */
    public void drawPlayer() {
        // State -1 hides the player in this first chain; attack and hurt states are drawn by the
        // second chain below.
        if (playerState != -1) {
            if (playerState == 0) {
                drawCell(playerPos[0] - cameraX, playerPos[1] - cameraY, walkLeftFrame + animFrame, screenGraphics, bufferGraphics);
            } else if (playerState == 1) {
                drawCell(playerPos[0] - cameraX, playerPos[1] - cameraY, walkRightFrame + animFrame, screenGraphics, bufferGraphics);
            } else if (playerState != 2 && playerState != 3) {
                if (playerState == 12) {
                    drawCell(playerPos[0] - cameraX, playerPos[1] - cameraY, idleLeftFrame, screenGraphics, bufferGraphics);
                } else if (playerState == 13) {
                    drawCell(playerPos[0] - cameraX, playerPos[1] - cameraY, idleRightFrame, screenGraphics, bufferGraphics);
                } else if (playerState == 14) {
                    drawCell(playerPos[0] - cameraX, playerPos[1] - cameraY, 25 + animFrame, screenGraphics, bufferGraphics);
                }
            } else {
                // Rising shows frame 0; the first falling tick shows frame 1 and sets flag 0x10,
                // and later ticks with sceneId 0 run 2, 3, 4, 5, then loop 3, 4, 5.
                if ((playerFlags & 1) != 0) {
                    if (speedY < 0) {
                        animFrame = 0;
                    }
                    if (speedY > 0) {
                        if ((playerFlags & 0x10) != 0 && sceneId == 0) {
                            animFrame++;
                            if (animFrame > 5) {
                                animFrame = 3;
                            }
                        } else {
                            animFrame = 1;
                        }
                        playerFlags |= 0x10;
                    }
                } else if (groundType == 1 || groundType == 2) {
                    animFrame = 1;
                }
                if (playerState == 2) {
                    drawCell(playerPos[0] - cameraX, playerPos[1] - cameraY, jumpLeftFrame + animFrame, screenGraphics, bufferGraphics);
                }
                if (playerState == 3) {
                    drawCell(playerPos[0] - cameraX, playerPos[1] - cameraY, jumpRightFrame + animFrame, screenGraphics, bufferGraphics);
                }
            }
        }
        // Each attack state adds animFrame to its own fixed base cell number.
        if (playerState == 15) {
            drawCell(playerPos[0] - cameraX, playerPos[1] - cameraY, 28 + animFrame, screenGraphics, bufferGraphics);
        } else if (playerState == 16) {
            drawCell(playerPos[0] - cameraX, playerPos[1] - cameraY, 31 + animFrame, screenGraphics, bufferGraphics);
        } else if (playerState == 17) {
            drawCell(playerPos[0] - cameraX, playerPos[1] - cameraY, 35 + animFrame, screenGraphics, bufferGraphics);
        } else if (playerState == 18) {
            drawCell(playerPos[0] - cameraX, playerPos[1] - cameraY, 43 + animFrame, screenGraphics, bufferGraphics);
        } else if (playerState == 19) {
            drawCell(playerPos[0] - cameraX, playerPos[1] - cameraY, 45 + animFrame, screenGraphics, bufferGraphics);
        } else if (playerState == 8 || playerState == 7) {
            // The hurt animation cycles 0 through hurtFrames, and any running attack is cancelled
            // on every frame of it.
            if (animFrame < hurtFrames) {
                animFrame++;
            } else {
                animFrame = 0;
            }
            if (playerState == 8) {
                drawCell(playerPos[0] - cameraX, playerPos[1] - cameraY, hurtLeftFrame + animFrame, screenGraphics, bufferGraphics);
            }
            if (playerState == 7) {
                drawCell(playerPos[0] - cameraX, playerPos[1] - cameraY, hurtRightFrame + animFrame, screenGraphics, bufferGraphics);
            }
            playerFlags &= ~0x400;
            attackTimer = 0;
        }
        // Attack progress runs only on ticks where sceneId is 0 and the attack flag is set.
        if ((playerFlags & 0x400) != 0 && sceneId == 0) {
            if (playerState == 14 || playerState == 15) {
                if (animFrame < 2) {
                    animFrame++;
                    // On the step to frame 1 two hit points are set: x - 11 facing left or x + 19
                    // facing right, at y - 11, with the second point 5 px lower.
                    if (animFrame == 1) {
                        if ((playerFlags & 8) != 0) {
                            shotX[0] = playerPos[0] - 11;
                        } else {
                            shotX[0] = playerPos[0] + 19;
                        }
                        shotY[0] = playerPos[1] - 11;
                        shotX[1] = shotX[0];
                        shotY[1] = shotY[0] + 5;
                    }
                } else {
                    // After frame 2 the pose holds for three more ticks, then the attack ends and
                    // the player returns to walking or jumping.
                    attackTimer++;
                    if (attackTimer == 3) {
                        attackTimer = 0;
                        playerFlags &= ~0x400;
                        restorePlayerState();
                    }
                }
            }
            // The melee lunge moves 2 px per tick for 3 frame steps plus 3 hold ticks, 12 px in
            // all, and re-aims its hit points 9 px ahead on every tick.
            if (playerState == 17 || playerState == 16) {
                // Lunge forward while attacking
                if ((playerFlags & 8) != 0) {
                    playerPos[0] -= 2;
                } else {
                    playerPos[0] += 2;
                }
                if ((playerFlags & 8) != 0) {
                    shotX[0] = playerPos[0] - 9;
                } else {
                    shotX[0] = playerPos[0] + 9;
                }
                shotY[0] = playerPos[1] - 11;
                shotX[1] = shotX[0];
                shotY[1] = shotY[0] + 5;
                if (animFrame < 3) {
                    animFrame++;
                } else {
                    attackTimer++;
                    if (attackTimer == 3) {
                        attackTimer = 0;
                        playerFlags &= ~0x400;
                        restorePlayerState();
                    }
                }
            }
            if (playerState == 19 || playerState == 18) {
                // A negative frame marks the first tick, which puts the shot 13 px ahead at y - 19
                // and records its direction; the frame then jumps straight to 0, for example -27
                // goes to -26 and is clamped to 0.
                if (animFrame < 0) {
                    if ((playerFlags & 8) != 0) {
                        shotX[0] = playerPos[0] - 13;
                        shotVelocity[0] = -1;
                    } else {
                        shotX[0] = playerPos[0] + 13;
                        shotVelocity[0] = 1;
                    }
                    shotY[0] = playerPos[1] - 19;
                }
                if (animFrame < 1) {
                    animFrame++;
                    if (animFrame < 0) {
                        animFrame = 0;
                    }
                } else {
                    attackTimer++;
                    if (attackTimer == 3) {
                        attackTimer = 0;
                        playerFlags &= ~0x400;
                        restorePlayerState();
                    }
                }
                // The speed is forced to 3 px per tick in the recorded direction, so a leftover 0
                // from handlePlayerKeys counts as rightward.
                if (shotVelocity[0] < 0) {
                    shotVelocity[0] = -3;
                } else {
                    shotVelocity[0] = 3;
                }
                shotX[0] += shotVelocity[0];
                shotX[1] = shotX[0];
                // The second hit point trails 10 px below the shot.
                shotY[1] = shotY[0] + 10;
                // Leftward shots use cells from 49 and rightward shots cells from 47, offset by
                // the current frame 0 or 1.
                if (animFrame >= 0) {
                    if (animFrame < 0) {
                        animFrame = 0;
                    }
                    if (shotVelocity[0] < 0) {
                        drawCell(shotX[0] - cameraX, shotY[0] - cameraY, 49 + animFrame, screenGraphics, bufferGraphics);
                    } else {
                        drawCell(shotX[0] - cameraX, shotY[0] - cameraY, 47 + animFrame, screenGraphics, bufferGraphics);
                    }
                }
            }
        }
    }

    /*
     * Draws a 128-pixel-wide scene with circle fades, builds and drives boxed text menus, edits a
     * short text field from the keypad, and caches sprite-sheet cell tables read from the resource
     * "D0". A fade runs growRing until loadLevelHalf reloads the map and layers, then shrinkRing until
     * the circle closes; renderFrame repaints the scene under both. Menus build one label box per
     * navigateItems call, then animate and read keys from later calls. slotResIds maps each of 11
     * slots to a resource id, and resource ids index the images and the six per-cell short tables that
     * getCellWidth and drawClipped read.
     */
    public int blockCols;
    public int blockX;
    public int limitRight;
    public byte clipDirty;
    public short heroMp;

    public int ringRadius;

    public int editKeyTable[];

    private final static int LEVEL_1 = 1;
    private final static int LEVEL_2 = 2;
    private final static int LEVEL_3 = 3;
    private final static byte LEVEL_4 = 4;
    /**
     * 1 when the slot chosen next should go to name entry and a cleared slot instead of the
     * confirm scene.
     */
    public byte newGame;

    /**
     * When 1, the intro phase may end (see the check below); while 0, `scenePhase` stays 0 until a
     * leave phase starts.
     */
    public byte menuBuilt = 0;
    /**
     * Menu cursor used by scene choices. It is stored per scene in `sceneCursors` when a leave phase
     * starts.
     */
    public int menuCursor = 1;
    public int builtBoxes = 0;
    public int selectableItems = 0;

    public int boxPositions[];
    public int boxDrawnAt[];
    public int boxSizes[];
    public int sceneCursors[];
    public Image boxImages[];
    public int leftCursorCell;
    public int rightCursorCell;

    /**
     * Redrawn on every scene switch from `random`, always in 0..3.
     */
    public int slideInSide = 2;
    public int boxStarts[];
    /**
     * Halved on every leave-phase frame and zeroed on entry to the pause scene and on each switch.
     */
    public int menuScroll;

    public int menuScrollTarget;
    public boolean menuOverflows;

    public int cursorIndex;
    public StringBuffer editBuffer;

    public int lastEditFrame;

    public int lastDigitKey;
    public int savedKeyTable[];

    /**
     * For each of the 11 cells, holds the index into the per-frame draw tables below; -1 means not
     * loaded yet, which makes drawCell call loadSheet.
     */
    public byte slotResIds[];

    public short cellSheetX[][];
    public short cellSheetY[][];
    /**
     * The top bit (32768) of each entry marks a mirrored frame and the low 15 bits give the width;
     * cellHeights uses the same masking.
     */
    public short cellWidths[][];
    public short cellHeights[][];
    /**
     * Holds the offset from the requested draw point to the frame's top-left corner; drawCell
     * subtracts it.
     */
    public short cellSrcX[][];
    public short cellSrcY[][];

    public Image resImages[];

    /**
     * Gives the rectangle that drawCell trims every frame against before drawing.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;

    public int nextLoadSlot = 0;

    /**
     * Each call doubles ringRadius, the circle radius, and fills a circle centred on the player in
     * screen space. Starting from 4, the radius runs 8, 16 … 512 and passes 256 on the seventh
     * call. If ringRadius were 0 it would stay 0.
     */
    public void growRing() {
        // The scene is repainted first only while fadeTimer and heroMp are both zero; otherwise
        // each circle is painted over the last frame.
        if (fadeTimer == 0 && heroMp == 0) {
            renderFrame();
        }
        screenGraphics.setColor(fadeLevel, fadeLevel, fadeLevel);
        if (levelHalf == 1) {
            // The colour steps 32 toward black when levelHalf is 1, else toward white; 33 drops to
            // 1 and is clamped to 0.
            fadeLevel -= 32;
            if (fadeLevel < 2) {
                fadeLevel = 0;
            }
        } else {
            fadeLevel += 32;
            if (fadeLevel > 255) {
                fadeLevel = 255;
            }
        }
        ringRadius += ringRadius;        //逐渐变大
        screenGraphics.fillArc(playerPos[0] - cameraX - ringRadius, playerPos[1] - cameraY - ringRadius, ringRadius << 1, ringRadius << 1, 0, 360);
        // Past radius 256 the circle covers the 128-pixel screen, so the map can be swapped
        // unseen; loadLevelHalf also sets ringShrinking to 1.
        if (ringRadius > 256) {//最大为256
            loadLevelHalf();
            heroMp = 0;
        }
    }

    /**
     * Repaints the scene every call and draws a black (levelHalf 1) or white circle that closes
     * over it, the reverse of growRing.
     */
    public void shrinkRing() {
        renderFrame();
        if (levelHalf == 1) {
            screenGraphics.setColor(0);
        } else {
            screenGraphics.setColor(0xffffff);
        }
        // Subtracting half rounds odd radii up: 5 becomes 3, 3 becomes 2, and 2 becomes 1, which
        // ends the fade.
        ringRadius -= ringRadius >> 1;        //逐渐变小
        screenGraphics.fillArc(playerPos[0] - cameraX - ringRadius, playerPos[1] - cameraY - ringRadius, ringRadius << 1, ringRadius << 1, 0, 360);
        // On close ringShrinking, carrying and the carried object's flag are cleared, and bit 32 of
        // playerFlags is set.
        if (ringRadius < 2) {
            ringShrinking = 0;
            carrying = 0;
            ringRadius = 0;
            objectRecords[carriedFlagIndex] = 0;
            playerFlags |= 32;
        }
    }

    /**
     * loadedTileVariant and loadedLayerVariant remember what was last loaded, so the map reloads only when
     * tileVariant changes and the layers only when layerVariant changes. level 1 to 3 use "D4"
     * and "D1"; any other state uses "D6" plus the two layers "D2" and "D3".
     */
    public void loadLevelHalf() {
        if (tileVariant != loadedTileVariant) {
            if (level != LEVEL_1 && level != LEVEL_2 && level != LEVEL_3) {
                loadTileSheet(new StringBuffer("D6"), 5425, tileVariant);
            } else {
                loadTileSheet(new StringBuffer("D4"), 5814, tileVariant);
            }
            loadedTileVariant = tileVariant;
        }
        if (layerVariant != loadedLayerVariant) {
            if (level != LEVEL_1 && level != LEVEL_2 && level != LEVEL_3) {
                loadLayer(new StringBuffer("D2"), 3376, layerVariant, 0);
                loadLayer(new StringBuffer("D3"), 797, layerVariant, 1);
            } else {
                loadLayer(new StringBuffer("D1"), 4423, layerVariant, 0);
            }
            loadedLayerVariant = layerVariant;
        }
        // With levelHalf 1 and level 2 this reads startTable[3 + 6 + 2], entry 11.
        layerBaseY[0] = startTable[levelHalf * 3 + (level - 1) * 6 + 2];
        // levelHalf 0 uses sprite range 0 to firstObjects and index range 0 to firstPaths; levelHalf 1
        // uses the ranges just after them. Only one of slots 2 and 3 stays loaded, and it is
        // released before the other is acquired, so the freed resource id can be reused.
        if (levelHalf == 0) {
            firstSprite = 0;
            endIdx = firstObjects;
            firstPath = 0;
            endPath = firstPaths;
            if (level < LEVEL_4) {
                cooldown = 0;
            }
            releaseSheet(3);
            acquireSheet(2);
        } else {
            firstSprite = firstObjects;
            endIdx = firstObjects + secondObjects;
            firstPath = firstPaths;
            endPath = firstPaths + secondPaths;
            if (level < LEVEL_4) {
                cooldown = 1;
            } else {
                cooldown = 0;
            }
            releaseSheet(2);
            acquireSheet(3);
        }
        ringShrinking = 1;
        ringGrowing = 0;
    }

    /**
     * The clip is reset only when clipDirty is 1. It is the full 128x128 when sceneId is 0;
     * otherwise the bottom 11 rows are left out.
     */
    public void renderFrame() {
        if (clipDirty == 1) {
            if (sceneId == 0) {
                screenGraphics.setClip(0, 0, 128, 128);
                setViewport(0, 0, 128, 128);
                clipDirty = 0;
            } else {
                screenGraphics.setClip(0, 0, 128, 117);
                setViewport(0, 0, 128, 117);
                clipDirty = 0;
            }
        }
        // Painting order sets the stacking: layers, an optional cell, tiles, ground, sprites,
        // player, front sprites, then the HUD on top.
        updateLayers(cameraX, 0, 0);
        paintLayers();
        if (cooldown == 1) {
            drawCell(101, -15, 0x30002, screenGraphics, bufferGraphics);
        }
        // centerOn gets the label position worked out on the previous call, because cameraTargetX and
        // cameraTargetY are only updated further down.
        centerOn(cameraTargetX, cameraTargetY);
        paintTiles();
        drawShadow();
        drawSprites();
        // Bit 0x8 of playerFlags puts the label 50 pixels left of the player, otherwise 50 right;
        // it is always 20 above.
        if ((playerFlags & 0x8) != 0) {
            cameraTargetX = playerPos[0] - 50;
        } else {
            cameraTargetX = playerPos[0] + 50;
        }
        cameraTargetY = playerPos[1] - 20;
        if (sceneId == 0) {
            updateEntities();
        }
        // With bit 0x80 set and 0x800 clear, the player is drawn only on odd frameState values, so
        // it blinks.
        if ((playerFlags & 0x80) == 0) {
            drawPlayer();
        } else if ((playerFlags & 0x800) != 0) {
            drawPlayer();
        } else if ((frameState & 0x1) != 0) {
            drawPlayer();
        }
        drawForegroundSprites();
        drawHud();
    }

    /**
     * Works as a state machine over many calls. While menuBuilt is 0, each call builds one label
     * and returns 128 until itemCount labels exist. After that each call animates the boxes and
     * reads keys: -1 cancels, the bare index confirms, and 0x80 | index reports a moved highlight.
     */
    public int navigateItems(Graphics graphics, int seqArray[], int baseIndex, int itemCount, int mode) {
        int i;
        if (menuBuilt == 0) {
            // sceneFrames 0 marks a fresh menu, so all twelve box images and the build counters are
            // cleared.
            if (sceneFrames == 0) {
                for (i = 0;
                     i < 12;
                     i++) {
                    boxImages[i] = null;
                }
                builtBoxes = 0;
                selectableItems = 0;
                menuOverflows = false;
                System.gc();
                // Menus 26, 27 and 28 keep the top menuTop set by the caller; all others start
                // at y = 6.
                if (sceneId != 28 && sceneId != 26 && sceneId != 27) {
                    menuTop = 6;
                }
            }
            int itemY = menuTop;
            // Each later box goes 4 pixels under the one before: a box at y 6 with height 20 puts
            // the next at 30.
            if (builtBoxes != 0) {
                itemY = boxPositions[1 + (builtBoxes - 1 << 1)] + boxSizes[1 + (builtBoxes - 1 << 1)] + 4;
            }
            // A negative text id leaves that item's bit clear in selectableItems, so the cursor skips
            // it.
            if (seqArray[builtBoxes + baseIndex] >= 0) {
                selectableItems |= 1 << builtBoxes;
            }
            buildLabel(graphics, seqArray[builtBoxes + baseIndex], builtBoxes, itemY, mode, 128 - 10, 128);
            builtBoxes++;
            if (builtBoxes != itemCount) {
                return 128;
            }
            menuBuilt = 1;
            // Bit 0x10 or mode 4 makes item 0 unselectable by clearing bit 0, and
            // moves the saved default off it.
            if ((sceneFlags & 0x10) != 0) {
                selectableItems &= ~1;
                if (sceneCursors[sceneId] == 0) {
                    sceneCursors[sceneId] = 1;
                }
            }
            if (mode == 4) {
                selectableItems &= ~1;
                if (sceneCursors[sceneId] == 0) {
                    sceneCursors[sceneId] = 1;
                }
            }

            // push the labels down by half of the free space below the last one
            if ((sceneFlags & 0x20) != 0) {
                int bottom = 112;
                // If the last box ends at 80, the free space is 112 - 80 = 32, and every
                // selectable box moves down 16 in both its target and start position.
                if (boxPositions[1 + (builtBoxes - 1 << 1)] + boxSizes[1 + (builtBoxes - 1 << 1)] < bottom) {
                    int first = 0;
                    if ((sceneFlags & 0x10) != 0) {
                        first++;
                    }
                    if (mode == 4) {
                        first++;
                    }
                    bottom -= boxPositions[1 + (builtBoxes - 1 << 1)] + boxSizes[1 + (builtBoxes - 1 << 1)];
                    for (; first < builtBoxes; first++) {
                        boxPositions[1 + (first << 1)] += bottom >> 1;
                        if (slideInSide == 2 || slideInSide == 3) {
                            boxStarts[1 + (first << 1)] += bottom >> 1;
                        }
                    }
                }
                // Index 3 is item 1's y entry, which mode 3 moves as well.
                if (mode == 3) {
                    boxPositions[3] += bottom >> 1;
                    boxStarts[3] += bottom >> 1;
                }
            }
            sceneFrames = 0;
            // sceneCursors keeps the highlighted item for each menu id in sceneId, so reopening a
            // menu restores the highlight.
            menuCursor = sceneCursors[sceneId];
            menuScroll = 0;
            menuScrollTarget = 0;
        }
        // When settled (scenePhase 1) and not in scroll mode, menuScrollTarget is the negative shift that
        // lifts the highlighted box's bottom to 112. menuScroll halves the gap each call; for a
        // bottom at 140 it goes 0, -14, -21 toward -28.
        if (scenePhase == 1) {
            if ((sceneFlags & 0x40) == 0) {
                menuScrollTarget = 0;
                if (boxPositions[(menuCursor << 1) + 1] + boxSizes[(menuCursor << 1) + 1] > 112) {
                    menuScrollTarget = 112
                            - (boxPositions[(menuCursor << 1) + 1]
                            + boxSizes[(menuCursor << 1) + 1]);
                }
            }
            int dy = menuScroll - menuScrollTarget;
            if (dy != 0) {
                menuScroll -= dy >> 1;
            }
        }
        for (i = 0;
             i < builtBoxes;
             i++) {
            drawItem(i);
        }
        // Scroll arrows are shown at the top and bottom while drawItem reports a box reaching past
        // the visible limit.
        if (menuOverflows) {
            drawCell(120, menuTop, 0x80002, graphics, bufferGraphics);
            drawCell(120, 107, 0x80001, graphics, bufferGraphics);
        }
        // List mode: bit 3 moves the highlight down, bit 2 up, 0x10 confirms and 0x80 cancels.
        if ((sceneFlags & 0x40) == 0) {
            i = 0;
            if ((pressedKeys & 0x80) != 0) {
                return -1;
            }
            if ((pressedKeys & (1 << 3)) != 0) {
                i++;
            } else if ((pressedKeys & (1 << 2)) != 0) {
                i--;
            } else if ((pressedKeys & 0x10) != 0) {
                return menuCursor;
            }
            // The highlight steps and wraps until it lands on a selectable item, for at most
            // itemCount tries. With 3 items and only bit 0 clear, moving down from 2 wraps to 0,
            // skips it and stops on 1.
            for (int tries = 0;
                 tries < itemCount;
                 tries++) {
                menuCursor = menuCursor + i;
                if (menuCursor < 0) {
                    menuCursor = itemCount - 1;
                } else if (menuCursor == itemCount) {
                    menuCursor = 0;
                }
                if (((selectableItems) & (1 << menuCursor)) != 0) {
                    break;
                }
            }
            return 0x80 | menuCursor;
        }
        // Scroll mode (bit 0x40): new presses in pressedKeys scroll 8 pixels and held keys in count
        // scroll 2; any other key returns -1.
        if ((pressedKeys & (1 << 2)) != 0) {
            menuScrollTarget += 8;
        } else if ((pressedKeys & (1 << 3)) != 0) {
            menuScrollTarget -= 8;
        } else if ((heldKeys & (1 << 2)) != 0) {
            menuScrollTarget += 2;
        } else if ((heldKeys & (1 << 3)) != 0) {
            menuScrollTarget -= 2;
        } else if (pressedKeys != 0) {
            return -1;
        }
        // Scrolling is only allowed when the first box is taller than the 117 - menuTop rows
        // below the top. menuScrollTarget stays in the range that keeps the box's bottom no higher than
        // 112 and its top no lower than its home position.
        if (boxSizes[1] > 117 - menuTop) {
            if (menuScrollTarget + boxPositions[1] + boxSizes[1] + 5 < 117) {
                menuScrollTarget = 112 - boxPositions[1] - boxSizes[1];
            }
            if (menuScrollTarget > 0) {
                menuScrollTarget = 0;
            }
        } else {
            menuScrollTarget = 0;
        }
        return 128;
    }

    /**
     * The text is wrapped once with a null Graphics, only to get its height and maxLineWidth, and
     * then drawn into a new image. That image has an orange face, a white frame and a 2-pixel
     * black edge on the right and bottom. The box's target position goes in boxPositions, its
     * slide-in start in boxStarts and its size in boxSizes, all as x,y pairs at index*2. The
     * return value is the full height.
     */
    public int buildLabel(Graphics graphics, int textId, int index, int top, int align, int maxx, int areaWidth) {
        int textHeight = drawWrappedText(getText(textId), null
                , 64, 0, 17, 0, 0, 0, 13
                , maxx, 0, -1, 0, 0, 0xFFAA00) + 1;
        int height = textHeight;
        int border_height = textHeight + 4;
        // Minus binds tighter than shift, so this is (border_height - height) >> 1, which is
        // always 2.
        int centery = border_height - height >> 1;
        // Pads the widest line by 6 and rounds up to a multiple of 8: a width of 50 gives 63 >> 3
        // << 3 = 56.
        int border_width = maxLineWidth + 6 + 7 >> 3 << 3;
        // The box is at least as wide as the screen less room for two cursor cells.
        if (border_width < 128 - 2 * getCellWidth(leftCursorCell)) {
            border_width = 128 - 2 * getCellWidth(leftCursorCell);
        }
        if (align == 0) {
            boxPositions[index << 1] = 15;
        } else if (align == 2) {
            boxPositions[index << 1] = 118 - border_width - 5;
        } else {
            // Centred alignment centres the box in areaWidth: (areaWidth - border_width) >> 1.
            boxPositions[index << 1] = areaWidth - border_width >> 1;
        }
        boxPositions[(index << 1) + 1] = top;
        border_width += 2;
        border_height += 2;
        boxImages[index] = Image.createImage(border_width, border_height);
        Graphics graphics2 = boxImages[index].getGraphics();
        graphics2.setColor(0x0);//背景
        graphics2.fillRect(0, 0, boxImages[index].getWidth(), boxImages[index].getHeight());
        graphics2.setColor(0xFFAA00);

        graphics2.fillRect(0, 0, boxImages[index].getWidth() - 2, boxImages[index].getHeight() - 2);
        graphics2.setColor(0x0);
        graphics2.setColor(0xffffff);
        graphics2.drawRect(0, 0, boxImages[index].getWidth() - 1 - 2
                , boxImages[index].getHeight() - 1 - 2);
        drawWrappedText(getText(textId), graphics2, (boxImages[index].getWidth() >> 1) - 2, centery + 1, 17,
                0, 0, 0, 13, maxx, 0, -1, 0, -1, 0xFFAA00);
        boxStarts[index << 1] = boxPositions[index << 1];
        boxStarts[(index << 1) + 1] = boxPositions[(index << 1) + 1];
        // slideInSide picks where the box slides in from: 3 from the right, 2 from the left, 0 from
        // above, 1 from below.
        if (slideInSide == 3) {
            boxStarts[index << 1] = 10 + areaWidth;
        } else if (slideInSide == 2) {
            boxStarts[index << 1] = -border_width;
        } else if (slideInSide == 0) {
            boxStarts[(index << 1) + 1] = -border_height;
        } else if (slideInSide == 1) {
            boxStarts[(index << 1) + 1] = 117;
        }
        boxSizes[index << 1] = border_width;
        boxSizes[(index << 1) + 1] = border_height;
        return border_height;
    }

    /**
     * While scenePhase is 0, sceneFrames tenths move the box from start to target; while it is 2,
     * fifths move it back. Start -56, target 36 and sceneFrames 5 give -56 + 5 * 92 / 10 = -10.
     * Menu 26 never animates.
     */
    public void drawItem(int index) {
        int x = boxPositions[index << 1];
        int y = boxPositions[(index << 1) + 1];
        if (sceneId != 26) {
            if (scenePhase == 0) {
                x = boxStarts[index << 1] + (sceneFrames * (x - boxStarts[index << 1]) / 10);
                y = boxStarts[(index << 1) + 1] + (sceneFrames * (y - boxStarts[(index << 1) + 1]) / 10);
            } else if (scenePhase == 2) {
                x = x + (sceneFrames * (boxStarts[index << 1] - x) / 5);
                y = y + (sceneFrames * (boxStarts[(index << 1) + 1] - y) / 5);
            }
        }
        screenGraphics.drawImage(boxImages[index], x, y + menuScroll, 0);
        // The drawn position is saved so the cursor cells can follow the box while it moves.
        boxDrawnAt[index << 1] = x;
        boxDrawnAt[(index << 1) + 1] = y;
        if (scenePhase == 1) {
            int limit = 128;
            // The limit is 128 when bit 0x200 or 0x800 is set, else 117, which leaves room for the
            // bottom strip.
            if ((sceneFlags & 0xa00) == 0) {
                limit = 117;
            }
            if (y + menuScroll + boxSizes[(index << 1) + 1] > limit) {
                menuOverflows = true;
            }
        } else {
            menuOverflows = false;
        }
        // The highlighted box gets cell leftCursorCell at its left and rightCursorCell at its right, unless bit
        // 0x8 hides them. Each is shifted by how far the box still is from its target. While
        // sliding out, each cell is dropped once it would leave the screen edge.
        if (index == menuCursor) {
            if ((sceneFlags & 0x8) == 0) {
                if ((scenePhase != 2 || boxDrawnAt[index << 1] < 124) && ((sceneFlags & 0x80) == 0
                        || scenePhase != 0)) {
                    drawCell(
                            (getCellWidth(leftCursorCell) / 2)
                                    + (boxDrawnAt[index << 1] - boxPositions[index << 1]),
                            y + (boxImages[index].getHeight() >> 1)
                                    - (getCellWidth(leftCursorCell) / 2) + menuScroll, leftCursorCell,
                            screenGraphics, bufferGraphics);
                }

                if ((scenePhase != 2 || boxDrawnAt[index << 1] + boxSizes[index << 1] > 4)
                        && ((sceneFlags & 0x80) == 0 || scenePhase != 0)) {
                    drawCell(
                            boxImages[index].getWidth() - 1
                                    + (getCellWidth(rightCursorCell) / 2)
                                    + (boxDrawnAt[index << 1] - boxPositions[index << 1]),
                            y + (boxImages[index].getHeight() >> 1)
                                    - (getCellWidth(leftCursorCell) / 2) + menuScroll, rightCursorCell,
                            screenGraphics, bufferGraphics);
                }
            }
        }
        if ((sceneFlags & 0x10) != 0) {
            if (index == 0) {
                return;
            }
            index--;
        }
    }

    /**
     * The first call, with sceneFrames and scenePhase both 0, copies input into editBuffer. It saves
     * keyTable in savedKeyTable, switches to editKeyTable and returns 0. Later calls return -1
     * on cancel, 1 on confirm, 0 after a character change and 128 otherwise.
     */
    public int editText(char input[], int maxLength) {
        if (sceneFrames == 0 && scenePhase == 0) {
            lastEditFrame = 0;
            cursorIndex = 0;
            editBuffer = new StringBuffer().append(input);
            if (keyTable != editKeyTable) {
                resetKeyState();
                savedKeyTable = keyTable;
                keyTable = editKeyTable;
            }    //初始化
            return 0;
        }
        if (pressedKeys != 0) {
            lastEditFrame = sceneFrames;
            // digit keys cycle through the characters printed on that key
            if (lastKey >= KEY_NUM0 && lastKey <= KEY_NUM9) {
                // Digit d gets its character set from text id 65562 + d. Pressing a different
                // digit moves the cursor one place, except for the first digit, and starts again
                // at that set's first character.
                StringBuffer keyChars = getText(lastKey - KEY_NUM0 + 65562);
                if (lastDigitKey != lastKey) {
                    if (lastDigitKey != 0) {
                        if (cursorIndex < maxLength - 1) {
                            cursorIndex++;
                        }
                    }
                    tapCount = 0;
                    lastDigitKey = lastKey;
                }
                // tapCount is taken modulo the set's length, so repeated taps wrap around the
                // characters.
                editBuffer.setCharAt(cursorIndex, keyChars.charAt(tapCount % keyChars.length()));//循环显示
                return 0;
            }
            lastDigitKey = 0;
            // Cancel (0x80) and confirm (bit 4) both give back the layout saved in savedKeyTable.
            if ((pressedKeys & 0x80) != 0) {
                resetKeyState();
                keyTable = savedKeyTable;
                return -1;
            }
            if ((pressedKeys & (1 << 4)) != 0) {
                resetKeyState();
                keyTable = savedKeyTable;
                return 1;
            }
            if (cursorIndex > 0 && (pressedKeys & (1 << 0)) != 0) {
                cursorIndex--;
            }
            if (cursorIndex < maxLength - 1 && (pressedKeys & (1 << 1)) != 0) {
                cursorIndex++;
            }
            // Bits 2 and 3 step the cursor's character through the alphabet in text 65561: +1
            // normally, or -1 when bit 2 alone is pressed, wrapping at both ends.
            if ((pressedKeys & 0xc) != 0) {
                String str = getText(65561).toString();
                // A character not in the alphabet gives -1, so stepping up goes to the first
                // character and stepping down wraps to the last.
                int index = str.indexOf(editBuffer.charAt(cursorIndex));
                index++;
                if (pressedKeys == (1 << 2)) {
                    index -= 2;
                }
                if (index >= str.length()) {
                    index = 0;
                }
                if (index < 0) {
                    index = str.length() - 1;
                }
                editBuffer.setCharAt(cursorIndex, str.charAt(index));
                return 0;
            }
        } else if (sceneFrames - lastEditFrame > 15) {
            if (cursorIndex < maxLength - 1 && lastDigitKey != 0) {
                lastDigitKey = 0;
                tapCount = 0;
                cursorIndex++;
            }
        }
        return 128;
    }

    /**
     * Drops all twelve label images at once, one more than the eleven slots in the loops above.
     */
    public void clearImages() {
        int i;
        for (i = 0;
             i < 12;
             i++) {
            boxImages[i] = null;
        }
        System.gc();
    }

    public int getSheetCount() {
        return 11;
    }

    /**
     * Loads the cache one slot per call, for spreading the load over frames; nextLoadSlot must be
     * 0 before the first call. Slots with a negative id are skipped, and it returns true on the
     * call that finishes slot 10.
     */
    public boolean loadNextSheet() {
        if (slotResIds[nextLoadSlot] >= 0) {
            loadSheet(nextLoadSlot, slotResIds[nextLoadSlot]);
        }
        nextLoadSlot++;
        return nextLoadSlot == 11;
    }

    /**
     * Frees the slot's image and six cell tables and marks the slot unbound with -1; an unbound
     * slot does nothing.
     */
    public void releaseSheet(int slot) {
        byte resId = slotResIds[slot];
        if (resId >= 0) {
            resImages[resId] = null;
            cellSrcY[resId] = null;
            cellSrcX[resId] = null;
            cellHeights[resId] = null;
            cellWidths[resId] = null;
            cellSheetY[resId] = null;
            cellSheetX[resId] = null;
            slotResIds[slot] = -1;
            System.gc();
        }
    }

    /**
     * Only ids above 0 count as already bound. Otherwise the first resource id from 1 to 10 with
     * no image is used, and id 0 is the shared fallback that gets overwritten.
     */
    public int acquireSheet(int slot) {
        if (slotResIds[slot] > 0) {
            return slotResIds[slot];
        } else {
            for (int resId = 1; resId < 11; resId++) {
                if (resImages[resId] == null) {
                    return loadSheet(slot, resId);
                }
            }
            return loadSheet(slot, 0);
        }
    }

    /**
     * Rebinding unbinds every other slot that held resId, so each resource id serves at most one
     * slot.
     */
    public int loadSheet(int slot, int resId) {
        if (slotResIds[slot] == (byte) resId && resImages[resId] != null) {
            return resId;
        } else {
            for (int other = 0; other < 11; other++) {
                if (slotResIds[other] == resId) {
                    slotResIds[other] = -1;
                }
            }
            resImages[resId] = null;
            cellSrcY[resId] = null;
            cellSrcX[resId] = null;
            cellHeights[resId] = null;
            cellWidths[resId] = null;
            cellSheetY[resId] = null;
            cellSheetX[resId] = null;
            System.gc();
            InputStream stream = getClass().getResourceAsStream("D0");
            skipBytes(stream, 0);
            // the header holds one cell count per slot; sum the counts before this slot
            int offset = 0;
            for (int before = 0; before < slot; before++) {
                offset += readShort(stream);
            }
            short cellCount = readShort(stream);
            // This skips the rest of the 11-entry header, two bytes per later slot, so the stream
            // sits at the first cell record.
            for (int k = 0; k < (11 - slot - 1) * 2; k++) {
                readUnsignedByte(stream);
            }
            skipBytes(stream, offset * 12);
            cellSheetX[resId] = new short[cellCount];
            cellSheetY[resId] = new short[cellCount];
            cellWidths[resId] = new short[cellCount];
            cellHeights[resId] = new short[cellCount];
            cellSrcX[resId] = new short[cellCount];
            cellSrcY[resId] = new short[cellCount];
            // Each cell record is six shorts, 12 bytes: x, y, width, height and two more source
            // values.
            for (int i = 0; i < cellCount; i++) {
                cellSheetX[resId][i] = readShort(stream);
                cellSheetY[resId][i] = readShort(stream);
                cellWidths[resId][i] = readShort(stream);
                cellHeights[resId][i] = readShort(stream);
                cellSrcX[resId][i] = readShort(stream);
                cellSrcY[resId][i] = readShort(stream);
            }
            closeStream(stream);
            // The sheet image is named by slot, not by resource id, so "BS3.png" stays with slot 3
            // whichever id holds it.
            resImages[resId] = loadImage(new StringBuffer().append("BS").append(slot).append(".png").toString());
            slotResIds[slot] = (byte) resId;
            return resId;
        }
    }

    /**
     * cellIdx packs the slot into its high 16 bits and the cell into its low 16 bits: 0x30002 is
     * slot 3, cell 2. Bit 15 of a stored width is a flag and is masked off here.
     */
    public int getCellWidth(int cellIdx) {
        int slot = cellIdx >> 16;
        int index = cellIdx & 0xffff;
        int resId = slotResIds[slot];
        if (resId < 0) {
            resId = loadSheet(slot, 0);
        }
        return cellWidths[resId][index] & 0x7fff;
    }

    /**
     * The four values are stored as given; renderFrame passes the clip width and height as x2 and
     * y2.
     */
    public void setViewport(int x1, int y1, int x2, int y2) {
        clipX = x1;
        clipY = y1;
        clipWidth = x2;
        clipHeight = y2;
    }

    /**
     * Draws part of a cell by changing its shared table entry, calling drawCell and restoring the
     * entry. Negative crops count as 0. A width of 40 with cropX 10 and maxWidth 20 becomes 30 and
     * is then capped to 20.
     */
    public void drawClipped(int x, int y, int cellIdx, Graphics graphics, Graphics graphics2, int cropX,
                     int cropY, int maxWidth, int maxHeight) {
        int slot = cellIdx >> 16;
        int index = cellIdx & 0xffff;
        int resId = slotResIds[slot];
        if (resId < 0) {
            resId = loadSheet(slot, 0);
        }
        if (cropX < 0) {
            cropX = 0;
        }

        if (cropY < 0) {
            cropY = 0;
        }
        short tmp_width = cellWidths[resId][index];
        short tmp_height = cellHeights[resId][index];

        // temporarily shift and shrink the cell, keeping the flag in bit 15
        cellSheetX[resId][index] += cropX;
        cellSheetY[resId][index] += cropY;

        // Bit 15 is kept apart so the flag survives the smaller size.
        cellWidths[resId][index] = (short) (
                cellWidths[resId][index] & 0x8000
                        | (cellWidths[resId][index] & 0x7fff) - cropX);
        cellHeights[resId][index] = (short) (
                cellHeights[resId][index] & 0x8000
                        | (cellHeights[resId][index] & 0x7fff) - cropY);
        if ((cellWidths[resId][index] & 0x7fff) > maxWidth) {
            cellWidths[resId][index] = (short) (cellWidths[resId][index] & 0x8000 | maxWidth);
        }
        if ((cellHeights[resId][index] & 0x7fff) > maxHeight) {
            cellHeights[resId][index] = (short) (cellHeights[resId][index] & 0x8000 | maxHeight);
        }
        drawCell(x, y, cellIdx, graphics, graphics2);
        // These restores must run after drawCell, because every other draw of this cell reads the
        // same tables.
        cellSheetX[resId][index] -= cropX;
        cellSheetY[resId][index] -= cropY;
        cellWidths[resId][index] = tmp_width;
        cellHeights[resId][index] = tmp_height;
    }

    /*
     * Loads game data from packed resources and keeps it in fixed-size tables: draw data for 11 cells,
     * up to four slots of text strings, 16 code tables and a 565-byte save record. drawCell draws one
     * frame of a cell inside the clip rectangle. The text cache works through cacheSlots, which maps a
     * cell to a slot, and textSlots, which holds each slot's strings; loadText fills it, and the
     * release methods empty it when the screen is hidden or the level changes. initGame builds every
     * table and then runs the anonymous EventHandler, whose init reads or rebuilds the "S0" record;
     * save and load copy fields between the record and this screen.
     */
    public int cellCols;
    public int cellRows;
    public int animTick;
    public Image[] frameImages;
    public byte bombs;
    public byte accel;
    public EventHandler saveHandler;
    public int[] menuKeyTable;
    public int[] gameKeyTable;
    /**
     * Holds the three characters that save mode 1 writes into the active slot.
     */
    public char[] playerName;
    /**
     * Selects the save slot, 0 to 2, that save mode 1 writes; its block starts at
     * saveSlot*186.
     */
    /**
     * Save slot in use, copied into `playerName` and written back by name entry at `saveSlot` *
     * 3.
     */
    public int saveSlot;
    /**
     * Holds the 565-byte save record image: bytes 0-3 are the marker, bytes 4-6 are globals, and
     * then come three 186-byte slot blocks starting at byte 7.
     */
    /**
     * Save slot bytes read with a stride of 186. The byte at 192 + 186 × slot decides whether the
     * slot list shows a name or a fixed text.
     */
    public byte[] recordData;
    /**
     * Per-scene flag words indexed by scene id, copied into `sceneFlags` each intro frame.
     */
    public int[] sceneFlagTable;
    /**
     * Chooses which of the five per-cell entries loadText reads, so it must stay in 0-4.
     */
    public byte textLanguage;
    /**
     * Index is the cell, value is the text slot holding its strings, or -1 if none. A -2 at index
     * 0 makes reloadTexts and loadNextText load the header strings.
     */
    public byte[] cacheSlots;
    /**
     * Holds four text slots, each an array of strings or null. The whole array is null after
     * releaseText or clearCache and is rebuilt on the next loadText.
     */
    public StringBuffer[][] textSlots;
    /**
     * Serves as loadNextText's cursor over cells 0-3; showNotify resets it to 0.
     */
    public int nextTextCell = 0;
    /**
     * Is built on the first getCodeTable call and kept from then on.
     */
    public int[][] codeTables;
    /**
     * Raised outside this method. It lasts one frame unless `hideCount` changes during that
     * frame, and while set it blanks the screen and pushes play into the pause scene.
     */
    public boolean wasHidden = false;
    public int hideCount = 0;

    /**
     * Decodes packed as the cell number in the high 16 bits and the frame index in the low 16
     * bits, trims the frame to the clip rectangle, and draws the part still visible from that
     * cell's frame image.
     */
    public void drawCell(int x, int y, int packed, Graphics graphics, Graphics buffer) {
        // For example, packed 0x00030005 gives cell 3 and frame 5.
        int cell = packed >> 16;
        int off = packed & '\uffff';
        int resId = slotResIds[cell];
        if (resId < 0) {
            resId = loadSheet(cell, 0);
        }

        // A mirrored frame is drawn with the mirror transform, so drawRegion flips the region horizontally.
        int flip = Sprite.TRANS_NONE;
        if ((cellWidths[resId][off] & 32768) != 0) {
            flip = Sprite.TRANS_MIRROR;
        }

        // originX/originY is where the frame's top-left corner lands on screen; left/top/w/h start
        // as the full frame and are then trimmed.
        int originX = x - cellSrcX[resId][off];
        int originY = y - cellSrcY[resId][off];
        int left = originX;
        int top = originY;
        int w = cellWidths[resId][off] & 32767;
        int h = cellHeights[resId][off] & 32767;
        int extra;
        // The right and bottom edges are trimmed first. With clipX 0, clipWidth 128, left 120 and
        // w 16, w becomes 8.
        if (left + w > this.clipX + this.clipWidth) {
            w = this.clipX + this.clipWidth - left;
        }

        if (top + h > this.clipY + this.clipHeight) {
            h = this.clipY + this.clipHeight - top;
        }

        // Trimming the left edge moves the destination and shortens the width. With left -4 and w
        // 16, extra is 4, left becomes 0 and w 12, so the source starts 4 pixels in.
        if (left < this.clipX) {
            extra = this.clipX - left;
            left = this.clipX;
            w -= extra;
        }

        if (top < this.clipY) {
            extra = this.clipY - top;
            top = this.clipY;
            h -= extra;
        }

        // If w or h is zero or less, the frame lies wholly outside the clip and nothing is drawn.
        if (w > 0 && h > 0) {
            if (flip != Sprite.TRANS_NONE) {
                // A mirrored frame takes its source from the far side, because the pixels cut from
                // the screen's left are the source's rightmost ones. With full width 16, a 4-pixel
                // left cut and w 12, the source x is tileX + 16 - 4 - 12 = tileX.
                graphics.drawRegion(this.resImages[resId], this.cellSheetX[resId][off] + ((this.cellWidths[resId][off] & 32767) - left + originX) - w, this.cellSheetY[resId][off] + top - originY, w, h, flip, left, top, 0);
            } else {
                graphics.drawRegion(this.resImages[resId], this.cellSheetX[resId][off] + left - originX, this.cellSheetY[resId][off] + top - originY, w, h, flip, left, top, 0);
            }
        }
    }

    /**
     * Text entries differ by level, so all cached strings are dropped and the cells still listed
     * in cacheSlots are read again for the new level. Nothing happens if the level is unchanged.
     */
    public void setTextLanguage(int language) {
        if (this.textLanguage != language) {
            this.releaseText();
            this.textLanguage = (byte)language;
            this.reloadTexts();
        }
    }

    public int getTextCellCount() {
        return 4;
    }

    /**
     * Does the work of reloadTexts spread over four calls, one cell per call, so the caller keeps
     * calling until it returns true on the fourth.
     */
    public boolean loadNextText() {
        if (this.cacheSlots[this.nextTextCell] != -1) {
            this.loadText(this.nextTextCell, this.cacheSlots[this.nextTextCell]);
        }

        // This applies only on the first call, the same as the header check in reloadTexts.
        if (this.nextTextCell == 0 && this.cacheSlots[0] == -2) {
            this.loadHeader();
        }

        ++this.nextTextCell;
        return this.nextTextCell == 4;
    }

    /**
     * Clears every string reference so the memory can be reclaimed, but leaves cacheSlots
     * unchanged so reloadTexts or loadNextText can rebuild the same cells later. Calling it twice
     * does nothing more, because of the null check.
     */
    public void releaseText() {
        if (this.textSlots != null) {
            for (int i = 0; i < 4; ++i) {
                if (this.textSlots[i] != null) {
                    for (int j = 0; j < this.textSlots[i].length; ++j) {
                        this.textSlots[i][j] = null;
                    }
                    this.textSlots[i] = null;
                }
            }
            this.textSlots = null;
            System.gc();
        }
    }

    public void reloadTexts() {
        for (int i = 0; i < 4; ++i) {
            if (this.cacheSlots[i] != -1) {
                this.loadText(i, this.cacheSlots[i]);
            }
        }
        if (this.cacheSlots[0] == -2) {
            this.loadHeader();
        }
    }

    /**
     * Differs from releaseText by also marking every cell as uncached. textSlots must be
     * non-null here, since it is indexed without a check.
     */
    public void clearCache() {
        int i;
        for (i = 0; i < 4; ++i) {
            this.cacheSlots[i] = -1;
            if (this.textSlots[i] != null) {
                for (int j = 0; j < this.textSlots[i].length; ++j) {
                    this.textSlots[i][j] = null;
                }
                this.textSlots[i] = null;
            }
        }

        this.textSlots = null;
        System.gc();
    }

    /**
     * Frees the text slot that cell `slot` maps to and unlinks the cell; it does nothing to the
     * cache if the cell has no slot.
     */
    public void releaseTextSlot(int slot) {
        byte labelIndex = this.cacheSlots[slot];
        if (labelIndex != -1) {
            for (int j = 0; j < this.textSlots[labelIndex].length; ++j) {
                this.textSlots[labelIndex][j] = null;
            }
            this.textSlots[labelIndex] = null;
            this.cacheSlots[slot] = -1;
        }
        System.gc();
    }

    /**
     * Reads the header strings into slot 0 without recording any cell. loadText leaves the count
     * at its default of 5 for this case, which is the value returned.
     */
    public int loadHeader() {
        this.loadText(-2, 0);
        return 5;
    }

    /**
     * Decodes packed as the cell in the high 16 bits and the string index in the low 16 bits. An
     * uncached cell is read into slot 0, replacing whatever was there.
     */
    public StringBuffer getText(int packed) {
        int cell = packed >> 16;
        int slot = this.cacheSlots[cell];
        if (slot < 0) {
            slot = this.loadText(cell, 0);
        }
        return this.textSlots[slot][packed & '\uffff'];
    }

    /**
     * Returns the cell's slot if it is 1-3, and otherwise loads the cell into the first empty slot
     * from 1 to 3. A cell cached in slot 0 is read again, because the test is "> 0".
     */
    public int findTextSlot(int cell) {
        if (this.cacheSlots[cell] > 0) {
            return this.cacheSlots[cell];
        }
        for (int slot = 1; slot < 4; ++slot) {
            if (this.textSlots == null || this.textSlots[slot] == null) {
                return this.loadText(cell, slot);
            }
        }
        // If all of slots 1-3 are in use, slot 0 is overwritten; slot 0 is also where getText and
        // loadHeader load.
        return this.loadText(cell, 0);
    }

    /**
     * Reads a cell's strings for the current level into `slot` and returns the slot. cell -2 reads
     * the header strings instead and records no mapping.
     */
    public int loadText(int cell, int slot) {
        short offset = 64;
        int resId = 64;
        int labelCount = 5;
        if (this.textSlots == null) {
            this.textSlots = new StringBuffer[4][];
        }
        
        // Any cell that held this slot loses it first, so two cells never map to the same slot.
        for (int j = 0; j < 4; ++j) {
            if (this.cacheSlots[j] == slot) {
                this.cacheSlots[j] = -1;
            }
        }
        
        if (this.textSlots[slot] != null) {
            for (int j = 0; j < this.textSlots[slot].length; ++j) {
                this.textSlots[slot][j] = null;
            }
            this.textSlots[slot] = null;
            System.gc();
        }
        
        // Opens "D10" and skips a fixed number of bytes to reach the index table. The table has
        // one leading byte, then for each cell a string count followed by five (resource byte,
        // offset short) entries.
        InputStream stream = this.getClass().getResourceAsStream("D10");
        skipBytes(stream, 9106);
        int k;
        int j;

        if (cell != -2) {
            readUnsignedByte(stream);

            // Walks every cell block up to and including `cell`, so the values left at the end
            // belong to `cell`.
            for (k = 0; k <= cell; ++k) {
                labelCount = readUnsignedByte(stream);
 
                // Keeps the entry for textLanguage. For example, with language 2 it reads entries 0-2
                // and keeps the last, and the next loop skips entries 3 and 4 to stay aligned.
                for (j = 0; j <= this.textLanguage; ++j) {
                    resId = readUnsignedByte(stream);
                    offset = readShort(stream);
                }
 
                for (; j < 5; ++j) {
                    readUnsignedByte(stream);
                    readShort(stream);
                }
            }
        } else {
            // The header case reads one resource byte; the offset stays 64 and the count stays 5.
            resId = readUnsignedByte(stream);
        }

        closeStream(stream);
        // Opens the strings resource as "D" plus the number, so resource byte 3 opens "D3", then
        // skips to the entry's offset.
        stream = this.getClass().getResourceAsStream(new StringBuffer().append("D").append(Integer.toString(resId)).toString());
        skipBytes(stream, offset);
        this.textSlots[slot] = new StringBuffer[labelCount];

        for (k = 0; k < labelCount; ++k) {
            this.textSlots[slot][k] = new StringBuffer();
            // Each string is a run of bytes ending in 0, and each byte becomes one char. So bytes
            // 65, 66, 0 give a two-character buffer, and a lone 0 gives an empty one.
            for (j = readUnsignedByte(stream); j != 0; j = readUnsignedByte(stream)) {
                this.textSlots[slot][k].append((char)j);
            }
        }

        closeStream(stream);
        if (cell >= 0) {
            this.cacheSlots[cell] = (byte)slot;
        }

        return slot;
    }

    /**
     * Reads all 16 tables from "D10" at a fixed offset on first use; each table is a count
     * followed by that many short values.
     */
    public int[] getCodeTable(int index) {
        if (this.codeTables == null) {
            this.codeTables = new int[16][];
            InputStream stream = this.getClass().getResourceAsStream("D10");
            skipBytes(stream, 9171);

            for (int i = 0; i < 16; ++i) {
                short count = readShort(stream);
                this.codeTables[i] = new int[count];
                for (int j = 0; j < count; ++j) {
                    short value = readShort(stream);
                    // Moves bits 10-15 up to bits 16-21 and keeps bits 0-9. For example, 0x0401
                    // becomes 0x10001, or 65537. The masks also drop the short's sign extension,
                    // so every result is non-negative.
                    this.codeTables[i][j] = (value & 64512) << 6 | value & 1023;
                }
            }

            closeStream(stream);
        }

        return this.codeTables[index];
    }

    public GameScreen(GameMidlet midlet) {
        // With false, key events still reach the canvas as well as being available through
        // key-state polling.
        super(false);
        this.midlet = midlet;
    }

    /** Called by the LCDUI framework when the canvas is hidden */
    public void hideNotify() {
        // Stops the loop, frees all cached text and sets wasHidden. It also sets frameState to -1
        // and bumps hideCount, so the drawing side can tell that a hide took place.
        this.hidden = true;
        soundPlayer.stop();
        loaderStages &= ~4;
        releaseText();
        loaderProgress = 0;
        stopVibration();
        wasHidden = true;
        frameState = -1;
        ++hideCount;
    }


    public void showNotify() {
        this.loaderStages &= ~4;
        // A new showing restarts loadNextText from cell 0, which is needed because hideNotify
        // released every text slot.
        this.nextTextCell = 0;
        this.loaderProgress = 0;
        frameState = -1;
        this.hidden = false;
    }

    /** Starts the game loop and loads the initial tables and save data */
    public void initGame() {
        // The loop thread starts before the tables below are allocated.
        this.soundPlayer = new GameLoop(this);
        this.soundThread = new Thread(this.soundPlayer);
        this.soundThread.start();
        this.pressRing = new int[16];
        this.releaseRing = new int[16];
        this.resetKeyState();
        this.setViewport(0, 0, 128, 128);
        this.slotResIds = new byte[11];
        this.cellSheetX = new short[11][];
        this.cellSheetY = new short[11][];
        this.cellWidths = new short[11][];
        this.cellHeights = new short[11][];
        this.cellSrcX = new short[11][];
        this.cellSrcY = new short[11][];
        this.resImages = new Image[11];
        int i;
        // Every cell starts as not loaded (-1), so the first drawCell for each cell goes through
        // loadSheet.
        for (i = 0; i < 11; this.slotResIds[i++] = -1) {
        }

        this.cacheSlots = new byte[4];
        this.textLanguage = 0;

        // No cell has cached text at first.
        for (i = 0; i < 4; this.cacheSlots[i++] = -1) {
        }

        rowTexts = new StringBuffer[20];
        this.random = new Random();
        this.menuKeyTable = new int[35];
        this.gameKeyTable = new int[35];
        this.editKeyTable = new int[35];
        // Reads three 35-int tables from "D0", one after another, starting at a fixed offset.
        InputStream stream = this.openResource("D0");
        skipBytes(stream, 1834);
        readInts(stream, this.menuKeyTable, 0, 35);
        readInts(stream, this.gameKeyTable, 0, 35);
        readInts(stream, this.editKeyTable, 0, 35);
        this.closeStream(stream);
        this.keyTable = this.menuKeyTable;
        this.pressRing = new int[16];
        this.releaseRing = new int[16];
        this.resetKeyState();
        this.backgroundImage = Image.createImage(8, 8);
        this.cellCols = 17;
        this.cellRows = 17;
        // The layer is 17 x 17 tiles of 8 pixels, which covers 136 x 136 pixels.
        this.tileLayer = new TiledLayer(this.cellCols, this.cellRows, this.backgroundImage, 8, 8);
        
        // Save record handling: reset, store, load and the first read of the record
        this.saveHandler = new EventHandler() {
            // Sets the fields of a new game; only the first 96 of savedBits's 112 entries are
            // cleared.
            public void reset() {
                GameScreen.this.level = 1;
                GameScreen.this.unlockedLevels = 1;
                GameScreen.this.lives = 2;
                GameScreen.this.health = 2;
                GameScreen.this.maxHealth = 2;
                GameScreen.this.tokenCount = 0;
                GameScreen.this.storyProgress = 0;
                GameScreen.this.powerLevels[0] = 1;
                GameScreen.this.powerLevels[1] = 1;
                GameScreen.this.powerLevels[2] = 1;
                GameScreen.this.powerPoints[0] = 0;
                GameScreen.this.powerPoints[1] = 0;
                GameScreen.this.powerPoints[2] = 0;
                GameScreen.this.weaponsOwned = 0;
                
                for(int i = 0; i < 96; i++) {
                    GameScreen.this.savedBits[i] = 0;
                }
                
                GameScreen.this.newGame = 0;
            }

            // Mode 0 stores the three global bytes and mode 1 stores the active slot; any other
            // mode stores neither. Every mode then writes the whole 565-byte record.
            public void save(int mode) {
                if (mode == 0) {
                    GameScreen.this.recordData[5] = (byte)GameScreen.this.soundLevel;
                    GameScreen.this.recordData[4] = (byte)GameScreen.this.frameCounter;
                    GameScreen.this.recordData[6] = GameScreen.this.languageIndex;
                } else if (mode == 1) {
                    for (int k = 0; k < 3; ++k) {
                        // The slot block for slot s starts at s*186. For slot 1 the name takes
                        // bytes 193-195 and its flag is byte 378.
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 7 + k] = (byte)GameScreen.this.playerName[k];
                    }

                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 10] = GameScreen.this.level;
                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 11] = GameScreen.this.unlockedLevels;
                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 12] = GameScreen.this.lives;
                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 13] = GameScreen.this.health;
                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 14] = GameScreen.this.maxHealth;
                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 15] = GameScreen.this.tokenCount;
                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 16] = GameScreen.this.weaponsOwned;
                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 17] = (byte)GameScreen.this.storyProgress;
                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 18] = GameScreen.this.powerLevels[0];
                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 19] = GameScreen.this.powerLevels[1];
                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 20] = GameScreen.this.powerLevels[2];
                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 21] = GameScreen.this.powerPoints[0];
                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 22] = GameScreen.this.powerPoints[1];
                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 23] = GameScreen.this.powerPoints[2];

                    // Each group stores seven shorts as low byte then high byte in 14 bytes,
                    // filling slot bytes 24-191. For example, 291 (0x0123) is stored as 35 and 1.
                    for (int k = 0; k < 12; ++k) {
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 24 + k * 14 + 0] = (byte)GameScreen.this.savedBits[k * 8 + 0];
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 24 + k * 14 + 1] = (byte)(GameScreen.this.savedBits[k * 8 + 0] >> 8);
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 24 + k * 14 + 2] = (byte)GameScreen.this.savedBits[k * 8 + 1];
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 24 + k * 14 + 3] = (byte)(GameScreen.this.savedBits[k * 8 + 1] >> 8);
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 24 + k * 14 + 4] = (byte)GameScreen.this.savedBits[k * 8 + 2];
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 24 + k * 14 + 5] = (byte)(GameScreen.this.savedBits[k * 8 + 2] >> 8);
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 24 + k * 14 + 6] = (byte)GameScreen.this.savedBits[k * 8 + 4];
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 24 + k * 14 + 7] = (byte)(GameScreen.this.savedBits[k * 8 + 4] >> 8);
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 24 + k * 14 + 8] = (byte)GameScreen.this.savedBits[k * 8 + 5];
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 24 + k * 14 + 9] = (byte)(GameScreen.this.savedBits[k * 8 + 5] >> 8);
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 24 + k * 14 + 10] = (byte)GameScreen.this.savedBits[k * 8 + 6];
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 24 + k * 14 + 11] = (byte)(GameScreen.this.savedBits[k * 8 + 6] >> 8);
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 24 + k * 14 + 12] = (byte)GameScreen.this.savedBits[k * 8 + 7];
                        GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 24 + k * 14 + 13] = (byte)(GameScreen.this.savedBits[k * 8 + 7] >> 8);
                    }

                    // A flag of 0 marks the slot as in use; load accepts only such slots.
                    GameScreen.this.recordData[GameScreen.this.saveSlot * 186 + 192] = 0;
                }

                // Bytes 0-3 hold the marker 565, which init checks before trusting the record.
                writeIntAt(565, GameScreen.this.recordData, 0);
                // If fewer than 565 bytes were stored, a 4-byte record with marker 0 is written
                // instead, so the next init rebuilds the defaults rather than reading a partial
                // record.
                if (saveRecord("S0", 0, 565, GameScreen.this.recordData) != 565) {
                    writeIntAt(0, GameScreen.this.recordData, 0);
                    saveRecord("S0", 0, 4, GameScreen.this.recordData);
                }
            }

            // Copies slot `slot` into the game fields, or starts a new game if the slot's flag is
            // not 0. The name comes from slotNames, which init filled.
            public void load(int slot) {
                if (GameScreen.this.recordData[slot * 186 + 192] == 0) {
                    for (int k = 0; k < 3; ++k) {
                        GameScreen.this.playerName[k] = GameScreen.this.slotNames[slot * 3 + k];
                    }

                    GameScreen.this.level = GameScreen.this.recordData[slot * 186 + 10];
                    GameScreen.this.unlockedLevels = GameScreen.this.recordData[slot * 186 + 11];
                    GameScreen.this.lives = GameScreen.this.recordData[slot * 186 + 12];
                    GameScreen.this.health = GameScreen.this.recordData[slot * 186 + 13];
                    GameScreen.this.maxHealth = GameScreen.this.recordData[slot * 186 + 14];
                    GameScreen.this.tokenCount = GameScreen.this.recordData[slot * 186 + 15];
                    GameScreen.this.weaponsOwned = GameScreen.this.recordData[slot * 186 + 16];
                    GameScreen.this.storyProgress = GameScreen.this.recordData[slot * 186 + 17];
                    GameScreen.this.powerLevels[0] = GameScreen.this.recordData[slot * 186 + 18];
                    GameScreen.this.powerLevels[1] = GameScreen.this.recordData[slot * 186 + 19];
                    GameScreen.this.powerLevels[2] = GameScreen.this.recordData[slot * 186 + 20];
                    GameScreen.this.powerPoints[0] = GameScreen.this.recordData[slot * 186 + 21];
                    GameScreen.this.powerPoints[1] = GameScreen.this.recordData[slot * 186 + 22];
                    GameScreen.this.powerPoints[2] = GameScreen.this.recordData[slot * 186 + 23];

                    // Puts each short back together as low byte plus high byte shifted left by 8,
                    // the reverse of the split in save.
                    for (int k = 0; k < 12; ++k) {
                        GameScreen.this.savedBits[k * 8 + 0] = (short)toUnsigned(GameScreen.this.recordData[slot * 186 + 24 + k * 14 + 0]);
                        GameScreen.this.savedBits[k * 8 + 0] += (short)toUnsigned(GameScreen.this.recordData[slot * 186 + 24 + k * 14 + 1]) << 8;
                        GameScreen.this.savedBits[k * 8 + 1] = (short)toUnsigned(GameScreen.this.recordData[slot * 186 + 24 + k * 14 + 2]);
                        GameScreen.this.savedBits[k * 8 + 1] += (short)toUnsigned(GameScreen.this.recordData[slot * 186 + 24 + k * 14 + 3]) << 8;
                        GameScreen.this.savedBits[k * 8 + 2] = (short)toUnsigned(GameScreen.this.recordData[slot * 186 + 24 + k * 14 + 4]);
                        GameScreen.this.savedBits[k * 8 + 2] += (short)toUnsigned(GameScreen.this.recordData[slot * 186 + 24 + k * 14 + 5]) << 8;
                        GameScreen.this.savedBits[k * 8 + 4] = (short)toUnsigned(GameScreen.this.recordData[slot * 186 + 24 + k * 14 + 6]);
                        GameScreen.this.savedBits[k * 8 + 4] += (short)toUnsigned(GameScreen.this.recordData[slot * 186 + 24 + k * 14 + 7]) << 8;
                        GameScreen.this.savedBits[k * 8 + 5] = (short)toUnsigned(GameScreen.this.recordData[slot * 186 + 24 + k * 14 + 8]);
                        GameScreen.this.savedBits[k * 8 + 5] += (short)toUnsigned(GameScreen.this.recordData[slot * 186 + 24 + k * 14 + 9]) << 8;
                        GameScreen.this.savedBits[k * 8 + 6] = (short)toUnsigned(GameScreen.this.recordData[slot * 186 + 24 + k * 14 + 10]);
                        GameScreen.this.savedBits[k * 8 + 6] += (short)toUnsigned(GameScreen.this.recordData[slot * 186 + 24 + k * 14 + 11]) << 8;
                        GameScreen.this.savedBits[k * 8 + 7] = (short)toUnsigned(GameScreen.this.recordData[slot * 186 + 24 + k * 14 + 12]);
                        GameScreen.this.savedBits[k * 8 + 7] += (short)toUnsigned(GameScreen.this.recordData[slot * 186 + 24 + k * 14 + 13]) << 8;
                    }

                    GameScreen.this.newGame = GameScreen.this.recordData[slot * 186 + 192];
                } else {
                    // An empty slot gets a new game, and newGame 1 records that the slot was
                    // empty.
                    reset();
                    GameScreen.this.newGame = 1;
                }
            }

            public void init() {
                byte[] data = loadRecord("S0", 0);
                // The record is used only if it exists and starts with 565. A 4-byte fallback
                // record has marker 0, so the 565-byte copy below never reads past a short array.
                if (data != null && readIntAt(data, 0) == 565) {
                    GameScreen.this.soundLevel = data[5];
                    GameScreen.this.frameCounter = data[4];
                    GameScreen.this.languageIndex = data[6];

                    for (int k = 0; k < 565; ++k) {
                        GameScreen.this.recordData[k] = data[k];
                    }

                    // Copies each slot's 3-byte name into slotNames at s*3.
                    for (int k = 0; k < 3; ++k) {
                        GameScreen.this.slotNames[k * 3 + 0] = (char)GameScreen.this.recordData[k * 186 + 7];
                        GameScreen.this.slotNames[k * 3 + 1] = (char)GameScreen.this.recordData[k * 186 + 7 + 1];
                        GameScreen.this.slotNames[k * 3 + 2] = (char)GameScreen.this.recordData[k * 186 + 7 + 2];
                    }
                } else {
                    // Without a valid record, each slot gets default values and character code 65
                    // for every name letter, but none of this is stored until save runs.
                    GameScreen.this.soundLevel = 1;
                    GameScreen.this.frameCounter = 0;
                    GameScreen.this.saveSlot = 0;

                    int slot;
                    for (slot = 0; slot < 3; ++slot) {
                        GameScreen.this.recordData[slot * 186 + 7] = 65;
                        GameScreen.this.recordData[slot * 186 + 7 + 1] = 65;
                        GameScreen.this.recordData[slot * 186 + 7 + 2] = 65;
                        GameScreen.this.recordData[slot * 186 + 10] = 1;
                        GameScreen.this.recordData[slot * 186 + 11] = 1;
                        GameScreen.this.recordData[slot * 186 + 12] = 3;
                        GameScreen.this.recordData[slot * 186 + 13] = 2;
                        GameScreen.this.recordData[slot * 186 + 14] = 2;
                        GameScreen.this.recordData[slot * 186 + 15] = 0;
                        GameScreen.this.recordData[slot * 186 + 16] = 0;
                        GameScreen.this.recordData[slot * 186 + 17] = 0;
                        GameScreen.this.recordData[slot * 186 + 18] = 1;
                        GameScreen.this.recordData[slot * 186 + 19] = 1;
                        GameScreen.this.recordData[slot * 186 + 20] = 1;
                        GameScreen.this.recordData[slot * 186 + 21] = 0;
                        GameScreen.this.recordData[slot * 186 + 22] = 0;
                        GameScreen.this.recordData[slot * 186 + 23] = 0;
                        
                        for (int k = 0; k < 12; ++k) {
                            GameScreen.this.recordData[slot * 186 + 0 + 24 + k * 14] = 0;
                            GameScreen.this.recordData[slot * 186 + 1 + 24 + k * 14] = 0;
                            GameScreen.this.recordData[slot * 186 + 2 + 24 + k * 14] = 0;
                            GameScreen.this.recordData[slot * 186 + 3 + 24 + k * 14] = 0;
                            GameScreen.this.recordData[slot * 186 + 4 + 24 + k * 14] = 0;
                            GameScreen.this.recordData[slot * 186 + 5 + 24 + k * 14] = 0;
                            GameScreen.this.recordData[slot * 186 + 6 + 24 + k * 14] = 0;
                            GameScreen.this.recordData[slot * 186 + 7 + 24 + k * 14] = 0;
                            GameScreen.this.recordData[slot * 186 + 8 + 24 + k * 14] = 0;
                            GameScreen.this.recordData[slot * 186 + 9 + 24 + k * 14] = 0;
                            GameScreen.this.recordData[slot * 186 + 10 + 24 + k * 14] = 0;
                            GameScreen.this.recordData[slot * 186 + 11 + 24 + k * 14] = 0;
                            GameScreen.this.recordData[slot * 186 + 12 + 24 + k * 14] = 0;
                            GameScreen.this.recordData[slot * 186 + 13 + 24 + k * 14] = 0;
                        }

                        
                        // A flag of 1 marks the slot empty, so load on it calls reset.
                        GameScreen.this.recordData[slot * 186 + 192] = 1;
                    }

                    for (slot = 0; slot < 3; ++slot) {
                        GameScreen.this.playerName[slot] = 65;
                        GameScreen.this.slotNames[slot * 3] = 65;
                        GameScreen.this.slotNames[slot * 3 + 1] = 65;
                        GameScreen.this.slotNames[slot * 3 + 2] = 65;
                    }
                }
            }
        };
        
        this.sceneCursors = new int[29];
        this.boxPositions = new int[24];
        this.boxStarts = new int[24];
        this.boxDrawnAt = new int[24];
        this.boxSizes = new int[24];
        this.boxImages = new Image[12];
        this.playerName = new char[3];
        this.slotNames = new char[9];
        // The three 186-byte slot blocks plus the 7 leading bytes give the record's 565 bytes.
        this.recordData = new byte[565];
        this.sceneFlagTable = new int[30];
        // Reads 30 ints from the start of "D12".
        InputStream stream1 = openResource("D12");
        readInts(stream1, this.sceneFlagTable, 0, 30);
        this.closeStream(stream1);
        this.savedBits = new short[112];
        this.powerLevels = new byte[3];
        this.powerPoints = new byte[3];
        // Runs last because it writes recordData, slotNames and playerName, which are allocated
        // just above.
        this.saveHandler.init();
    }

    /*
     * Runs one frame of a 128x128 MIDP game canvas from a single method, covering a three-stage
     * startup loader, a numbered menu scene machine and the in-game loop. Until `loaderStages` holds all
     * three stage bits, each frame advances one loading stage and draws a progress bar. After that,
     * `sceneId` names the current scene: 0 is gameplay and every other value is a menu or text
     * screen. A scene moves on by setting `nextSceneId`; a short leave phase then copies that into
     * `sceneId`, stores the old scene in `lastSceneLeft` and restarts the per-scene frame counter
     * `sceneFrames`. Gameplay first loads level resources in frame-sized steps tracked by
     * `loadProgress`, then updates and draws the world every frame.
     */

    public int counter;
    public int[] defaultData;
    public int[] animFrames;
    public int timer;
    public byte endingVariant;
    public byte pauseDrawn;
    public short[] bgData;
    /**
     * 0 while gameplay frames are still loading level resources, 1 once `loadProgress` has reached
     * 100. It is set back to 0 when the pause confirmation leaves the level.
     */
    public int gameLoaded = 0;
    public byte pausedState;
    public byte resourcesLoaded = 0;
    /**
     * Set when `wasHidden` is seen; the next unpaused play frame turns it into a switch to pause
     * scene 26 and clears it, so it fires once.
     */
    public boolean pauseRequested = false;
    /**
     * Cycles 0..22 and back to 0, one step per frame: a full 22-pixel tile of movement for the
     * pattern background.
     */
    public int scrollOffset;
    /**
     * Shared frame or image counter for the logo scene (image index 0..3) and scene 16 (frame
     * count up to 25).
     */
    public byte animationCounter = 0;
    public byte helpPage;
    public byte infoPage;
    public byte storyPage;
    public byte aboutOffset;
    /**
     * Tells scene 27 which pause choice it is confirming: 1 for pause item 1, 2 for pause item 2.
     */
    public byte confirmAction;
    /**
     * Cursor value at the last redraw of the paused game picture; a difference from `menuCursor`
     * triggers another `renderFrame`.
     */
    public byte lastCursor;
    /**
     * Time in milliseconds when the current logo image was drawn, used for the 2-second display.
     */
    public long logoShownAt;
    /**
     * Trails `sceneId` by one frame, so scene ids written directly without the leave phase are
     * still noticed.
     */
    public int prevSceneId = 0;
    /**
     * Level number that level select last rendered; a mismatch with `level` rebuilds its
     * row.
     */
    public int shownLevel = 1;
    public int lastMenuCursor = 1;
    /**
     * Code table index for confirm scene 21: 4 when it is opened from the main menu, 5 from the
     * slot list.
     */
    public int confirmMenu = 0;

    /**
     * Called once per frame with the canvas Graphics. It does all state changes and drawing in one
     * pass, then nulls its Graphics fields and calls `System.gc`. The menu branch, the gameplay
     * branch and the shared tail all read and write the same scene fields, so the order of the
     * steps inside matters.
     */
    public void renderFrame(Graphics paramGraphics)
    {
        this.frameState++;

        this.screenGraphics = paramGraphics;
        this.bufferGraphics = paramGraphics;

        // Menu scenes narrow the clip (to 117 rows above the softkey bar, or starting `menuTop`
        // rows down), so every frame first restores the full screen.
        this.screenGraphics.setClip(0, 0, 128, 128);

        // `loaderStages` gains bit 1, 2 and 4 as the `soundPlayer`, slot and last loader stages finish.
        // Until it equals 7, every frame is a loading frame.
        if (this.loaderStages != 7)
        {
            //처음 시작?
            if (this.frameState == 0)
            {
                //배경 화면 지우기
                this.screenGraphics.setColor(-1);
                this.screenGraphics.fillRect(0, 0, 128, 128);
            }

            // The stored wait is restored only when all three stages are done, so loading frames
            // run with no delay between them.
            long savedDelay = this.frameDelay;
            this.frameDelay = 0L;

            //로딩의 전체틱 합하기
            int total = getSheetCount() + getTextCellCount() + this.soundPlayer.getLoadCount();

            // The bar length is the sum of the three stages' step counts, and `loaderProgress` moves one
            // step per frame. Each finished stage pins `loaderProgress` to its boundary, e.g. with counts
            // 3, 4 and 5 (total 12) the bar reads 3 after stage one, 7 after stage two and 12 at
            // the end.
            if ((this.loaderStages & 1) == 0)
            {
                // `loadNext` advances the first stage by one step per frame and returns true when
                // it is done. `loaderProgress` is set one below that stage's end so the increment below
                // lands on the boundary.
                if (this.soundPlayer.loadNext())
                {
                    this.loaderProgress = this.soundPlayer.getLoadCount() - 1;
                    this.loaderStages |= 1;
                }
            }
            else if ((this.loaderStages & 2) == 0)
            {
                // Keeps `loaderProgress` no lower than the end of stage one while the slot stage runs.
                if (this.loaderProgress < this.soundPlayer.getLoadCount())
                {
                    this.loaderProgress = this.soundPlayer.getLoadCount();
                }

                // Second stage, finished when `loadNextSheet` returns true. `loaderProgress` is set one below
                // the sum of the first two stage counts.
                if (loadNextSheet())
                {
                    this.loaderProgress = getSheetCount() - 1;
                    this.loaderProgress += this.soundPlayer.getLoadCount();
                    this.loaderStages |= 2;
                }
            }
            else if ((this.loaderStages & 4) == 0)
            {
                // Keeps `loaderProgress` no lower than the end of stage two while the third stage runs.
                if (this.loaderProgress < this.soundPlayer.getLoadCount() + getSheetCount())
                {
                    this.loaderProgress = this.soundPlayer.getLoadCount() + getSheetCount();
                }

                // Finishing the third stage completes `loaderStages`, handled by the check just below in
                // this same frame.
                if (loadNextText())
                {
                    this.loaderStages |= 4;
                }
            }

            // All stages done. The bar is set one below total so the increment fills it,
            // `frameState` -1 makes the next frame count 0 (the first scene frame), and the saved
            // delay comes back.
            if (this.loaderStages == 7)
            {
                this.loaderProgress = total - 1;
                this.frameState = -1;
                this.frameDelay = savedDelay;
            }

            this.loaderProgress++;

            // The bar takes the bottom 20 rows (y 108..127).
            drawProgressBar(0, 108, 128, 20, this.loaderProgress, total, 0, 0, this.screenGraphics);
        }
        else
        {
            // Snapshot for the check at the end of the frame. If `hideCount` is still the same
            // then, `wasHidden` is cleared.
            int frameMark = this.hideCount;
            // While `wasHidden` is set, the screen is blanked, keys are dropped and `pauseRequested`
            // is raised for the play loop. `frameState` 0 also repaints the softkey bar this
            // frame.
            if (this.wasHidden)
            {
                this.screenGraphics.setColor(-1);
                this.screenGraphics.fillRect(0, 0, 128, 128);
                resetKeyState();
                this.pauseRequested = true;
                this.frameState = 0;
            }
            //장면이 바뀌었으면 첫 프레임부터 다시
            if (this.prevSceneId != this.sceneId)
            {
                // Dropping keys here keeps the key that chose a scene from also acting in it.
                // `frameState` 0 repaints the softkey bar on this first frame.
                resetKeyState();
                this.prevSceneId = this.sceneId;
                this.frameState = 0;
            }

            // Play frames use a 100 ms delay; menu frames lower it to 40 below.
            this.frameDelay = 100L;
            //메뉴 장면
            if (this.sceneId != 0)
            {
                // Every nonzero scene id is a menu or text scene handled in this branch.
                advanceKeyRing();
                this.frameDelay = 40L;
                //장면의 첫 프레임 초기화
                if (this.frameState == 0)
                {
                    // First frame of a scene: `setTextLanguage` is called with `languageIndex`, and the
                    // intro starts over with frame count 0 and no intro wait.
                    setTextLanguage(this.languageIndex);
                    this.sceneFrames = 0;
                    this.menuBuilt = 0;
                    this.scenePhase = 0;
                }

                // Intro phase. The scene's flag word is reloaded every frame, and only with
                // `menuBuilt` 1 does the intro end: after more than 10 frames, on any key, or at
                // once when flag 0x80 is set. The ending key is consumed.
                if (this.scenePhase == 0)
                {
                    this.sceneFlags = this.sceneFlagTable[this.sceneId];
                    if (this.menuBuilt == 1
                            && (this.sceneFrames > 10 || this.pressedKeys != 0 || (this.sceneFlags & 0x80) != 0))
                    {
                        resetKeyState();
                        this.scenePhase = 1;
                        this.pressedKeys = 0;
                    }
                }
                else if (this.scenePhase == 2
                        && (this.sceneFrames == 5 || this.pressedKeys != 0 || (this.sceneFlags & 0x100) != 0))
                {
                    // During the leave phase a key or flag 0x100 sets `sceneFrames` to 5, which
                    // completes the switch further down in this same frame. Otherwise the switch
                    // waits until the counter reaches 5 by itself, on the sixth frame of the
                    // phase.
                    this.sceneFrames = 5;
                    this.pressedKeys = 0;
                }

                // With both 0x800 and 0x200 clear, the bottom 11 rows stay for the softkey bar, so
                // drawing is clipped to 117 rows.
                int clipH = 128;
                if ((this.sceneFlags & 0xA00) == 0)
                {
                    clipH = 117;
                }

                setViewport(0, 0, 128, clipH);
                this.screenGraphics.setClip(0, 0, 128, clipH);

                // Flag 0x2 draws a moving pattern behind the scene, always clipped above the
                // softkey bar.
                if ((this.sceneFlags & 0x2) != 0)
                {
                    setViewport(0, 0, 128, 117);
                    this.screenGraphics.setClip(0, 0, 128, 117);

                    if (this.scrollOffset < 22)
                    {
                        this.scrollOffset++;
                    }
                    else
                    {
                        this.scrollOffset = 0;
                    }

                    //22픽셀 간격의 무늬를 대각선으로 흘려 그린다
                    for (int tileX = -22; tileX < 128; tileX += 22)
                    {
                        // The grid starts one tile left of the screen and runs past the bottom.
                        // Shifted right and up by `scrollOffset`, it still covers the 117-row
                        // area: at offset 22 the left column sits at x 0 and the lowest row at y
                        // 110.
                        for (int tileY = 0; tileY < 150; tileY += 22)
                        {
                            drawCell(tileX + this.scrollOffset, tileY - this.scrollOffset, 458752, this.screenGraphics, this.bufferGraphics);
                        }
                    }

                    // Restores the clip chosen from the scene flags after drawing the pattern.
                    setViewport(0, 0, 128, clipH);
                    this.screenGraphics.setClip(0, 0, 128, clipH);
                }

                // Flag 0x800 keeps the clip at the top of the screen; without it the clip starts
                // `menuTop` rows down and loses that much height. A clear 0x200 takes 11 more
                // rows off the bottom, e.g. `menuTop` 20 gives a clip from y 20 with height 97.
                if ((this.sceneFlags & 0x800) != 0)
                {
                    int clipHeight = 128;
                    if ((this.sceneFlags & 0x200) == 0)
                    {
                        clipHeight -= 11;
                    }
                    this.screenGraphics.setClip(0, 0, 128, clipHeight);
                    setViewport(0, 0, 128, clipHeight);
                }
                else
                {
                    int clipHeight = 128 - this.menuTop;
                    if ((this.sceneFlags & 0x200) == 0)
                    {
                        clipHeight -= 11;
                    }
                    this.screenGraphics.setClip(0, this.menuTop, 128, clipHeight);
                    setViewport(0, this.menuTop, 128, clipHeight);
                }

                // Scene 13 bounces back at once: to 7 if that was the scene just left, otherwise
                // to 6. Both ids are written, so no leave phase runs, and the target runs its
                // entry code again in this frame with its new page value.
                if (this.sceneId == 13)
                {
                    if (this.lastSceneLeft == 7)
                    {
                        this.nextSceneId = this.sceneId = 7;
                    }
                    else
                    {
                        this.nextSceneId = this.sceneId = 6;
                    }
                }
                // Scene 18 bounces to the story scene 24 the same way, so it reloads its page
                // text.
                if (this.sceneId == 18)
                {
                    this.nextSceneId = this.sceneId = 24;
                }

                int hudY = 0;
                //로고 화면
                if (this.sceneId == 1)
                {
                    // Logo scene entry acquires slots 6 to 8 and starts `leftCursorCell` and `rightCursorCell`
                    // at the same value.
                    if (this.sceneFrames == 0)
                    {
                        acquireSheet(6);
                        acquireSheet(7);
                        acquireSheet(8);
                        this.leftCursorCell = 524288;
                        this.rightCursorCell = 524288;
                    }

                    // Three logo images are shown in turn. After the third, the scene jumps
                    // straight to 15 without a leave phase.
                    if (this.animationCounter == 3)
                    {
                        this.animationCounter = 0;
                        this.nextSceneId = this.sceneId = 15;
                    }
                    else if (this.sceneFrames == 1 && this.scenePhase == 0)
                    {
                        // The current image is drawn once, on the frame where `sceneFrames` is 1,
                        // on a blank screen with both softkey texts removed; the time is kept in
                        // `logoShownAt`.
                        setSoftkeys(null, null);
                        this.screenGraphics.setColor(16777215);
                        this.screenGraphics.fillRect(0, 0, 128, 128);
                        drawCell(64, 64, 393216 + this.animationCounter, this.screenGraphics, this.bufferGraphics);
                        this.logoShownAt = System.currentTimeMillis();
                    }
                    else if (this.sceneFrames > 0 && System.currentTimeMillis() - this.logoShownAt >= 2000L)
                    {
                        // After 2 seconds the next image is chosen and `sceneFrames` set to 0. The
                        // end-of-frame increment makes it 1, so the next frame draws that image
                        // without repeating the slot loading done at count 0.
                        this.animationCounter++;
                        this.sceneFrames = 0;
                    }
                }
                //타이틀 화면
                else if (this.sceneId == 2)
                {
                    // Title entry acquires slot 9, sets one softkey text and turns on the intro
                    // wait. `titleMusic` records whether `wasHidden` was clear on entry.
                    if (this.sceneFrames == 0 && this.scenePhase == 0)
                    {
                        this.titleMusic = this.wasHidden ? 0 : 1;
                        acquireSheet(9);
                        setSoftkeys(getText(1), null);
                        this.menuBuilt = 1;
                    }

                    // On frame 10 after the intro has ended, with `titleMusic` 1, `soundPlayer` is
                    // prepared and `play` is called with `soundLevel`.
                    if (this.titleMusic == 1 && this.sceneFrames == 10 && this.scenePhase == 1)
                    {
                        this.soundPlayer.prepare(0);
                        this.soundPlayer.play(0, 0, this.soundLevel, 1);
                    }

                    // The title image is painted over black on the frame where the intro has ended
                    // and `sceneFrames` is 1.
                    if (this.sceneFrames == 1 && this.scenePhase == 1)
                    {
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.fillRect(0, 0, 128, 128);
                        drawCell(64, 58, 589824, this.screenGraphics, this.bufferGraphics);
                    }

                    // Confirm is accepted only after 5 frames; it calls `soundPlayer.stop(0)` and
                    // heads for main menu 3. When the title was entered from 3, slot 9 stays and
                    // the normal leave phase runs. Otherwise slot 9 is released and both ids
                    // switch at once.
                    if ((this.pressedKeys & 0x10) != 0 && this.sceneFrames > 5)
                    {
                        this.soundPlayer.stop(0);
                        this.titleMusic = 1;

                        if (this.lastSceneLeft == 3)
                        {
                            this.nextSceneId = 3;
                        }
                        else
                        {
                            releaseSheet(9);
                            this.nextSceneId = this.sceneId = 3;
                        }
                    }
                }
                //엔딩 화면
                else if (this.sceneId == 16)
                {
                    // Scene 16 acquires slot 9 on entry and restarts `animationCounter`. The image
                    // and label are repainted on every frame.
                    if (this.sceneFrames == 0 && this.scenePhase == 0)
                    {
                        acquireSheet(9);
                        this.animationCounter = 0;
                    }

                    this.screenGraphics.setColor(0);
                    this.screenGraphics.fillRect(0, 0, 128, 128);
                    drawCell(64, 58, 589824, this.screenGraphics, this.bufferGraphics);

                    drawWrappedText(getText(65555), this.screenGraphics, 64, 0, 17, 0, 0, 0, 13, 128, 0, -1, 0, 0, 16755200);

                    // For the first 24 frames nothing reacts. On frame 24 the softkey text is set
                    // once (the counter moves to 25 so this is not repeated), and from then on
                    // confirm sets `midlet.runState` to 0.
                    if (this.animationCounter < 24)
                    {
                        this.animationCounter++;
                    }
                    else
                    {
                        if (this.animationCounter == 24)
                        {
                            setSoftkeys(getText(3), null);
                            this.animationCounter++;
                        }

                        if ((this.pressedKeys & 0x10) != 0)
                        {
                            this.midlet.runState = 0;
                        }
                    }
                }
                //선택 화면
                else if (this.sceneId == 17)
                {
                    // On entry the stored cursor for this scene is zeroed, so the list opens at
                    // its first item.
                    if (this.sceneFrames == 0 && this.scenePhase == 0)
                    {
                        setSoftkeys(getText(3), null);
                        this.sceneCursors[this.sceneId] = 0;
                    }

                    // In this method a result equal to an item index is a choice. Scenes with a
                    // back option test for -1, and results with bit 0x80 set are treated as no
                    // choice.
                    int selected = navigateItems(this.screenGraphics, getCodeTable(6), 0, getCodeTable(6).length, 1);

                    // Choice 2 starts a new game at name entry 22; choice 1 goes to the slot list
                    // 20.
                    if (selected == 2)
                    {
                        this.newGame = 1;
                        this.nextSceneId = 22;
                    }
                    else if (selected == 1)
                    {
                        this.nextSceneId = 20;
                    }
                }
                else if (this.sceneId != 14 && this.sceneId != 15)
                {
                    // Scenes 14 and 15 fall through to the last else branch, and 10 and 11 to the
                    // else below.
                    if (this.sceneId != 10 && this.sceneId != 11)
                    {
                        //주 메뉴
                        if (this.sceneId == 3)
                        {
                            // Main menu. Its entry code sets both softkey texts only on the first
                            // frame.
                            if (this.sceneFrames == 0 && this.scenePhase == 0)
                            {
                                setSoftkeys(getText(3), getText(4));
                            }
                            int selected = navigateItems(this.screenGraphics, getCodeTable(0), 0, getCodeTable(0).length, 1);
                            // Back is tested before any choice. Items 0 to 4 lead to slot list 20,
                            // options 8, help 5, about 4 (with `aboutOffset` reset) and confirm 21
                            // using code table 4.
                            if ((this.pressedKeys & 0x80) != 0)
                            {
                                this.nextSceneId = 2;
                            }
                            else if (selected == 0)
                            {
                                this.nextSceneId = 20;
                            }
                            else if (selected == 1)
                            {
                                this.nextSceneId = 8;
                            }
                            else if (selected == 2)
                            {
                                this.nextSceneId = 5;
                            }
                            else if (selected == 3)
                            {
                                this.nextSceneId = 4;
                                this.aboutOffset = 0;
                            }
                            else if (selected == 4)
                            {
                                this.confirmMenu = 4;
                                this.nextSceneId = 21;
                            }
                        }
                        else if (this.sceneId == 4)
                        {
                            // The about rows are filled with fixed text on entry, and
                            // `navigateItems` is given a single item.
                            if (this.sceneFrames == 0 && this.scenePhase == 0)
                            {
                                setSoftkeys(null, getText(4));
                                rowTexts[1] = new StringBuffer().append("1.3.0");
                                rowTexts[0] = new StringBuffer().append("Spyro the Dragon");
                            }
                            navigateItems(this.screenGraphics, getCodeTable(7), 0, 1, 1);
                            if ((this.pressedKeys & 0x80) != 0)
                            {
                                this.nextSceneId = 3;
                            }
                        }
                        else if (this.sceneId == 6)
                        {
                            // Info text is chosen by `infoPage`; help pages in scene 7 use the
                            // neighbouring ids from `helpPage`.
                            if (this.sceneFrames == 0 && this.scenePhase == 0)
                            {
                                setSoftkeys(null, getText(4));
                                rowTexts[0] = getText(65547 + this.infoPage);
                            }
                            navigateItems(this.screenGraphics, getCodeTable(15), 0, 1, 1);
                            if ((this.pressedKeys & 0x80) != 0)
                            {
                                this.nextSceneId = 5;
                            }
                        }
                        else if (this.sceneId == 7)
                        {
                            if (this.sceneFrames == 0 && this.scenePhase == 0)
                            {
                                setSoftkeys(getText(3), getText(4));
                                rowTexts[0] = getText(65548 + this.helpPage);
                            }
                            navigateItems(this.screenGraphics, getCodeTable(15), 0, 1, 1);
                            // Confirm moves to the next help page through bounce scene 13, which
                            // re-enters 7 so its entry code loads the new text. After the second
                            // page (`helpPage` 2) it returns to help menu 5.
                            if ((this.pressedKeys & 0x10) != 0)
                            {
                                this.helpPage++;
                                if (this.helpPage == 2)
                                {
                                    this.nextSceneId = 5;
                                }
                                else
                                {
                                    this.nextSceneId = 13;
                                }
                            }
                            // Back is written after confirm, so when both keys are set the help
                            // menu wins.
                            if ((this.pressedKeys & 0x80) != 0)
                            {
                                this.nextSceneId = 5;
                            }
                        }
                        //저장 슬롯 선택
                        else if (this.sceneId == 20)
                        {
                            if (this.sceneFrames == 0 && this.scenePhase == 0)
                            {
                                setSoftkeys(getText(3), getText(4));
                                // Row 0 is a fixed text and rows 1 to 3 show save slots 0 to 2. A
                                // slot whose byte `recordData`[192 + 186 × slot] is 1 shows a fixed
                                // text; any other value shows its three name characters. For
                                // example, row 2 reads `recordData`[378] and `slotNames`[3..5].
                                for (int row = 0; row < 4; row++)
                                {
                                    rowTexts[row] = new StringBuffer();
                                    if (row == 0)
                                    {
                                        rowTexts[0].append((Object) getText(65557));
                                    }
                                    else
                                    {
                                        //비어 있지 않은 슬롯은 이름 세 글자를 보여 준다
                                        if (this.recordData[(row - 1) * 186 + 192] != 1)
                                        {
                                            for (int ch = 0; ch < 3; ch++)
                                            {
                                                rowTexts[row].append(this.slotNames[(row - 1) * 3 + ch]);
                                            }
                                            continue;
                                        }
                                        rowTexts[row].append((Object) getText(65550));
                                    }
                                }
                            }
                            // Four rows are offered; -1 returns to the main menu.
                            int selected = navigateItems(this.screenGraphics, getCodeTable(15), 0, 4, 1);
                            if (selected == -1)
                            {
                                this.nextSceneId = 3;
                            }
                            else if (0 <= selected && selected < 4)
                            {
                                // Rows 1 to 3 select slots 0 to 2. The slot is loaded through
                                // `saveHandler` and its name copied into `playerName` before the
                                // next scene opens.
                                this.saveSlot = selected - 1;
                                this.saveHandler.load(this.saveSlot);
                                for (int ch = 0; ch < 3; ch++)
                                {
                                    this.playerName[ch] = this.slotNames[this.saveSlot * 3 + ch];
                                }
                                // With `newGame` 0 the choice goes to confirm scene 21 using code
                                // table 5; otherwise straight to name entry.
                                if (this.newGame == 0)
                                {
                                    this.confirmMenu = 5;
                                    this.nextSceneId = 21;
                                }
                                else
                                {
                                    this.nextSceneId = 22;
                                }
                            }
                        }
                        //확인 메뉴
                        else if (this.sceneId == 21)
                        {
                            // Unlike most scenes, this entry check ignores `scenePhase`. It therefore
                            // also runs on the first counted frame of a leave phase, when
                            // `sceneFrames` is back at 0.
                            if (this.sceneFrames == 0)
                            {
                                setSoftkeys(getText(3), null);
                                this.sceneCursors[this.sceneId] = 0;
                            }
                            int selected = navigateItems(this.screenGraphics, getCodeTable(this.confirmMenu), 0, getCodeTable(this.confirmMenu).length, 1);
                            // The result depends on the scene left last. From main menu 3, item 1
                            // goes to 16 and item 0 back to 3. From options 8 it heads back to 8
                            // without waiting for a choice. From slot list 20, item 0 opens level
                            // select 23 and item 1 goes to 17.
                            if (this.lastSceneLeft == 3)
                            {
                                if (selected == 1)
                                {
                                    this.nextSceneId = 16;
                                }
                                else if (selected == 0)
                                {
                                    this.nextSceneId = 3;
                                }
                            }
                            else if (this.lastSceneLeft == 8)
                            {
                                this.nextSceneId = 8;
                            }
                            else if (this.lastSceneLeft == 20)
                            {
                                if (selected == 0)
                                {
                                    this.nextSceneId = 23;
                                }
                                else if (selected == 1)
                                {
                                    this.nextSceneId = 17;
                                }
                            }
                        }
                        else if (this.sceneId == 12)
                        {
                            // Slot 10 is held only while this picture is shown and is released on
                            // confirm, before returning to the title.
                            if (this.sceneFrames == 0 && this.scenePhase == 0)
                            {
                                setSoftkeys(getText(3), null);
                                acquireSheet(10);
                            }
                            drawCell(64, 58, 655360, this.screenGraphics, this.bufferGraphics);
                            if ((this.pressedKeys & 0x10) != 0)
                            {
                                this.nextSceneId = 2;
                                releaseSheet(10);
                            }
                        }
                        //이름 입력
                        else if (this.sceneId == 22)
                        {
                            // Name entry shows one prompt row and edits a three-character name.
                            if (this.sceneFrames == 0 && this.scenePhase == 0)
                            {
                                setSoftkeys(getText(3), getText(4));
                                rowTexts[0] = getText(65545);
                            }
                            navigateItems(this.screenGraphics, getCodeTable(15), 0, 1, 1);
                            // `editText` result 1 accepts the name and -1 cancels to the slot
                            // list. Any other value without bit 0x80 redraws the text box and
                            // turns on the intro wait.
                            int editResult = editText(this.playerName, 3);
                            if (editResult == 1)
                            {
                                // The accepted characters go to `playerName` and to this slot's
                                // place in `slotNames`. A new game clears the slot and starts
                                // story page 0; otherwise play continues at level select 23. Both
                                // paths call `save(1)`.
                                for (int ch = 0; ch < 3; ch++)
                                {
                                    this.playerName[ch] = this.editBuffer.charAt(ch);
                                    this.slotNames[ch + this.saveSlot * 3] = this.editBuffer.charAt(ch);
                                }
                                if (this.newGame == 1)
                                {
                                    this.saveHandler.reset();
                                    this.nextSceneId = 24;
                                    this.storyPage = 0;
                                }
                                else
                                {
                                    this.nextSceneId = 23;
                                }
                                this.saveHandler.save(1);
                            }
                            else if (editResult == -1)
                            {
                                this.nextSceneId = 20;
                            }
                            else if ((editResult & 0x80) == 0)
                            {
                                // The edited text becomes row 0 so the box shows it.
                                rowTexts[0] = this.editBuffer;
                                buildLabel(this.screenGraphics, 65581, 1, 58 + (this.boxImages[0].getHeight() >> 1), 1, 118, 128);
                                this.menuBuilt = 1;
                            }
                            drawItem(1);
                            //깜빡이는 입력 커서
                            if (this.scenePhase == 1 && (this.sceneFrames & 2) == 2)
                            {
                                // The cursor frame blinks: it shows on frames where bit 1 of
                                // `sceneFrames` is set (2, 3, 6, 7, ...) and only after the intro
                                // has ended.
                                textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                                // The cursor x is the width of the text before `cursorIndex` plus
                                // the left edge of the centred text. For example, box width 100,
                                // text width 30, `boxPositions`[0] 14 and a prefix width of 10 give 10 +
                                // 35 + 14 - 1 = 58.
                                int stringWidth = textFont.stringWidth(this.editBuffer.toString());
                                // `cursorIndex` must point at a character of `editBuffer`, since
                                // the frame's width is the width of the one character there plus
                                // 2; the frame starts 2 pixels left of `cursorX`.
                                int cursorX = textFont.stringWidth(this.editBuffer.toString().substring(0, this.cursorIndex))
                                        + ((this.boxSizes[0] - stringWidth >> 1) + this.boxPositions[0] - 1);
                                this.screenGraphics.setColor(-1);
                                this.screenGraphics.drawRect(cursorX - 2, 58 + (this.boxImages[0].getHeight() >> 1),
                                        textFont.stringWidth(this.editBuffer.toString().substring(this.cursorIndex, this.cursorIndex + 1)) + 2, this.boxSizes[1] - 2);
                            }
                        }
                        else if (this.sceneId == 24)
                        {
                            // Story entry runs on every `sceneFrames` 0 and shows page `storyPage`
                            // from the same ids as the help pages.
                            if (this.sceneFrames == 0)
                            {
                                setSoftkeys(getText(3), null);
                                this.sceneCursors[this.sceneId] = 0;
                                rowTexts[0] = new StringBuffer().append((Object) getText(65548 + this.storyPage));
                            }
                            navigateItems(this.screenGraphics, getCodeTable(15), 0, 1, 1);
                            // Page 0 moves to page 1 through bounce scene 18; page 1 goes on to
                            // level select 23.
                            if ((this.pressedKeys & 0x10) != 0)
                            {
                                if (this.storyPage == 0)
                                {
                                    this.storyPage++;
                                    this.nextSceneId = 18;
                                }
                                else
                                {
                                    this.nextSceneId = 23;
                                }
                            }
                        }
                        //레벨 결과
                        else if (this.sceneId == 25)
                        {
                            // The result message is picked once on entry: a finished game, a
                            // cleared level, or a `goalItemsLeft` above 0. The choice is then saved
                            // with `save(1)`.
                            if (this.sceneFrames == 0 && this.scenePhase == 0)
                            {
                                setSoftkeys(getText(3), null);
                                this.sceneCursors[this.sceneId] = 0;
                                this.keyTable = this.menuKeyTable;
                                if (this.levelComplete == 1)
                                {
                                    if (this.gameCompleted == 1)
                                    {
                                        rowTexts[0] = new StringBuffer().append((Object) getText(65554));
                                    }
                                    else
                                    {
                                        // A cleared level moves `level` on here, once, so
                                        // level select later offers the next level.
                                        this.level++;
                                        rowTexts[0] = new StringBuffer().append((Object) getText(65553));
                                    }
                                }
                                else if (this.goalItemsLeft > 0)
                                {
                                    rowTexts[0] = new StringBuffer().append((Object) getText(65552));
                                }
                                this.saveHandler.save(1);
                            }
                            navigateItems(this.screenGraphics, getCodeTable(15), 0, 1, 1);
                            // After the last level, confirm goes to picture scene 12; otherwise it
                            // returns to level select.
                            if ((this.pressedKeys & 0x10) != 0)
                            {
                                if (this.gameCompleted == 1)
                                {
                                    this.nextSceneId = 12;
                                }
                                else
                                {
                                    this.nextSceneId = 23;
                                }
                            }
                        }
                        //일시 정지 메뉴
                        else if (this.sceneId == 26)
                        {
                            // Pause entry starts the cursor at 0, switches to menu keys and draws
                            // the game frame once behind the menu; `pauseDrawn` records that.
                            if (this.sceneFrames == 0 && this.scenePhase == 0)
                            {
                                setSoftkeys(getText(3), null);
                                this.menuScroll = 0;
                                this.menuCursor = 0;
                                this.keyTable = this.menuKeyTable;
                                this.lastCursor = (byte) this.menuCursor;
                                this.confirmAction = 0;
                                this.sceneCursors[this.sceneId] = 0;
                                renderFrame();
                                this.pauseDrawn = 1;
                            }
                            // With `gameOver` 1 only confirm is checked: it reloads the current
                            // slot, clears both softkey strings and switches straight to level
                            // select 23.
                            if (this.gameOver == 1)
                            {
                                // The game picture is redrawn whenever `menuCursor` has changed
                                // since the last draw.
                                if (this.lastCursor != this.menuCursor)
                                {
                                    this.lastCursor = (byte) this.menuCursor;
                                    renderFrame();
                                }
                                navigateItems(this.screenGraphics, getCodeTable(14), 0, getCodeTable(14).length, 1);
                                if ((this.pressedKeys & 0x10) != 0)
                                {
                                    this.saveHandler.load(this.saveSlot);
                                    this.rightSoftkeyText = null;
                                    this.leftSoftkeyText = null;
                                    this.nextSceneId = this.sceneId = 23;
                                }
                            }
                            else
                            {
                                if (this.lastCursor != this.menuCursor)
                                {
                                    this.lastCursor = (byte) this.menuCursor;
                                    renderFrame();
                                    setSoftkeys(getText(3), null);
                                }
                                int selected = navigateItems(this.screenGraphics, getCodeTable(13), 0, getCodeTable(13).length, 1);
                                // Item 0 resumes play by writing scene 0 into both ids. Items 1
                                // and 2 open confirm scene 27, with `confirmAction` telling which
                                // was picked.
                                if (selected == 0)
                                {
                                    this.rightSoftkeyText = null;
                                    this.leftSoftkeyText = null;
                                    resetKeyState();
                                    this.keyTable = this.gameKeyTable;
                                    this.nextSceneId = this.sceneId = 0;
                                }
                                else if (selected == 1)
                                {
                                    this.confirmAction = 1;
                                    this.nextSceneId = 27;
                                }
                                else if (selected == 2)
                                {
                                    this.confirmAction = 2;
                                    this.nextSceneId = 27;
                                }
                            }
                        }
                        else if (this.sceneId == 28)
                        {
                            // Scene 28 builds one message on entry while the game stays drawn
                            // behind it.
                            if (this.sceneFrames == 0 && this.scenePhase == 0)
                            {
                                setSoftkeys(getText(3), null);
                                this.keyTable = this.menuKeyTable;
                                this.sceneCursors[this.sceneId] = 0;
                                this.menuCursor = 0;
                                this.lastCursor = (byte) this.menuCursor;
                                renderFrame();
                                // `messageKind` 2 appends a second text chosen by `level` and
                                // `endingVariant`; level 2 always adds `getText(131079)`.
                                // `messageKind` 18 reads entry 17 directly, and other reasons read
                                // entry `storyProgress` - 1.
                                if (this.messageKind == 2)
                                {
                                    if (this.level == 1 && this.endingVariant == 0)
                                    {
                                        rowTexts[0] = new StringBuffer().append((Object) getText(this.endTextIds[this.storyProgress - 1])).append(" ")
                                                .append((Object) getText(131078));
                                    }
                                    if (this.level == 1 && this.endingVariant == 1)
                                    {
                                        rowTexts[0] = new StringBuffer().append((Object) getText(this.endTextIds[this.storyProgress - 1])).append(" ")
                                                .append((Object) getText(131080));
                                    }
                                    if (this.level == 2)
                                    {
                                        rowTexts[0] = new StringBuffer().append((Object) getText(this.endTextIds[this.storyProgress - 1])).append(" ")
                                                .append((Object) getText(131079));
                                    }
                                }
                                else if (this.messageKind == 18)
                                {
                                    rowTexts[0] = getText(this.endTextIds[this.messageKind - 1]);
                                }
                                else
                                {
                                    rowTexts[0] = getText(this.endTextIds[this.storyProgress - 1]);
                                }
                            }
                            if (this.lastCursor != this.menuCursor)
                            {
                                this.lastCursor = (byte) this.menuCursor;
                                renderFrame();
                            }
                            navigateItems(this.screenGraphics, getCodeTable(15), 0, 1, 1);
                            // Confirm returns to play at once, with game keys and both softkey
                            // strings cleared.
                            if ((this.pressedKeys & 0x10) != 0)
                            {
                                resetKeyState();
                                this.keyTable = this.gameKeyTable;
                                this.rightSoftkeyText = null;
                                this.leftSoftkeyText = null;
                                this.nextSceneId = this.sceneId = 0;
                            }
                        }
                        //일시 정지 메뉴의 확인 창
                        else if (this.sceneId == 27)
                        {
                            // Scene 27 keeps the paused game drawn behind a two-item menu from
                            // code table 4.
                            if (this.sceneFrames == 0 && this.scenePhase == 0)
                            {
                                setSoftkeys(getText(3), null);
                                this.lastCursor = (byte) this.menuCursor;
                                this.pauseDrawn = 1;
                                renderFrame();
                            }
                            if (this.lastCursor != this.menuCursor)
                            {
                                this.lastCursor = (byte) this.menuCursor;
                                renderFrame();
                            }
                            int selected = navigateItems(this.screenGraphics, getCodeTable(4), 0, getCodeTable(4).length, 1);
                            // For `confirmAction` 1, item 1 unloads the level (`gameLoaded` 0,
                            // `releaseResources`) and jumps to main menu 3. For 2, item 1 does the same
                            // but leaves through scene 16. Item 0 always returns straight to pause
                            // 26.
                            if (this.confirmAction == 1)
                            {
                                if (selected == 1)
                                {
                                    this.gameLoaded = 0;
                                    releaseResources();
                                    this.nextSceneId = this.sceneId = 3;
                                }
                                else if (selected == 0)
                                {
                                    this.nextSceneId = this.sceneId = 26;
                                }
                            }
                            else if (this.confirmAction == 2)
                            {
                                if (selected == 0)
                                {
                                    this.nextSceneId = this.sceneId = 26;
                                }
                                else if (selected == 1)
                                {
                                    this.gameLoaded = 0;
                                    releaseResources();
                                    this.nextSceneId = 16;
                                }
                            }
                        }
                        else if (this.sceneId == 8)
                        {
                            // Options scene: back returns to the main menu, item 0 opens language
                            // 14 and item 1 settings 11.
                            if (this.sceneFrames == 0 && this.scenePhase == 0)
                            {
                                setSoftkeys(getText(3), getText(4));
                            }
                            int selected = navigateItems(this.screenGraphics, getCodeTable(3), 0, getCodeTable(3).length, 1);
                            if ((this.pressedKeys & 0x80) != 0)
                            {
                                this.nextSceneId = 3;
                            }
                            else if (selected == 0)
                            {
                                this.nextSceneId = 14;
                            }
                            else if (selected == 1)
                            {
                                this.nextSceneId = 11;
                            }
                        }
                        else if (this.sceneId == 5)
                        {
                            // Help menu: -1 goes back, item 0 starts help page 0 in scene 7, and
                            // item 1 sets the info text and opens scene 6.
                            if (this.sceneFrames == 0 && this.scenePhase == 0)
                            {
                                setSoftkeys(getText(3), getText(4));
                            }
                            int selected = navigateItems(this.screenGraphics, getCodeTable(2), 0, getCodeTable(2).length, 1);
                            if (selected == -1)
                            {
                                this.nextSceneId = 3;
                            }
                            else if (selected == 0)
                            {
                                this.helpPage = 0;
                                this.nextSceneId = 7;
                            }
                            else if (selected == 1)
                            {
                                this.infoPage = 0;
                                rowTexts[0] = getText(65551);
                                this.nextSceneId = 6;
                            }
                        }
                        //레벨 선택
                        else if (this.sceneId == 23)
                        {
                            // The level row is rebuilt on entry and whenever `level` differs
                            // from `shownLevel`. Zeroing `sceneFrames` and `menuBuilt` restarts the
                            // scene's frame count, and every change is saved with `save(1)`.
                            if (this.sceneFrames == 0 && this.scenePhase == 0 || this.shownLevel != this.level)
                            {
                                if (this.sceneFrames == 0 && this.scenePhase == 0)
                                {
                                    setSoftkeys(getText(3), getText(4));
                                    this.keyTable = this.menuKeyTable;
                                    if (this.level == 0)
                                    {
                                        this.level++;
                                    }
                                }
                                rowTexts[0] = new StringBuffer().append(this.level);
                                this.menuBuilt = 0;
                                this.sceneFrames = 0;
                                this.shownLevel = this.level;
                                this.saveHandler.save(1);
                            }
                            // Bit 2 raises the level up to `unlockedLevels` and bit 1 lowers it
                            // down to 1.
                            if ((this.pressedKeys & 2) != 0 && this.level < this.unlockedLevels)
                            {
                                this.level++;
                                this.menuCursor++;
                            }
                            if ((this.pressedKeys & 1) != 0 && this.level > 1)
                            {
                                this.level--;
                            }
                            navigateItems(this.screenGraphics, getCodeTable(12), 0, 1, 1);
                            // Levels above 3 use one cell and levels 1 to 3 another, matching the
                            // theme split made while loading.
                            if (this.level > 3)
                            {
                                drawCell(64, 58 + (this.boxImages[0].getHeight() >> 1), 458754, this.screenGraphics, this.bufferGraphics);
                            }
                            else
                            {
                                drawCell(64, 58 + (this.boxImages[0].getHeight() >> 1), 458753, this.screenGraphics, this.bufferGraphics);
                            }
                            // The side arrow cells at x 37 and 91 appear only when a step that way
                            // is possible.
                            if (this.level > 1)
                            {
                                drawCell(37, 58 + (this.boxImages[0].getHeight() >> 1), 458755, this.screenGraphics, this.bufferGraphics);
                            }
                            if (this.level < this.unlockedLevels)
                            {
                                drawCell(91, 58 + (this.boxImages[0].getHeight() >> 1), 458756, this.screenGraphics, this.bufferGraphics);
                            }
                            // Confirm resets all gameplay loading state so the level loads from
                            // step 0. It then switches to game keys, enters scene 0 at once and
                            // releases slot 7.
                            if ((this.pressedKeys & 0x10) != 0)
                            {
                                resetKeyState();
                                this.keyTable = this.gameKeyTable;
                                this.resourcesLoaded = 0;
                                this.gameLoaded = 0;
                                this.loadProgress = 0;
                                this.pauseRequested = false;
                                this.nextSceneId = this.sceneId = 0;
                                releaseSheet(7);
                            }
                            if ((this.pressedKeys & 0x80) != 0)
                            {
                                this.nextSceneId = 20;
                            }
                        }
                    }
                    else
                    {
                        //설정 화면 (10, 11)
                        if (this.sceneFrames == 0 && this.scenePhase == 0)
                        {
                            setSoftkeys(getText(3), null);
                            // Scene 10 seeds its cursor one above `soundLevel`, and scene 11 at
                            // `soundLevel`. For example, `soundLevel` 2 seeds `sceneCursors`[10]
                            // = 3, and picking item 3 there stores 2 again.
                            if (this.sceneId == 10)
                            {
                                this.sceneCursors[10] = this.soundLevel + 1;
                            }
                            else
                            {
                                this.sceneCursors[11] = this.soundLevel;
                            }
                        }
                        int selected;
                        if (this.sceneId == 11)
                        {
                            selected = navigateItems(this.screenGraphics, getCodeTable(9), 0, getCodeTable(9).length, 1);
                        }
                        else
                        {
                            selected = navigateItems(this.screenGraphics, getCodeTable(8), 0, getCodeTable(8).length, 1);
                        }
                        // A result with bit 0x80 set, -1 included, means no choice yet. After a
                        // choice the scene returns to options 8 if that opened it, otherwise to
                        // the title 2, and saves with `save(0)`.
                        if ((selected & 0x80) == 0)
                        {
                            if (this.sceneId == 11)
                            {
                                this.soundLevel = this.menuCursor;
                            }
                            else
                            {
                                this.soundLevel = this.menuCursor - 1;
                            }
                            if (this.lastSceneLeft == 8)
                            {
                                this.nextSceneId = 8;
                            }
                            else
                            {
                                this.nextSceneId = 2;
                            }
                            this.saveHandler.save(0);
                        }
                    }
                }
                else
                {
                    //언어 선택 (14, 15)
                    if (this.sceneFrames == 0 && this.scenePhase == 0)
                    {
                        // Language entry releases logo slot 6, seeds the cursor from
                        // `languageIndex`, calls `loadHeader` and shows five labels from
                        // `textSlots`[0].
                        releaseSheet(6);
                        this.sceneCursors[this.sceneId] = this.languageIndex;
                        loadHeader();

                        for (int row = 0; row < 5; row++)
                        {
                            rowTexts[row] = new StringBuffer().append((Object) this.textSlots[0][row]);
                        }

                        // Opened from options 8, the scene gets both softkey texts and a working
                        // back key; otherwise only one text is set and only confirm is accepted.
                        if (this.lastSceneLeft == 8)
                        {
                            setSoftkeys(getText(3), getText(4));
                        }
                        else
                        {
                            setSoftkeys(getText(3), null);
                        }
                    }

                    int selected = navigateItems(this.screenGraphics, getCodeTable(15), 0, 5, 1);

                    if ((this.pressedKeys & 0x80) != 0 && this.lastSceneLeft == 8)
                    {
                        this.nextSceneId = 8;
                    }
                    else if ((this.pressedKeys & 0x10) != 0)
                    {
                        // The chosen row without bit 0x80 becomes `languageIndex`, and `setTextLanguage`
                        // runs again with it. From options the scene returns to 8; otherwise it
                        // continues to settings 10. Either way `save(0)` runs.
                        this.languageIndex = (byte) (selected & 0x7F);
                        releaseTextSlot(1);
                        setTextLanguage(this.languageIndex);

                        if (this.lastSceneLeft == 8)
                        {
                            this.nextSceneId = 8;
                        }
                        else
                        {
                            this.nextSceneId = 10;
                        }
                        this.saveHandler.save(0);
                    }
                }

                //장면 전환이 끝나면 다음 장면으로
                if (this.scenePhase == 2)
                {
                    // Leave phase: `menuScroll` halves on each frame until the switch.
                    this.menuScroll >>= 1;

                    // The switch: `lastSceneLeft` keeps the old scene, `nextSceneId` becomes current,
                    // and the frame counter, intro state and `builtBoxes` restart.
                    if (this.sceneFrames == 5)
                    {
                        this.menuScroll = 0;
                        this.menuBuilt = 0;
                        this.lastSceneLeft = this.sceneId;
                        this.sceneId = this.nextSceneId;
                        this.sceneFrames = 0;
                        this.scenePhase = 0;
                        this.builtBoxes = 0;
                        // `nextInt() % 4` lies in -3..3, and a negative result is negated, so the
                        // value is 0..3; e.g. -7 % 4 = -3 becomes 3.
                        this.slideInSide = this.random.nextInt() % 4;
                        if (this.slideInSide < 0)
                        {
                            this.slideInSide = -this.slideInSide;
                        }
                    }
                }


                // Entry code tests for `sceneFrames` 0 before this increment, so a value reset to 0
                // during a frame is seen as 1 on the next frame.
                this.sceneFrames++;

                // Scene 0 was chosen this frame. The clip returns to the full screen, `soundPlayer`
                // channel 0 is stopped, `clearImages` runs, slot 7 is released and `enterGame` runs.
                if (this.sceneId == 0)
                {
                    this.sceneFlags = 1024;
                    this.screenGraphics.setClip(0, 0, 128, 128);
                    setViewport(0, 0, 128, 128);
                    // When the scene left last is 26, the softkey texts and frame counter are
                    // kept. Otherwise both texts are cleared and `frameState` -1 makes the next
                    // frame count as a first frame.
                    if (this.lastSceneLeft != 26)
                    {
                        setSoftkeys(null, null);
                    }
                    this.soundPlayer.stop(0);
                    clearImages();
                    releaseSheet(7);
                    enterGame();
                    if (this.lastSceneLeft != 26)
                    {
                        this.prevSceneId = 0;
                        this.frameState = -1;
                    }
                }
                else if (this.nextSceneId != this.sceneId)
                {
                    // A new target was set. The cursor is stored for this scene, and the leave
                    // phase starts only once, so later frames do not reset `sceneFrames` and it
                    // still reaches 5.
                    this.sceneCursors[this.sceneId] = this.menuCursor;
                    if (this.scenePhase != 2)
                    {
                        this.scenePhase = 2;
                        this.sceneFrames = 0;
                    }
                }
                else if (this.menuCursor != this.lastMenuCursor)
                {
                    this.lastMenuCursor = this.menuCursor;
                }
            }
            else
            {
                //게임 진행
                updateKeyEdges();
                // Gameplay branch, entered every frame while `sceneId` is 0; level resources
                // load first.
                if (this.gameLoaded == 0)
                {
                    //레벨 리소스 로딩
                    this.keyTable = this.gameKeyTable;
                    // Fixed steps: progress 0, 5 and 10 each acquire one slot and add 5, and 15
                    // acquires slots 2 and 3 and moves to 16. The checks for 18, 17 and 16 follow
                    // in that order, so step 16 runs in the same frame as 15, while 17 and 18 each
                    // wait for a later frame.
                    if (this.resourcesLoaded == 0)
                    {
                        if (this.loadProgress <= 15)
                        {
                            if (this.loadProgress == 0)
                            {
                                acquireSheet(0);
                                this.loadProgress += 5;
                            }
                            else if (this.loadProgress == 5)
                            {
                                acquireSheet(1);
                                this.loadProgress += 5;
                            }
                            else if (this.loadProgress == 10)
                            {
                                acquireSheet(5);
                                this.loadProgress += 5;
                            }
                            else if (this.loadProgress == 15)
                            {
                                acquireSheet(2);
                                acquireSheet(3);
                                this.loadProgress++;
                            }
                        }
                        setViewport(0, 0, 128, 128);
                        if (this.loadProgress == 18)
                        {
                            this.resourcesLoaded = 1;
                            this.loadProgress++;
                        }
                        if (this.loadProgress == 17)
                        {
                            findTextSlot(2);
                            if (this.level == 1 || this.level == 2)
                            {
                                findTextSlot(3);
                            }
                            loadResources();
                            this.loadProgress++;
                        }
                        if (this.loadProgress == 16)
                        {
                            // Levels 1 to 3 use theme 1 and all others theme 2.
                            if (this.level != 1 && this.level != 2 && this.level != 3)
                            {
                                allocLayers(2);
                            }
                            else
                            {
                                allocLayers(1);
                            }
                            // `D7` holds 42 ints read into `startTable`, with six per level.
                            // `layerBaseY`[0] takes entry `levelHalf`*3 + (`level`-1)*6 +
                            // 2, e.g. index 8 for level 2 with `levelHalf` 0.
                            this.startTable = new int[42];
                            InputStream stream = openResource("D7");
                            readInts(stream, this.startTable, 0, 42);
                            closeStream(stream);
                            this.levelHalf = 0;
                            this.layerBaseY[0] = this.startTable[this.levelHalf * 3 + (this.level - 1) * 6 + 2];
                            this.loadProgress++;
                        }
                    }
                    // From 19 to 79, `loadStep` returns the new progress each frame. Levels
                    // 1 to 3 use files `D4` and `D5` with 5814, levels 4 to 7 use `D6` and `D8`
                    // with 5425, and the third number differs per level.
                    if (this.loadProgress >= 19 && this.loadProgress < 80)
                    {
                        if (this.level == 1)
                        {
                            this.loadProgress = loadStep(new StringBuffer("D4"), new StringBuffer("D9"), 6638, new StringBuffer("D5"), 0, 5814);
                        }
                        else if (this.level == 2)
                        {
                            this.loadProgress = loadStep(new StringBuffer("D4"), new StringBuffer("D9"), 6888, new StringBuffer("D5"), 0, 5814);
                        }
                        else if (this.level == 3)
                        {
                            this.loadProgress = loadStep(new StringBuffer("D4"), new StringBuffer("D9"), 7230, new StringBuffer("D5"), 0, 5814);
                        }
                        else if (this.level == 4)
                        {
                            this.loadProgress = loadStep(new StringBuffer("D6"), new StringBuffer("D9"), 7642, new StringBuffer("D8"), 0, 5425);
                        }
                        else if (this.level == 5)
                        {
                            this.loadProgress = loadStep(new StringBuffer("D6"), new StringBuffer("D9"), 8120, new StringBuffer("D8"), 0, 5425);
                        }
                        else if (this.level == 6)
                        {
                            this.loadProgress = loadStep(new StringBuffer("D6"), new StringBuffer("D9"), 8598, new StringBuffer("D8"), 0, 5425);
                        }
                        else if (this.level == 7)
                        {
                            this.loadProgress = loadStep(new StringBuffer("D6"), new StringBuffer("D9"), 9080, new StringBuffer("D8"), 0, 5425);
                        }
                    }
                    // Checking 100 before 80 keeps `gameLoaded` at 0 during the frame where 80
                    // becomes 100, so the full bar is drawn once before play starts.
                    if (this.loadProgress == 100)
                    {
                        this.gameLoaded = 1;
                    }
                    // `frameState` -1 makes the first play frame count as a first frame.
                    if (this.loadProgress == 80)
                    {
                        this.loadProgress = 100;
                        this.frameState = -1;
                        // Levels 4 and up load two layers (`D2`, `D3`), the others one layer
                        // (`D1`).
                        if (this.level != 1 && this.level != 2 && this.level != 3)
                        {
                            loadLayer(new StringBuffer("D2"), 3376, this.layerVariant, 0);
                            this.offsetXTable[0] = 0;
                            loadLayer(new StringBuffer("D3"), 797, this.layerVariant, 1);
                            this.offsetXTable[0] = 0;
                            this.offsetXTable[1] = 0;
                        }
                        else
                        {
                            loadLayer(new StringBuffer("D1"), 4423, this.layerVariant, 0);
                        }
                        // Each layer's minimum is 128 minus its width; with two layers, layer 0
                        // also subtracts layer 1's width. For example, widths 400 and 300 give
                        // -572 and -172.
                        if (this.layerCount > 1)
                        {
                            this.layerMinX[0] = 128 - this.layerWidths[0];
                            this.layerMinX[1] = 128 - this.layerWidths[1];
                            this.layerMinX[0] -= this.layerWidths[1];
                        }
                        else
                        {
                            this.layerMinX[0] = 128 - this.layerWidths[0];
                        }
                        // `applyStartTable` and `initLevelState` run only after the layers and `layerMinX`
                        // are set.
                        applyStartTable();
                        initLevelState();
                    }
                    // Cleared on every loading frame, so play always starts unpaused.
                    this.pausedState = 0;
                    // The loading bar on the bottom 20 rows shows `loadProgress` out of 100.
                    drawProgressBar(0, 108, 128, 20, this.loadProgress, 100, 0, -16776961, this.screenGraphics);
                }
                else
                {
                    // Back opens pause 26 by writing both ids. The rest of this frame still
                    // updates and draws the game, and the menu takes over on the next frame.
                    if (this.pausedState == 0)
                    {
                        if ((this.pressedKeys & 0x80) != 0)
                        {
                            this.sceneId = 26;
                            this.nextSceneId = 26;
                        }
                        if ((this.playerFlags & 0x20) != 0)
                        {
                            handlePlayerKeys();
                        }
                        // `wasHidden` or `pauseRequested` also opens the pause scene; `pauseRequested`
                        // is cleared so it fires once.
                        if (this.wasHidden || this.pauseRequested)
                        {
                            this.sceneId = 26;
                            this.nextSceneId = 26;
                            this.pauseRequested = false;
                        }
                        collectActiveSprites();
                        updatePlayer();
                        // One drawing path per frame: the growing ring first, then the shrinking one, otherwise the
                        // normal game view.
                        if (this.ringGrowing == 1)
                        {
                            growRing();
                        }
                        else if (this.ringShrinking == 1)
                        {
                            shrinkRing();
                        }
                        else
                        {
                            renderFrame();
                        }
                        // The restart happens after this frame's update and draw. -1 keeps it from
                        // repeating, `soundPlayer.play(2, ...)` is called, then `releaseResources` runs.
                        if (this.levelEndPending == 10)
                        {
                            this.levelEndPending = -1;
                            this.soundPlayer.play(2, 0, this.soundLevel, 1);
                            releaseResources();
                        }
                    }
                    else if ((this.pressedKeys & 0x80) != 0)
                    {
                        // While `pausedState` is set, the world is not updated or drawn; only the
                        // back key is checked.
                        this.sceneId = 26;
                        this.nextSceneId = 26;
                    }
                }
                // Gameplay frames, loading frames included, always end with a 100 ms delay.
                this.frameDelay = 100L;
            }
            // `wasHidden` survives into the next frame only if `hideCount` changed while this
            // frame ran.
            if (frameMark == this.hideCount)
            {
                this.wasHidden = false;
            }
        }

        // Runs on every frame in all modes, before the softkey bar, so the bar is painted over it.
        updateVibration();
        //소프트키 줄 그리기
        if (this.frameState == 0)
        {
            // The softkey bar (rows 117..127) is repainted only on frames where `frameState` is 0,
            // and only when at least one text is set.
            if ((this.rightSoftkeyText != null) || (this.leftSoftkeyText != null))
            {
                this.screenGraphics.setColor(-1);
                this.screenGraphics.setClip(0, 117, 128, 11);
                this.screenGraphics.fillRect(0, 117, 128, 11);
                this.screenGraphics.setColor(0);
                textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                this.screenGraphics.setFont(textFont);
            }

            if (this.rightSoftkeyText != null)
            {
                // The right-hand string is anchored top-right at x 126.
                this.screenGraphics.drawString(this.rightSoftkeyText.toString(), 126, 119, Graphics.TOP | Graphics.RIGHT);
            }
            if (this.leftSoftkeyText != null)
            {
                // The left-hand string is anchored top-left at x 2.
                this.screenGraphics.drawString(this.leftSoftkeyText.toString(), 2, 119, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The Graphics fields are cleared so the frame's Graphics is not kept beyond this call.
        System.gc();
        this.screenGraphics = null;
        this.bufferGraphics = null;
    }
}
