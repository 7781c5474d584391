/*
 * Holds the state of a side-scrolling platform game as public fields on a GameCanvas, and steps
 * the player one tick at a time. updatePlayer applies the hurt and recovery timers, gravity and
 * map-cell probes, then sets groundState and stops the fall on landing. handleObject reads the
 * cell code in one slot of the shared contacts array and applies the matching pickup, key, sign,
 * grab, release or damage effect. Both methods change playerFlags, health, lives and the
 * state/pendingState pair, which are always set together.
 */
package game;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable
{
	public StringBuffer message = null;
	public int mode;
	public int phase;
	public Random random;
	public int mapWidth;
	public int mapHeight;
	public int[] lookupTable;
	public byte maxHealth;
	public byte gravity;
	public byte maxFallSpeed;
	/**
	 * Starts at -1 and rises once per falling tick, so the falling flag 0x10 is set on the fourth
	 * tick in the air.
	 */
	public byte airTicks = -1;
	public byte jumpStep = 0;
	public byte hitFlag;
	public int objectType;
	public byte animation;
	public byte groundState;
	public int speedY;
	public int landingY;
	public int hitY;
	public byte floorCell;
	public byte itemsLeft;
	public byte holding;
	public byte keyType;
	public byte keyCount;
	public byte animFrame;
	public byte gameOver;
	public byte exitState;
	public byte lives;
	public byte health;
	public byte airFrames;
	public byte stage;
	public byte hurtTimer;
	public byte collectedMask;
	public byte tokenCount;
	public byte signTimer;
	public byte levelSlot;
	public byte unlockedLevels;
	public byte levelComplete;
	public byte[] powerLevels;
	public byte[] powerPoints;
	public short playerFlags;
	public int currentObject;
	public int contactY;
	public int objectOffset;
	public int previousY;
	public int heldFlagOffset;
	/**
	 * Eight bytes per object, located by slot << 3: byte 3 bit 0 marks it used up, byte 4 picks a
	 * progressFlags bit, and byte 7 is the carried flag.
	 */
	public byte[] objectData;
	public byte[] objectSlots;
	/**
	 * Cell codes: index 0 is the floor probe, 1 and 2 are side probes, and 3 and 4 are reset to 0
	 * at the start of each airborne or ground step.
	 */
	public byte[] contacts;
	public short[] objectStates;
	/**
	 * Indexed from levelSlot, using offsets 0 to 2 and 6 to 7 below.
	 */
	public short[] progressFlags;
	public int[] objectTypes;
	public int[] playerPos;
	public byte worldId = 2;
	public int pendingState = 1;
	public int state = 1;

	// Reacts to the player touching an object, depending on the contact cell type.
	public void handleObject(int objectIndex, int contactSlot)
	{
		// The type comes from currentObject's slot, but the byte record comes from objectIndex;
		// slot 3 gives objectOffset 24.
		objectType = objectTypes[objectSlots[currentObject]];
		objectOffset = objectSlots[objectIndex] << 3;
		// Cell 14 is a collectable; after any of the effects below the slot is set back to 0.
		if (contacts[contactSlot] == 14)
		{
			if (objectType == 65536 || objectType == 65540 || objectType == 65544 || objectType == 65558 || objectType == 65556 || objectType == 65561 || objectType == 65563
					|| objectType == 65562)
			{
				byte kind = objectData[objectOffset + 1];
				// Power pickups count only while byte 7 of the record is 1.
				if (kind >= 1 && kind <= 4 && objectData[objectOffset + 7] == 1)
				{
					objectData[objectOffset + 5] = 0;
					objectData[objectOffset + 3] |= 1;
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
						progressFlags[levelSlot + 2] |= 1 << objectData[objectOffset + 4];
					}
					if (objectType == 65540)
					{
						progressFlags[levelSlot + 1] |= 1 << objectData[objectOffset + 4];
					}
					if (objectType == 65544)
					{
						progressFlags[levelSlot + 0] |= 1 << objectData[objectOffset + 4];
					}
				}
				else if (kind == 5 && objectData[objectOffset + 7] == 1)
				{
					objectData[objectOffset + 5] = 0;
					objectData[objectOffset + 3] |= 1;
					tokenCount++;
					progressFlags[levelSlot + 7] |= 1 << objectData[objectOffset + 4];
				}
				else if (kind == 6 && objectData[objectOffset + 7] == 1)
				{
					if (maxHealth < 4)
					{
						maxHealth++;
					}
					objectData[objectOffset + 3] |= 1;
					// Here byte 5 gives the bit index and is not cleared.
					collectedMask |= 1 << objectData[objectOffset + 5];
				}
				else if (kind >= 7 && kind <= 10 && objectData[objectOffset + 7] == 1)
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
					keyType = 2;
				}
				else
				{
					keyType = 1;
				}
				objectData[objectOffset + 5] = 0;
				objectData[objectOffset + 3] |= 1;
				keyCount++;
			}
			if (objectType == 196609)
			{
				objectData[objectOffset + 5] = 0;
				objectData[objectOffset + 3] |= 1;
				itemsLeft--;
				// The last item ends the level: state 28 and one more unlocked level, up to 7.
				if (itemsLeft == 0)
				{
					exitState = 18;
					state = 28;
					pendingState = 28;
					if (unlockedLevels < 7)
					{
						unlockedLevels++;
					}
					levelComplete = 1;
				}
				progressFlags[levelSlot + 6] |= 1 << objectData[objectOffset + 4];
			}
			if (objectType == 65559)
			{
				// A heart is used up only when it heals, so at full health it stays in place.
				if (health < maxHealth)
				{
					health++;
					objectData[objectOffset + 3] |= 1;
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
			signTimer = 10;
			// Sign cell: state 25 if the level is done or items remain, state 23 if all items are
			// taken and it is not yet marked complete.
			if (levelComplete == 1 || itemsLeft > 0)
			{
				state = 25;
				pendingState = 25;
			}
			if (levelComplete == 0 && itemsLeft == 0)
			{
				state = 23;
				pendingState = 23;
			}
		}
		else if (contacts[contactSlot] == 19)
		{
			tokenCount--;
			objectData[objectOffset + 3] |= 1;
			contacts[contactSlot] = 0;
			progressFlags[levelSlot + 6] |= 1 << objectData[objectOffset + 4];
		}
		else if (contacts[contactSlot] == 18)
		{
			// Grabbing marks the object carried and remembers where its flag is, then turns the
			// slot into a solid cell (1).
			objectData[objectOffset + 7] = 1;
			heldFlagOffset = objectOffset + 7;
			holding = 1;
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
					objectData[objectOffset + 7] = 0;
					holding = 0;
				}
				if (objectType == 196608 && objectData[objectOffset + 7] == 1)
				{
					objectStates[objectSlots[currentObject]] = 0;
					objectData[objectOffset + 7] = 0;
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
				animation = 8;
			}
			else
			{
				animation = 7;
			}
			// With hitFlag set, the harmful cell stays solid (1) instead of being cleared.
			if (hitFlag == 0)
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
		if (animation != -1)
		{
			// Hurt phase lasts 5 ticks, pushing x back 6 per tick in world 7, then hands over to
			// the 10-tick recovery flag 0x80.
			if ((playerFlags & 0x40) != 0)
			{
				if (hurtTimer < 5)
				{
					hurtTimer++;
					if (worldId == 7 && hitFlag == 0)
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
					if (hitFlag == 1)
					{
						hitFlag = 0;
					}
					// Game over when lives is below 0, or when it is 0 and health is negative.
					if (lives == 0 && health < 0 || lives < 0)
					{
						gameOver = 1;
						state = 26;
						pendingState = 26;
					}
					if ((playerFlags & 1) != 0)
					{
						hurtRecoverAirborne();
					}
					else
					{
						hurtRecoverGrounded();
					}
				}
			}
			// Runs in the same call as the handover, so recovery counts from 1.
			if ((playerFlags & 0x80) != 0)
			{
				if (worldId == 7)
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
				checkWalls();
				// Map probes run only with a 7-pixel margin: for mapWidth 176, x must be 8 to 165.
				if (playerPos[0] - 3 - 4 > 0 && playerPos[0] + 3 + 4 < mapWidth - 3)
				{
					contacts[0] = getCell(playerPos[0], playerPos[1] + speedY + gravity);
					// && binds tighter, so cell 1 always snaps y to hitY, but cell 8 only while
					// falling.
					if (contacts[0] == 1 || contacts[0] == 8 && speedY > 0)
					{
						playerPos[1] = hitY;
					}
					if (contacts[0] == 8)
					{
						speedY = 1;
					}
					previousY = playerPos[1];
					landingY = hitY;
					if (playerPos[1] - previousY > 4)
					{
						playerPos[1] = previousY + 4;
					}
					checkSideCells();
				}
				else
				{
					contacts[0] = getCell(playerPos[0], playerPos[1] + speedY);
					checkSideCells();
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
					contacts[0] = getCell(playerPos[0], playerPos[1] + speedY);
					if (contacts[0] == 1 || contacts[0] == 8 || (playerFlags & 0x800) != 0)
					{
						playerPos[1] = hitY;
					}
					contactY = hitY;
					// On a hit, probes one pixel higher and keeps the first result if that probe
					// is empty.
					byte firstCell = contacts[0];
					if (firstCell != 0)
					{
						contacts[0] = getCell(playerPos[0], playerPos[1] + speedY - 1);
					}
					if (contacts[0] == 0)
					{
						contacts[0] = firstCell;
					}
					groundState = 2;
					checkSideCells();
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
							animation = 8;
						}
						else
						{
							animation = 7;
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
					checkWalls();
				}
				else
				{
					contacts[0] = getCell(playerPos[0], playerPos[1] + speedY);
					checkSideCells();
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
						airTicks++;
						if (airTicks > 2)
						{
							playerFlags |= 0x10;
						}
						if ((playerFlags & 0x400) == 0 && (playerFlags & 0x10) != 0)
						{
							if ((playerFlags & 8) != 0)
							{
								animation = 2;
							}
							else
							{
								animation = 3;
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
		updatePlayerArea(playerPos[0], playerPos[1] - 15);
		floorCell = contacts[0];
		// groundState is 0 in the air, 1 on the first tick of contact and 2 afterwards.
		if (floorCell != 1 && floorCell != 2 && floorCell != 8 && contacts[3] != 1 && contacts[4] != 1)
		{
			groundState = 0;
		}
		else
		{
			if (groundState == 0)
			{
				groundState = 1;
			}
			else
			{
				groundState = 2;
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
}
