/*
 * Runs one frame of world logic and resolves hits against collision records. updateGame first
 * plays a short burst effect when either of two hit boxes strikes an object, then steps each
 * active entity through the behaviour its itemTypes code selects: animated pickups, containers
 * that reveal contents, patrollers with knockback, a timed hazard, and a staged entity with a
 * charge-and-fire cycle. Per-entity state sits in 8-byte cellMarks records that the loop unpacks
 * into shared scalar fields, changes, and writes back at the end of each step. damageSprite works
 * on those same fields and on loopIndex, so it only makes sense inside that loop. handleHit tests
 * a point against the 8-byte collisionData records to advance difficulty and set the next scene.
 */
package game;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
  /**
   * Value at offset 6 of a collisionData record that makes handleHit act on it; records with any
   * other value there are passed over.
   */
  private static final int MODE_ATTACK = 14;

  public boolean running = false;
  public long startTime = 0;
  public StringBuffer message = null;
  public int frameState = 0;

  public Graphics g;
  public Graphics g2;
  public Random random;
  /**
   * Subtracted from world coordinates to get the screen positions handed to drawCell.
   */
  public int cameraX2;
  public int cameraY2;

  /**
   * Raised by stage-6 containers and never past 4.
   */
  public byte ammo4;
  public byte animPhase;

  /**
   * Added with airTime2 to the player's y to give the start of the downward scan for stage-3
   * shots.
   */
  public byte baseY;
  /**
   * Index of the entity being stepped, used to index all per-entity arrays.
   */
  public int currentItemCode;
  /**
   * Hit boxes outlive the effect only while this is 18 or 19.
   */
  public byte playerState;
  public int airTime2;
  /**
   * Unpacked byte 3 of the current record, used as bits: bit 1 skips the entity, bit 4 marks a
   * pending hit, bit 5 blocks damageSprite and the staged walk, bit 6 is set when a container
   * yields its contents, and bit 0 is set by damageSprite, by risen pickups and at stage ends.
   */
  public byte collisionType;
  /**
   * Unpacked byte 0: an animation counter whose range depends on the type.
   */
  public byte equipFlag;
  /**
   * Unpacked byte 1: picks a container's contents, and for other types whether a hit gives
   * knockback (nonzero) or damageSprite (zero).
   */
  public byte questStage;
  /**
   * Unpacked byte 7: the four-state patrol machine (0 to 3), or the cycle counter of the timed
   * hazard.
   */
  public byte hitMask;
  /**
   * Unpacked byte 5: frame counter for pickup animation, bobbing and knockback.
   */
  public byte dialogIndex;
  /**
   * Unpacked byte 4: the bit number an opened container sets in cellData, or a knockback counter
   * for types that bob with dialogIndex.
   */
  public byte dialogLength;
  public byte bossState;
  public byte bossPhase;

  // x and y offsets of the three hit-effect sprites
  public byte[] imageRefs;
  /**
   * Y offsets of the same three sprites; all three only decrease, so every sprite climbs upward as
   * it spreads.
   */
  public byte[] inputBuffer;

  /**
   * Zero means no effect is running; 1 to 5 are drawing frames; 6 clears the hit boxes and returns
   * to zero.
   */
  public byte attackPhase;
  public byte direction;
  public byte ammo3;
  /**
   * Set from byte 7 of the record handleHit acts on.
   */
  public byte attackTimer;
  /**
   * Raised by stage-10 containers and never past 9.
   */
  public byte lives2;
  /**
   * Number of leading entries of activeIndices that the entity loop steps.
   */
  public byte activeCount;
  public byte collectedFlags;
  public byte coinCount;
  public byte hitTimer;
  /**
   * Base index into cellData; opened-container bits go to rowBase + 4, + 5 and + 7.
   */
  public byte rowBase;

  public byte charCount;

  public byte hitCount;
  /**
   * Per-slot count raised each time gemProgress wraps, capped at 3.
   */
  public byte[] frameCounts;
  /**
   * Per-slot counter that wraps at 25; each wrap raises the matching frameCounts slot.
   */
  public byte[] gemProgress;
  /**
   * Number of 8-byte records in collisionData that handleHit scans.
   */
  public short entityCount;
  /**
   * Bit 3 sends the effect sprites left instead of right; bit 5 is cleared while the staged entity
   * walks and set when one of its stages ends.
   */
  public short statusFlags;
  /**
   * A value of -1 marks an empty hit box; hitBoxY is parallel.
   */
  public int[] hitBoxX;
  public int[] hitBoxY;

  /**
   * firstIndex and pathCount bound the search of the frameIds path table.
   */
  public int firstIndex;
  public int pathCount;
  /**
   * Advanced by handleHit; below 8 the x-only test applies, from 8 to 10 the x-and-y test does.
   */
  public short difficulty;
  /**
   * Shared loop counter: the effect reset, the entity loop, handleHit and damageSprite all use it,
   * so calling handleHit while the entity loop runs would move the loop.
   */
  public int loopIndex;
  /**
   * Path-table entry found for the current entity, also reused as the bullet slot index.
   */
  public int drawIndex;
  public int playerIndex;
  /**
   * Entity position taken at the start of its step; moves made later in the same frame do not
   * update spriteX or spriteY, so bound tests lag one step.
   */
  public int spriteX;
  public int spriteY;
  public int cellOffset;
  /**
   * Eight bytes per entity: 0 equipFlag, 1 questStage, 3 flags, 4 dialogLength, 5 dialogIndex, 7
   * hitMask.
   */
  public byte[] cellMarks;
  /**
   * Eight bytes per record: x at 0 and 1 and y at 2 and 3 (low byte first), width at 4, height at
   * 5, mode at 6, and at 7 a value where -1 means the record is used up.
   */
  public byte[] collisionData;
  public byte[] activeIndices;
  public byte[] frameData;
  /**
   * Base x of each entity, with frameHeights holding the base y; positions are these plus the
   * offsets in spriteOffsetX and spriteOffsetY.
   */
  public short[] frameWidths;
  public short[] frameHeights;
  public short[] spriteOffsetX;
  public short[] spriteOffsetY;
  public short[] cellData;
  /**
   * Path table of five shorts per entry: entity index at 0, left bound at 2, right bound at 4.
   */
  public short[] frameIds;
  /**
   * Behaviour code per entity; several branches rewrite it to switch an entity between codes.
   */
  public int[] itemTypes;
  public int[] playerPos;
  /**
   * Entity whose base x the staged entity walks toward, one per chunkType.
   */
  public int[] checkpointA;
  /**
   * Entity whose flag bit 0 is cleared when a stage ends, one per chunkType.
   */
  public int[] alphaCache;

  /**
   * Stage of the staged entity; stages 0 to 2 walk to a checkpoint, and from stage 3 on the final
   * phase runs after a hit.
   */
  public byte chunkType;
  public byte chargeActive;

  public byte chargeTimer;
  public byte chunkFlag;

  /**
   * X of four shot slots, where -1 marks a free slot.
   */
  public short[] bulletX2;
  /**
   * One row shared by all shots, overwritten by each new one.
   */
  public int bulletRow;
  public short[] bulletTravel;
  public byte bossPhase2;


  public int labelX = 64;
  public int labelY = 150;
  /**
   * Must be 1 for handleHit's first test and 2 for its second.
   */
  public byte gameState = 2;
  /**
   * Set together with nextSceneId, to 28 by handleHit and to 25 at the staged entity's end.
   */
  public int idleTicks2 = 1;
  public int nextSceneId = 1;

  /**
   * Expects the hit boxes, the cellMarks records, the path table and the per-entity arrays to be
   * filled, and cameraX2, cameraY2, g and g2 to be set for drawing.
   */
  public void updateGame()
  {

    // Only while no effect runs does a hit box get tested; the first one for which checkObjectHit
    // gives 1 starts the effect, and the break stops the second from being tested that frame.
    for (playerIndex = 0; playerIndex < 2; playerIndex++)
    {
      if (hitBoxX[playerIndex] != -1) {
        if (attackPhase == 0)
            if (checkObjectHit(hitBoxX[playerIndex], hitBoxY[playerIndex]) == 1) {
                // Every particle restarts at the hit point.
                for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                    imageRefs[loopIndex] = 0;
                    inputBuffer[loopIndex] = 0;
                }

                attackPhase = 1;
                break;
            }
      }
    }

    if (attackPhase > 0) {

      // the three hit-effect sprites spread away from the hit point
      if ((statusFlags & (1 << 3)) != 0)
      {
          // Offsets move before drawing, so after five frames particle 0 is 20 px across and 5 up,
          // particle 1 is 15 across and 10 up, and particle 2 is 25 across and 15 up.
          imageRefs[0] -= 4;
          inputBuffer[0]--;
          imageRefs[1] -= 3;
          inputBuffer[1] -= 2;
          imageRefs[2] -= 5;
          inputBuffer[2] -= 3;

      } else
      {
          imageRefs[0] += 4;
          inputBuffer[0]--;
          imageRefs[1] += 3;
          inputBuffer[1] -= 2;
          imageRefs[2] += 5;
          inputBuffer[2] -= 3;

      }

      if (attackPhase < 2)
      {
          // The burst cell is drawn on phase 1 only; it and the particles are always placed from
          // hit box 0.
          drawCell(hitBoxX[0] - 8 - cameraX2, hitBoxY[0] - 4 - cameraY2, 65555, g, g2);
      }
      if (attackPhase < 6)
      {
          drawCell(hitBoxX[0] + imageRefs[0] - cameraX2, hitBoxY[0] + inputBuffer[0] - cameraY2, 65554, g, g2);
          drawCell(hitBoxX[0] + imageRefs[1] - cameraX2, hitBoxY[0] + inputBuffer[1] - cameraY2, 65554, g, g2);
          drawCell(hitBoxX[0] + imageRefs[2] - cameraX2, hitBoxY[0] + inputBuffer[2] - cameraY2, 65554, g, g2);

          // Phases 1 to 5 draw, so the particles show for five frames before the clearing frame.
          attackPhase++;
      } else {
          // Emptying both boxes lets the test at the top start a new effect on a later frame.
          hitBoxX[0] = -1;
          hitBoxY[0] = -1;

          hitBoxX[1] = -1;
          hitBoxY[1] = -1;

          attackPhase = 0;

      }

    } else if (playerState != 19 && playerState != 18) {
      // With no effect running, any playerState other than 18 or 19 empties both hit boxes each
      // frame.
      hitBoxX[0] = -1;
      hitBoxY[0] = -1;
      hitBoxX[1] = -1;
      hitBoxY[1] = -1;
    }


    for (loopIndex = 0; loopIndex < activeCount; loopIndex++)
    {

      // Entity 5 gives record offset 40.
      cellOffset = activeIndices[loopIndex] << 3;

      currentItemCode = activeIndices[loopIndex];

      collisionType = cellMarks[cellOffset + 3];
      equipFlag = cellMarks[cellOffset + 0];

      questStage = cellMarks[cellOffset + 1];
      hitMask = cellMarks[cellOffset + 7];
      dialogIndex = cellMarks[cellOffset + 5];
      dialogLength = cellMarks[cellOffset + 4];

      // For example, base x 100 and offset -8 give spriteX 92.
      spriteX = frameWidths[currentItemCode] + spriteOffsetX[currentItemCode];
      spriteY = frameHeights[currentItemCode] + spriteOffsetY[currentItemCode];


      // An entity with flag bit 1 is skipped entirely, including the write-back at the end.
      if ((collisionType & (1 << 1)) == 0) {
        if (itemTypes[currentItemCode] == 65536 || itemTypes[currentItemCode] == 65540 || itemTypes[currentItemCode] == 65544 || itemTypes[currentItemCode] == 65556 || itemTypes[currentItemCode] == 65558 || itemTypes[currentItemCode] == 65561 || itemTypes[currentItemCode] == 65563 || itemTypes[currentItemCode] == 65562 || itemTypes[currentItemCode] == 327702)
        {

          if (itemTypes[currentItemCode] != 65556) {
            // 20 frames of dialogIndex counting, then equipFlag steps 1, 2, 3 on the next three
            // frames, then both reset, giving a 24-frame cycle; 65556 holds still.
            if (dialogIndex < 20) { dialogIndex++; } else if (equipFlag < 3) {
              equipFlag++;
            } else {
              dialogIndex = equipFlag = 0;
            }
          }

          // A revealed item, still carrying its nonzero questStage, rises 4 px a frame; from
          // offset 0 it passes -20 on the sixth frame (-24) and gets flag bit 0.
          if (questStage != 0 && hitMask == 0) {
            spriteOffsetY[currentItemCode] -= 4;
            if (spriteOffsetY[currentItemCode] < -20) {
              collisionType |= (1);
            }
          }
        }
        if (
                itemTypes[currentItemCode] == 65548
                        || itemTypes[currentItemCode] == 65549
                        || itemTypes[currentItemCode] == 65550)
        {

          // A pending hit opens the container only when hitMask is 0; the bit numbered by
          // dialogLength records it in the cellData word for its type.
          if ((collisionType & (1 << 4)) != 0 && hitMask == 0) {
            if (itemTypes[currentItemCode] == 65548) {
              cellData[rowBase + 4] |= (1 << dialogLength);
            }
            if (itemTypes[currentItemCode] == 65549) {
              cellData[rowBase + 5] |= (1 << dialogLength);
            }
            if (itemTypes[currentItemCode] == 65550) {
              cellData[rowBase + 7] |= (1 << dialogLength);
            }

            if (questStage >= 1 && questStage <= 4) {

              // Stages 1 to 4 map to codes 65536, 65540, 65544 and 65548, four apart.
              itemTypes[currentItemCode] = 65536 + ((questStage - 1) << 2);
              collisionType |= (1 << 6);
              gemProgress[questStage - 1]++;
              // Each opened container adds 1, so the 25th one wraps the counter and raises
              // frameCounts.
              if (gemProgress[questStage - 1] >= 25) {
                gemProgress[questStage - 1] -= 25;
                if (frameCounts[questStage - 1] < 3) {
                    frameCounts[questStage - 1]++;
                }
              }

            } else if (questStage == 5)
            {
              itemTypes[currentItemCode] = 65556;
              collisionType |= (1 << 6);
              hitMask = 0;
              // The type becomes 65556, which the pickup animation above leaves still.
              coinCount++;

            } else if (questStage == 6) {
              itemTypes[currentItemCode] = 65558;
              collisionType |= (1 << 6);
              if (ammo4 < 4) {
                  ammo4++;
              }

              cellMarks[cellOffset + 3] |= 1;
              // The collectedFlags bit is chosen by record byte 5.
              collectedFlags |= (1 << cellMarks[cellOffset + 5]);
              hitMask = 0;

            } else if (questStage >= 7 && questStage < 10) {
              itemTypes[currentItemCode] = 65561 + (questStage - 7);
              // These add 5, so five make a wrap; for example 23 + 5 = 28 wraps to 3 and raises
              // frameCounts.
              gemProgress[questStage - 7] += 5;
              collisionType |= (1 << 6);
              if (gemProgress[questStage - 7] >= 25) {
                gemProgress[questStage - 7] -= 25;
                if (frameCounts[questStage - 7] < 3) {
                    frameCounts[questStage - 7]++;
                }
              }
            } else if (questStage == 10)
            {
              itemTypes[currentItemCode] = 327702;
              collisionType |= (1 << 6);

              if (lives2 < 9) {
                  lives2++;
              }

              cellMarks[cellOffset + 3] |= 1;
              hitMask = 0;

            } else {
              // Any other questStage sets bit 0 and drops the pending hit.
              collisionType |= (1 << 0);
              collisionType &= ~(1 << 4);
            }


          }
          if ((collisionType & (1 << 4)) != 0 && hitMask != 0) {
            // A hit that arrives while hitMask is nonzero is dropped.
            collisionType &= ~(1 << 4);
          }


        }

        if (itemTypes[currentItemCode] == 65559) {
          // Toggles equipFlag between 0 and 1 every frame.
          if (equipFlag == 0) { equipFlag++; } else {
            equipFlag = 0;
          }
        }

        if (itemTypes[currentItemCode] == 65564) {
            // The offset cycles 0, 1, 2, 3, 4, 0 over five frames.
            spriteOffsetX[currentItemCode]++;
            if (spriteOffsetX[currentItemCode] > 4) {
                spriteOffsetX[currentItemCode] = 0;
            }
        }

        // Patroller family: the 131072 codes and the 196608 codes keep to their own pair as they
        // turn.
        if (itemTypes[currentItemCode] == 131072 + 1 || itemTypes[currentItemCode] == 131072 + 3
                || itemTypes[currentItemCode] == 196608 + 3 || itemTypes[currentItemCode] == 196608 + 5) {

          // find this entity's patrol range; its bounds are at offsets 2 and 4
          for (drawIndex = firstIndex; drawIndex < pathCount; drawIndex++) {
            if (currentItemCode == frameIds[drawIndex * 5 + 0])
              break;
          }

          // With no matching entry the entity uses entry 0's bounds; entries before firstIndex are
          // never searched.
          if (drawIndex == pathCount) {
            drawIndex = 0;
          }
            if ((collisionType & (1 << 4)) != 0)
                  {
                      if (questStage > 0)
                          {
                              // Knockback lasts three frames, with dialogIndex counting 1 to 3;
                              // each frame moves 4 px away from the player, so 12 px in all, and
                              // on the fourth frame the count resets and the pending hit clears.
                              equipFlag ^= 1;
                              dialogIndex++;
                              if (dialogIndex < 4) {
                                  if (playerPos[0] - spriteX > 0)
                                  {
                                      spriteOffsetX[currentItemCode] -= 4;

                                      // Steps back 4 px at a time until x - 7 is inside the bound;
                                      // with left bound 100 and x - 7 at 96, one step gives 100
                                      // and stops.
                                      while (frameWidths[currentItemCode] + spriteOffsetX[currentItemCode] - 7 < frameIds[drawIndex * 5 + 2])
                                          spriteOffsetX[currentItemCode] += 4;
                                  } else
                                  {
                                      spriteOffsetX[currentItemCode] += 4;

                                      while (frameWidths[currentItemCode] + spriteOffsetX[currentItemCode] - 7 > frameIds[drawIndex * 5 + 4])
                                          spriteOffsetX[currentItemCode] -= 4;
                                  }
                              } else {
                                  dialogIndex = 0;
                                  collisionType &= ~(1 << 4);

                              }
                          }
                      else
                          {
                              // With questStage 0 a hit pushes the base x back 11 px once, through
                              // damageSprite.
                              damageSprite(11, 0);
                          }
                  } else
                  {

                      equipFlag ^= 1;


                      // States: 0 waits a frame, 1 walks left 2 px a frame, 2 waits a frame, 3
                      // walks right, and then the cycle repeats.
                      if (hitMask == 0)
                          {
                              hitMask++;
                          } else if (hitMask == 1)
                          {
                              if (itemTypes[currentItemCode] != 196608 + 5 && itemTypes[currentItemCode] != 196608 + 3)
                                  itemTypes[currentItemCode] = 131072 + 1;
                              else
                                  itemTypes[currentItemCode] = 196608 + 3;

                              // The test uses spriteX from before this frame's step, so with left
                              // bound 100 the entity goes 101 to 99, then turns on the next frame.
                              if (spriteX < frameIds[drawIndex * 5 + 2])
                                  hitMask = 2;
                              else
                                  spriteOffsetX[currentItemCode] -= 2;
                          } else if (hitMask == 2)
                          {
                              hitMask++;
                          } else if (hitMask == 3)
                          {
                              if (itemTypes[currentItemCode] != 196608 + 5 && itemTypes[currentItemCode] != 196608 + 3)
                                  itemTypes[currentItemCode] = 131072 + 3;
                              else
                                  itemTypes[currentItemCode] = 196608 + 5;

                              if (spriteX > frameIds[drawIndex * 5 + 4])
                                  hitMask = 0;
                              else
                                  spriteOffsetX[currentItemCode] += 2;
                          }

                  }
        }

        // Timed hazard: hitMask counts frames and equipFlag opens from 0 to 3 and closes again.
        if (itemTypes[currentItemCode] == 196608 + 7) {
            if ((collisionType & (1 << 4)) != 0) {
                if (equipFlag > 0)
                {
                    // A hit while open subtracts 15; a result under 30 jumps to -60, so from 40 it
                    // drops to 25, then -60, and needs 90 frames to reach 30 again; equipFlag
                    // falls by one but not below 1.
                    hitMask -= 16 - 1;
                    if (hitMask < 30)
                        hitMask = -60;

                    if (equipFlag - 1 > 0)
                        equipFlag--;
                }
                collisionType &= ~(1 << 4);
            } else
            {

                // Under 30 it stays shut, from 30 to 59 equipFlag climbs to 3, and from 60 it
                // closes one step a frame; once shut, hitMask resets to 0 and becomes 1 this
                // frame.
                if (hitMask < 30)
                {

                    equipFlag = 0;
                }

                else if (hitMask >= 30 && hitMask < 60)
                {
                    if (equipFlag < 3)
                        equipFlag++;

                } else
                {
                    if (equipFlag > 0)
                        equipFlag--;
                    else
                        hitMask = 0;
                }

                hitMask++;
            }

        }


        // Second patroller family: the same state machine, plus a cell check on knockback and a 1
        // px wobble.
        if (itemTypes[currentItemCode] == 131072 + 5 || itemTypes[currentItemCode] == 131072 + 7)
        {

          for (drawIndex = firstIndex; drawIndex < pathCount; drawIndex++) {
            if (currentItemCode == frameIds[drawIndex * 5 + 0])
              break;
          }

          if (drawIndex == pathCount) {
            drawIndex = 0;
          }

            if ((collisionType & (1 << 4)) != 0)
                {
                    if (questStage > 0)
                        {
                            equipFlag ^= 1;
                            dialogIndex++;
                            if (dialogIndex < 4) {
                                if (playerPos[0] - spriteX > 0)
                                {
                                    // Knockback here is 8 px; a landing spot whose cell reads 8 is
                                    // undone in 8 px steps before the bound clamp runs.
                                    spriteOffsetX[currentItemCode] -= 8;
                                    while (cellAt(frameWidths[currentItemCode] + spriteOffsetX[currentItemCode] - 7, frameHeights[currentItemCode]) == 8)
                                        spriteOffsetX[currentItemCode] += 8;

                                    while (frameWidths[currentItemCode] + spriteOffsetX[currentItemCode] - 7 < frameIds[drawIndex * 5 + 2])
                                        spriteOffsetX[currentItemCode] += 4;
                                } else
                                {
                                    spriteOffsetX[currentItemCode] += 8;
                                    while (cellAt(frameWidths[currentItemCode] + spriteOffsetX[currentItemCode] + 7, frameHeights[currentItemCode]) == 8)
                                        spriteOffsetX[currentItemCode] -= 8;


                                    while (frameWidths[currentItemCode] + spriteOffsetX[currentItemCode] - 7 > frameIds[drawIndex * 5 + 4])
                                        spriteOffsetX[currentItemCode] -= 4;
                                }

                            } else
                            {
                                dialogIndex = 0;
                                collisionType &= ~(1 << 4);

                            }
                        } else
                        {
                            // With questStage 0 a hit pushes the base x back 7 px once.
                            damageSprite(7, 0);
                        }
                } else
                {
                    equipFlag ^= 1;


                    // equipFlag has just toggled, so y alternates -1 and +1 and the net drift is
                    // zero.
                    if ((equipFlag & 1) != 0)
                        spriteOffsetY[currentItemCode]--;
                    else
                        spriteOffsetY[currentItemCode]++;


                    if (hitMask == 0)
                        {

                            hitMask++;
                        } else if (hitMask == 1)
                        {
                            itemTypes[currentItemCode] = 131072 + 5;

                            if (spriteX < frameIds[drawIndex * 5 + 2])
                                hitMask = 2;
                            else
                                spriteOffsetX[currentItemCode] -= 2;
                        } else if (hitMask == 2)
                        {
                            hitMask++;
                        } else if (hitMask == 3)
                        {
                            itemTypes[currentItemCode] = 131072 + 7;

                            if (spriteX > frameIds[drawIndex * 5 + 4])
                                hitMask = 0;
                            else
                                spriteOffsetX[currentItemCode] += 2;
                        }


                }
        }

        // Third patroller family; bobbing uses dialogIndex, so knockback counts in dialogLength.
        if (itemTypes[currentItemCode] == 196608 + 11 || itemTypes[currentItemCode] == 196608 + 12)
        {
            if ((collisionType & (1 << 4)) == 0)
                {


                    for (drawIndex = firstIndex; drawIndex < pathCount; drawIndex++) {
                        if (currentItemCode == frameIds[drawIndex * 5 + 0])
                            break;
                    }

                    if (drawIndex == pathCount) {
                        drawIndex = 0;
                    }


                    // bob up and down over an 8-step cycle
                    if (dialogIndex >= 0 && dialogIndex < 4)
                        spriteOffsetY[currentItemCode]--;
                    else if (dialogIndex < 8)
                        spriteOffsetY[currentItemCode]++;
                    else
                        dialogIndex = -1;

                    if (hitMask == 0)
                        {

                            hitMask++;
                        } else if (hitMask == 1)
                        {
                            itemTypes[currentItemCode] = 196608 + 11;

                            if (spriteX < frameIds[drawIndex * 5 + 2])
                                hitMask = 2;
                            else
                                spriteOffsetX[currentItemCode] -= 2;
                        } else if (hitMask == 2)
                        {
                            hitMask++;

                        } else if (hitMask == 3)
                        {
                            itemTypes[currentItemCode] = 196608 + 12;

                            if (spriteX > frameIds[drawIndex * 5 + 4])
                                hitMask = 0;
                            else
                                spriteOffsetX[currentItemCode] += 2;
                        }

                    dialogIndex++;

                } else
                {
                    if (questStage > 0)
                        {
                            // Three knockback frames of 8 px, checked only against cells reading 8
                            // and not clamped to the path bounds.
                            dialogLength++;
                            if (dialogLength < 4) {
                                if (playerPos[0] - spriteX > 0)
                                {
                                    spriteOffsetX[currentItemCode] -= 8;
                                    // Being pushed left while coded 196619 sets state 3, so the
                                    // next patrol frame walks right; the other direction sets
                                    // state 1.
                                    if (itemTypes[currentItemCode] == 196608 + 11)
                                        hitMask = 3;
                                    while (cellAt(frameWidths[currentItemCode] + spriteOffsetX[currentItemCode] - 8, frameHeights[currentItemCode]) == 8)
                                        spriteOffsetX[currentItemCode] += 8;
                                } else
                                {
                                    spriteOffsetX[currentItemCode] += 8;

                                    if (itemTypes[currentItemCode] == 196608 + 12)
                                        hitMask = 1;
                                    while (cellAt(frameWidths[currentItemCode] + spriteOffsetX[currentItemCode] + 8, frameHeights[currentItemCode]) == 8)
                                        spriteOffsetX[currentItemCode] -= 8;

                                }
                            } else {
                                dialogLength = 0;
                                collisionType &= ~(1 << 4);

                            }
                        } else
                        {
                            damageSprite(8, 0);
                        }
                }
        }

          // Staged entity: patrols and bobs until hit, then either takes knockback or, with
          // questStage 0, walks stage by stage toward checkpoint entities and fires between
          // stages.
          if (itemTypes[currentItemCode] == 262144)
          {


            for (drawIndex = firstIndex; drawIndex < pathCount; drawIndex++) {
              if (currentItemCode == frameIds[drawIndex * 5 + 0])
                break;
            }

            if (drawIndex == pathCount) {
              drawIndex = 0;
            }

              if ((collisionType & (1 << 4)) != 0)
              {

                  if (questStage > 0)
                  {


                      dialogLength++;
                      // Three 8 px knockback frames hold pose 3, clamped with a 13 px margin, and
                      // then the pose and the pending hit clear.
                      if (dialogLength < 4)
                      {
                          equipFlag = 3;
                          if (playerPos[0] - spriteX > 0)
                          {
                              spriteOffsetX[currentItemCode] -= 8;
                              while (frameWidths[currentItemCode] + spriteOffsetX[currentItemCode] - 13 < frameIds[drawIndex * 5 + 2])
                                  spriteOffsetX[currentItemCode] += 4;
                          } else
                          {
                              spriteOffsetX[currentItemCode] += 8;
                              while (frameWidths[currentItemCode] + spriteOffsetX[currentItemCode] - 13 > frameIds[drawIndex * 5 + 4])
                                  spriteOffsetX[currentItemCode] -= 4;
                          }
                      } else {
                          dialogLength = 0;
                          collisionType &= ~(1 << 4);
                          equipFlag = 0;
                      }
                  } else
                  {


                      // For stages 0 to 2, the first four frames after the hit hold pose 3, and
                      // then the walk below starts toggling frames.
                      if (chunkType < 3)
                      {
                          if (dialogLength < 4)
                          {
                              equipFlag = 3;
                              dialogLength++;
                              if (dialogLength == 4)
                                  equipFlag = 0;
                          }
                      } else
                          dialogLength++;
                      {
                          if ((collisionType & (1 << 5)) == 0)
                          {
                              if (chunkType < 3)
                              {
                                  // Walks right 2 px a frame while the checkpoint's base x is
                                  // still ahead of spriteX - 13, keeping labelX and labelY on the
                                  // entity.
                                  if (frameWidths[checkpointA[chunkType]] - (spriteX - 13) > 0)
                                  {
                                      if (dialogLength == 4)
                                      equipFlag ^= 1;
                                      spriteOffsetX[currentItemCode] += 2;

                                      statusFlags &= ~(1 << 5);
                                      labelX = spriteX;
                                      labelY = spriteY;
                                  } else
                                  {
                                      labelX = spriteX;
                                      labelY = spriteY;
                                      // At the checkpoint equipFlag is raised to at least 2 and
                                      // then counts up by one a frame; starting from 3 it reaches
                                      // 6 in three frames.
                                      if (equipFlag > 2)
                                          ;
                                      else
                                          equipFlag = 2;
                                      equipFlag++;


                                      if (equipFlag == 6)
                                      {
                                          // Stage end: this entity gets bit 0, frameData returns
                                          // to its narrow values, chunkType advances, and the next
                                          // checkpoint entity and the alphaCache entity get bit 0
                                          // cleared.
                                          collisionType |= (1 << 0);

                                          frameData[(13 << 2) + 0] = -13;
                                          frameData[(13 << 2) + 2] = 13 + 13;

                                          chunkType++;

                                          if (chunkType < 4)
                                              cellMarks[(checkpointA[chunkType] << 3) + 3] &= ~1;
                                          cellMarks[(alphaCache[chunkType] << 3) + 3] &= ~1;
                                          statusFlags |= (1 << 5);
                                      }
                                  }
                              } else
                              {
                                  // From stage 3 on, the entity walks right 2 px a frame and
                                  // flickers equipFlag between 10 and 0 on frameState bit 0.
                                  spriteOffsetX[currentItemCode] += 2;

                                  statusFlags &= ~(1 << 5);
                                  labelX = spriteX;
                                  labelY = spriteY;

                                  if (dialogLength < 20)
                                  {
                                      if ((frameState & 1) != 0)

                                          equipFlag = 10;

                                      else
                                          equipFlag = 0;
                                  } else {
                                      // After 20 frames of the final walk the entity gets bit 0
                                      // and scene 25 is set.
                                      dialogLength = 0;
                                      collisionType |= (1);

                                      charCount = 1;

                                      bossPhase2 = 1;
                                      hitTimer = 10;
                                      nextSceneId = 25;
                                      idleTicks2 = 25;
                                  }
                              }
                          }

                      }

                  }
              } else
              {
                  // The same 9-frame bob as the patrollers.
                  if (dialogIndex >= 0 && dialogIndex < 4)
                      spriteOffsetY[currentItemCode]--;
                  else if (dialogIndex < 8)
                      spriteOffsetY[currentItemCode]++;
                  else
                      dialogIndex = -1;

                  // Patrol runs at 1 px a frame and pauses while chunkFlag counts down a firing
                  // pose.
                  if (chunkFlag == 0)
                  {
                      equipFlag ^= 1;

                      if (hitMask == 0)
                      {

                          hitMask++;
                      } else if (hitMask == 1)
                      {
                          itemTypes[currentItemCode] = 0x00040000;

                          if (spriteX < frameIds[drawIndex * 5 + 2])
                              hitMask = 2;
                          else
                              spriteOffsetX[currentItemCode]--;
                      } else if (hitMask == 2)
                      {
                          hitMask++;
                      } else if (hitMask == 3)
                      {

                          itemTypes[currentItemCode] = 0x00040000;

                          if (spriteX > frameIds[drawIndex * 5 + 4])
                              hitMask = 0;
                          else
                              spriteOffsetX[currentItemCode]++;
                      }
                  }
                  // From stage 1 on, a charge starts whenever the previous one has ended and no
                  // pose is running.
                  if (chunkType == 1 || chunkType == 2 || chunkType == 3)
                  {
                      if (chunkFlag == 0)
                          if (chargeActive == 0)
                          {


                              equipFlag = 2;
                              chargeActive = 1;
                              // Stage 2 holds the pose 10 frames with a 40-frame timer, stage 3
                              // holds 5 with 30, and stage 1 holds 5 with 20.
                              if (chunkType == 2)
                              {
                                  chargeTimer = 40;
                                  chunkFlag = 10;
                              } else if (chunkType == 3)
                              {
                                  chargeTimer = 30;
                                  chunkFlag = 5;
                              } else
                              {
                                  chargeTimer = 20;
                                  chunkFlag = 5;
                              }


                              // While the pose lasts these two frameData entries take the wide
                              // values; they return to -13 and 26 when chunkFlag reaches zero or a
                              // stage ends.
                              frameData[(13 << 2) + 0] = -43;
                              frameData[(13 << 2) + 2] = 28 + 28;

                              if (chunkType == 2) {
                                  // Takes the first free slot of four; if all are busy no shot
                                  // spawns.
                                  for (drawIndex = 0; drawIndex < 4; drawIndex++) {
                                      if (bulletX2[drawIndex] == -1) {

                                          bulletX2[drawIndex] = (short) (frameWidths[currentItemCode] + spriteOffsetX[currentItemCode] - 13 - 10);
                                          // The shot starts 23 px left of the entity, 17 px below
                                          // its base y.
                                          bulletRow = (short) (frameHeights[currentItemCode] + 17);
                                          bulletTravel[drawIndex] = 0;
                                          break;
                                      }
                                  }


                              }

                              if (chunkType == 3) {
                                  for (drawIndex = 0; drawIndex < 4; drawIndex++) {
                                      if (bulletX2[drawIndex] == -1) {


                                          // scan downwards below the player for the first non-empty cell
                                          byte found = 0;
                                          int oy;
                                          // The loop adds 8 after the test, so oy ends one cell
                                          // past the hit; a hit at 120 leaves oy at 128 and the
                                          // row at 128 - 8 - 2 - 10 = 108.
                                          for (oy = playerPos[1] + airTime2 + baseY; found == 0; oy += 8)
                                          {
                                              found = cellAt(playerPos[0], oy);
                                          }

                                          bulletX2[drawIndex] = (short) (frameWidths[currentItemCode] + spriteOffsetX[currentItemCode] - 13 - 10);
                                          bulletRow = (short) oy - 8 - 2;
                                          bulletRow -= 10;
                                          bulletTravel[drawIndex] = 0;

                                          break;
                                      }
                                  }

                              }
                          }

                      // For stage 2 the start frame already counts down to 9 and 39, the timer
                      // reaches 0 on frame 40, frame 41 ends the charge, and frame 42 starts the
                      // next, so one shot goes out every 41 frames.
                      if (chargeActive == 1) {


                          if (chunkFlag > 0)
                          {

                              chunkFlag--;

                              if (chunkFlag == 0)
                              {
                                  equipFlag = 0;

                                  frameData[(13 << 2) + 0] = -13;
                                  frameData[(13 << 2) + 2] = 13 + 13;
                              }
                          }
                          else
                              equipFlag = 0;
                          if (chargeTimer > 0)
                              chargeTimer--;
                          else
                              chargeActive = 0;
                      }

                  }
                  dialogIndex++;
              }
          }


        // The changed fields go back into the record so they carry over to the next frame,
        // including changes damageSprite made.
        cellMarks[cellOffset + 3] = collisionType;

        cellMarks[cellOffset + 0] = equipFlag;

        cellMarks[cellOffset + 1] = questStage;
        cellMarks[cellOffset + 7] = hitMask;
        cellMarks[cellOffset + 5] = dialogIndex;
        cellMarks[cellOffset + 4] = dialogLength;

      }
    }



  }

  // pushes the current entity back once; bit 0x20 blocks further pushes until cleared
  public void damageSprite(int width, int height)
  {

    if ((collisionType & (1 << 5)) == 0)
    {
      // Reads activeIndices[loopIndex], so it acts on the entity the loop in updateGame is
      // stepping; a base x of 100 hit with width 11 becomes 89.
      frameWidths[activeIndices[loopIndex]] -= width;
      frameHeights[activeIndices[loopIndex]] -= height;
      // Bit 0 is set here; bit 5 keeps the push from repeating until something clears it.
      collisionType |= (1);
      collisionType |= (1 << 5);
      equipFlag = 0;
    }

  }

  /**
   * Checks point (x, y) against every live record; several records can be used up in one call
   * unless the early return fires.
   */
  public void handleHit(int x, int y)
  {


    for (loopIndex = 0; loopIndex < entityCount; loopIndex += 1)
    {
      cellOffset = (loopIndex * 8);
      // Bytes 0 and 1 form x, low byte first with the high byte shifted by 8, and bytes 2 and 3
      // form y the same way.
      spriteX = toUnsigned(collisionData[cellOffset + 0]);
      spriteX += toUnsigned(collisionData[cellOffset + 1]) << 8;

      spriteY = toUnsigned(collisionData[cellOffset + 2]);
      spriteY += toUnsigned(collisionData[cellOffset + 3]) << 8;


      // A record whose byte 7 is -1 is already used up and is skipped.
      if (collisionData[cellOffset + 7] != -1) {
        if (isNearView(spriteX) != 0)
        {
          // x must lie strictly between the record's left edge and left edge plus width; both
          // edges miss.
          if (x > spriteX && x < spriteX + collisionData[cellOffset + 4]) {
            // First test: gameState 1, difficulty under 8, and bossPhase and bossState both 0.
            if (gameState == 1 && difficulty < 8 &&
                    bossPhase == 0 && bossState == 0)
            {
              if (collisionData[cellOffset + 6] == MODE_ATTACK) {
                attackTimer = collisionData[cellOffset + 7];
                // Direction 0 accepts up to four hits, counting each; direction 1 accepts one when
                // ammo3 is 1, or when ammo3 is 0 and exactly four hits were counted.
                if (direction == 0 && hitCount < 4 ||
                        ammo3 == 0 && direction == 1 && hitCount == 4 ||
                        ammo3 == 1 && direction == 1) {
                  if (direction == 0) {
                      hitCount++;
                  }

                  // A record whose value is 4, hit in direction 1, is used up without advancing
                  // difficulty, and the return ends the scan.
                  if (direction == 1 && collisionData[cellOffset + 7] == 4) {
                    collisionData[cellOffset + 7] = -1;
                    return;
                  }
                    // Otherwise difficulty advances, the record is used up, and scene 28 is set.
                    difficulty++;
                    collisionData[cellOffset + 7] = -1;
                    idleTicks2 = 28;
                    nextSceneId = 28;
                }

              }
            } else
            {
              // Reached whenever the first test fails; also needs gameState 2, difficulty 8 to 10,
              // and y strictly inside the record's height.
              if (gameState == 2 && difficulty >= 8 && difficulty < 11 &&
                      y > spriteY && y < spriteY + collisionData[cellOffset + 5])
              {
                if (collisionData[cellOffset + 6] == MODE_ATTACK) {
                  attackTimer = collisionData[cellOffset + 7];
                  collisionData[cellOffset + 7] = -1;
                    // A record with value 7 advances difficulty, but sets scene 28 only when
                    // coinCount is 0.
                    if (attackTimer == 7)
                    {
                        if (coinCount == 0)
                        {
                            difficulty++;
                            idleTicks2 = 28;
                            nextSceneId = 28;
                        } else
                            difficulty++;
                    }
                    else
                    {
                        difficulty++;
                        idleTicks2 = 28;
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
}
