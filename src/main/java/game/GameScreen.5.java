/*
 * Holds the per-level world state of a GameCanvas game, with the routines that load it, reset it
 * and test the player against it. loadResources reads one level's object and path records, chosen
 * by gameState, into parallel arrays indexed by object number. initLevelState then resets flags
 * and places the player on the start record. collectActiveSprites gathers the objects near the
 * player into activeIndices, and checkCollisions tests the player box against that list and, in
 * gameState 7, against up to four bullets. Loop counters such as loopIndex and cellOffset are
 * shared fields, so each method leaves them changed for the next.
 */
package game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen
extends GameCanvas
implements Runnable {
    public boolean running = false;
    public StringBuffer message = null;
    public Graphics bufferGraphics;
    public GameLoop gameLoop;
    public Thread gameThread;
    public long elapsedTime;
    public int[] tileMap;
    public int optionCount;
    public int[] currentOptions;
    /**
     * Reference x for isNearView: an object counts as near when its x lies from 64 below to 128
     * above this value.
     */
    public int cameraX2;
    public int enemyCount;
    public int[] enemyY;
    public int[] cellIndexTable;
    /**
     * Value that armor is refilled to when a bullet hit costs a life in checkCollisions.
     */
    public byte ammo4;
    public byte lives;
    public byte baseY;
    public byte fireFlag;
    public byte facing2 = 0;
    public byte crouching;
    public int currentItemCode;
    public byte playerState;
    public byte activeIndex;
    /**
     * Added to playerPos[1] to give the bottom edge of the player's collision box; initLevelState
     * sets it from baseY.
     */
    public int airTime2;
    public byte hitFlag;
    public byte jumpHeight;
    public byte fallSpeed;
    public byte maxFall;
    public byte partyCount;
    public byte accel;
    public byte fadeAlpha;
    public int limitLeft;
    public int blinkTimer;
    public int limitRight;
    public int cameraX;
    public int cameraY;
    public int cameraZoom;
    public int hitOffsetH;
    public int climbFrame;
    public byte cooldown;
    public byte ammo;
    public byte bossState;
    public byte bossPhase;
    public byte[] imageRefs;
    public byte[] inputBuffer;
    public byte attackPhase;
    public byte actionButton;
    public byte direction;
    public byte ammo2;
    public byte ammo3;
    public byte animFrame;
    public byte dead;
    public byte attackTimer;
    /**
     * Decremented on a bullet hit once armor is zero; going below zero clears statusFlags bit
     * 0x20.
     */
    public byte lives2;
    public byte armor;
    /**
     * Number of valid entries at the front of activeIndices; initLevelState seeds it and
     * collectActiveSprites rebuilds it.
     */
    public byte introStep;
    public byte facing;
    /**
     * Index of the object whose item type is -1; initLevelState places the player at that object's
     * position.
     */
    public byte rowCount;
    public byte lineSpacing;
    /**
     * Bit mask tested with record byte 5 of type 65558 objects; a set bit keeps that object hidden
     * when the level starts.
     */
    public byte collectedFlags;
    public byte coinCount;
    /**
     * Offset into cellData: 16 shorts per level (gameState - 1), plus 8 more for the second object
     * range.
     */
    public byte rowBase;
    public byte charCount;
    public byte hitCount;
    public short fadeTimer;
    /**
     * The four level header counts: heroSpeed and extraX are the first-range and second-range
     * object counts, and heroAtk and extraY are the matching path counts.
     */
    public short heroAtk;
    public short extraY;
    public short heroSpeed;
    public short extraX;
    public short entityCount;
    /**
     * Shared bit set. 0x40 records a bullet hit already taken and blocks further hits. 0x40 or
     * 0x80 doubles the wall push in gameState 7. 8 picks the first of each playerState pair. 0x20
     * is set on level start and cleared when lives2 runs out.
     */
    public short statusFlags;
    public int fadeLevel;
    /**
     * Read by applyStateTable at (gameState - 1) * 6 + direction * 3, so it holds three ints per
     * direction and two directions per level; only the first two of each three are read.
     */
    public int[] decodedBuffer;
    /**
     * Coordinate slots paired with hitBoxY; -1 in both marks a slot as empty.
     */
    public int[] hitBoxX;
    public int[] hitBoxY;
    public int[] kickDir;
    /**
     * Half-open range of object indices scanned by collectActiveSprites; loadResources switches it
     * for each pass, and initLevelState sets it back to 0 to heroSpeed.
     */
    public int firstSprite;
    public int endIdx;
    /**
     * Half-open range of path records in frameIds, set the same way as firstSprite and endIdx.
     */
    public int firstIndex;
    public int pathCount;
    public short difficulty;
    /**
     * Shared loop counter: every loop below overwrites it, and checkCollisions passes it to
     * processItem.
     */
    public int loopIndex;
    public int spriteX;
    public int spriteY;
    public int cellOffset;
    public int cellBase;
    public int circleIndex;
    /**
     * Eight bytes per object. Byte 3 holds flags: 1, 2 and 4 keep an object out of
     * collectActiveSprites, and 2 also keeps it out of checkCollisions. Byte 4 picks a cellData
     * bit, byte 5 a collectedFlags bit, and byte 6 is passed to collideObject. Byte 7 starts as
     * the high half of the item type and is later reused as a per-object flag.
     */
    public byte[] cellMarks;
    public byte[] collisionData;
    /**
     * Object indices currently near the player; introStep says how many are valid, with room for
     * 30.
     */
    public byte[] activeIndices;
    public byte[] activeList;
    /**
     * Four bytes per frame for 16 frames from resource D10; bytes 2 and 3 of a frame serve as
     * width and height in the bullet test.
     */
    public byte[] frameData;
    /**
     * Slots 1 and 2 hold the cells probed left and right by resolveHorizontal; slots 3 and 4 hold
     * the two object-test results of checkCollisions.
     */
    public byte[] neighborTiles;
    /**
     * Base x of each object from the level data; collectActiveSprites adds spriteOffsetX to it.
     */
    public short[] frameWidths;
    /**
     * Base y of each object; collectActiveSprites adds spriteOffsetY to it.
     */
    public short[] frameHeights;
    public short[] spriteOffsetX;
    public short[] spriteOffsetY;
    /**
     * Saved bit rows consulted by loadResources; nothing here allocates it, so it must be filled
     * before loadResources runs.
     */
    public short[] cellData;
    /**
     * Five shorts per path record; loadResources fills slots 0, 2 and 4 and leaves slots 1 and 3
     * at zero.
     */
    public short[] frameIds;
    public int[] itemTypes;
    /**
     * Player x and y. The collision box spans x - 5 to x + 3 and reaches 15 up from y + airTime2.
     */
    public int[] playerPos;
    public int[] layerTiles;
    /**
     * In gameState 7, indices of type 65551 objects: first-range ones in even slots and
     * second-range ones in odd slots. alphaCache does the same for type 262144.
     */
    public int[] checkpointA;
    public int[] alphaCache;
    public byte chunkType;
    public byte chunkFlag;
    /**
     * Start x of each of four bullets, -1 when the slot is free; bulletTravel is added to it, and
     * all bullets share the row bulletRow.
     */
    public short[] bulletX2;
    public int bulletRow;
    public short[] bulletTravel;
    public byte bulletFrame2;
    public byte bulletAltFrame2;
    public byte bossPhase2;
    public byte menuFlag;
    public int labelX = 64;
    public int labelY = 150;
    public byte gameState = 2;
    public int displayValue = 0;
    public int pauseTicks = 0;
    public int cursorRow = 0;
    public int cursorCol = 0;
    public int idleTicks = 0;

    /**
     * Tests the player against live bullets in gameState 7, then against the objects in
     * activeIndices, filling neighborTiles[3] and [4]. Both slots are written only while zero, so
     * they keep any earlier nonzero value.
     */
    public void checkCollisions() {
        int nx3;
        if (this.gameState == 7) {
            for (int i = 0; i < 4; ++i) {
                int btnB5;
                if (this.bulletX2[i] == -1) continue;
                btnB5 = 0;
                // Frame used for the bullet size: 14 for chunkType 2, 15 for chunkType 3,
                // otherwise frame 0.
                if (this.chunkType == 2) {
                    btnB5 = 14;
                }
                if (this.chunkType == 3) {
                    btnB5 = 15;
                }
                int nx = this.playerPos[0] - 5;
                int ny = this.playerPos[1] + this.airTime2;
                int nw2 = 8;
                int nh2 = 15;
                nx3 = this.bulletX2[i] + this.bulletTravel[i];
                int ny3 = this.bulletRow;
                // Skip unless the boxes overlap in x (player left edge inside the bullet, right
                // edge inside it, or the player spanning it) and the bullet's top or bottom lies
                // strictly inside the player's height, or if 0x40 already records a hit. With
                // playerPos (100, 50), airTime2 2 and a bullet at x 98 with width 4, the player
                // spans 95 to 103 and covers 98 to 102, so x overlaps.
                if (!(nx >= nx3 && nx <= nx3 + this.frameData[(btnB5 << 2) + 2] || nx + nw2 >= nx3 && nx + nw2 <= nx3 + this.frameData[(btnB5 << 2) + 2] || nx < nx3 && nx + nw2 >= nx3 + this.frameData[(btnB5 << 2) + 2]) || !(ny3 < ny && ny3 > ny - nh2 || ny3 + this.frameData[(btnB5 << 2) + 3] < ny && ny3 + this.frameData[(btnB5 << 2) + 3] > ny - nh2) || (this.statusFlags & 0x40) != 0) continue;
                // Mark the hit and free the bullet slot so the same bullet cannot hit again.
                this.statusFlags = (short)(this.statusFlags | 0x40);
                this.bulletTravel[i] = 0;
                this.bulletX2[i] = -1;
                if ((this.statusFlags & 8) != 0) {
                    this.statusFlags = (short)(this.statusFlags & 0xFFFFFFF7);
                }
                this.playerState = (byte)7;
                // armor absorbs the hit first, then a life is lost
                if (this.armor > 0) {
                    this.armor = (byte)(this.armor - 1);
                    continue;
                }
                this.lives2 = (byte)(this.lives2 - 1);
                // While lives2 stays at 0 or above, armor refills to ammo4; lives2 going from 0 to
                // -1 clears bit 0x20 instead.
                if (this.lives2 >= 0) {
                    this.armor = this.ammo4;
                    continue;
                }
                this.statusFlags = (short)(this.statusFlags & 0xFFFFFFDF);
            }
        }
        // Looks for the first object touching the player box (slot 3) and a second, different
        // object touching the box raised by one pixel (slot 4).
        this.loopIndex = 0;
        while (this.loopIndex < this.introStep) {
            if ((this.cellMarks[(this.activeIndices[this.loopIndex] << 3) + 3] & 2) == 0) {
                if (this.neighborTiles[3] == 0) {
                    this.neighborTiles[3] = this.collideObject(this.playerPos[0] - 5, this.playerPos[1] + this.airTime2, (byte)8, (byte)15, this.activeIndices[this.loopIndex], this.cellMarks[(this.activeIndices[this.loopIndex] << 3) + 6]);
                    // processItem runs after every slot-3 test, hit or not, and receives the list
                    // position rather than the object index.
                    this.processItem(this.loopIndex, 3);
                    if (this.neighborTiles[3] != 0) {
                        this.activeIndex = (byte)this.loopIndex;
                        // After the first hit the scan restarts at index 1, because loopIndex is
                        // incremented below, to look for the second object.
                        this.loopIndex = 0;
                    }
                } else if (this.neighborTiles[4] == 0 && this.activeIndex != this.loopIndex) {
                    this.neighborTiles[4] = this.collideObject(this.playerPos[0] - 5, this.playerPos[1] + this.airTime2 - 1, (byte)8, (byte)15, this.activeIndices[this.loopIndex], this.cellMarks[(this.activeIndices[this.loopIndex] << 3) + 6]);
                }
                // Stop once both slots are filled, leaving loopIndex on the object that filled the
                // last one.
                if (this.neighborTiles[3] != 0 && this.neighborTiles[4] != 0) break;
            }
            ++this.loopIndex;
        }
        // Entered only after an early break. Objects after the break point whose type is 196608
        // and whose byte 7 is 1 get their y offset reset and byte 7 cleared. A full scan leaves
        // loopIndex at introStep + 1, so nothing runs.
        if (++this.loopIndex < this.introStep) {
            while (this.loopIndex < this.introStep) {
                this.currentItemCode = this.activeIndices[this.loopIndex];
                this.cellOffset = this.activeIndices[this.loopIndex] << 3;
                if (this.itemTypes[this.currentItemCode] == 196608 && this.cellMarks[this.cellOffset + 7] == 1) {
                    this.spriteOffsetY[this.activeIndices[this.loopIndex]] = 0;
                    this.cellMarks[this.cellOffset + 7] = 0;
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
        // In gameState 7 the left probe reaches 6 pixels out, matching the wider push below;
        // otherwise it reaches 3.
        if (this.gameState == 7) {
            this.neighborTiles[1] = this.cellAt(this.playerPos[0] - 6, this.playerPos[1] - 1);
        } else {
            this.neighborTiles[1] = this.cellAt(this.playerPos[0] - 3, this.playerPos[1] - 1);
        }
        this.neighborTiles[2] = this.cellAt(this.playerPos[0] + 3, this.playerPos[1] - 1);
        // A value of 8 on the left pushes right and on the right pushes left, so hits on both
        // sides cancel. The step is 6 in gameState 7 with 0x40 or 0x80 set, otherwise 3.
        if (this.neighborTiles[1] == 8) {
            if (this.gameState == 7 && (this.statusFlags & 0x40) != 0 || this.gameState == 7 && (this.statusFlags & 0x80) != 0) {
                this.playerPos[0] = this.playerPos[0] + 6;
            } else {
                this.playerPos[0] = this.playerPos[0] + 3;
            }
        }
        if (this.neighborTiles[2] == 8) {
            if (this.gameState == 7 && (this.statusFlags & 0x40) != 0 || this.gameState == 7 && (this.statusFlags & 0x80) != 0) {
                this.playerPos[0] = this.playerPos[0] - 6;
            } else {
                this.playerPos[0] = this.playerPos[0] - 3;
            }
        }
    }

    /**
     * Picks two values from decodedBuffer and a cellData row for the current level and direction.
     * For gameState 3 and direction 1 the buffer indices are 15 and 16, and rowBase is 8 + 32 =
     * 40.
     */
    public void applyStateTable() {
        this.displayValue = this.decodedBuffer[this.direction * 3 + (this.gameState - 1) * 6 + 0];
        this.cursorRow = this.decodedBuffer[this.direction * 3 + (this.gameState - 1) * 6 + 1];
        this.rowBase = (byte)(8 * this.direction + (this.gameState - 1 << 4));
        // fadeLevel starts at 0 for direction 0 and at 255 for any other direction.
        if (this.direction == 0) {
            this.fadeLevel = 0;
        } else {
            this.fadeLevel = 255;
        }
        this.statusFlags = (short)(this.statusFlags & 0xFFFFFFDF);
    }

    /**
     * Resets the animation and picks playerState 0 when statusFlags bit 8 is set, else 1;
     * setStateB does the same with 2 and 3.
     */
    public void setStateA() {
        this.animFrame = 0;
        if ((this.statusFlags & 8) != 0) {
            this.playerState = 0;
        } else {
            this.playerState = 1;
        }
    }

    public void setStateB() {
        this.animFrame = 0;
        if ((this.statusFlags & 8) != 0) {
            this.playerState = 2;
        } else {
            this.playerState = 3;
        }
    }

    /**
     * Loads frame sizes from D10, 19 ints from D11 and the current level's record from D9. The
     * record holds four counts, then for each of two ranges the object records followed by the
     * path records, then collision bytes. cellData must already hold its rows, because each
     * object's hidden flag is restored from it.
     */
    public void loadResources() {
        InputStream is = this.openResource("D10");
        this.frameData = new byte[64];
        readBytes(is, this.frameData, 0, 64);
        closeStream(is);
        this.layerTiles = new int[19];
        is = this.openResource("D11");
        readInts(is, this.layerTiles, 0, 19);
        closeStream(is);
        is = this.openResource("D9");
        // skip to this level's record in the map data
        if (this.gameState == 1) {
            skipBytes(is, 0);
        } else if (this.gameState == 2) {
            skipBytes(is, 308);
        } else if (this.gameState == 3) {
            skipBytes(is, 1338);
        } else if (this.gameState == 4) {
            skipBytes(is, 2446);
        } else if (this.gameState == 5) {
            skipBytes(is, 3680);
        } else if (this.gameState == 6) {
            skipBytes(is, 5052);
        }
        // A gameState outside 1 to 7 skips nothing and so reads the first level's record.
        if (this.gameState == 7) {
            skipBytes(is, 6448);
        }
        this.heroSpeed = readShort(is);
        this.heroAtk = readShort(is);
        this.extraX = readShort(is);
        this.extraY = readShort(is);
        // Shift binds after addition, so this is eight bytes per object; 20 first-range and 10
        // second-range objects give 240 bytes.
        this.cellMarks = new byte[this.heroSpeed + this.extraX << 3];
        this.frameIds = new short[5 * (this.heroAtk + this.extraY)];
        // cellOffset briefly holds the total object count here; the loop below reuses it as a
        // record offset.
        this.cellOffset = this.heroSpeed + this.extraX;
        this.itemTypes = new int[this.cellOffset];
        this.frameWidths = new short[this.cellOffset];
        this.frameHeights = new short[this.cellOffset];
        this.spriteOffsetX = new short[this.cellOffset];
        this.spriteOffsetY = new short[this.cellOffset];
        int counter = 0;
        int pass = 0;
        // Pass 0 reads the first range and pass 1 the second; rowBase points at the 8-short
        // cellData row for that level and range.
        while (pass < 2) {
            if (pass == 0) {
                this.firstSprite = 0;
                this.endIdx = this.heroSpeed;
                this.rowBase = (byte)(this.gameState - 1 << 4);
            } else {
                this.firstSprite = this.heroSpeed;
                this.endIdx = this.heroSpeed + this.extraX;
                this.rowBase = (byte)(8 + (this.gameState - 1 << 4));
            }
            this.loopIndex = this.firstSprite;
            while (this.loopIndex < this.endIdx) {
                // Each object record is two shorts, the base x and y, followed by eight bytes into
                // cellMarks.
                this.frameWidths[this.loopIndex] = readShort(is);
                this.frameHeights[this.loopIndex] = readShort(is);
                this.cellOffset = this.loopIndex << 3;
                this.cellMarks[this.cellOffset + 0] = readByte(is);
                this.cellMarks[this.cellOffset + 1] = readByte(is);
                this.cellMarks[this.cellOffset + 2] = readByte(is);
                // Byte 2 is signed. For example, byte 2 of 12 with byte 7 of 1 gives 65548, and
                // byte 2 of -1 with byte 7 of 0 gives -1, the start marker.
                this.itemTypes[this.loopIndex] = this.cellMarks[(this.loopIndex << 3) + 2];
                this.cellMarks[this.cellOffset + 3] = readByte(is);
                this.cellMarks[this.cellOffset + 4] = readByte(is);
                this.cellMarks[this.cellOffset + 5] = readByte(is);
                this.cellMarks[this.cellOffset + 6] = readByte(is);
                this.cellMarks[this.cellOffset + 7] = readByte(is);
                // item type: record byte 2 plus record byte 7 as the upper half
                this.itemTypes[this.loopIndex] += this.cellMarks[this.cellOffset + 7] << 16;
                // Types with a saved state are hidden (flag 1) when their bit, chosen by byte 4,
                // is set in their own cellData column. The columns are 0 for 65544, 1 for 65540, 2
                // for 65536, 4 for 65548, 5 for 65549, 6 for 131072 and 196609, and 7 for 65550
                // and 65556.
                if (this.itemTypes[this.loopIndex] == 65544 && (this.cellData[this.rowBase + 0] & 1 << this.cellMarks[this.cellOffset + 4]) != 0) {
                    this.cellMarks[this.cellOffset + 3] = (byte)(this.cellMarks[this.cellOffset + 3] | 1);
                }
                if (this.itemTypes[this.loopIndex] == 65536 && (this.cellData[this.rowBase + 2] & 1 << this.cellMarks[this.cellOffset + 4]) != 0) {
                    this.cellMarks[this.cellOffset + 3] = (byte)(this.cellMarks[this.cellOffset + 3] | 1);
                }
                if (this.itemTypes[this.loopIndex] == 65540 && (this.cellData[this.rowBase + 1] & 1 << this.cellMarks[this.cellOffset + 4]) != 0) {
                    this.cellMarks[this.cellOffset + 3] = (byte)(this.cellMarks[this.cellOffset + 3] | 1);
                }
                if (this.itemTypes[this.loopIndex] == 65548 && (this.cellData[this.rowBase + 4] & 1 << this.cellMarks[this.cellOffset + 4]) != 0) {
                    this.cellMarks[this.cellOffset + 3] = (byte)(this.cellMarks[this.cellOffset + 3] | 1);
                }
                if (this.itemTypes[this.loopIndex] == 65549 && (this.cellData[this.rowBase + 5] & 1 << this.cellMarks[this.cellOffset + 4]) != 0) {
                    this.cellMarks[this.cellOffset + 3] = (byte)(this.cellMarks[this.cellOffset + 3] | 1);
                }
                if ((this.itemTypes[this.loopIndex] == 65550 || this.itemTypes[this.loopIndex] == 65556) && (this.cellData[this.rowBase + 7] & 1 << this.cellMarks[this.cellOffset + 4]) != 0) {
                    this.cellMarks[this.cellOffset + 3] = (byte)(this.cellMarks[this.cellOffset + 3] | 1);
                }
                if ((this.itemTypes[this.loopIndex] == 131072 || this.itemTypes[this.loopIndex] == 196609) && (this.cellData[this.rowBase + 6] & 1 << this.cellMarks[this.cellOffset + 4]) != 0) {
                    this.cellMarks[this.cellOffset + 3] = (byte)(this.cellMarks[this.cellOffset + 3] | 1);
                }
                ++this.loopIndex;
            }
            // Path records are three shorts stored in slots 0, 2 and 4 of a five-short group.
            if (pass == 0) {
                this.firstIndex = 0;
                this.pathCount = this.heroAtk;
            } else {
                this.firstIndex = this.heroAtk;
                this.pathCount = this.heroAtk + this.extraY;
            }
            this.loopIndex = this.firstIndex;
            while (this.loopIndex < this.pathCount) {
                this.frameIds[this.loopIndex * 5 + 0] = readShort(is);
                this.frameIds[this.loopIndex * 5 + 2] = readShort(is);
                this.frameIds[this.loopIndex * 5 + 4] = readShort(is);
                ++this.loopIndex;
            }
            ++pass;
        }
        // After both passes come a count, then eight bytes per entry of collision data.
        this.entityCount = readShort(is);
        this.collisionData = new byte[8 * this.entityCount];
        readBytes(is, this.collisionData, 0, 8 * this.entityCount);
        closeStream(is);
    }

    public void setLimits(int left, int blink, int right, int camX, int camY, int zoom, int climb, int hit) {
        this.limitLeft = left;
        this.blinkTimer = blink;
        this.limitRight = right;
        this.cameraX = camX;
        this.cameraY = camY;
        this.cameraZoom = zoom;
        this.climbFrame = climb;
        this.hitOffsetH = hit;
    }

    /**
     * Sets the fixed movement and camera values used at every level start.
     */
    public void initConstants() {
        this.lives = -11;
        this.baseY = 2;
        this.fireFlag = 4;
        this.setLimits(1, 0, 7, 2, 18, 12, 41, 39);
        this.jumpHeight = 4;
        this.fallSpeed = 4;
        this.maxFall = 6;
        this.partyCount = 6;
        this.accel = 1;
        this.fadeAlpha = 1;
    }

    /**
     * Returns 1 when x lies from cameraX2 - 64 to cameraX2 + 128 inclusive, else 0; with cameraX2
     * at 200 that range is 136 to 328.
     */
    public int isNearView(int x) {
        if (x >= this.cameraX2 - 64 && x <= this.cameraX2 + 128) {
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
        this.airTime2 = this.baseY;
        this.playerPos = new int[2];
        this.neighborTiles = new byte[5];
        this.imageRefs = new byte[3];
        this.inputBuffer = new byte[3];
        this.hitBoxX = new int[2];
        this.hitBoxY = new int[2];
        this.kickDir = new int[2];
        this.ammo = (byte)0;
        this.facing2 = (byte)0;
        this.dead = (byte)0;
        this.attackTimer = (byte)0;
        this.statusFlags = (short)0;
        this.animFrame = (byte)0;
        this.playerState = (byte)1;
        this.introStep = (byte)0;
        this.rowCount = (byte)0;
        this.lineSpacing = (byte)0;
        this.crouching = (byte)0;
        this.cooldown = (byte)0;
        this.charCount = (byte)0;
        this.ammo2 = (byte)0;
        this.bossState = (byte)1;
        this.bossPhase = (byte)0;
        this.fadeTimer = (short)0;
        this.hitCount = (byte)0;
        this.circleIndex = 0;
        // Difficulty 4 starts hitCount at 4 instead of 0.
        if (this.difficulty == 4) {
            this.hitCount = (byte)4;
        }
        this.statusFlags = (short)(this.statusFlags | 0x20);
        this.activeIndices = new byte[30];
        this.activeList = new byte[30];
        this.checkpointA = new int[4];
        this.alphaCache = new int[5];
        this.bulletX2 = new short[4];
        this.bulletTravel = new short[4];
        this.bulletFrame2 = (byte)0;
        this.bulletAltFrame2 = (byte)1;
        this.bossPhase2 = (byte)0;
        this.menuFlag = (byte)0;
        this.chunkFlag = (byte)0;
        this.initConstants();
        this.loopIndex = 0;
        // Per-object reset: offsets and byte 0 are cleared, byte 7 is reset as a flag, and byte 1
        // and the byte-3 flags are set by type.
        while (this.loopIndex < this.heroSpeed + this.extraX) {
            this.spriteOffsetX[this.loopIndex] = 0;
            this.spriteOffsetY[this.loopIndex] = 0;
            this.cellBase = this.loopIndex << 3;
            this.cellMarks[this.cellBase + 0] = 0;
            // 65548, 65549 and 65550 get byte 7 = 1 and flag 8. The listed 655xx types get byte 7
            // = 1 and flag 0x40. All remaining types get bytes 7 and 1 cleared.
            if (this.itemTypes[this.loopIndex] == 65548) {
                this.cellMarks[this.cellBase + 7] = 1;
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 8);
            } else if (this.itemTypes[this.loopIndex] == 65549) {
                this.cellMarks[this.cellBase + 7] = 1;
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 8);
            } else if (this.itemTypes[this.loopIndex] == 65550) {
                this.cellMarks[this.cellBase + 7] = 1;
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 8);
            } else if (this.itemTypes[this.loopIndex] != 65536 && this.itemTypes[this.loopIndex] != 65540 && this.itemTypes[this.loopIndex] != 65544 && this.itemTypes[this.loopIndex] != 65556 && this.itemTypes[this.loopIndex] != 65558 && this.itemTypes[this.loopIndex] != 65561 && this.itemTypes[this.loopIndex] != 65563 && this.itemTypes[this.loopIndex] != 65562) {
                this.cellMarks[this.cellBase + 7] = 0;
                this.cellMarks[this.cellBase + 1] = 0;
            } else {
                this.cellMarks[this.cellBase + 7] = 1;
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 0x40);
            }
            // These types override byte 1 with a mode value of 1 to 4 and set flag 8; 196619 and
            // 262144 also clear byte 4, and 262144 clears byte 7.
            if (this.itemTypes[this.loopIndex] == 131073) {
                this.cellMarks[this.cellBase + 1] = 1;
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 8);
            }
            if (this.itemTypes[this.loopIndex] == 196611) {
                this.cellMarks[this.cellBase + 1] = 1;
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 8);
            }
            if (this.itemTypes[this.loopIndex] == 196619) {
                this.cellMarks[this.cellBase + 1] = 3;
                this.cellMarks[this.cellBase + 4] = 0;
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 8);
            }
            if (this.itemTypes[this.loopIndex] == 196615) {
                this.cellMarks[this.cellBase + 1] = 3;
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 8);
            }
            if (this.itemTypes[this.loopIndex] == 131077) {
                this.cellMarks[this.cellBase + 1] = 2;
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 8);
            }
            if (this.itemTypes[this.loopIndex] == 262144) {
                this.cellMarks[this.cellBase + 1] = 4;
                this.cellMarks[this.cellBase + 4] = 0;
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 8);
                this.cellMarks[this.cellBase + 7] = 0;
            }
            // Flag-8 objects other than 65548 to 65550 are always shown again, undoing the saved
            // hidden flag from loadResources.
            if ((this.cellMarks[this.cellBase + 3] & 8) != 0 && this.itemTypes[this.loopIndex] != 65548 && this.itemTypes[this.loopIndex] != 65549 && this.itemTypes[this.loopIndex] != 65550) {
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] & 0xFFFFFFFE);
            }
            // 327681, 327682 and 65559 get flag 0x40; ammo3 of 1 hides 327682, and ammo3 of 2
            // hides both 327682 and 327681.
            if (this.itemTypes[this.loopIndex] == 327682 || this.itemTypes[this.loopIndex] == 327681 || this.itemTypes[this.loopIndex] == 65559) {
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 0x40);
                if (this.ammo3 == 1 && this.itemTypes[this.loopIndex] == 327682) {
                    this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 1);
                }
                if (this.ammo3 == 2 && (this.itemTypes[this.loopIndex] == 327682 || this.itemTypes[this.loopIndex] == 327681)) {
                    this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 1);
                }
            }
            // Each visible 196609 object gets flag 0x40 and adds one to ammo, so ammo starts as
            // the count of those left.
            if (this.itemTypes[this.loopIndex] == 196609 && (this.cellMarks[this.cellBase + 3] & 1) == 0) {
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 0x40);
                this.ammo = (byte)(this.ammo + 1);
            }
            // Uses cameraX2 as it stands now; scrollTo runs only after this loop.
            if (this.isNearView(this.frameWidths[this.loopIndex]) != 0) {
                this.activeIndices[this.introStep] = (byte)this.loopIndex;
                this.introStep = (byte)(this.introStep + 1);
            }
            // The -1 record is the start point: its index goes to rowCount and it is hidden. With
            // several such records, the last one wins.
            if (this.itemTypes[this.loopIndex] == -1) {
                this.rowCount = (byte)this.loopIndex;
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 1);
            }
            if (this.itemTypes[this.loopIndex] == -2) {
                this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 1);
            }
            // Byte 5 matters only for 65558, which stays hidden when its collectedFlags bit is
            // set; every other type has byte 5 zeroed.
            if (this.itemTypes[this.loopIndex] == 65558) {
                if ((this.collectedFlags & 1 << this.cellMarks[this.cellBase + 5]) != 0) {
                    this.cellMarks[this.cellBase + 3] = (byte)(this.cellMarks[this.cellBase + 3] | 1);
                }
            } else {
                this.cellMarks[this.cellBase + 5] = 0;
            }
            ++this.loopIndex;
        }
        // The slot counters step by 2 and switch to 1 after the last first-range object, so
        // first-range objects take even slots and second-range objects odd slots.
        if (this.gameState == 7) {
            byte l = 0;
            byte n = 0;
            this.loopIndex = 0;
            while (this.loopIndex < this.heroSpeed + this.extraX) {
                if (this.itemTypes[this.loopIndex] == 65551) {
                    this.checkpointA[l] = this.loopIndex;
                    l = (byte)(l + 2);
                }
                if (this.itemTypes[this.loopIndex] == 262144) {
                    this.alphaCache[n] = this.loopIndex;
                    n = (byte)(n + 2);
                }
                if (this.loopIndex == this.heroSpeed - 1) {
                    l = (byte)1;
                    n = (byte)1;
                }
                ++this.loopIndex;
            }
            // Only slot 0 of each list stays shown; slots 1 to 3 of checkpointA and 1 to 4 of
            // alphaCache are hidden, and all four bullets are freed.
            this.chunkType = (byte)0;
            this.cellMarks[(this.checkpointA[0] << 3) + 3] = (byte)(this.cellMarks[(this.checkpointA[0] << 3) + 3] & 0xFFFFFFFE);
            this.cellMarks[(this.alphaCache[0] << 3) + 3] = (byte)(this.cellMarks[(this.alphaCache[0] << 3) + 3] & 0xFFFFFFFE);
            this.loopIndex = 0;
            while (this.loopIndex < 4) {
                this.bulletX2[this.loopIndex] = -1;
                this.bulletTravel[this.loopIndex] = 0;
                ++this.loopIndex;
            }
            this.loopIndex = 1;
            while (this.loopIndex < 4) {
                this.cellMarks[(this.checkpointA[this.loopIndex] << 3) + 3] = (byte)(this.cellMarks[(this.checkpointA[this.loopIndex] << 3) + 3] | 1);
                this.cellMarks[(this.alphaCache[this.loopIndex] << 3) + 3] = (byte)(this.cellMarks[(this.alphaCache[this.loopIndex] << 3) + 3] | 1);
                ++this.loopIndex;
            }
            this.cellMarks[(this.alphaCache[4] << 3) + 3] = (byte)(this.cellMarks[(this.alphaCache[4] << 3) + 3] | 1);
        }
        // Places the player 11 below the start record and scrolls to 11 further down; a start
        // record at (40, 100) puts the player at (40, 111) and scrolls to (40, 122).
        this.labelX = this.playerPos[0] = this.frameWidths[this.rowCount];
        this.labelY = this.playerPos[1] = this.frameHeights[this.rowCount] + 11;
        this.scrollTo(this.labelX, this.labelY + 11);
        this.redrawAll();
        this.direction = (byte)0;
        // The scan and path ranges go back to the first range, with rowBase on this level's first
        // cellData row.
        this.firstSprite = 0;
        this.endIdx = this.heroSpeed;
        this.rowBase = (byte)(this.gameState - 1 << 4);
        this.actionButton = (byte)0;
        this.firstIndex = 0;
        this.pathCount = this.heroAtk;
        this.pauseTicks = 0;
        this.cursorCol = 0;
        this.hitBoxX[0] = -1;
        this.hitBoxY[0] = -1;
        this.hitBoxX[1] = -1;
        this.hitBoxY[1] = -1;
        this.attackPhase = (byte)0;
        this.idleTicks = 0;
    }

    /**
     * Rebuilds activeIndices from objects firstSprite to endIdx - 1 that lie near the player and
     * are not hidden by flags 1, 2 or 4 of byte 3.
     */
    public void collectActiveSprites() {
        this.introStep = 0;
        this.loopIndex = this.firstSprite;
        while (this.loopIndex < this.endIdx) {
            this.spriteX = this.frameWidths[this.loopIndex] + this.spriteOffsetX[this.loopIndex];
            this.spriteY = this.frameHeights[this.loopIndex] + this.spriteOffsetY[this.loopIndex];
            // Position is base plus offset. This test needs x below player x + 32, y within 71 of
            // player y, and flags 1 and 4 clear. cellOffset is updated only when the earlier tests
            // pass.
            if (this.spriteX < this.playerPos[0] + 32 && this.spriteY > this.playerPos[1] - 72 && this.spriteY < this.playerPos[1] + 72 && (this.cellMarks[(this.cellOffset = this.loopIndex << 3) + 3] & 1) == 0 && (this.cellMarks[this.cellOffset + 3] & 4) == 0) {
                // gameState 7 accepts x from 63 left of the player up to the + 32 bound. Other
                // states stop at 15 right, so that bound never decides there. With the player at
                // (100, 50), a non-7 state accepts x 37 to 115 and y -21 to 121.
                if (this.gameState == 7) {
                    if (this.spriteX > this.playerPos[0] - 64 && this.spriteX < this.playerPos[0] + 64 && (this.cellMarks[this.cellOffset + 3] & 2) == 0) {
                        this.activeIndices[this.introStep] = (byte)this.loopIndex;
                        this.introStep = (byte)(this.introStep + 1);
                    }
                } else if (this.spriteX > this.playerPos[0] - 64 && this.spriteX < this.playerPos[0] + 16 && (this.cellMarks[this.cellOffset + 3] & 2) == 0) {
                    this.activeIndices[this.introStep] = (byte)this.loopIndex;
                    this.introStep = (byte)(this.introStep + 1);
                }
            }
            ++this.loopIndex;
        }
    }

}
