/*
 * Runs a full-screen MIDP game canvas on its own thread and holds the helpers the rest of the game
 * shares. run draws and flushes one frame per pass, paced by frameDelay, until the midlet's
 * runState becomes 0. It then stops gameLoop and destroys the midlet. Key callbacks turn raw codes
 * into bit masks through currentOptions and queue them in two 16-slot rings, which advanceKeyRing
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
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable
{

	/**
	 * Minimum milliseconds between frame starts; run yields until a frame has lasted longer than
	 * this.
	 */
	public long frameDelay;
	public long frameStartTime;
	public boolean running = false;
	/**
	 * Despite its name, holds how long the last frame took in milliseconds, measured from
	 * frameStartTime.
	 */
	public long startTime = 0L;
	public StringBuffer bgPath = null;
	public StringBuffer message = null;
	/**
	 * Copied into lastKeyTime on each key press; resetKeyState also uses it as its loop counter
	 * and leaves it at 16.
	 */
	public int frameState = 0;
	public Graphics screenGraphics;
	public Graphics bufferGraphics;
	public int flags = 0;
	public int phase = 0;
	public GameLoop gameLoop;
	public Thread gameThread;
	public int currentLevel2 = 1;
	public int frameCounter = 0;
	/**
	 * Absolute System.currentTimeMillis deadline at which updateVibration stops the vibration
	 * while tick is 1.
	 */
	public long elapsedTime;
	/**
	 * Set to 1 while a vibration with a deadline is running; stopVibration resets it to 0.
	 */
	public int tick = 0;
	public static Font bigFont;
	/**
	 * Width in pixels of the widest line from the last drawWrappedText drawing pass.
	 */
	public static int maxLineWidth;
	/**
	 * Texts spliced into wrapped text by '&N' markers, numbered from 1.
	 */
	public static StringBuffer[] mapPaths;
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
	public int keysHeld;
	/**
	 * 16-slot ring of press bits, written at keyTail and read at keyHead.
	 */
	public int[] tileMap;
	/**
	 * 16-slot ring of release bits, parallel to tileMap.
	 */
	public int[] bufferIndex;
	public int count;
	public int keysPrev;
	/**
	 * Bits that became set since the previous update.
	 */
	public int keyState;
	public int lastKey;
	public int lastKeyTime;
	/**
	 * Number of consecutive presses of the same key code; a different key restarts it at 1.
	 */
	public int charIndex2;
	/**
	 * Maps each index from mapKeyToIndex to the key bits it sets, so it needs at least 35 entries.
	 */
	public int[] currentOptions;
	public Random random;
	public int cameraX;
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
	public int[] spriteX;
	public int[] spriteY;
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
	public byte menuIndex = 0;
	public byte menuPage = 0;
	public byte menuCount;
	public int targetX;
	public int targetY;
	public byte enemyCount;
	public byte enemyIndex;
	public byte enemyDirection;
	public byte enemyFrame;
	public byte enemyType;
	public int enemyX;
	public int enemyY;
	public int enemyHealth;
	public int enemyTimer;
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
	public byte[] unlockedLevels;
	public byte weatherType;
	public byte doorState;
	public byte keyCount;
	public byte switchState;
	public byte bossState;
	public byte bossPhase;
	public byte bossHealth;
	public byte bossFrame;
	public byte bossDirection;
	public byte bossTimer;
	public byte effectType;
	public byte effectFrame;
	public byte effectTimer;
	public byte shakeTimer;
	public byte flashTimer;
	public byte fadeLevel;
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
	public short frameIndex;
	public short frameCount;
	public int animationTimer;
	public short clipX;
	public short clipY;
	public short clipWidth;
	public short clipHeight;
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
	public int comboCount;
	public int comboTimer;
	public int multiplier;
	public int bonusScore;
	public int displayScore;
	public int scoreStep;
	public int coinCount;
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
	public int[] frameWidths;
	public int[] frameHeights;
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
	public Task task;
	public int loadProgress = 0;
	public int scrollSpeed = 64;
	public int menuDelay = 150;
	public int[] highScores;
	public int[] levelScores;
	public int[] levelTimes;
	public byte difficulty = 2;
	public byte gameMode = 0;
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
	public char[] nameChars;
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
	public int currentLevel = 1;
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
	public int killCount = 0;
	public int deathCount = 0;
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
	public short[][] spriteOffsetX;
	public short[][] spriteOffsetY;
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
	private GameMidlet midlet;
	public boolean initialized = false;
	public int resumeState = 0;

	/**
	 * Frames are drawn only while isShown is true, but the loop keeps polling runState, so a
	 * hidden canvas idles rather than exits.
	 */
	public void run()
	{
		Thread.currentThread();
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
				while((this.startTime = System.currentTimeMillis() - this.frameStartTime) <= this.frameDelay)
				{
					Thread.yield();
				}
				// Recomputed after the wait, so startTime records the full frame length including
				// the yield time. For example, with frameDelay 50 and 30 ms of drawing, the wait
				// adds about 20 ms.
				this.startTime = System.currentTimeMillis() - this.frameStartTime;
			}
			Thread.yield();
		}
		// Reached only once runState is 0; game logic is stopped before the midlet is destroyed
		// and the system is notified.
		this.gameLoop.stop();
		this.gameLoop.active = false;
		this.midlet.destroyApp(false);
		this.midlet.notifyDestroyed();
	}

	public void setText(StringBuffer text, StringBuffer path)
	{
		// Keeps the caller's buffers themselves, not copies, so later edits to them show through.
		this.message = text;
		this.bgPath = path;
	}

	public void stopVibration()
	{
		this.tick = 0;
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
		if(this.tick == 1)
		{
			// Because elapsedTime is a deadline, the vibration ends on the first call after that
			// moment.
			if(System.currentTimeMillis() > this.elapsedTime)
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
		data[offset++] = (byte)((value & 0xFF));
		data[offset++] = (byte)((value >> 8 & 0xFF));
		data[offset++] = (byte)((value >> 16 & 0xFF));
		data[offset++] = (byte)((value >> 24 & 0xFF));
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
	// '@' ends a line, '&N' inserts mapPaths[N - 1], '\u00a7' draws as a space.
	public static int drawWrappedText(StringBuffer buffer, Graphics g, int x, int y, int anchor, int fontFace, int fontStyle, int fontSize, int lineHeight, int maxWidth, int maxHeight, int color, int mode, int outlineColor, int reserved)
	{
		String text = buffer.toString();
		
		// The font is kept in the static bigFont and used for all width measurements; g may be
		// null to measure without drawing.
		bigFont = Font.getFont(fontFace, fontStyle, fontSize);
		if (g != null)
		{
			g.setFont(bigFont);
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
			int pageIdx = word.indexOf("@");
			if (pageIdx != -1)
			{
				word = word.substring(0, pageIdx);
				baseIdx++;
			}
			else if (word.indexOf("&") != -1)
			{
				// Parses the digits after the '&', so the marker must start the word; digitLen
				// ends as 1 plus the digit count. For example, "&12 " selects mapPaths[11] and
				// gives digitLen 3.
				int mapNum = 0;
				int digitLen = 1;
				while (digitLen < word.length())
				{
					char c = word.charAt(digitLen);
					if (c < '0' || c > '9')
					{
						break;
					}
					mapNum = 10 * mapNum + (c - '0');
					digitLen++;
				}
				String mapContent = mapPaths[mapNum - 1].toString();
				// The marker is replaced in text by its content, and the same position is scanned
				// again, so inserted words wrap like any others. baseIdx absorbs the removed
				// marker and textLen grows by the inserted length, which keeps both counts in
				// step.
				text = new StringBuffer().append(text.substring(0, wordIdx)).append(mapContent).append(text.substring(wordIdx + digitLen)).toString();
				baseIdx += digitLen;
				textLen += mapContent.length();
				word = "";
			}
			else
			{
				wordIdx += word.length();
			}
			// Measures the current line with the new word added, to decide whether the word still
			// fits.
			int wordWidth = bigFont.stringWidth(new StringBuffer().append(word).append(line.toString()).toString()) + 0 * line.length();
			// A line is emitted when the word would overflow, when the text is used up, or at an
			// '@' break; an overflowing word is carried into the next line by the append below.
			if (wordWidth > maxWidth || baseIdx + line.length() >= textLen || pageIdx != -1)
			{
				if (pageIdx != -1)
				{
					// At '@', the text before it joins the line only if it fits, and wordIdx then
					// moves past the '@'.
					if (wordWidth < maxWidth)
					{
						line.append(word);
						wordIdx += pageIdx + 1;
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
					int lineStrWidth = bigFont.stringWidth(lineStr) + 0 * lineStr.length();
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

	public Image loadAnimation(String path, int size, int paletteIndex, int chunkIndex)
	{
		// Reads exactly size bytes, so size must match the resource length; readBytes pads with -1
		// past the end.
		byte[] data = new byte[size];
		InputStream stream = openResource(path);
		readBytes(stream, data, 0, size);
		closeStream(stream);
		return buildAnimatedImage(data, paletteIndex, chunkIndex);
	}

	// Splices the selected chunks (each its length + 12 bytes) of a packed image into one buffer and decodes it
	public static Image buildAnimatedImage(byte[] data, int paletteIndex, int chunkIndex)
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
		// Digit keys 48..57 map to 0..9, and 42 and 35 ('*' and '#') map to 10 and 11.
		if (keyCode == 48)
		{
			return 0;
		}
		if (keyCode == 49)
		{
			return 1;
		}
		if (keyCode == 50)
		{
			return 2;
		}
		if (keyCode == 51)
		{
			return 3;
		}
		if (keyCode == 52)
		{
			return 4;
		}
		if (keyCode == 53)
		{
			return 5;
		}
		if (keyCode == 54)
		{
			return 6;
		}
		if (keyCode == 55)
		{
			return 7;
		}
		if (keyCode == 56)
		{
			return 8;
		}
		if (keyCode == 57)
		{
			return 9;
		}
		if (keyCode == 42)
		{
			return 10;
		}
		if (keyCode == 35)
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
		if (action == 1)
		{
			return 23;
		}
		if (action == 6)
		{
			return 24;
		}
		if (action == 2)
		{
			return 25;
		}
		if (action == 5)
		{
			return 26;
		}
		if (action == 8)
		{
			return 27;
		}
		if (action == 9)
		{
			return 28;
		}
		if (action == 10)
		{
			return 29;
		}
		if (action == 11)
		{
			return 30;
		}
		if (action == 12)
		{
			return 31;
		}
		// Any other key maps to 34.
		return 34;
	}

	public void keyReleased(int keyCode)
	{
		// The release clears the same bits its press set, looked up through the same table.
		releaseKeyBits(this.currentOptions[mapKeyToIndex(keyCode)]);
	}

	public void keyPressed(int keyCode)
	{
		this.lastKeyTime = this.frameState;
		// Counts consecutive presses of the same code in charIndex2; any other key restarts the
		// count at 1.
		if (this.lastKey == keyCode)
		{
			this.charIndex2++;
		}
		else
		{
			this.charIndex2 = 1;
		}
		this.lastKey = keyCode;
		pressKeyBits(this.currentOptions[mapKeyToIndex(keyCode)]);
	}

	// Key presses and releases are queued in 16-slot ring buffers
	public void pressKeyBits(int bits)
	{
		// keysDown changes immediately, while the slot at keyTail records the press for
		// advanceKeyRing to replay later.
		this.keysDown |= bits;
		int[] tiles = this.tileMap;
		int tail = this.keyTail++;
		tiles[tail] |= bits;
		// Wraps the tail within 0..15; more than 16 unread events reuse slots and merge their
		// bits.
		this.keyTail &= 15;
	}

	public void releaseKeyBits(int bits)
	{
		// -1 - bits equals ~bits, so only the released bits are cleared.
		this.keysDown &= (-1 - bits);
		int[] bufferIdx = this.bufferIndex;
		int tail = this.keyTail++;
		bufferIdx[tail] |= bits;
		this.keyTail &= 15;
	}

	public void updateKeyEdges()
	{
		// Reads keysDown directly, so edges follow the live state rather than the queue.
		this.count = this.keysDown;
		this.keyState = (this.count ^ this.keysPrev) & this.count;
		this.keysPrev = this.count;
	}

	public void advanceKeyRing()
	{
		// Applies the head slot: its release bits are cleared first, then its press bits are set.
		this.keysHeld &= (-1 - this.bufferIndex[this.keyHead]);
		this.keysHeld |= this.tileMap[this.keyHead];
		int[] bufferIdx = this.bufferIndex;
		int head = this.keyHead;
		// Empties the slot so that writes arriving after the tail wraps start clean.
		this.tileMap[this.keyHead] = 0;
		bufferIdx[head] = 0;
		// The head moves only while it is behind the tail, so each call replays at most one slot
		// and an empty ring stays put.
		if (this.keyHead != this.keyTail)
		{
			this.keyHead = this.keyHead + 1 & 15;
		}
		this.count = this.keysHeld;
		// For example, previous 0b0101 and current 0b0110 give newly pressed bits 0b0010.
		this.keyState = (this.count ^ this.keysPrev) & this.count;
		this.keysPrev = this.count;
	}

	public void resetKeyState()
	{
		this.frameState = 0;
		while (frameState < 16)
		{
			int[] tiles = this.tileMap;
			int key = this.frameState;
			this.bufferIndex[this.frameState] = 0;
			tiles[key] = 0;
			this.frameState++;
		}
		// The chained assignment zeroes every key field in one statement.
		this.count = (this.charIndex2 = this.lastKeyTime = this.lastKey = this.keyState = this.keysPrev = this.keysHeld = this.keysDown = this.keyTail = 0);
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
}
