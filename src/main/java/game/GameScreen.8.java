/*
 * Loads game data from packed resources and keeps it in fixed-size tables: draw data for 11 cells,
 * up to four slots of text strings, 16 code tables and a 565-byte save record. drawCell draws one
 * frame of a cell inside the clip rectangle. The text cache works through cacheSlots, which maps a
 * cell to a slot, and enemyLabels, which holds each slot's strings; loadText fills it, and the
 * release methods empty it when the screen is hidden or the level changes. initGame builds every
 * table and then runs the anonymous EventHandler, whose init reads or rebuilds the "S0" record;
 * save and load copy fields between the record and this screen.
 */
package game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * GameScreen — main game canvas.
 * Owns the game loop thread, the text and sprite caches and the save record.
 */
public class GameScreen extends GameCanvas implements Runnable {
    public boolean running = false;
    public long startTime = 0;
    public StringBuffer message = null;
    public int frameState = 0;
    /**
     * Bit value 4 is cleared by both hideNotify and showNotify, because -5 equals ~4.
     */
    public int flags = 0;
    public int phase = 0;
    public GameLoop gameLoop;
    public Thread gameThread;
    public int currentLevel2 = 1;
    public int frameCounter = 0;
    public static StringBuffer[] mapPaths;
    public int[] tileMap;
    public int[] bufferIndex;
    public int count;
    public int lastKeyTime;
    /**
     * initGame points this at the same array as defaultData, so a write through either field shows
     * through the other.
     */
    public int[] currentOptions;
    public Random random;
    public int cellCols;
    public int cellRows;
    public int blockCols;
    public int animTick;
    public Image backgroundImage;
    public TiledLayer tileLayer;
    public StringBuffer cachedLabel = null;
    public Image[] frameImages;
    public byte gameMode;
    public byte ammo4;
    public byte bombs;
    public byte accel;
    public int cameraX;
    public byte[] imageRefs;
    public byte ammo3;
    public byte lives2;
    public byte armor;
    public byte coinCount;
    public byte charIndex;
    public byte[] frameCounts;
    public byte[] gemProgress;
    public short entityCount;
    public short difficulty;
    /**
     * Holds 12 groups of eight values. A save slot stores indices 0-2 and 4-7 of each group and
     * never index 3.
     */
    public short[] cellData;
    public short[] bulletTravel;
    public EventHandler eventListener;
    public int[] defaultData;
    public int[] levelOffsets;
    public int[] defaultLayout;
    public byte gameState = 2;
    /**
     * Holds the three characters that save mode 1 writes into the active slot.
     */
    public char[] charBuffer;
    /**
     * Holds three 3-character names, one per save slot; slot s uses indices s*3 to s*3+2.
     */
    public char[] nameChars;
    /**
     * Selects the save slot, 0 to 2, that save mode 1 writes; its block starts at
     * bufferLength*186.
     */
    public int bufferLength;
    public byte indentLevel;
    /**
     * Holds the 565-byte save record image: bytes 0-3 are the marker, bytes 4-6 are globals, and
     * then come three 186-byte slot blocks starting at byte 7.
     */
    public byte[] escapeBuffer;
    public byte blockFlag = 0;
    public int[] enemyAnims;
    public int[] enemyHp;
    public int[] enemyAtk;
    public int[] enemyDef;
    public Image[] enemyImages;
    public int[] enemyHealth;
    public int[] enemyTargets;
    /**
     * For each of the 11 cells, holds the index into the per-frame draw tables below; -1 means not
     * loaded yet, which makes drawCell call loadSlot.
     */
    public byte[] enemyFlags;
    public short[][] enemyTiles;
    public short[][] enemyMasks;
    /**
     * The top bit (32768) of each entry marks a mirrored frame and the low 15 bits give the width;
     * cellHeights uses the same masking.
     */
    public short[][] cellWidths;
    public short[][] cellHeights;
    /**
     * Holds the offset from the requested draw point to the frame's top-left corner; drawCell
     * subtracts it.
     */
    public short[][] cellSrcX;
    public short[][] cellSrcY;
    public Image[] enemyFrames;
    /**
     * Gives the rectangle that drawCell trims every frame against before drawing.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * Chooses which of the five per-cell entries loadText reads, so it must stay in 0-4.
     */
    public byte currentLevel;
    /**
     * Index is the cell, value is the text slot holding its strings, or -1 if none. A -2 at index
     * 0 makes reloadSlots and advanceLoad load the header strings.
     */
    public byte[] cacheSlots;
    /**
     * Holds four text slots, each an array of strings or null. The whole array is null after
     * releaseText or clearCache and is rebuilt on the next loadText.
     */
    public StringBuffer[][] enemyLabels;
    /**
     * Serves as advanceLoad's cursor over cells 0-3; showNotify resets it to 0.
     */
    public int enemyBonus = 0;
    /**
     * Is built on the first getCodeTable call and kept from then on.
     */
    public int[][] codeTables;
    /** Owning midlet. */
    private GameMidlet midlet;
    public boolean isSaved = false;
    public int frameMarker = 0;

