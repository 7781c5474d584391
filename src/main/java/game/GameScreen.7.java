/*
 * Draws a 128-pixel-wide scene with circle fades, builds and drives boxed text menus, edits a
 * short text field from the keypad, and caches sprite-sheet cell tables read from the resource
 * "D0". A fade runs growRing until layoutFrame reloads the map and layers, then shrinkRing until
 * the circle closes; renderFrame repaints the scene under both. Menus build one label box per
 * navigateItems call, then animate and read keys from later calls. enemyFlags maps each of 11
 * slots to a resource id, and resource ids index the images and the six per-cell short tables that
 * getCellWidth and drawClipped read.
 */
package game;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    public long startTime = 0;

    public StringBuffer bgPath = null;
    public StringBuffer message = null;

    public int frameState = 0;

    public Graphics screenGraphics;
    public Graphics bufferGraphics;

    public GameLoop gameLoop;
    public Thread gameThread;

    public int frameCounter = 0;

    public static Font bigFont;

    public static int maxLineWidth;

    public int bufferIndex[];
    public int count;

    public int keyState;

    public int lastKey;
    public int charIndex2;
    public int currentOptions[];

    public int cameraX2;
    public int cameraY2;
    public int blockCols;
    public byte blockMap[];
    public byte mapData[];
    public int cellIndexTable[];

    public int bulletY[];
    public byte animPhase;
    public byte activeIndex;
    public int blockX;

    public byte fallSpeed;
    public int limitRight;

    public byte cooldown;
    public byte bossState;
    public byte bossPhase;
    public byte imageRefs[];

    public byte actionButton;
    public byte direction;
    public byte clipDirty;
    public short fadeTimer;
    public short heroMp;

    public int heroXp;
    public short heroAtk;
    public short extraY;
    public short heroSpeed;
    public short extraX;
    public short entityCount;
    public short statusFlags;
    public int fadeLevel;
    public int decodedBuffer[];
    public int firstSprite;

    public int endIdx;
    public int firstIndex;
    public int pathCount;
    public int drawIndex;
    public int circleIndex;
    public byte cellMarks[];
    public int playerPos[];

    public int labelX = 64;
    public int labelY = 150;

    public int defaultLayout[];

    private final static int ID_PLAY = 1;
    private final static int ID_STATE = 2;
    private final static int ID_EDIT1 = 3;
    private final static byte ID_EDIT2 = 4;

    /**
     * gameState starts at ID_STATE (2); layoutFrame indexes decodedBuffer with gameState - 1, so
     * it must stay at 1 or more.
     */
    public byte gameState = ID_STATE;

    public int displayValue = 0;
    public int pauseTicks = 0;
    public int cursorRow = 0;
    public int cursorCol = 0;
    public byte indentLevel;
    public int idleTicks2 = 1;
    public byte hitFlag = 0;

    public byte dodgeFlag = 0;
    public int comboCount = 0;
    public int bonusMultiplier = 1;
    public int idleTicks = 0;
    public int accum = 0;
    public int rewardIndex = 0;

    public int enemyAnims[];
    public int enemyHp[];
    public int enemyAtk[];
    public int enemyDef[];
    public Image enemyImages[];
    public int bgOffset;
    public int bgTarget;

    public int enemyTurn = 2;
    public int enemyHealth[];
    public int enemyPosY;

    public int enemyType;
    public boolean enemyAlive;

    public int enemyTimer = 0;

    public int cursorIndex;
    public StringBuffer editBuffer;

    public int anchorTick;

    public int enemyGroup;
    public int enemyPhase[];

    public byte enemyFlags[];

    public short enemyTiles[][];
    public short enemyMasks[][];
    public short cellWidths[][];
    public short cellHeights[][];
    public short cellSrcX[][];
    public short cellSrcY[][];

    public Image enemyFrames[];

    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;

    public int enemyPriority = 0;

    /**
     * Each call doubles heroXp, the circle radius, and fills a circle centred on the player in
     * screen space. Starting from 4, the radius runs 8, 16 … 512 and passes 256 on the seventh
     * call. If heroXp were 0 it would stay 0.
     */
    public void growRing() {
        // The scene is repainted first only while fadeTimer and heroMp are both zero; otherwise
        // each circle is painted over the last frame.
        if (fadeTimer == 0 && heroMp == 0) {
            renderFrame();
        }
        screenGraphics.setColor(fadeLevel, fadeLevel, fadeLevel);
        if (direction == 1) {
            // The colour steps 32 toward black when direction is 1, else toward white; 33 drops to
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
        heroXp += heroXp;        //逐渐变大
        screenGraphics.fillArc(playerPos[0] - cameraX2 - heroXp, playerPos[1] - cameraY2 - heroXp, heroXp << 1, heroXp << 1, 0, 360);
        // Past radius 256 the circle covers the 128-pixel screen, so the map can be swapped
        // unseen; layoutFrame also sets bossState to 1.
        if (heroXp > 256) {//最大为256
            layoutFrame();
            heroMp = 0;
        }
    }

    /**
     * Repaints the scene every call and draws a black (direction 1) or white circle that closes
     * over it, the reverse of growRing.
     */
    public void shrinkRing() {
        renderFrame();
        if (direction == 1) {
            screenGraphics.setColor(0);
        } else {
            screenGraphics.setColor(0xffffff);
        }
        // Subtracting half rounds odd radii up: 5 becomes 3, 3 becomes 2, and 2 becomes 1, which
        // ends the fade.
        heroXp -= heroXp >> 1;        //逐渐变小
        screenGraphics.fillArc(playerPos[0] - cameraX2 - heroXp, playerPos[1] - cameraY2 - heroXp, heroXp << 1, heroXp << 1, 0, 360);
        // On close the boss and action state and the player's cell mark are cleared, and bit 32 of
        // statusFlags is set.
        if (heroXp < 2) {
            bossState = 0;
            actionButton = 0;
            heroXp = 0;
            cellMarks[circleIndex] = 0;
            statusFlags |= 32;
        }
    }

    /**
     * pauseTicks and cursorCol remember what was last loaded, so the map reloads only when
     * displayValue changes and the layers only when cursorRow changes. gameState 1 to 3 use "D4"
     * and "D1"; any other state uses "D6" plus the two layers "D2" and "D3".
     */
    public void layoutFrame() {
        if (displayValue != pauseTicks) {
            if (gameState != ID_PLAY && gameState != ID_STATE && gameState != ID_EDIT1) {
                loadMap(new StringBuffer("D6"), 5425, displayValue);
            } else {
                loadMap(new StringBuffer("D4"), 5814, displayValue);
            }
            pauseTicks = displayValue;
        }
        if (cursorRow != cursorCol) {
            if (gameState != ID_PLAY && gameState != ID_STATE && gameState != ID_EDIT1) {
                loadLayer(new StringBuffer("D2"), 3376, cursorRow, 0);
                loadLayer(new StringBuffer("D3"), 797, cursorRow, 1);
            } else {
                loadLayer(new StringBuffer("D1"), 4423, cursorRow, 0);
            }
            cursorCol = cursorRow;
        }
        // With direction 1 and gameState 2 this reads decodedBuffer[3 + 6 + 2], entry 11.
        bulletY[0] = decodedBuffer[direction * 3 + (gameState - 1) * 6 + 2];
        // Direction 0 uses sprite range 0 to heroSpeed and index range 0 to heroAtk; direction 1
        // uses the ranges just after them. Only one of slots 2 and 3 stays loaded, and it is
        // released before the other is acquired, so the freed resource id can be reused.
        if (direction == 0) {
            firstSprite = 0;
            endIdx = heroSpeed;
            firstIndex = 0;
            pathCount = heroAtk;
            if (gameState < ID_EDIT2) {
                cooldown = 0;
            }
            releaseSlot2(3);
            acquireSlot(2);
        } else {
            firstSprite = heroSpeed;
            endIdx = heroSpeed + extraX;
            firstIndex = heroAtk;
            pathCount = heroAtk + extraY;
            if (gameState < ID_EDIT2) {
                cooldown = 1;
            } else {
                cooldown = 0;
            }
            releaseSlot2(2);
            acquireSlot(3);
        }
        bossState = 1;
        bossPhase = 0;
    }

    /**
     * The clip is reset only when clipDirty is 1. It is the full 128x128 when idleTicks2 is 0;
     * otherwise the bottom 11 rows are left out.
     */
    public void renderFrame() {
        if (clipDirty == 1) {
            if (idleTicks2 == 0) {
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
        updateLayers(cameraX2, 0, 0);
        paintLayers();
        if (cooldown == 1) {
            drawCell(101, -15, 0x30002, screenGraphics, bufferGraphics);
        }
        // centerOn gets the label position worked out on the previous call, because labelX and
        // labelY are only updated further down.
        centerOn(labelX, labelY);
        paintTiles();
        drawGround();
        drawSprites();
        // Bit 0x8 of statusFlags puts the label 50 pixels left of the player, otherwise 50 right;
        // it is always 20 above.
        if ((statusFlags & 0x8) != 0) {
            labelX = playerPos[0] - 50;
        } else {
            labelX = playerPos[0] + 50;
        }
        labelY = playerPos[1] - 20;
        if (idleTicks2 == 0) {
            updateGame();
        }
        // With bit 0x80 set and 0x800 clear, the player is drawn only on odd frameState values, so
        // it blinks.
        if ((statusFlags & 0x80) == 0) {
            drawPlayer();
        } else if ((statusFlags & 0x800) != 0) {
            drawPlayer();
        } else if ((frameState & 0x1) != 0) {
            drawPlayer();
        }
        drawFrontSprites();
        drawHud();
    }

    /**
     * Works as a state machine over many calls. While dodgeFlag is 0, each call builds one label
     * and returns 128 until itemCount labels exist. After that each call animates the boxes and
     * reads keys: -1 cancels, the bare index confirms, and 0x80 | index reports a moved highlight.
     */
    public int navigateItems(Graphics graphics, int seqArray[], int baseIndex, int itemCount, int mode) {
        int i;
        if (dodgeFlag == 0) {
            // comboCount 0 marks a fresh menu, so all twelve box images and the build counters are
            // cleared.
            if (comboCount == 0) {
                for (i = 0;
                     i < 11 + 1;
                     i++) {
                    enemyImages[i] = null;
                }
                accum = 0;
                rewardIndex = 0;
                enemyAlive = false;
                System.gc();
                // Menus 26, 27 and 28 keep the top idleTicks set by the caller; all others start
                // at y = 6.
                if (idleTicks2 != 28 && idleTicks2 != 26 && idleTicks2 != 27) {
                    idleTicks = 6;
                }
            }
            int itemX = idleTicks;
            // Each later box goes 4 pixels under the one before: a box at y 6 with height 20 puts
            // the next at 30.
            if (accum != 0) {
                itemX = enemyAnims[1 + (accum - 1 << 1)] + enemyAtk[1 + (accum - 1 << 1)] + 4;
            }
            // A negative text id leaves that item's bit clear in rewardIndex, so the cursor skips
            // it.
            if (seqArray[accum + baseIndex] >= 0) {
                rewardIndex |= 1 << accum;
            }
            buildLabel(graphics, seqArray[accum + baseIndex], accum, itemX, mode, 128 - 10, 128);
            accum++;
            if (accum != itemCount) {
                return 128;
            }
            dodgeFlag = 1;
            // Bit 0x10 or mode 4 makes item 0 unselectable by clearing bit 0 (-1 - 1 is ~1), and
            // moves the saved default off it.
            if ((enemyTimer & 0x10) != 0) {
                rewardIndex &= -1 - 1;
                if (enemyDef[idleTicks2] == 0) {
                    enemyDef[idleTicks2] = 1;
                }
            }
            if (mode == 4) {
                rewardIndex &= -1 - 1;
                if (enemyDef[idleTicks2] == 0) {
                    enemyDef[idleTicks2] = 1;
                }
            }

            // push the labels down by half of the free space below the last one
            if ((enemyTimer & 0x20) != 0) {
                int bottom = 16 + 96;
                // If the last box ends at 80, the free space is 112 - 80 = 32, and every
                // selectable box moves down 16 in both its target and start position.
                if (enemyAnims[1 + (accum - 1 << 1)] + enemyAtk[1 + (accum - 1 << 1)] < bottom) {
                    int first = 0;
                    if ((enemyTimer & 0x10) != 0) {
                        first++;
                    }
                    if (mode == 4) {
                        first++;
                    }
                    bottom -= enemyAnims[1 + (accum - 1 << 1)] + enemyAtk[1 + (accum - 1 << 1)];
                    for (; first < accum; first++) {
                        enemyAnims[1 + (first << 1)] += bottom >> 1;
                        if (enemyTurn == 2 || enemyTurn == 3) {
                            enemyHealth[1 + (first << 1)] += bottom >> 1;
                        }
                    }
                }
                // Index 3 is item 1's y entry, which mode 3 moves as well.
                if (mode == 3) {
                    enemyAnims[4 - 1] += bottom >> 1;
                    enemyHealth[4 - 1] += bottom >> 1;
                }
            }
            comboCount = 0;
            // enemyDef keeps the highlighted item for each menu id in idleTicks2, so reopening a
            // menu restores the highlight.
            bonusMultiplier = enemyDef[idleTicks2];
            enemyPosY = 0;
            enemyType = 0;
        }
        // When settled (hitFlag 1) and not in scroll mode, enemyType is the negative shift that
        // lifts the highlighted box's bottom to 112. enemyPosY halves the gap each call; for a
        // bottom at 140 it goes 0, -14, -21 toward -28.
        if (hitFlag == 1) {
            if ((enemyTimer & 0x40) == 0) {
                enemyType = 0;
                if (enemyAnims[(bonusMultiplier << 1) + 1] + enemyAtk[(bonusMultiplier << 1) + 1] > 112) {
                    enemyType = 112
                            - (enemyAnims[(bonusMultiplier << 1) + 1]
                            + enemyAtk[(bonusMultiplier << 1) + 1]);
                }
            }
            int dy = enemyPosY - enemyType;
            if (dy != 0) {
                enemyPosY -= dy >> 1;
            }
        }
        for (i = 0;
             i < accum;
             i++) {
            drawItem(i);
        }
        // Scroll arrows are shown at the top and bottom while drawItem reports a box reaching past
        // the visible limit.
        if (enemyAlive) {
            drawCell(120, idleTicks, 0x80002, graphics, bufferGraphics);
            drawCell(120, 107, 0x80001, graphics, bufferGraphics);
        }
        // List mode: bit 3 moves the highlight down, bit 2 up, 0x10 confirms and 0x80 cancels.
        if ((enemyTimer & 0x40) == 0) {
            i = 0;
            if ((keyState & 0x80) != 0) {
                return -1;
            }
            if ((keyState & (1 << 3)) != 0) {
                i++;
            } else if ((keyState & (1 << (1 + 1))) != 0) {
                i--;
            } else if ((keyState & 0x10) != 0) {
                return bonusMultiplier;
            }
            // The highlight steps and wraps until it lands on a selectable item, for at most
            // itemCount tries. With 3 items and only bit 0 clear, moving down from 2 wraps to 0,
            // skips it and stops on 1.
            for (int tries = 0;
                 tries < itemCount;
                 tries++) {
                bonusMultiplier = bonusMultiplier + i;
                if (bonusMultiplier < 0) {
                    bonusMultiplier = itemCount - 1;
                } else if (bonusMultiplier == itemCount) {
                    bonusMultiplier = 0;
                }
                if (((rewardIndex) & (1 << bonusMultiplier)) != 0) {
                    break;
                }
            }
            return 0x80 | bonusMultiplier;
        }
        // Scroll mode (bit 0x40): new presses in keyState scroll 8 pixels and held keys in count
        // scroll 2; any other key returns -1.
        if ((keyState & (1 << (1 + 1))) != 0) {
            enemyType += 16 >> 1;
        } else if ((keyState & (1 << 3)) != 0) {
            enemyType -= 16 >> 1;
        } else if ((count & (1 << (1 + 1))) != 0) {
            enemyType += 4 >> 1;
        } else if ((count & (1 << 3)) != 0) {
            enemyType -= 4 >> 1;
        } else if (keyState != 0) {
            return -1;
        }
        // Scrolling is only allowed when the first box is taller than the 117 - idleTicks rows
        // below the top. enemyType stays in the range that keeps the box's bottom no higher than
        // 112 and its top no lower than its home position.
        if (enemyAtk[1] > 117 - idleTicks) {
            if (enemyType + enemyAnims[1] + enemyAtk[1] + 5 < 117) {
                enemyType = 112 - enemyAnims[1] - enemyAtk[1];
            }
            if (enemyType > 0) {
                enemyType = 0;
            }
        } else {
            enemyType = 0;
        }
        return 128;
    }

    /**
     * The text is wrapped once with a null Graphics, only to get its height and maxLineWidth, and
     * then drawn into a new image. That image has an orange face, a white frame and a 2-pixel
     * black edge on the right and bottom. The box's target position goes in enemyAnims, its
     * slide-in start in enemyHealth and its size in enemyAtk, all as x,y pairs at index*2. The
     * return value is the full height.
     */
    public int buildLabel(Graphics graphics, int textId, int index, int top, int align, int maxx, int y) {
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
        if (border_width < 128 - 2 * getCellWidth(bgOffset)) {
            border_width = 128 - 2 * getCellWidth(bgOffset);
        }
        if (align == 0) {
            enemyAnims[index << 1] = 10 + 5;
        } else if (align == 2) {
            enemyAnims[index << 1] = 118 - border_width - 5;
        } else {
            // Centred alignment uses y as the full width: (y - border_width) >> 1.
            enemyAnims[index << 1] = y - border_width >> 1;
        }
        enemyAnims[(index << 1) + 1] = top;
        border_width += 2;
        border_height += 2;
        enemyImages[index] = Image.createImage(border_width, border_height);
        Graphics graphics2 = enemyImages[index].getGraphics();
        graphics2.setColor(0x0);//背景
        graphics2.fillRect(0, 0, enemyImages[index].getWidth(), enemyImages[index].getHeight());
        graphics2.setColor(0xFFAA00);

        graphics2.fillRect(0, 0, enemyImages[index].getWidth() - 2, enemyImages[index].getHeight() - 2);
        graphics2.setColor(0x0);
        graphics2.setColor(0xffffff);
        graphics2.drawRect(0, 0, enemyImages[index].getWidth() - 1 - 2
                , enemyImages[index].getHeight() - 1 - 2);
        drawWrappedText(getText(textId), graphics2, (enemyImages[index].getWidth() >> 1) - 2, centery + 1, 17,
                0, 0, 0, 13, maxx, 0, -1, 0, -1, 0xFFAA00);
        enemyHealth[index << 1] = enemyAnims[index << 1];
        enemyHealth[(index << 1) + 1] = enemyAnims[(index << 1) + 1];
        // enemyTurn picks where the box slides in from: 3 from the right, 2 from the left, 0 from
        // above, 1 from below.
        if (enemyTurn == 3) {
            enemyHealth[index << 1] = 10 + y;
        } else if (enemyTurn == 2) {
            enemyHealth[index << 1] = -border_width;
        } else if (enemyTurn == 0) {
            enemyHealth[(index << 1) + 1] = -border_height;
        } else if (enemyTurn == 1) {
            enemyHealth[(index << 1) + 1] = 117;
        }
        enemyAtk[index << 1] = border_width;
        enemyAtk[(index << 1) + 1] = border_height;
        return border_height;
    }

    /**
     * While hitFlag is 0, comboCount tenths move the box from start to target; while it is 2,
     * fifths move it back. Start -56, target 36 and comboCount 5 give -56 + 5 * 92 / 10 = -10.
     * Menu 26 never animates.
     */
    public void drawItem(int index) {
        int width = enemyAnims[index << 1];
        int step = enemyAnims[(index << 1) + 1];
        if (idleTicks2 != 26) {
            if (hitFlag == 0) {
                width = enemyHealth[index << 1] + (comboCount * (width - enemyHealth[index << 1]) / 10);
                step = enemyHealth[(index << 1) + 1] + (comboCount * (step - enemyHealth[(index << 1) + 1]) / 10);
            } else if (hitFlag == 2) {
                width = width + (comboCount * (enemyHealth[index << 1] - width) / 5);
                step = step + (comboCount * (enemyHealth[(index << 1) + 1] - step) / 5);
            }
        }
        screenGraphics.drawImage(enemyImages[index], width, step + enemyPosY, 0);
        // The drawn position is saved so the cursor cells can follow the box while it moves.
        enemyHp[index << 1] = width;
        enemyHp[(index << 1) + 1] = step;
        if (hitFlag == 1) {
            int limit = 128;
            // The limit is 128 when bit 0x200 or 0x800 is set, else 117, which leaves room for the
            // bottom strip.
            if ((enemyTimer & 0xa00) == 0) {
                limit = 117;
            }
            if (step + enemyPosY + enemyAtk[(index << 1) + 1] > limit) {
                enemyAlive = true;
            }
        } else {
            enemyAlive = false;
        }
        // The highlighted box gets cell bgOffset at its left and bgTarget at its right, unless bit
        // 0x8 hides them. Each is shifted by how far the box still is from its target. While
        // sliding out, each cell is dropped once it would leave the screen edge.
        if (index == bonusMultiplier) {
            if ((enemyTimer & 0x8) == 0) {
                if ((hitFlag != 2 || enemyHp[index << 1] < 124) && ((enemyTimer & 0x80) == 0
                        || hitFlag != 0)) {
                    drawCell(
                            (getCellWidth(bgOffset) / 2)
                                    + (enemyHp[index << 1] - enemyAnims[index << 1]),
                            step + (enemyImages[index].getHeight() >> 1)
                                    - (getCellWidth(bgOffset) / 2) + enemyPosY, bgOffset,
                            screenGraphics, bufferGraphics);
                }

                if ((hitFlag != 2 || enemyHp[index << 1] + enemyAtk[index << 1] > (1 << (1 + 1)))
                        && ((enemyTimer & 0x80) == 0 || hitFlag != 0)) {
                    drawCell(
                            enemyImages[index].getWidth() - (0 ^ 1)
                                    + (getCellWidth(bgTarget) / 2)
                                    + (enemyHp[index << 1] - enemyAnims[index << 1]),
                            step + (enemyImages[index].getHeight() >> 1)
                                    - (getCellWidth(bgOffset) / 2) + enemyPosY, bgTarget,
                            screenGraphics, bufferGraphics);
                }
            }
        }
        if ((enemyTimer & 0x10) != 0) {
            if (index == 0) {
                return;
            }
            index--;
        }
    }

    /**
     * The first call, with comboCount and hitFlag both 0, copies input into editBuffer. It saves
     * currentOptions in enemyPhase, switches to defaultLayout and returns 0. Later calls return -1
     * on cancel, 1 on confirm, 0 after a character change and 128 otherwise.
     */
    public int editText(char input[], int maxLength) {
        Object source = null;
        if (comboCount == 0 && hitFlag == 0) {
            anchorTick = 0;
            cursorIndex = 0;
            editBuffer = new StringBuffer().append(input);
            if (currentOptions != defaultLayout) {
                resetKeyState();
                enemyPhase = currentOptions;
                currentOptions = defaultLayout;
            }    //初始化
            return 0;
        }
        if (keyState != 0) {
            anchorTick = comboCount;
            // digit keys cycle through the characters printed on that key
            if (lastKey >= 48 && lastKey <= 57) {
                // Digit d gets its character set from text id 65562 + d. Pressing a different
                // digit moves the cursor one place, except for the first digit, and starts again
                // at that set's first character.
                StringBuffer input2 = getText(lastKey - 48 + 65562);
                if (enemyGroup != lastKey) {
                    if (enemyGroup != 0) {
                        if (cursorIndex < maxLength - 1) {
                            cursorIndex++;
                        }
                    }
                    charIndex2 = 0;
                    enemyGroup = lastKey;
                }
                // charIndex2 is taken modulo the set's length, so repeated taps wrap around the
                // characters.
                editBuffer.setCharAt(cursorIndex, input2.charAt(charIndex2 % input2.length()));//循环显示
                return 0;
            }
            enemyGroup = 0;
            // Cancel (0x80) and confirm (bit 4) both give back the layout saved in enemyPhase.
            if ((keyState & 0x80) != 0) {
                resetKeyState();
                currentOptions = enemyPhase;
                return -1;
            }
            if ((keyState & (1 << (1 + 3))) != 0) {
                resetKeyState();
                currentOptions = enemyPhase;
                return 1;
            }
            if (cursorIndex > 0 && (keyState & (1 << 0)) != 0) {
                cursorIndex--;
            }
            if (cursorIndex < maxLength - 1 && (keyState & (1 << (0 + 1))) != 0) {
                cursorIndex++;
            }
            // Bits 2 and 3 step the cursor's character through the alphabet in text 65561: +1
            // normally, or -1 when bit 2 alone is pressed, wrapping at both ends.
            if ((keyState & 0xc) != 0) {
                String str = getText(65561).toString();
                // A character not in the alphabet gives -1, so stepping up goes to the first
                // character and stepping down wraps to the last.
                int index = str.indexOf(editBuffer.charAt(cursorIndex));
                index++;
                if (keyState == (1 << (1 + 1))) {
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
        } else if (comboCount - anchorTick > (1 << 3) + (1 << (2 + 1)) - 1) {
            if (cursorIndex < maxLength - 1 && enemyGroup != 0) {
                enemyGroup = 0;
                charIndex2 = 0;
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
            enemyImages[i] = null;
        }
        System.gc();
    }

    public int getSlotCount2() {
        return 11;
    }

    /**
     * Loads the cache one slot per call, for spreading the load over frames; enemyPriority must be
     * 0 before the first call. Slots with a negative id are skipped, and it returns true on the
     * call that finishes slot 10.
     */
    public boolean advanceSlot() {
        if (enemyFlags[enemyPriority] >= 0) {
            loadSlot(enemyPriority, enemyFlags[enemyPriority]);
        }
        enemyPriority++;
        return enemyPriority == 11;
    }

    /**
     * Frees the slot's image and six cell tables and marks the slot unbound with -1; an unbound
     * slot does nothing.
     */
    public void releaseSlot2(int slot) {
        byte resId = enemyFlags[slot];
        if (resId >= 0) {
            enemyFrames[resId] = null;
            short[][] buf0 = enemyTiles;
            short[][] buf1 = enemyMasks;
            short[][] buf2 = cellWidths;
            short[][] buf3 = cellHeights;
            short[][] buf4 = cellSrcX;
            short[][] buf5 = cellSrcY;
            buf5[resId] = null;
            buf4[resId] = null;
            buf3[resId] = null;
            buf2[resId] = null;
            buf1[resId] = null;
            buf0[resId] = null;
            enemyFlags[slot] = -1;
            System.gc();
        }
    }

    /**
     * Only ids above 0 count as already bound. Otherwise the first resource id from 1 to 10 with
     * no image is used, and id 0 is the shared fallback that gets overwritten.
     */
    public int acquireSlot(int slot) {
        if (enemyFlags[slot] > 0) {
            return enemyFlags[slot];
        } else {
            for (int resId = 1; resId < 11; resId++) {
                if (enemyFrames[resId] == null) {
                    return loadSlot(slot, resId);
                }
            }
            return loadSlot(slot, 0);
        }
    }

    /**
     * Rebinding unbinds every other slot that held resId, so each resource id serves at most one
     * slot.
     */
    public int loadSlot(int slot, int resId) {
        if (enemyFlags[slot] == (byte) resId && enemyFrames[resId] != null) {
            return resId;
        } else {
            for (int other = 0; other < 11; other++) {
                if (enemyFlags[other] == resId) {
                    enemyFlags[other] = -1;
                }
            }
            enemyFrames[resId] = null;
            short[][] buf0 = enemyTiles;
            short[][] buf1 = enemyMasks;
            short[][] buf2 = cellWidths;
            short[][] buf3 = cellHeights;
            short[][] buf4 = cellSrcX;
            short[][] buf5 = cellSrcY;
            buf5[resId] = null;
            buf4[resId] = null;
            buf3[resId] = null;
            buf2[resId] = null;
            buf1[resId] = null;
            buf0[resId] = null;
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
            enemyTiles[resId] = new short[cellCount];
            enemyMasks[resId] = new short[cellCount];
            cellWidths[resId] = new short[cellCount];
            cellHeights[resId] = new short[cellCount];
            cellSrcX[resId] = new short[cellCount];
            cellSrcY[resId] = new short[cellCount];
            // Each cell record is six shorts, 12 bytes: x, y, width, height and two more source
            // values.
            for (int i = 0; i < cellCount; i++) {
                enemyTiles[resId][i] = readShort(stream);
                enemyMasks[resId][i] = readShort(stream);
                cellWidths[resId][i] = readShort(stream);
                cellHeights[resId][i] = readShort(stream);
                cellSrcX[resId][i] = readShort(stream);
                cellSrcY[resId][i] = readShort(stream);
            }
            closeStream(stream);
            // The sheet image is named by slot, not by resource id, so "BS3.png" stays with slot 3
            // whichever id holds it.
            enemyFrames[resId] = loadImage(new StringBuffer().append("BS").append(slot).append(".png").toString());
            enemyFlags[slot] = (byte) resId;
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
        int resId = enemyFlags[slot];
        if (resId < 0) {
            resId = loadSlot(slot, 0);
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
        int resId = enemyFlags[slot];
        if (resId < 0) {
            resId = loadSlot(slot, 0);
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
        enemyTiles[resId][index] += cropX;
        enemyMasks[resId][index] += cropY;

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
        enemyTiles[resId][index] -= cropX;
        enemyMasks[resId][index] -= cropY;
        cellWidths[resId][index] = tmp_width;
        cellHeights[resId][index] = tmp_height;
    }

}
