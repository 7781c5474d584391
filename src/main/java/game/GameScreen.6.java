/*
 * Runs one side-scrolling game screen in which every method reads and writes the same public
 * fields rather than passing values between calls. updatePlayer turns key bits and the tiles
 * around the player into movement, a player state code and bits in playerFlags. drawShadow,
 * drawPlayer, drawSprites, drawForegroundSprites and drawHud then draw relative to
 * cameraX/cameraY, and drawPlayer also advances attack animations and places hit points in
 * shotX/shotY. drawForegroundSprites only works on the list that drawSprites fills, so it must run
 * after drawSprites in the same frame. releaseResources nulls the shared arrays, so none of the
 * other methods may run after it until the arrays are rebuilt.
 */
package game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * All state lives in public fields shared by the methods below, including the loop counters
 * loopIndex and slotIndex, so a method that uses a counter must not be called from inside another
 * method's loop over that same counter.
 */
public class GameScreen extends GameCanvas implements Runnable {
    public long frameTime;
    public StringBuffer textBuffer = null;
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    public int menuIndex = 0;
    public int result;
    /**
     * Bit 4 is jump, bit 2 is right and bit 1 is left; updatePlayer tests them together to start a
     * directional jump and may clear bit 4 itself.
     */
    public int keysHeld;
    /**
     * Bit 0x10 starts an attack or a character switch and bit 0x2000 cycles the weapon.
     */
    public int keysPressed;
    public int scrollX;
    public int scrollY;
    public int cameraX;
    public int cameraY;
    public int levelWidth;
    public int mapHeight;
    public TiledLayer tiledLayer;
    public int[] frameData;
    public byte maxHealth;
    public byte jumpSpeed;
    public byte footOffset;
    /**
     * -1 is the value restored whenever the falling animation flag 0x10 is cleared.
     */
    public byte airFrame = -1;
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
    public byte playerState;
    public byte groundType;
    public int velocityY;
    public int edgeX;
    public int groundY;
    public byte tileUnder;
    public byte walkFrames;
    public byte hurtFrames;
    public int idleLeftFrame;
    public int idleRightFrame;
    public int walkLeftFrame;
    public int walkRightFrame;
    public int jumpLeftFrame;
    public int jumpRightFrame;
    public int hurtRightFrame;
    public int hurtLeftFrame;
    public byte ammo;
    public byte characterChanged;
    public byte[] levelData;
    public byte[] mapData;
    public byte canSwitchCharacter;
    public byte characterIndex;
    public byte weapon;
    public byte weaponMode;
    public byte attackTimer;
    /**
     * Besides normal frame numbers, a negative value marks the first tick of a ranged attack, when
     * drawPlayer positions the shot and then snaps the value to 0.
     */
    public byte animFrame;
    public byte lives;
    public byte health;
    public byte solidCount;
    public byte foregroundCount;
    public byte jumpPhase;
    public byte moving;
    public byte landingType;
    public byte coins;
    public byte[] weaponLevels;
    public byte[] weaponAmmo;
    public short switchTimer;
    public int switchPhase;
    /**
     * Bit 1 means airborne, 8 means facing left, 0x10 means the falling animation has begun, 0x400
     * means an attack is running, and 4 and 0x800 block idling and attacking respectively.
     */
    public short playerFlags;
    public int[] enemyData;
    public int[] shotX;
    public int[] shotY;
    public int[] shotVelocity;
    public int firstSprite;
    public int lastSprite;
    /**
     * Shared loop counter for drawHud, drawSprites and drawForegroundSprites.
     */
    public int loopIndex;
    public int slotIndex;
    public int spriteX;
    public int spriteY;
    public int spriteBase;
    /**
     * Eight bytes per sprite, found at index << 3: byte 0 is added to the sprite's frame, byte 3
     * holds the foreground (2) and skip (1) bits, and byte 7 selects an overlay.
     */
    public byte[] spriteFlags;
    public byte[] spriteTypes;
    public byte[] solidSprites;
    public byte[] foregroundSprites;
    public byte[] spriteStates;
    /**
     * Index 0 is the tile under the player, index 1 blocks leftward steps when 8, index 2 blocks
     * rightward steps when 8, and indexes 3 and 4 block right on 9 and left on 10.
     */
    public byte[] surroundTiles;
    public short[] spriteBaseX;
    public short[] spriteBaseY;
    public short[] spriteOffsetX;
    public short[] spriteOffsetY;
    public short[] spriteValues;
    public int[] spriteFrames;
    public int[] playerPos;
    public int[] spriteTimers;
    public int[] spriteParams;
    public int[] spriteExtras;
    public byte projectileType;
    /**
     * A value of -1 marks a free slot; drawHud frees a slot once its travel runs out.
     */
    public short[] projectileX;
    public int projectileY;
    /**
     * Starts at 0 and drops by 3 each drawn frame, shifting the drawn x leftward.
     */
    public short[] projectileTravel;
    public byte beamFrame;
    public byte beamAltFrame;
    public byte gameState = 2;
    /**
     * The attack and falling animations only advance on ticks where this is 0.
     */
    public int subFrame = 1;
    public int tickCount = 0;