    /**
     * Decodes packed as the cell number in the high 16 bits and the frame index in the low 16
     * bits, trims the frame to the clip rectangle, and draws the part still visible from that
     * cell's frame image.
     */
    public void drawCell(int x, int y, int packed, Graphics graphics, Graphics buffer) {
        // For example, packed 0x00030005 gives cell 3 and frame 5.
        int cell = packed >> 16;
        int off = packed & '\uffff';
        int tile = enemyFlags[cell];
        if (tile < 0) {
            tile = loadSlot(cell, 0);
        }

        // Transform 2 is the MIDP mirror transform, so drawRegion flips the region horizontally.
        int flip = 0;
        if ((cellWidths[tile][off] & 32768) != 0) {
            flip = 2;
        }

        // originX/originY is where the frame's top-left corner lands on screen; left/top/w/h start
        // as the full frame and are then trimmed.
        int originX = x - cellSrcX[tile][off];
        int originY = y - cellSrcY[tile][off];
        int left = originX;
        int top = originY;
        int w = cellWidths[tile][off] & 32767;
        int h = cellHeights[tile][off] & 32767;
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
            if (flip != 0) {
                // A mirrored frame takes its source from the far side, because the pixels cut from
                // the screen's left are the source's rightmost ones. With full width 16, a 4-pixel
                // left cut and w 12, the source x is tileX + 16 - 4 - 12 = tileX.
                graphics.drawRegion(this.enemyFrames[tile], this.enemyTiles[tile][off] + ((this.cellWidths[tile][off] & 32767) - left + originX) - w, this.enemyMasks[tile][off] + top - originY, w, h, flip, left, top, 0);
            } else {
                graphics.drawRegion(this.enemyFrames[tile], this.enemyTiles[tile][off] + left - originX, this.enemyMasks[tile][off] + top - originY, w, h, flip, left, top, 0);
            }
        }
    }

    /**
     * Text entries differ by level, so all cached strings are dropped and the cells still listed
     * in cacheSlots are read again for the new level. Nothing happens if the level is unchanged.
     */
    public void setLevel(int level) {
        if (this.currentLevel != level) {
            this.releaseText();
            this.currentLevel = (byte)level;
            this.reloadSlots();
        }
    }

    public int getSlotCount() {
        return 4;
    }

    /**
     * Does the work of reloadSlots spread over four calls, one cell per call, so the caller keeps
     * calling until it returns true on the fourth.
     */
    public boolean advanceLoad() {
        if (this.cacheSlots[this.enemyBonus] != -1) {
            this.loadText(this.enemyBonus, this.cacheSlots[this.enemyBonus]);
        }

        // This applies only on the first call, the same as the header check in reloadSlots.
        if (this.enemyBonus == 0 && this.cacheSlots[0] == -2) {
            this.loadHeader();
        }

        ++this.enemyBonus;
        return this.enemyBonus == 4;
    }

    /**
     * Clears every string reference so the memory can be reclaimed, but leaves cacheSlots
     * unchanged so reloadSlots or advanceLoad can rebuild the same cells later. Calling it twice
     * does nothing more, because of the null check.
     */
    public void releaseText() {
        if (this.enemyLabels != null) {
            for (int i = 0; i < 4; ++i) {
                if (this.enemyLabels[i] != null) {
                    for (int j = 0; j < this.enemyLabels[i].length; ++j) {
                        this.enemyLabels[i][j] = null;
                    }
                    this.enemyLabels[i] = null;
                }
            }
            this.enemyLabels = null;
            System.gc();
        }
    }

    public void reloadSlots() {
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
     * Differs from releaseText by also marking every cell as uncached. enemyLabels must be
     * non-null here, since it is indexed without a check.
     */
    public void clearCache() {
        int i;
        for (i = 0; i < 4; ++i) {
            this.cacheSlots[i] = -1;
            if (this.enemyLabels[i] != null) {
                for (int j = 0; j < this.enemyLabels[i].length; ++j) {
                    this.enemyLabels[i][j] = null;
                }
                this.enemyLabels[i] = null;
            }
        }

        this.enemyLabels = null;
        System.gc();
    }

    /**
     * Frees the text slot that cell `slot` maps to and unlinks the cell; it does nothing to the
     * cache if the cell has no slot.
     */
    public void releaseSlot(int slot) {
        byte labelIndex = this.cacheSlots[slot];
        if (labelIndex != -1) {
            for (int j = 0; j < this.enemyLabels[labelIndex].length; ++j) {
                this.enemyLabels[labelIndex][j] = null;
            }
            this.enemyLabels[labelIndex] = null;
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
        return this.enemyLabels[slot][packed & '\uffff'];
    }

    /**
     * Returns the cell's slot if it is 1-3, and otherwise loads the cell into the first empty slot
     * from 1 to 3. A cell cached in slot 0 is read again, because the test is "> 0".
     */
    public int findSlot(int cell) {
        if (this.cacheSlots[cell] > 0) {
            return this.cacheSlots[cell];
        }
        for (int slot = 1; slot < 4; ++slot) {
            if (this.enemyLabels == null || this.enemyLabels[slot] == null) {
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
        if (this.enemyLabels == null) {
            this.enemyLabels = new StringBuffer[4][];
        }
        
        // Any cell that held this slot loses it first, so two cells never map to the same slot.
        for (int j = 0; j < 4; ++j) {
            if (this.cacheSlots[j] == slot) {
                this.cacheSlots[j] = -1;
            }
        }
        
        if (this.enemyLabels[slot] != null) {
            for (int j = 0; j < this.enemyLabels[slot].length; ++j) {
                this.enemyLabels[slot][j] = null;
            }
            this.enemyLabels[slot] = null;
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
 
                // Keeps the entry for currentLevel. For example, with level 2 it reads entries 0-2
                // and keeps the last, and the next loop skips entries 3 and 4 to stay aligned.
                for (j = 0; j <= this.currentLevel; ++j) {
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
        this.enemyLabels[slot] = new StringBuffer[labelCount];

        for (k = 0; k < labelCount; ++k) {
            this.enemyLabels[slot][k] = new StringBuffer();
            // Each string is a run of bytes ending in 0, and each byte becomes one char. So bytes
            // 65, 66, 0 give a two-character buffer, and a lone 0 gives an empty one.
            for (j = readUnsignedByte(stream); j != 0; j = readUnsignedByte(stream)) {
                this.enemyLabels[slot][k].append((char)j);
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
        // Stops the loop, frees all cached text and sets isSaved. It also sets frameState to -1
        // and bumps frameMarker, so the drawing side can tell that a hide took place.
        this.running = true;
        gameLoop.stop();
        flags &= -5;
        releaseText();
        phase = 0;
        stopVibration();
        isSaved = true;
        frameState = -1;
        ++frameMarker;
    }


    public void showNotify() {
        this.flags &= -5;
        // A new showing restarts advanceLoad from cell 0, which is needed because hideNotify
        // released every text slot.
        this.enemyBonus = 0;
        this.phase = 0;
        frameState = -1;
        this.running = false;
    }

    /** Starts the game loop and loads the initial tables and save data */
    public void initGame() {
        // The loop thread starts before the tables below are allocated.
        this.gameLoop = new GameLoop(this);
        this.gameThread = new Thread(this.gameLoop);
        this.gameThread.start();
        this.tileMap = new int[16];
        this.bufferIndex = new int[16];
        this.resetKeyState();
        this.setViewport(0, 0, 128, 128);
        this.enemyFlags = new byte[11];
        this.enemyTiles = new short[11][];
        this.enemyMasks = new short[11][];
        this.cellWidths = new short[11][];
        this.cellHeights = new short[11][];
        this.cellSrcX = new short[11][];
        this.cellSrcY = new short[11][];
        this.enemyFrames = new Image[11];
        int i;
        // Every cell starts as not loaded (-1), so the first drawCell for each cell goes through
        // loadSlot.
        for (i = 0; i < 11; this.enemyFlags[i++] = -1) {
        }

        this.cacheSlots = new byte[4];
        this.currentLevel = 0;

        // No cell has cached text at first.
        for (i = 0; i < 4; this.cacheSlots[i++] = -1) {
        }

        mapPaths = new StringBuffer[20];
        this.random = new Random();
        this.defaultData = new int[35];
        this.levelOffsets = new int[35];
        this.defaultLayout = new int[35];
        // Reads three 35-int tables from "D0", one after another, starting at a fixed offset.
        InputStream stream = this.openResource("D0");
        skipBytes(stream, 1834);
        readInts(stream, this.defaultData, 0, 35);
        readInts(stream, this.levelOffsets, 0, 35);
        readInts(stream, this.defaultLayout, 0, 35);
        this.closeStream(stream);
        this.currentOptions = this.defaultData;
        this.tileMap = new int[16];
        this.bufferIndex = new int[16];
        this.resetKeyState();
        this.backgroundImage = Image.createImage(8, 8);
        this.cellCols = 17;
        this.cellRows = 17;
        // The layer is 17 x 17 tiles of 8 pixels, which covers 136 x 136 pixels.
        this.tileLayer = new TiledLayer(this.cellCols, this.cellRows, this.backgroundImage, 8, 8);
        
        // Save record handling: reset, store, load and the first read of the record
        this.eventListener = new EventHandler() {
            // Sets the fields of a new game; only the first 96 of cellData's 112 entries are
            // cleared.
            public void reset() {
                GameScreen.this.gameState = 1;
                GameScreen.this.charIndex = 1;
                GameScreen.this.lives2 = 2;
                GameScreen.this.armor = 2;
                GameScreen.this.ammo4 = 2;
                GameScreen.this.coinCount = 0;
                GameScreen.this.difficulty = 0;
                GameScreen.this.frameCounts[0] = 1;
                GameScreen.this.frameCounts[1] = 1;
                GameScreen.this.frameCounts[2] = 1;
                GameScreen.this.gemProgress[0] = 0;
                GameScreen.this.gemProgress[1] = 0;
                GameScreen.this.gemProgress[2] = 0;
                GameScreen.this.ammo3 = 0;
                
                for(int i = 0; i < 96; i++) {
                    GameScreen.this.cellData[i] = 0;
                }
                
                GameScreen.this.indentLevel = 0;
            }

            // Mode 0 stores the three global bytes and mode 1 stores the active slot; any other
            // mode stores neither. Every mode then writes the whole 565-byte record.
            public void save(int mode) {
                if (mode == 0) {
                    GameScreen.this.escapeBuffer[5] = (byte)GameScreen.this.currentLevel2;
                    GameScreen.this.escapeBuffer[4] = (byte)GameScreen.this.frameCounter;
                    GameScreen.this.escapeBuffer[6] = (byte)GameScreen.this.blockFlag;
                } else if (mode == 1) {
                    for (int k = 0; k < 3; ++k) {
                        // The slot block for slot s starts at s*186. For slot 1 the name takes
                        // bytes 193-195 and its flag is byte 378.
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 7 + k] = (byte)GameScreen.this.charBuffer[k];
                    }

                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 10] = (byte)GameScreen.this.gameState;
                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 11] = (byte)GameScreen.this.charIndex;
                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 12] = (byte)GameScreen.this.lives2;
                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 13] = (byte)GameScreen.this.armor;
                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 14] = (byte)GameScreen.this.ammo4;
                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 15] = (byte)GameScreen.this.coinCount;
                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 16] = (byte)GameScreen.this.ammo3;
                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 17] = (byte)GameScreen.this.difficulty;
                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 18] = (byte)GameScreen.this.frameCounts[0];
                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 19] = (byte)GameScreen.this.frameCounts[1];
                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 20] = (byte)GameScreen.this.frameCounts[2];
                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 21] = (byte)GameScreen.this.gemProgress[0];
                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 22] = (byte)GameScreen.this.gemProgress[1];
                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 23] = (byte)GameScreen.this.gemProgress[2];

                    // Each group stores seven shorts as low byte then high byte in 14 bytes,
                    // filling slot bytes 24-191. For example, 291 (0x0123) is stored as 35 and 1.
                    for (int k = 0; k < 12; ++k) {
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 24 + k * 14 + 0] = (byte)GameScreen.this.cellData[k * 8 + 0];
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 24 + k * 14 + 1] = (byte)(GameScreen.this.cellData[k * 8 + 0] >> 8);
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 24 + k * 14 + 2] = (byte)GameScreen.this.cellData[k * 8 + 1];
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 24 + k * 14 + 3] = (byte)(GameScreen.this.cellData[k * 8 + 1] >> 8);
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 24 + k * 14 + 4] = (byte)GameScreen.this.cellData[k * 8 + 2];
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 24 + k * 14 + 5] = (byte)(GameScreen.this.cellData[k * 8 + 2] >> 8);
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 24 + k * 14 + 6] = (byte)GameScreen.this.cellData[k * 8 + 4];
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 24 + k * 14 + 7] = (byte)(GameScreen.this.cellData[k * 8 + 4] >> 8);
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 24 + k * 14 + 8] = (byte)GameScreen.this.cellData[k * 8 + 5];
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 24 + k * 14 + 9] = (byte)(GameScreen.this.cellData[k * 8 + 5] >> 8);
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 24 + k * 14 + 10] = (byte)GameScreen.this.cellData[k * 8 + 6];
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 24 + k * 14 + 11] = (byte)(GameScreen.this.cellData[k * 8 + 6] >> 8);
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 24 + k * 14 + 12] = (byte)GameScreen.this.cellData[k * 8 + 7];
                        GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 24 + k * 14 + 13] = (byte)(GameScreen.this.cellData[k * 8 + 7] >> 8);
                    }

                    // A flag of 0 marks the slot as in use; load accepts only such slots.
                    GameScreen.this.escapeBuffer[GameScreen.this.bufferLength * 186 + 192] = 0;
                }

                // Bytes 0-3 hold the marker 565, which init checks before trusting the record.
                writeIntAt(565, GameScreen.this.escapeBuffer, 0);
                StringBuffer key = new StringBuffer().append("S0");
                // If fewer than 565 bytes were stored, a 4-byte record with marker 0 is written
                // instead, so the next init rebuilds the defaults rather than reading a partial
                // record.
                if (saveRecord(key.toString(), 0, 565, GameScreen.this.escapeBuffer) != 565) {
                    writeIntAt(0, GameScreen.this.escapeBuffer, 0);
                    saveRecord(key.toString(), 0, 4, GameScreen.this.escapeBuffer);
                }
            }

            // Copies slot `slot` into the game fields, or starts a new game if the slot's flag is
            // not 0. The name comes from nameChars, which init filled.
            public void load(int slot) {
                if (GameScreen.this.escapeBuffer[slot * 186 + 192] == 0) {
                    for (int k = 0; k < 3; ++k) {
                        GameScreen.this.charBuffer[k] = GameScreen.this.nameChars[slot * 3 + k];
                    }

                    GameScreen.this.gameState = GameScreen.this.escapeBuffer[slot * 186 + 10];
                    GameScreen.this.charIndex = GameScreen.this.escapeBuffer[slot * 186 + 11];
                    GameScreen.this.lives2 = GameScreen.this.escapeBuffer[slot * 186 + 12];
                    GameScreen.this.armor = GameScreen.this.escapeBuffer[slot * 186 + 13];
                    GameScreen.this.ammo4 = GameScreen.this.escapeBuffer[slot * 186 + 14];
                    GameScreen.this.coinCount = GameScreen.this.escapeBuffer[slot * 186 + 15];
                    GameScreen.this.ammo3 = GameScreen.this.escapeBuffer[slot * 186 + 16];
                    GameScreen.this.difficulty = (short)GameScreen.this.escapeBuffer[slot * 186 + 17];
                    GameScreen.this.frameCounts[0] = GameScreen.this.escapeBuffer[slot * 186 + 18];
                    GameScreen.this.frameCounts[1] = GameScreen.this.escapeBuffer[slot * 186 + 19];
                    GameScreen.this.frameCounts[2] = GameScreen.this.escapeBuffer[slot * 186 + 20];
                    GameScreen.this.gemProgress[0] = GameScreen.this.escapeBuffer[slot * 186 + 21];
                    GameScreen.this.gemProgress[1] = GameScreen.this.escapeBuffer[slot * 186 + 22];
                    GameScreen.this.gemProgress[2] = GameScreen.this.escapeBuffer[slot * 186 + 23];

                    // Puts each short back together as low byte plus high byte shifted left by 8,
                    // the reverse of the split in save.
                    for (int k = 0; k < 12; ++k) {
                        GameScreen.this.cellData[k * 8 + 0] = (short)toUnsigned(GameScreen.this.escapeBuffer[slot * 186 + 24 + k * 14 + 0]);
                        GameScreen.this.cellData[k * 8 + 0] += (short)toUnsigned(GameScreen.this.escapeBuffer[slot * 186 + 24 + k * 14 + 1]) << 8;
                        GameScreen.this.cellData[k * 8 + 1] = (short)toUnsigned(GameScreen.this.escapeBuffer[slot * 186 + 24 + k * 14 + 2]);
                        GameScreen.this.cellData[k * 8 + 1] += (short)toUnsigned(GameScreen.this.escapeBuffer[slot * 186 + 24 + k * 14 + 3]) << 8;
                        GameScreen.this.cellData[k * 8 + 2] = (short)toUnsigned(GameScreen.this.escapeBuffer[slot * 186 + 24 + k * 14 + 4]);
                        GameScreen.this.cellData[k * 8 + 2] += (short)toUnsigned(GameScreen.this.escapeBuffer[slot * 186 + 24 + k * 14 + 5]) << 8;
                        GameScreen.this.cellData[k * 8 + 4] = (short)toUnsigned(GameScreen.this.escapeBuffer[slot * 186 + 24 + k * 14 + 6]);
                        GameScreen.this.cellData[k * 8 + 4] += (short)toUnsigned(GameScreen.this.escapeBuffer[slot * 186 + 24 + k * 14 + 7]) << 8;
                        GameScreen.this.cellData[k * 8 + 5] = (short)toUnsigned(GameScreen.this.escapeBuffer[slot * 186 + 24 + k * 14 + 8]);
                        GameScreen.this.cellData[k * 8 + 5] += (short)toUnsigned(GameScreen.this.escapeBuffer[slot * 186 + 24 + k * 14 + 9]) << 8;
                        GameScreen.this.cellData[k * 8 + 6] = (short)toUnsigned(GameScreen.this.escapeBuffer[slot * 186 + 24 + k * 14 + 10]);
                        GameScreen.this.cellData[k * 8 + 6] += (short)toUnsigned(GameScreen.this.escapeBuffer[slot * 186 + 24 + k * 14 + 11]) << 8;
                        GameScreen.this.cellData[k * 8 + 7] = (short)toUnsigned(GameScreen.this.escapeBuffer[slot * 186 + 24 + k * 14 + 12]);
                        GameScreen.this.cellData[k * 8 + 7] += (short)toUnsigned(GameScreen.this.escapeBuffer[slot * 186 + 24 + k * 14 + 13]) << 8;
                    }

                    GameScreen.this.indentLevel = GameScreen.this.escapeBuffer[slot * 186 + 192];
                } else {
                    // An empty slot gets a new game, and indentLevel 1 records that the slot was
                    // empty.
                    reset();
                    GameScreen.this.indentLevel = 1;
                }
            }

            public void init() {
                byte[] data = loadRecord(new StringBuffer().append("S0").toString(), 0);
                // The record is used only if it exists and starts with 565. A 4-byte fallback
                // record has marker 0, so the 565-byte copy below never reads past a short array.
                if (data != null && readIntAt(data, 0) == 565) {
                    GameScreen.this.currentLevel2 = data[5];
                    GameScreen.this.frameCounter = data[4];
                    GameScreen.this.blockFlag = data[6];

                    for (int k = 0; k < 565; ++k) {
                        GameScreen.this.escapeBuffer[k] = data[k];
                    }

                    // Copies each slot's 3-byte name into nameChars at s*3.
                    for (int k = 0; k < 3; ++k) {
                        GameScreen.this.nameChars[k * 3 + 0] = (char)GameScreen.this.escapeBuffer[k * 186 + 7];
                        GameScreen.this.nameChars[k * 3 + 1] = (char)GameScreen.this.escapeBuffer[k * 186 + 7 + 1];
                        GameScreen.this.nameChars[k * 3 + 2] = (char)GameScreen.this.escapeBuffer[k * 186 + 7 + 2];
                    }
                } else {
                    // Without a valid record, each slot gets default values and character code 65
                    // for every name letter, but none of this is stored until save runs.
                    GameScreen.this.currentLevel2 = 1;
                    GameScreen.this.frameCounter = 0;
                    GameScreen.this.bufferLength = 0;

                    int slot;
                    for (slot = 0; slot < 3; ++slot) {
                        GameScreen.this.escapeBuffer[slot * 186 + 7] = 65;
                        GameScreen.this.escapeBuffer[slot * 186 + 7 + 1] = 65;
                        GameScreen.this.escapeBuffer[slot * 186 + 7 + 2] = 65;
                        GameScreen.this.escapeBuffer[slot * 186 + 10] = 1;
                        GameScreen.this.escapeBuffer[slot * 186 + 11] = 1;
                        GameScreen.this.escapeBuffer[slot * 186 + 12] = 3;
                        GameScreen.this.escapeBuffer[slot * 186 + 13] = 2;
                        GameScreen.this.escapeBuffer[slot * 186 + 14] = 2;
                        GameScreen.this.escapeBuffer[slot * 186 + 15] = 0;
                        GameScreen.this.escapeBuffer[slot * 186 + 16] = 0;
                        GameScreen.this.escapeBuffer[slot * 186 + 17] = 0;
                        GameScreen.this.escapeBuffer[slot * 186 + 18] = 1;
                        GameScreen.this.escapeBuffer[slot * 186 + 19] = 1;
                        GameScreen.this.escapeBuffer[slot * 186 + 20] = 1;
                        GameScreen.this.escapeBuffer[slot * 186 + 21] = 0;
                        GameScreen.this.escapeBuffer[slot * 186 + 22] = 0;
                        GameScreen.this.escapeBuffer[slot * 186 + 23] = 0;
                        
                        for (int k = 0; k < 12; ++k) {
                            GameScreen.this.escapeBuffer[slot * 186 + 0 + 24 + k * 14] = 0;
                            GameScreen.this.escapeBuffer[slot * 186 + 1 + 24 + k * 14] = 0;
                            GameScreen.this.escapeBuffer[slot * 186 + 2 + 24 + k * 14] = 0;
                            GameScreen.this.escapeBuffer[slot * 186 + 3 + 24 + k * 14] = 0;
                            GameScreen.this.escapeBuffer[slot * 186 + 4 + 24 + k * 14] = 0;
                            GameScreen.this.escapeBuffer[slot * 186 + 5 + 24 + k * 14] = 0;
                            GameScreen.this.escapeBuffer[slot * 186 + 6 + 24 + k * 14] = 0;
                            GameScreen.this.escapeBuffer[slot * 186 + 7 + 24 + k * 14] = 0;
                            GameScreen.this.escapeBuffer[slot * 186 + 8 + 24 + k * 14] = 0;
                            GameScreen.this.escapeBuffer[slot * 186 + 9 + 24 + k * 14] = 0;
                            GameScreen.this.escapeBuffer[slot * 186 + 10 + 24 + k * 14] = 0;
                            GameScreen.this.escapeBuffer[slot * 186 + 11 + 24 + k * 14] = 0;
                            GameScreen.this.escapeBuffer[slot * 186 + 12 + 24 + k * 14] = 0;
                            GameScreen.this.escapeBuffer[slot * 186 + 13 + 24 + k * 14] = 0;
                        }

                        
                        // A flag of 1 marks the slot empty, so load on it calls reset.
                        GameScreen.this.escapeBuffer[slot * 186 + 192] = 1;
                    }

                    for (slot = 0; slot < 3; ++slot) {
                        GameScreen.this.charBuffer[slot] = 65;
                        GameScreen.this.nameChars[slot * 3] = 65;
                        GameScreen.this.nameChars[slot * 3 + 1] = 65;
                        GameScreen.this.nameChars[slot * 3 + 2] = 65;
                    }
                }
            }
        };
        
        this.enemyDef = new int[29];
        this.enemyAnims = new int[24];
        this.enemyHealth = new int[24];
        this.enemyHp = new int[24];
        this.enemyAtk = new int[24];
        this.enemyImages = new Image[12];
        this.charBuffer = new char[3];
        this.nameChars = new char[9];
        // The three 186-byte slot blocks plus the 7 leading bytes give the record's 565 bytes.
        this.escapeBuffer = new byte[565];
        this.enemyTargets = new int[30];
        // Reads 30 ints from the start of "D12".
        InputStream stream1 = openResource("D12");
        readInts(stream1, this.enemyTargets, 0, 30);
        this.closeStream(stream1);
        this.cellData = new short[112];
        this.frameCounts = new byte[3];
        this.gemProgress = new byte[3];
        // Runs last because it writes escapeBuffer, nameChars and charBuffer, which are allocated
        // just above.
        this.eventListener.init();
    }

}