    // ── HUD ───────────────────────────────────────────────────────────────────

    /** Status rows: selected-weapon icon, level pips, ammo digits, lives, health, coins. */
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
        while (loopIndex < weaponLevels[weapon]) {
            drawCell(weaponX + 6 + loopIndex * 6, hudY + 1, 0x50004 + weapon, screenGraphics, bufferGraphics);
            loopIndex++;
        }
        drawCell(weaponX + 7, hudY + 8, 0x50007 + weapon, screenGraphics, bufferGraphics);

        // Two-digit counter for the selected weapon
        int tens = weaponAmmo[weapon] / 10;
        drawCell(weaponX + 16, hudY + 7, 0x5000B + tens, screenGraphics, bufferGraphics);
        drawCell(weaponX + 21, hudY + 7, 0x5000B + (weaponAmmo[weapon] - tens * 10), screenGraphics, bufferGraphics);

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

        int ammoX = 116;
        drawCell(ammoX, hudY, 0x50015, screenGraphics, bufferGraphics);
        // Only the ones digit of ammo is drawn, so 25 shows cell 0x5000B+5; the tens value is
        // computed only to strip it.
        int ammoTens = ammo / 10;
        drawCell(ammoX - 6, hudY + 2, 0x5000B + (ammo - ammoTens * 10), screenGraphics, bufferGraphics);

        int coinX = 117;
        int coinY = 13;
        drawCell(coinX, coinY, 0x5000A, screenGraphics, bufferGraphics);
        // coins is added straight to the digit base, so values above 9 index past the ten digit
        // cells.
        drawCell(coinX - 8, coinY, 0x5000B + coins, screenGraphics, bufferGraphics);

        // ── Projectiles ──────────────────────────────────────────────────
        if (gameState == 7) {
            // Projectiles are only advanced and drawn in game state 7, and this pass moves them as
            // well as drawing them, so calling drawHud twice per frame would move them twice.
            slotIndex = 0;
            while (slotIndex < 4) {
                if (projectileX[slotIndex] != -1) {
                    if (projectileType == 3) {
                        // Type 3 travel falls by 3 per frame until it is no longer above -128:
                        // from 0 it reaches -129 after 43 frames, and on the next frame the slot
                        // is reset to travel 0 and freed.
                        if (projectileTravel[slotIndex] > -128) {
                            projectileTravel[slotIndex] -= 3;
                        } else {
                            projectileTravel[slotIndex] = 0;
                            projectileX[slotIndex] = -1;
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
                        // Two beam cells side by side
                        drawCell(projectileX[slotIndex] - cameraX + projectileTravel[slotIndex],
                                projectileY - cameraY, 0x40007 + beamFrame, screenGraphics, bufferGraphics);
                        // The second beam cell sits 8 px left of the first, giving a two-cell-wide
                        // beam.
                        drawCell(projectileX[slotIndex] - 8 - cameraX + projectileTravel[slotIndex],
                                projectileY - cameraY, 0x40007 + beamAltFrame, screenGraphics, bufferGraphics);
                    } else {
                        // Other projectile types travel farther, running until travel is no longer
                        // above -255, which takes 86 frames from 0, and use the single cell
                        // 0x40006.
                        if (projectileTravel[slotIndex] > -255) {
                            projectileTravel[slotIndex] -= 3;
                        } else {
                            projectileTravel[slotIndex] = 0;
                            projectileX[slotIndex] = -1;
                        }
                        drawCell(projectileX[slotIndex] - cameraX + projectileTravel[slotIndex],
                                projectileY - cameraY, 0x40006, screenGraphics, bufferGraphics);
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
        solidCount = 0;

        // Only sprites from firstSprite up to but not including lastSprite are considered.
        loopIndex = firstSprite;
        while (loopIndex < lastSprite) {
            spriteX = spriteBaseX[loopIndex];
            spriteY = spriteBaseY[loopIndex];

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
                if ((spriteFlags[spriteBase + 3] & 2) == 0) {
                    if ((spriteFlags[spriteBase + 3] & 1) == 0) {
                        if ((spriteFlags[spriteBase + 3] & 1) == 0) {
                            drawCell(spriteX - cameraX, spriteY - cameraY,
                                    spriteFrames[loopIndex] + spriteFlags[spriteBase + 0], screenGraphics, bufferGraphics);

                            // Secondary overlay frame
                            if (spriteFrames[loopIndex] == 0x1000F &&
                                    spriteFlags[spriteBase + 7] == 1) {
                                drawCell(spriteX - cameraX, spriteY - cameraY,
                                        spriteFrames[loopIndex] + spriteFlags[spriteBase + 7], screenGraphics, bufferGraphics);
                            }
                        }
                        // Indices are stored as bytes, so sprite indices must fit in 0..127 to
                        // read back unchanged in later passes.
                        solidSprites[solidCount] = (byte) loopIndex;
                        solidCount++;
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
            if ((spriteFlags[(foregroundSprites[loopIndex] << 3) + 3] & 2) != 0) {
                spriteX = spriteBaseX[foregroundSprites[loopIndex]];
                spriteY = spriteBaseY[foregroundSprites[loopIndex]];

                spriteX += spriteOffsetX[foregroundSprites[loopIndex]];
                spriteY += spriteOffsetY[foregroundSprites[loopIndex]];

                drawCell(spriteX - cameraX, spriteY - cameraY,
                        spriteFrames[foregroundSprites[loopIndex]] +
                        spriteFlags[(foregroundSprites[loopIndex] << 3) + 0], screenGraphics, bufferGraphics);
            }
            loopIndex++;
        }
    }

    // ── Resource cleanup ──────────────────────────────────────────────────────

    public void releaseResources() {
        // After these assignments every draw and update method would fail on a null array, so they
        // must not run until the level data is loaded again.
        playerPos         = null;
        surroundTiles     = null;
        solidSprites      = null;
        foregroundSprites = null;
        spriteTypes       = null;
        spriteValues      = null;
        spriteFlags       = null;
        spriteFrames      = null;
        spriteBaseX       = null;
        spriteBaseY       = null;
        spriteOffsetX     = null;
        spriteOffsetY     = null;
        spriteStates      = null;
        spriteTimers      = null;
        shotX             = null;
        shotY             = null;
        shotVelocity      = null;
        enemyData         = null;
        spriteParams      = null;
        spriteExtras      = null;
        projectileX       = null;
        projectileTravel  = null;
        levelData         = null;
        mapData           = null;
        releaseImage(0);
        releaseImage(1);
        releaseImage(2);
        releaseImage(3);
        releaseImage(5);
        releaseLayer(2);
        releaseLayer(3);
        releaseSounds();
        clearCaches();
        // Requests collection once all references above are dropped, so the freed arrays and
        // images can be reclaimed.
        System.gc();
    }

    // ── Player input and movement ─────────────────────────────────────────────

    public void updatePlayer() {
        // Cleared each tick and set by either movement branch; the idle check at the end of this
        // method reads it.
        moving = 0;

        // While airborne with the jump key up, jump phase 1 advances to 2 and phase 3 to 4, but
        // only when landingType is 2, and the airborne tick count grows.
        if ((keysHeld & 4) == 0 && (playerFlags & 1) != 0) {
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
        if ((keysHeld & 4) != 0 && (keysHeld & 2) != 0) {
            playerFlags &= ~8;
            moveDirection = 3;
            jumpHoldTicks = 0;
        } else if ((keysHeld & 4) != 0 && (keysHeld & 1) != 0) {
            playerFlags |= 8;
            moveDirection = 1;
            jumpHoldTicks = 0;
        }

        // After four airborne ticks without the jump key, the carried direction is dropped and any
        // jump bit is cleared from keysHeld.
        if (jumpHoldTicks == 4) {
            moveDirection = 0;
            keysHeld &= ~4;
        }

        // The right branch runs when left is not held and no leftward carry exists; every other
        // case, including a leftward carry of 1, falls to the left branch, and with no direction
        // at all the right branch does nothing.
        if ((keysHeld & 1) == 0 && moveDirection != 1) {
            // Moving right
            if ((keysHeld & 2) != 0 || moveDirection == 3) {
                moving = 1;
                playerFlags &= ~8;
                if (moveDirection == 1) {
                    moveDirection = 0;
                }
                // The player steps 3 px only while more than 6 px from the right edge: with
                // levelWidth 256, x 249 moves to 252, while x 250 snaps to 253.
                if (playerPos[0] + 3 < levelWidth - 3) {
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
                        if (surroundTiles[2] != 8 && surroundTiles[3] != 9 && surroundTiles[4] != 9 || surroundTiles[0] == 8) {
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
                            } else if (surroundTiles[3] != 9 && surroundTiles[2] != 8 && surroundTiles[4] != 9 || surroundTiles[0] == 8) {
                                playerFlags &= ~8;
                                playerFlags &= ~0x10;
                                playerState = 3;
                                playerPos[0] += 3;
                            }
                        } else {
                            playerFlags &= ~8;
                            playerState = 3;
                            if (surroundTiles[3] != 9 && surroundTiles[2] != 8 && surroundTiles[4] != 9 || surroundTiles[0] == 8) {
                                playerPos[0] += 3;
                            }
                        }
                    }
                } else {
                    // Pins the player to the right edge and resets the animation when grounded.
                    playerPos[0] = levelWidth - 3;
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
                    if (surroundTiles[1] != 8 && surroundTiles[3] != 10 && surroundTiles[4] != 10 || surroundTiles[0] == 8) {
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
                        } else if (surroundTiles[3] != 10 && surroundTiles[1] != 8 && surroundTiles[4] != 10) {
                            playerState = 2;
                            playerFlags |= 8;
                            playerPos[0] -= 3;
                        }
                    } else {
                        playerState = 2;
                        playerFlags |= 8;
                        if (surroundTiles[3] != 10 && surroundTiles[1] != 8 && surroundTiles[4] != 10) {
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
        if ((keysPressed & 0x2000) != 0) {
            if (weaponMode == 2) {
                if (weapon < weaponMode) {
                    weapon++;
                } else {
                    weapon = 0;
                }
            } else if (weaponMode == 1) {
                if (weapon == 0) {
                    weapon = 2;
                } else {
                    weapon = 0;
                }
            }
        }

        if ((keysHeld & 4) != 0) {
            // Jump
            if ((playerFlags & 1) == 0 && (surroundTiles[0] != 0 || surroundTiles[1] != 0 || surroundTiles[2] != 0 || surroundTiles[3] != 0)) {
                if (groundType == 2 && (playerState == 1 || playerState == 0 || playerState == 12 || playerState == 13)) {
                    playerFlags |= 1;
                    jumpTicks = 0;
                    jumpPhase = 1;
                    // Clearing the tile under the player stops the idle check in this same tick
                    // from treating the player as standing.
                    surroundTiles[0] = 0;
                    velocityY = jumpSpeed;
                    onJump();
                }
                // Holding jump while in a landed jump pose (state 2, 3 or 9 with animFrame 1)
                // clears the fall state, and calls endJump unless an attack is running.
                if ((playerState == 2 || playerState == 3 || playerState == 9) && animFrame == 1) {
                    playerFlags &= ~0x10;
                    airFrame = -1;
                    jumpPhase = 0;
                    if ((playerFlags & 0x400) == 0) {
                        endJump();
                    }
                }
            }
        } else if ((keysPressed & 0x10) != 0 && (playerFlags & 0x800) == 0) {
            // When switching is allowed the attack key switches character instead of attacking,
            // and the switch counters restart.
            if (canSwitchCharacter == 1) {
                if (characterIndex == 0) {
                    characterIndex = 1;
                } else {
                    characterIndex = 0;
                }
                loadCharacter();
                characterChanged = 1;
                switchTimer = 0;
                switchPhase = 2;
            } else {
                if ((playerFlags & 0x400) == 0) {}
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

        tileUnder = surroundTiles[0];
        // Go idle when standing still on the ground
        if (keysHeld == 0 && (surroundTiles[3] == 1 || tileUnder == 1 || tileUnder == 8) && (playerFlags & 1) == 0 && (playerFlags & 4) == 0 && (playerFlags & 0x400) == 0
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
        // Each probe steps down 8 px from the player's next foot position until tileAt returns a
        // non-zero tile, so a solid tile must exist somewhere below or the loop never ends.
        int probeY = playerPos[1] + velocityY + footOffset;
        while (tile == 0) {
            tile = tileAt(playerPos[0], probeY);
            probeY += 8;
        }
        int groundCenter = this.groundY;
        byte tileLeft = 0;
        int probeLeftY = playerPos[1] + velocityY + footOffset;
        int leftX = playerPos[0] - 7;
        int leftGap = 8 - playerPos[0];
        // Near the left level edge (x - 7 < 0) the left probe is skipped, and groundLeft then
        // repeats the centre probe's groundY.
        if (leftX >= 0) {
            while (tileLeft == 0) {
                tileLeft = tileAt(leftX, probeLeftY);
                probeLeftY += 8;
            }
        }
        // Each ground height is whatever groundY holds just after its probe loop ends.
        int groundLeft = this.groundY;
        byte tileRight = 0;
        int probeRightY = playerPos[1] + velocityY + footOffset;
        int rightX = playerPos[0] + 7;
        int rightGap = 8 - playerPos[0];
        while (tileRight == 0) {
            tileRight = tileAt(rightX, probeRightY);
            probeRightY += 8;
        }
        int groundRight = this.groundY;
        // When the left and right ground heights differ, the shadow is drawn in two parts split
        // around edgeX, each at its own ground height.
        if (groundRight != groundLeft) {
            if (groundCenter == groundLeft) {
                // With x 100 and edgeX 104, rightX is 107, so cutWidth is 14 - 3 - 2 = 9; values
                // outside 0..14 skip both parts.
                int cutWidth = 14 - (rightX - edgeX) - 2;
                if (cutWidth <= 14 && cutWidth >= 0) {
                    drawCellPart(playerPos[0] - cameraX, groundLeft - 0 - cameraY, 24, screenGraphics, bufferGraphics, 0, 0, cutWidth, 2);
                }
                if (cutWidth <= 14 && cutWidth >= 0) {
                    drawCellPart(edgeX + 8 - cameraX, groundRight - 0 - cameraY, 24, screenGraphics, bufferGraphics, cutWidth, 0, 14, 2);
                }
            }
            if (groundCenter == groundRight) {
                // With x 100 and edgeX 110, cutWidth is 14 - (107 - 102) = 9; here the second part
                // is placed at edgeX rather than at edgeX + 8.
                int cutWidth = 14 - (rightX - (edgeX - 8));
                if (cutWidth <= 14 && cutWidth >= 0) {
                    drawCellPart(playerPos[0] - cameraX, groundLeft - 0 - cameraY, 24, screenGraphics, bufferGraphics, 0, 0, cutWidth, 2);
                }
                if (cutWidth <= 14 && cutWidth >= 0) {
                    drawCellPart(edgeX - cameraX, groundRight - 0 - cameraY, 24, screenGraphics, bufferGraphics, cutWidth, 0, 14, 2);
                }
            }
        } else {
            // Level ground draws the whole shadow cell at the last probed height.
            drawCell(playerPos[0] - cameraX, this.groundY - 0 - cameraY, 24, screenGraphics, bufferGraphics);
        }
    }

    /** Draws the player for the current state and advances attack animations and shots. */
    public void drawPlayer() {
        // State -1 hides the player in this first chain; attack and hurt states are drawn by the
        // second chain below.
        if (playerState != -1) {
            if (playerState == 0) {
                drawCell(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, walkLeftFrame + animFrame, screenGraphics, bufferGraphics);
            } else if (playerState == 1) {
                drawCell(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, walkRightFrame + animFrame, screenGraphics, bufferGraphics);
            } else if (playerState != 2 && playerState != 3) {
                if (playerState == 12) {
                    drawCell(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, idleLeftFrame, screenGraphics, bufferGraphics);
                } else if (playerState == 13) {
                    drawCell(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, idleRightFrame, screenGraphics, bufferGraphics);
                } else if (playerState == 14) {
                    drawCell(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 25 + animFrame, screenGraphics, bufferGraphics);
                }
            } else {
                // Rising shows frame 0; the first falling tick shows frame 1 and sets flag 0x10,
                // and later ticks with subFrame 0 run 2, 3, 4, 5, then loop 3, 4, 5.
                if ((playerFlags & 1) != 0) {
                    if (velocityY < 0) {
                        animFrame = 0;
                    }
                    if (velocityY > 0) {
                        if ((playerFlags & 0x10) != 0 && subFrame == 0) {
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
                    drawCell(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, jumpLeftFrame + animFrame, screenGraphics, bufferGraphics);
                }
                if (playerState == 3) {
                    drawCell(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, jumpRightFrame + animFrame, screenGraphics, bufferGraphics);
                }
            }
        }
        // Each attack state adds animFrame to its own fixed base cell number.
        if (playerState == 15) {
            drawCell(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 28 + animFrame, screenGraphics, bufferGraphics);
        } else if (playerState == 16) {
            drawCell(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 31 + animFrame, screenGraphics, bufferGraphics);
        } else if (playerState == 17) {
            drawCell(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 35 + animFrame, screenGraphics, bufferGraphics);
        } else if (playerState == 18) {
            drawCell(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 43 + animFrame, screenGraphics, bufferGraphics);
        } else if (playerState == 19) {
            drawCell(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, 45 + animFrame, screenGraphics, bufferGraphics);
        } else if (playerState == 8 || playerState == 7) {
            // The hurt animation cycles 0 through hurtFrames, and any running attack is cancelled
            // on every frame of it.
            if (animFrame < hurtFrames) {
                animFrame++;
            } else {
                animFrame = 0;
            }
            if (playerState == 8) {
                drawCell(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, hurtLeftFrame + animFrame, screenGraphics, bufferGraphics);
            }
            if (playerState == 7) {
                drawCell(playerPos[0] - cameraX, playerPos[1] - 0 - cameraY, hurtRightFrame + animFrame, screenGraphics, bufferGraphics);
            }
            playerFlags &= ~0x400;
            attackTimer = 0;
        }
        // Attack progress runs only on ticks where subFrame is 0 and the attack flag is set.
        if ((playerFlags & 0x400) != 0 && subFrame == 0) {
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
                // from updatePlayer counts as rightward.
                if (shotVelocity[0] < 0) {
                    shotVelocity[0] = -3;
                } else {
                    shotVelocity[0] = 3;
                }
                shotX[0] += shotVelocity[0];
                shotX[1] = shotX[0];
                // The second hit point trails 10 px below the shot.
                shotY[1] = shotY[0] + 11 - 1;
                // Leftward shots use cells from 49 and rightward shots cells from 47, offset by
                // the current frame 0 or 1.
                if (animFrame >= 0) {
                    if (animFrame < 0) {
                        animFrame = 0;
                    }
                    if (shotVelocity[0] < 0) {
                        drawCell(shotX[0] - cameraX, shotY[0] - 0 - cameraY, 49 + animFrame, screenGraphics, bufferGraphics);
                    } else {
                        drawCell(shotX[0] - cameraX, shotY[0] - 0 - cameraY, 47 + animFrame, screenGraphics, bufferGraphics);
                    }
                }
            }
        }
    }
}
