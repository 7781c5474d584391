/*
 * Runs one frame of a 128x128 MIDP game canvas from a single method, covering a three-stage
 * startup loader, a numbered menu scene machine and the in-game loop. Until `flags` holds all
 * three stage bits, each frame advances one loading stage and draws a progress bar. After that,
 * `idleTicks2` names the current scene: 0 is gameplay and every other value is a menu or text
 * screen. A scene moves on by setting `nextSceneId`; a short leave phase then copies that into
 * `idleTicks2`, stores the old scene in `killCount` and restarts the per-scene frame counter
 * `comboCount`. Gameplay first loads level resources in frame-sized steps tracked by
 * `loadProgress`, then updates and draws the world every frame.
 */
package game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

// 게임의 화면, 입력, 상태를 담당하는 캔버스.
public class GameScreen extends GameCanvas implements Runnable
{
    //다음 프레임까지의 대기 시간
    public long frameDelay;
    public long startTime = 0L;
    // 오른쪽 아래 소프트키 문자열
    public StringBuffer bgPath = null;
    // 왼쪽 아래 소프트키 문자열
    public StringBuffer message = null;
    /**
     * Frame counter, incremented at the start of every `renderFrame`. Code sets it to -1 so the
     * next frame sees 0, or to 0 mid-frame so this frame's softkey bar check at the end passes.
     */
    public int frameCount = 0;
    /**
     * Both Graphics fields point at the object passed to `renderFrame` only while that call runs;
     * they are nulled again at its end, so they cannot be used outside a frame.
     */
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    //프로그래스바 준비 단계
    public int flags = 0;
    //프로그래스바 준비용 변수
    public int phase = 0;

    /**
     * Supplies the first startup loading stage through `getLoadCount` and `loadNext`. The title,
     * gameplay and scene-0 entry code also call its `prepare`, `play` and `stop` methods.
     */
    public GameLoop gameLoop;
    public Thread gameThread;
    public int currentLevel2 = 1;
    public long elapsedTime;
    public int tick = 0;

    /**
     * Shared static font, reassigned in this method before each text measurement or softkey draw.
     * Code must not assume it still holds the font set earlier.
     */
    public static Font bigFont;
    /**
     * Row texts that menu scenes fill on their first frame before calling `navigateItems`. Rows 0
     * to 4 are written here, and each scene writes only the rows it needs.
     */
    public static StringBuffer[] mapPaths;

    public int counter;
    public int[] defaultData;
    public int[] animFrames;
    public int animTick;
    /**
     * Key bits tested once per frame. 0x10 confirms or advances a scene, 0x80 goes back or opens
     * the pause scene, and bits 1 and 2 step the level number in scene 23. It is zeroed when a key
     * ends a scene's intro or leave phase.
     */
    public int keyState;
    /**
     * Switched to `menuSet` while a menu scene is open, and to `gameSet` when play starts or
     * resumes.
     */
    public int[] activeSet;
    /**
     * Used here only to pick `enemyFlag` in the range 0..3 on each scene change.
     */
    public Random random;
    public int timer;
    public byte[] mapData;
    public Image backgroundImage;
    public TiledLayer tileLayer;
    public int[] layerWidths;
    public int[] layerOffsets;
    public int[] spawnValues;
    /**
     * Set from `layerWidths` right after the level layers load: one value per layer, computed from
     * the 128-pixel screen width.
     */
    public int[] layerMinX;
    public Image[] frameImages;
    public byte layerCount;
    public byte playerState;
    public byte attackTimer;
    public byte direction;
    public byte bossState;
    public byte coinCount;
    public byte levelResult;
    public byte cutsceneMode;
    public byte bossMode;
    public byte[] charBuffer;
    public byte[] nameChars;
    public byte startIndex;
    public byte endingVariant;
    public byte gameOver;
    public byte endReason;
    public byte gameMode;
    /**
     * When it equals 10 during an unpaused play frame, the level restarts and the value becomes
     * -1, so the restart runs once.
     */
    public byte restartCountdown;
    /**
     * Upper bound for `levelNumber` in the level select scene; the right arrow is drawn only while
     * the level is below it.
     */
    public byte unlockedLevels;
    public byte levelCleared;
    public byte pauseDrawn;
    public short entityCount;
    /**
     * Bit 0x20 makes an unpaused play frame call `handleEvent` before the world update.
     */
    public short eventFlags;
    public int[] startTable;
    public short endTextIndex;
    /**
     * Text ids for scene 28, indexed by `endTextIndex` - 1, or by 17 when `endReason` is 18.
     * `endTextIndex` must therefore be at least 1 when that scene opens.
     */
    public int[] endTextIds;
    public short[] bgData;
    public byte gameCompleted;
    public EventListener eventListener;
    /**
     * 0 while gameplay frames are still loading level resources, 1 once `loadProgress` has reached
     * 100. It is set back to 0 when the pause confirmation leaves the level.
     */
    public int gameLoaded = 0;
    public int[] menuSet;
    public int[] gameSet;
    /**
     * Picks the level's data files, theme, sprites and start table row while loading. Level select
     * keeps it within 1..`unlockedLevels` and raises 0 to 1.
     */
    public byte levelNumber = 2;
    public byte pausedState;
    public byte resourcesLoaded = 0;
    /**
     * Gameplay loading position from 0 to 100. Steps 0 to 18 are fixed, 19 to 79 are advanced by
     * `loadLevelChunk`, 80 loads the layers and jumps to 100, and 100 marks the level loaded on
     * the following frame.
     */
    public int loadProgress = 0;
    public int layerFlags = 0;
    /**
     * Set when `isSaved` is seen; the next unpaused play frame turns it into a switch to pause
     * scene 26 and clears it, so it fires once.
     */
    public boolean exitRequested = false;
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
    public char[] playerName;
    /**
     * Three characters per save slot; slot s uses positions 3s to 3s+2.
     */
    public char[] slotNames;
    /**
     * Save slot in use, copied into `playerName` and written back by name entry at `slotIndex` *
     * 3.
     */
    public int slotIndex;
    public byte helpPage;
    public byte infoPage;
    public byte storyPage;
    public byte aboutOffset;
    /**
     * Tells scene 27 which pause choice it is confirming: 1 for pause item 1, 2 for pause item 2.
     */
    public byte confirmAction;
    /**
     * 1 when the slot chosen next should go to name entry and a cleared slot instead of the
     * confirm scene.
     */
    public byte newGame;
    /**
     * Cursor value at the last redraw of the paused game picture; a difference from `menuCursor`
     * triggers another `drawGame`.
     */
    public byte lastCursor;
    /**
     * Save slot bytes read with a stride of 186. The byte at 192 + 186 × slot decides whether the
     * slot list shows a name or a fixed text.
     */
    public byte[] saveData;
    /**
     * Time in milliseconds when the current logo image was drawn, used for the 2-second display.
     */
    public long seedValue;
    /**
     * Current scene id. 0 runs gameplay, any other value runs the menu scene with that number.
     */
    public int idleTicks2 = 1;
    /**
     * Trails `idleTicks2` by one frame, so scene ids written directly without the leave phase are
     * still noticed.
     */
    public int prevSceneId = 0;
    /**
     * Scene requested by the current scene. Any difference from `idleTicks2` starts the leave
     * phase, which copies it across.
     */
    public int nextSceneId = 1;
    /**
     * Scene that was left last, set when the leave phase switches scenes. Several scenes choose
     * their next step by it.
     */
    public int killCount;
    /**
     * 1 lets the title scene call `gameLoop.prepare` and `play` on its tenth frame; the title sets
     * it to 0 when `isSaved` was set on entry.
     */
    public int deathCount;
    /**
     * Scene phase: 0 intro, 1 shown, 2 leaving. Entry code of most scenes needs it at 0 together
     * with `comboCount` 0.
     */
    public byte hitFlag = 0;
    /**
     * When 1, the intro phase may end (see the check below); while 0, `hitFlag` stays 0 until a
     * leave phase starts.
     */
    public byte dodgeFlag = 0;
    public byte languageIndex = 0;
    /**
     * Frames since the scene or its leave phase began. It restarts at 0 on each switch and is
     * raised once at the end of every menu frame.
     */
    public int comboCount = 0;
    /**
     * Level number that level select last rendered; a mismatch with `levelNumber` rebuilds its
     * row.
     */
    public int shownLevel = 1;
    /**
     * Menu cursor used by scene choices. It is stored per scene in `enemyDef` when a leave phase
     * starts.
     */
    public int menuCursor = 1;
    public int lastMenuCursor = 1;
    /**
     * Top row of the menu clip when a scene's flags lack 0x800; the clip height shrinks by the
     * same amount.
     */
    public int idleTicks = 0;
    public int accum = 0;
    public int[] boxPos;
    public int[] boxSize;
    public int[] enemyDef;
    public Image[] menuImages;
    public int bgOffset;
    public int bgTarget;
    /**
     * Code table index for confirm scene 21: 4 when it is opened from the main menu, 5 from the
     * slot list.
     */
    public int confirmMenu = 0;
    /**
     * Redrawn on every scene switch from `random`, always in 0..3.
     */
    public int enemyFlag = 2;
    /**
     * Halved on every leave-phase frame and zeroed on entry to the pause scene and on each switch.
     */
    public int bonusMultiplier;
    /**
     * Flag word of the current scene, loaded from `enemyTargets` during the intro. 0x2 draws the
     * moving pattern, 0x80 and 0x100 skip intro and leave waits, 0x200 and 0x800 shape the clip.
     */
    public int enemyTimer = 0;
    /**
     * Per-scene flag words indexed by scene id, copied into `enemyTimer` each intro frame.
     */
    public int[] enemyTargets;
    public int cursorIndex;
    public StringBuffer editBuffer;
    public StringBuffer[][] enemyLabels;
    private GameMidlet midlet;
    /**
     * Raised outside this method. It lasts one frame unless `frameMarker` changes during that
     * frame, and while set it blanks the screen and pushes play into the pause scene.
     */
    public boolean isSaved = false;
    public int frameMarker = 0;

    /**
     * Called once per frame with the canvas Graphics. It does all state changes and drawing in one
     * pass, then nulls its Graphics fields and calls `System.gc`. The menu branch, the gameplay
     * branch and the shared tail all read and write the same scene fields, so the order of the
     * steps inside matters.
     */
    public void renderFrame(Graphics paramGraphics)
    {
        this.frameCount++;

        this.screenGraphics = paramGraphics;
        this.bufferGraphics = paramGraphics;

        // Menu scenes narrow the clip (to 117 rows above the softkey bar, or starting `idleTicks`
        // rows down), so every frame first restores the full screen.
        this.screenGraphics.setClip(0, 0, 128, 128);

        // `flags` gains bit 1, 2 and 4 as the `gameLoop`, slot and last loader stages finish.
        // Until it equals 7, every frame is a loading frame.
        if (this.flags != 7)
        {
            //처음 시작?
            if (this.frameCount == 0)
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
            int total = getSlotCount2() + getSlotCount() + this.gameLoop.getLoadCount();

            // The bar length is the sum of the three stages' step counts, and `phase` moves one
            // step per frame. Each finished stage pins `phase` to its boundary, e.g. with counts
            // 3, 4 and 5 (total 12) the bar reads 3 after stage one, 7 after stage two and 12 at
            // the end.
            if ((this.flags & 1) == 0)
            {
                // `loadNext` advances the first stage by one step per frame and returns true when
                // it is done. `phase` is set one below that stage's end so the increment below
                // lands on the boundary.
                if (this.gameLoop.loadNext())
                {
                    this.phase = this.gameLoop.getLoadCount() - 1;
                    this.flags |= 1;
                }
            }
            else if ((this.flags & 2) == 0)
            {
                // Keeps `phase` no lower than the end of stage one while the slot stage runs.
                if (this.phase < this.gameLoop.getLoadCount())
                {
                    this.phase = this.gameLoop.getLoadCount();
                }

                // Second stage, finished when `advanceSlot` returns true. `phase` is set one below
                // the sum of the first two stage counts.
                if (advanceSlot())
                {
                    this.phase = getSlotCount2() - 1;
                    this.phase += this.gameLoop.getLoadCount();
                    this.flags |= 2;
                }
            }
            else if ((this.flags & 4) == 0)
            {
                // Keeps `phase` no lower than the end of stage two while the third stage runs.
                if (this.phase < this.gameLoop.getLoadCount() + getSlotCount2())
                {
                    this.phase = this.gameLoop.getLoadCount() + getSlotCount2();
                }

                // Finishing the third stage completes `flags`, handled by the check just below in
                // this same frame.
                if (advanceLoad())
                {
                    this.flags |= 4;
                }
            }

            // All stages done. The bar is set one below total so the increment fills it,
            // `frameCount` -1 makes the next frame count 0 (the first scene frame), and the saved
            // delay comes back.
            if (this.flags == 7)
            {
                this.phase = total - 1;
                this.frameCount = -1;
                this.frameDelay = savedDelay;
            }

            this.phase++;

            // The bar takes the bottom 20 rows (y 108..127).
            drawProgressBar(0, 108, 128, 20, this.phase, total, 0, 0, this.screenGraphics);
        }
        else
        {
            // Snapshot for the check at the end of the frame. If `frameMarker` is still the same
            // then, `isSaved` is cleared.
            int frameMark = this.frameMarker;
            // While `isSaved` is set, the screen is blanked, keys are dropped and `exitRequested`
            // is raised for the play loop. `frameCount` 0 also repaints the softkey bar this
            // frame.
            if (this.isSaved)
            {
                this.screenGraphics.setColor(-1);
                this.screenGraphics.fillRect(0, 0, 128, 128);
                resetKeyState();
                this.exitRequested = true;
                this.frameCount = 0;
            }
            //장면이 바뀌었으면 첫 프레임부터 다시
            if (this.prevSceneId != this.idleTicks2)
            {
                // Dropping keys here keeps the key that chose a scene from also acting in it.
                // `frameCount` 0 repaints the softkey bar on this first frame.
                resetKeyState();
                this.prevSceneId = this.idleTicks2;
                this.frameCount = 0;
            }

            // Play frames use a 100 ms delay; menu frames lower it to 40 below.
            this.frameDelay = 100L;
            //메뉴 장면
            if (this.idleTicks2 != 0)
            {
                // Every nonzero scene id is a menu or text scene handled in this branch.
                advanceKeyRing();
                this.frameDelay = 40L;
                //장면의 첫 프레임 초기화
                if (this.frameCount == 0)
                {
                    // First frame of a scene: `setLevel` is called with `languageIndex`, and the
                    // intro starts over with frame count 0 and no intro wait.
                    setLevel(this.languageIndex);
                    this.comboCount = 0;
                    this.dodgeFlag = 0;
                    this.hitFlag = 0;
                }

                // Intro phase. The scene's flag word is reloaded every frame, and only with
                // `dodgeFlag` 1 does the intro end: after more than 10 frames, on any key, or at
                // once when flag 0x80 is set. The ending key is consumed.
                if (this.hitFlag == 0)
                {
                    this.enemyTimer = this.enemyTargets[this.idleTicks2];
                    if (this.dodgeFlag == 1
                            && (this.comboCount > 10 || this.keyState != 0 || (this.enemyTimer & 0x80) != 0))
                    {
                        resetKeyState();
                        this.hitFlag = 1;
                        this.keyState = 0;
                    }
                }
                else if (this.hitFlag == 2
                        && (this.comboCount == 5 || this.keyState != 0 || (this.enemyTimer & 0x100) != 0))
                {
                    // During the leave phase a key or flag 0x100 sets `comboCount` to 5, which
                    // completes the switch further down in this same frame. Otherwise the switch
                    // waits until the counter reaches 5 by itself, on the sixth frame of the
                    // phase.
                    this.comboCount = 5;
                    this.keyState = 0;
                }

                // With both 0x800 and 0x200 clear, the bottom 11 rows stay for the softkey bar, so
                // drawing is clipped to 117 rows.
                int clipH = 128;
                if ((this.enemyTimer & 0xA00) == 0)
                {
                    clipH = 117;
                }

                setViewport(0, 0, 128, clipH);
                this.screenGraphics.setClip(0, 0, 128, clipH);

                // Flag 0x2 draws a moving pattern behind the scene, always clipped above the
                // softkey bar.
                if ((this.enemyTimer & 0x2) != 0)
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
                // `idleTicks` rows down and loses that much height. A clear 0x200 takes 11 more
                // rows off the bottom, e.g. `idleTicks` 20 gives a clip from y 20 with height 97.
                if ((this.enemyTimer & 0x800) != 0)
                {
                    int clipHeight = 128;
                    if ((this.enemyTimer & 0x200) == 0)
                    {
                        clipHeight -= 11;
                    }
                    this.screenGraphics.setClip(0, 0, 128, clipHeight);
                    setViewport(0, 0, 128, clipHeight);
                }
                else
                {
                    int clipHeight = 128 - this.idleTicks;
                    if ((this.enemyTimer & 0x200) == 0)
                    {
                        clipHeight -= 11;
                    }
                    this.screenGraphics.setClip(0, this.idleTicks, 128, clipHeight);
                    setViewport(0, this.idleTicks, 128, clipHeight);
                }

                // Scene 13 bounces back at once: to 7 if that was the scene just left, otherwise
                // to 6. Both ids are written, so no leave phase runs, and the target runs its
                // entry code again in this frame with its new page value.
                if (this.idleTicks2 == 13)
                {
                    if (this.killCount == 7)
                    {
                        this.nextSceneId = this.idleTicks2 = 7;
                    }
                    else
                    {
                        this.nextSceneId = this.idleTicks2 = 6;
                    }
                }
                // Scene 18 bounces to the story scene 24 the same way, so it reloads its page
                // text.
                if (this.idleTicks2 == 18)
                {
                    this.nextSceneId = this.idleTicks2 = 24;
                }

                int hudY = 0;
                //로고 화면
                if (this.idleTicks2 == 1)
                {
                    // Logo scene entry acquires slots 6 to 8 and starts `bgOffset` and `bgTarget`
                    // at the same value.
                    if (this.comboCount == 0)
                    {
                        acquireSlot(6);
                        acquireSlot(7);
                        acquireSlot(8);
                        this.bgOffset = 524288;
                        this.bgTarget = 524288;
                    }

                    // Three logo images are shown in turn. After the third, the scene jumps
                    // straight to 15 without a leave phase.
                    if (this.animationCounter == 3)
                    {
                        this.animationCounter = 0;
                        this.nextSceneId = this.idleTicks2 = 15;
                    }
                    else if (this.comboCount == 1 && this.hitFlag == 0)
                    {
                        // The current image is drawn once, on the frame where `comboCount` is 1,
                        // on a blank screen with both softkey texts removed; the time is kept in
                        // `seedValue`.
                        setText(null, null);
                        this.screenGraphics.setColor(16777215);
                        this.screenGraphics.fillRect(0, 0, 128, 128);
                        drawCell(64, 64, 393216 + this.animationCounter, this.screenGraphics, this.bufferGraphics);
                        this.seedValue = System.currentTimeMillis();
                    }
                    else if (this.comboCount > 0 && System.currentTimeMillis() - this.seedValue >= 2000L)
                    {
                        // After 2 seconds the next image is chosen and `comboCount` set to 0. The
                        // end-of-frame increment makes it 1, so the next frame draws that image
                        // without repeating the slot loading done at count 0.
                        this.animationCounter++;
                        this.comboCount = 0;
                    }
                }
                //타이틀 화면
                else if (this.idleTicks2 == 2)
                {
                    // Title entry acquires slot 9, sets one softkey text and turns on the intro
                    // wait. `deathCount` records whether `isSaved` was clear on entry.
                    if (this.comboCount == 0 && this.hitFlag == 0)
                    {
                        this.deathCount = this.isSaved ? 0 : 1;
                        acquireSlot(9);
                        setText(getText(1), null);
                        this.dodgeFlag = 1;
                    }

                    // On frame 10 after the intro has ended, with `deathCount` 1, `gameLoop` is
                    // prepared and `play` is called with `currentLevel2`.
                    if (this.deathCount == 1 && this.comboCount == 10 && this.hitFlag == 1)
                    {
                        this.gameLoop.prepare(0);
                        this.gameLoop.play(0, 0, this.currentLevel2, 1);
                    }

                    // The title image is painted over black on the frame where the intro has ended
                    // and `comboCount` is 1.
                    if (this.comboCount == 1 && this.hitFlag == 1)
                    {
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.fillRect(0, 0, 128, 128);
                        drawCell(64, 58, 589824, this.screenGraphics, this.bufferGraphics);
                    }

                    // Confirm is accepted only after 5 frames; it calls `gameLoop.stop(0)` and
                    // heads for main menu 3. When the title was entered from 3, slot 9 stays and
                    // the normal leave phase runs. Otherwise slot 9 is released and both ids
                    // switch at once.
                    if ((this.keyState & 0x10) != 0 && this.comboCount > 5)
                    {
                        this.gameLoop.stop(0);
                        this.deathCount = 1;

                        if (this.killCount == 3)
                        {
                            this.nextSceneId = 3;
                        }
                        else
                        {
                            releaseSlot2(9);
                            this.nextSceneId = this.idleTicks2 = 3;
                        }
                    }
                }
                //엔딩 화면
                else if (this.idleTicks2 == 16)
                {
                    // Scene 16 acquires slot 9 on entry and restarts `animationCounter`. The image
                    // and label are repainted on every frame.
                    if (this.comboCount == 0 && this.hitFlag == 0)
                    {
                        acquireSlot(9);
                        this.animationCounter = 0;
                    }

                    this.screenGraphics.setColor(0);
                    this.screenGraphics.fillRect(0, 0, 128, 128);
                    drawCell(64, 58, 589824, this.screenGraphics, this.bufferGraphics);

                    buildLabel(getText(65555), this.screenGraphics, 64, 0, 17, 0, 0, 0, 13, 128, 0, -1, 0, 0, 16755200);

                    // For the first 24 frames nothing reacts. On frame 24 the softkey text is set
                    // once (the counter moves to 25 so this is not repeated), and from then on
                    // confirm sets `midlet.exitFlag` to 0.
                    if (this.animationCounter < 24)
                    {
                        this.animationCounter++;
                    }
                    else
                    {
                        if (this.animationCounter == 24)
                        {
                            setText(getText(3), null);
                            this.animationCounter++;
                        }

                        if ((this.keyState & 0x10) != 0)
                        {
                            this.midlet.exitFlag = 0;
                        }
                    }
                }
                //선택 화면
                else if (this.idleTicks2 == 17)
                {
                    // On entry the stored cursor for this scene is zeroed, so the list opens at
                    // its first item.
                    if (this.comboCount == 0 && this.hitFlag == 0)
                    {
                        setText(getText(3), null);
                        this.enemyDef[this.idleTicks2] = 0;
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
                else if (this.idleTicks2 != 14 && this.idleTicks2 != 15)
                {
                    // Scenes 14 and 15 fall through to the last else branch, and 10 and 11 to the
                    // else below.
                    if (this.idleTicks2 != 10 && this.idleTicks2 != 11)
                    {
                        //주 메뉴
                        if (this.idleTicks2 == 3)
                        {
                            // Main menu. Its entry code sets both softkey texts only on the first
                            // frame.
                            if (this.comboCount == 0 && this.hitFlag == 0)
                            {
                                setText(getText(3), getText(4));
                            }
                            int selected = navigateItems(this.screenGraphics, getCodeTable(0), 0, getCodeTable(0).length, 1);
                            // Back is tested before any choice. Items 0 to 4 lead to slot list 20,
                            // options 8, help 5, about 4 (with `aboutOffset` reset) and confirm 21
                            // using code table 4.
                            if ((this.keyState & 0x80) != 0)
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
                        else if (this.idleTicks2 == 4)
                        {
                            // The about rows are filled with fixed text on entry, and
                            // `navigateItems` is given a single item.
                            if (this.comboCount == 0 && this.hitFlag == 0)
                            {
                                setText(null, getText(4));
                                mapPaths[1] = new StringBuffer().append("1.3.0");
                                mapPaths[0] = new StringBuffer().append("Spyro the Dragon");
                            }
                            navigateItems(this.screenGraphics, getCodeTable(7), 0, 1, 1);
                            if ((this.keyState & 0x80) != 0)
                            {
                                this.nextSceneId = 3;
                            }
                        }
                        else if (this.idleTicks2 == 6)
                        {
                            // Info text is chosen by `infoPage`; help pages in scene 7 use the
                            // neighbouring ids from `helpPage`.
                            if (this.comboCount == 0 && this.hitFlag == 0)
                            {
                                setText(null, getText(4));
                                mapPaths[0] = getText(65547 + this.infoPage);
                            }
                            navigateItems(this.screenGraphics, getCodeTable(15), 0, 1, 1);
                            if ((this.keyState & 0x80) != 0)
                            {
                                this.nextSceneId = 5;
                            }
                        }
                        else if (this.idleTicks2 == 7)
                        {
                            if (this.comboCount == 0 && this.hitFlag == 0)
                            {
                                setText(getText(3), getText(4));
                                mapPaths[0] = getText(65548 + this.helpPage);
                            }
                            navigateItems(this.screenGraphics, getCodeTable(15), 0, 1, 1);
                            // Confirm moves to the next help page through bounce scene 13, which
                            // re-enters 7 so its entry code loads the new text. After the second
                            // page (`helpPage` 2) it returns to help menu 5.
                            if ((this.keyState & 0x10) != 0)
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
                            if ((this.keyState & 0x80) != 0)
                            {
                                this.nextSceneId = 5;
                            }
                        }
                        //저장 슬롯 선택
                        else if (this.idleTicks2 == 20)
                        {
                            if (this.comboCount == 0 && this.hitFlag == 0)
                            {
                                setText(getText(3), getText(4));
                                // Row 0 is a fixed text and rows 1 to 3 show save slots 0 to 2. A
                                // slot whose byte `saveData`[192 + 186 × slot] is 1 shows a fixed
                                // text; any other value shows its three name characters. For
                                // example, row 2 reads `saveData`[378] and `slotNames`[3..5].
                                for (int row = 0; row < 4; row++)
                                {
                                    mapPaths[row] = new StringBuffer();
                                    if (row == 0)
                                    {
                                        mapPaths[0].append((Object) getText(65557));
                                    }
                                    else
                                    {
                                        //비어 있지 않은 슬롯은 이름 세 글자를 보여 준다
                                        if (this.saveData[(row - 1) * 186 + 192] != 1)
                                        {
                                            for (int ch = 0; ch < 3; ch++)
                                            {
                                                mapPaths[row].append(this.slotNames[(row - 1) * 3 + ch]);
                                            }
                                            continue;
                                        }
                                        mapPaths[row].append((Object) getText(65550));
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
                                // `eventListener` and its name copied into `playerName` before the
                                // next scene opens.
                                this.slotIndex = selected - 1;
                                this.eventListener.loadSlot(this.slotIndex);
                                for (int ch = 0; ch < 3; ch++)
                                {
                                    this.playerName[ch] = this.slotNames[this.slotIndex * 3 + ch];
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
                        else if (this.idleTicks2 == 21)
                        {
                            // Unlike most scenes, this entry check ignores `hitFlag`. It therefore
                            // also runs on the first counted frame of a leave phase, when
                            // `comboCount` is back at 0.
                            if (this.comboCount == 0)
                            {
                                setText(getText(3), null);
                                this.enemyDef[this.idleTicks2] = 0;
                            }
                            int selected = navigateItems(this.screenGraphics, getCodeTable(this.confirmMenu), 0, getCodeTable(this.confirmMenu).length, 1);
                            // The result depends on the scene left last. From main menu 3, item 1
                            // goes to 16 and item 0 back to 3. From options 8 it heads back to 8
                            // without waiting for a choice. From slot list 20, item 0 opens level
                            // select 23 and item 1 goes to 17.
                            if (this.killCount == 3)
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
                            else if (this.killCount == 8)
                            {
                                this.nextSceneId = 8;
                            }
                            else if (this.killCount == 20)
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
                        else if (this.idleTicks2 == 12)
                        {
                            // Slot 10 is held only while this picture is shown and is released on
                            // confirm, before returning to the title.
                            if (this.comboCount == 0 && this.hitFlag == 0)
                            {
                                setText(getText(3), null);
                                acquireSlot(10);
                            }
                            drawCell(64, 58, 655360, this.screenGraphics, this.bufferGraphics);
                            if ((this.keyState & 0x10) != 0)
                            {
                                this.nextSceneId = 2;
                                releaseSlot2(10);
                            }
                        }
                        //이름 입력
                        else if (this.idleTicks2 == 22)
                        {
                            // Name entry shows one prompt row and edits a three-character name.
                            if (this.comboCount == 0 && this.hitFlag == 0)
                            {
                                setText(getText(3), getText(4));
                                mapPaths[0] = getText(65545);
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
                                    this.slotNames[ch + this.slotIndex * 3] = this.editBuffer.charAt(ch);
                                }
                                if (this.newGame == 1)
                                {
                                    this.eventListener.clearSlot();
                                    this.nextSceneId = 24;
                                    this.storyPage = 0;
                                }
                                else
                                {
                                    this.nextSceneId = 23;
                                }
                                this.eventListener.save(1);
                            }
                            else if (editResult == -1)
                            {
                                this.nextSceneId = 20;
                            }
                            else if ((editResult & 0x80) == 0)
                            {
                                // The edited text becomes row 0 so the box shows it.
                                mapPaths[0] = this.editBuffer;
                                drawTextBox(this.screenGraphics, 65581, 1, 58 + (this.menuImages[0].getHeight() >> 1), 1, 118, 128);
                                this.dodgeFlag = 1;
                            }
                            drawEditor(1);
                            //깜빡이는 입력 커서
                            if (this.hitFlag == 1 && (this.comboCount & 2) == 2)
                            {
                                // The cursor frame blinks: it shows on frames where bit 1 of
                                // `comboCount` is set (2, 3, 6, 7, ...) and only after the intro
                                // has ended.
                                bigFont = Font.getFont(0, 0, 0);
                                // The cursor x is the width of the text before `cursorIndex` plus
                                // the left edge of the centred text. For example, box width 100,
                                // text width 30, `boxPos`[0] 14 and a prefix width of 10 give 10 +
                                // 35 + 14 - 1 = 58.
                                int stringWidth = bigFont.stringWidth(this.editBuffer.toString());
                                // `cursorIndex` must point at a character of `editBuffer`, since
                                // the frame's width is the width of the one character there plus
                                // 2; the frame starts 2 pixels left of `cursorX`.
                                int cursorX = bigFont.stringWidth(this.editBuffer.toString().substring(0, this.cursorIndex))
                                        + ((this.boxSize[0] - stringWidth >> 1) + this.boxPos[0] - 1);
                                this.screenGraphics.setColor(-1);
                                this.screenGraphics.drawRect(cursorX - 2, 58 + (this.menuImages[0].getHeight() >> 1),
                                        bigFont.stringWidth(this.editBuffer.toString().substring(this.cursorIndex, this.cursorIndex + 1)) + 2, this.boxSize[1] - 2);
                            }
                        }
                        else if (this.idleTicks2 == 24)
                        {
                            // Story entry runs on every `comboCount` 0 and shows page `storyPage`
                            // from the same ids as the help pages.
                            if (this.comboCount == 0)
                            {
                                setText(getText(3), null);
                                this.enemyDef[this.idleTicks2] = 0;
                                mapPaths[0] = new StringBuffer().append((Object) getText(65548 + this.storyPage));
                            }
                            navigateItems(this.screenGraphics, getCodeTable(15), 0, 1, 1);
                            // Page 0 moves to page 1 through bounce scene 18; page 1 goes on to
                            // level select 23.
                            if ((this.keyState & 0x10) != 0)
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
                        else if (this.idleTicks2 == 25)
                        {
                            // The result message is picked once on entry: a finished game, a
                            // cleared level, or a `levelResult` above 0. The choice is then saved
                            // with `save(1)`.
                            if (this.comboCount == 0 && this.hitFlag == 0)
                            {
                                setText(getText(3), null);
                                this.enemyDef[this.idleTicks2] = 0;
                                this.activeSet = this.menuSet;
                                if (this.levelCleared == 1)
                                {
                                    if (this.gameCompleted == 1)
                                    {
                                        mapPaths[0] = new StringBuffer().append((Object) getText(65554));
                                    }
                                    else
                                    {
                                        // A cleared level moves `levelNumber` on here, once, so
                                        // level select later offers the next level.
                                        this.levelNumber++;
                                        mapPaths[0] = new StringBuffer().append((Object) getText(65553));
                                    }
                                }
                                else if (this.levelResult > 0)
                                {
                                    mapPaths[0] = new StringBuffer().append((Object) getText(65552));
                                }
                                this.eventListener.save(1);
                            }
                            navigateItems(this.screenGraphics, getCodeTable(15), 0, 1, 1);
                            // After the last level, confirm goes to picture scene 12; otherwise it
                            // returns to level select.
                            if ((this.keyState & 0x10) != 0)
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
                        else if (this.idleTicks2 == 26)
                        {
                            // Pause entry starts the cursor at 0, switches to menu keys and draws
                            // the game frame once behind the menu; `pauseDrawn` records that.
                            if (this.comboCount == 0 && this.hitFlag == 0)
                            {
                                setText(getText(3), null);
                                this.bonusMultiplier = 0;
                                this.menuCursor = 0;
                                this.activeSet = this.menuSet;
                                this.lastCursor = (byte) this.menuCursor;
                                this.confirmAction = 0;
                                this.enemyDef[this.idleTicks2] = 0;
                                drawGame();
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
                                    drawGame();
                                }
                                navigateItems(this.screenGraphics, getCodeTable(14), 0, getCodeTable(14).length, 1);
                                if ((this.keyState & 0x10) != 0)
                                {
                                    this.eventListener.loadSlot(this.slotIndex);
                                    this.bgPath = null;
                                    this.message = null;
                                    this.nextSceneId = this.idleTicks2 = 23;
                                }
                            }
                            else
                            {
                                if (this.lastCursor != this.menuCursor)
                                {
                                    this.lastCursor = (byte) this.menuCursor;
                                    drawGame();
                                    setText(getText(3), null);
                                }
                                int selected = navigateItems(this.screenGraphics, getCodeTable(13), 0, getCodeTable(13).length, 1);
                                // Item 0 resumes play by writing scene 0 into both ids. Items 1
                                // and 2 open confirm scene 27, with `confirmAction` telling which
                                // was picked.
                                if (selected == 0)
                                {
                                    this.bgPath = null;
                                    this.message = null;
                                    resetKeyState();
                                    this.activeSet = this.gameSet;
                                    this.nextSceneId = this.idleTicks2 = 0;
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
                        else if (this.idleTicks2 == 28)
                        {
                            // Scene 28 builds one message on entry while the game stays drawn
                            // behind it.
                            if (this.comboCount == 0 && this.hitFlag == 0)
                            {
                                setText(getText(3), null);
                                this.activeSet = this.menuSet;
                                this.enemyDef[this.idleTicks2] = 0;
                                this.menuCursor = 0;
                                this.lastCursor = (byte) this.menuCursor;
                                drawGame();
                                // `endReason` 2 appends a second text chosen by `levelNumber` and
                                // `endingVariant`; level 2 always adds `getText(131079)`.
                                // `endReason` 18 reads entry 17 directly, and other reasons read
                                // entry `endTextIndex` - 1.
                                if (this.endReason == 2)
                                {
                                    if (this.levelNumber == 1 && this.endingVariant == 0)
                                    {
                                        mapPaths[0] = new StringBuffer().append((Object) getText(this.endTextIds[this.endTextIndex - 1])).append(" ")
                                                .append((Object) getText(131078));
                                    }
                                    if (this.levelNumber == 1 && this.endingVariant == 1)
                                    {
                                        mapPaths[0] = new StringBuffer().append((Object) getText(this.endTextIds[this.endTextIndex - 1])).append(" ")
                                                .append((Object) getText(131080));
                                    }
                                    if (this.levelNumber == 2)
                                    {
                                        mapPaths[0] = new StringBuffer().append((Object) getText(this.endTextIds[this.endTextIndex - 1])).append(" ")
                                                .append((Object) getText(131079));
                                    }
                                }
                                else if (this.endReason == 18)
                                {
                                    mapPaths[0] = getText(this.endTextIds[this.endReason - 1]);
                                }
                                else
                                {
                                    mapPaths[0] = getText(this.endTextIds[this.endTextIndex - 1]);
                                }
                            }
                            if (this.lastCursor != this.menuCursor)
                            {
                                this.lastCursor = (byte) this.menuCursor;
                                drawGame();
                            }
                            navigateItems(this.screenGraphics, getCodeTable(15), 0, 1, 1);
                            // Confirm returns to play at once, with game keys and both softkey
                            // strings cleared.
                            if ((this.keyState & 0x10) != 0)
                            {
                                resetKeyState();
                                this.activeSet = this.gameSet;
                                this.bgPath = null;
                                this.message = null;
                                this.nextSceneId = this.idleTicks2 = 0;
                            }
                        }
                        //일시 정지 메뉴의 확인 창
                        else if (this.idleTicks2 == 27)
                        {
                            // Scene 27 keeps the paused game drawn behind a two-item menu from
                            // code table 4.
                            if (this.comboCount == 0 && this.hitFlag == 0)
                            {
                                setText(getText(3), null);
                                this.lastCursor = (byte) this.menuCursor;
                                this.pauseDrawn = 1;
                                drawGame();
                            }
                            if (this.lastCursor != this.menuCursor)
                            {
                                this.lastCursor = (byte) this.menuCursor;
                                drawGame();
                            }
                            int selected = navigateItems(this.screenGraphics, getCodeTable(4), 0, getCodeTable(4).length, 1);
                            // For `confirmAction` 1, item 1 unloads the level (`gameLoaded` 0,
                            // `resetLevel`) and jumps to main menu 3. For 2, item 1 does the same
                            // but leaves through scene 16. Item 0 always returns straight to pause
                            // 26.
                            if (this.confirmAction == 1)
                            {
                                if (selected == 1)
                                {
                                    this.gameLoaded = 0;
                                    resetLevel();
                                    this.nextSceneId = this.idleTicks2 = 3;
                                }
                                else if (selected == 0)
                                {
                                    this.nextSceneId = this.idleTicks2 = 26;
                                }
                            }
                            else if (this.confirmAction == 2)
                            {
                                if (selected == 0)
                                {
                                    this.nextSceneId = this.idleTicks2 = 26;
                                }
                                else if (selected == 1)
                                {
                                    this.gameLoaded = 0;
                                    resetLevel();
                                    this.nextSceneId = 16;
                                }
                            }
                        }
                        else if (this.idleTicks2 == 8)
                        {
                            // Options scene: back returns to the main menu, item 0 opens language
                            // 14 and item 1 settings 11.
                            if (this.comboCount == 0 && this.hitFlag == 0)
                            {
                                setText(getText(3), getText(4));
                            }
                            int selected = navigateItems(this.screenGraphics, getCodeTable(3), 0, getCodeTable(3).length, 1);
                            if ((this.keyState & 0x80) != 0)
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
                        else if (this.idleTicks2 == 5)
                        {
                            // Help menu: -1 goes back, item 0 starts help page 0 in scene 7, and
                            // item 1 sets the info text and opens scene 6.
                            if (this.comboCount == 0 && this.hitFlag == 0)
                            {
                                setText(getText(3), getText(4));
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
                                mapPaths[0] = getText(65551);
                                this.nextSceneId = 6;
                            }
                        }
                        //레벨 선택
                        else if (this.idleTicks2 == 23)
                        {
                            // The level row is rebuilt on entry and whenever `levelNumber` differs
                            // from `shownLevel`. Zeroing `comboCount` and `dodgeFlag` restarts the
                            // scene's frame count, and every change is saved with `save(1)`.
                            if (this.comboCount == 0 && this.hitFlag == 0 || this.shownLevel != this.levelNumber)
                            {
                                if (this.comboCount == 0 && this.hitFlag == 0)
                                {
                                    setText(getText(3), getText(4));
                                    this.activeSet = this.menuSet;
                                    if (this.levelNumber == 0)
                                    {
                                        this.levelNumber++;
                                    }
                                }
                                mapPaths[0] = null;
                                mapPaths[0] = new StringBuffer().append(this.levelNumber);
                                this.dodgeFlag = 0;
                                this.comboCount = 0;
                                this.shownLevel = this.levelNumber;
                                this.eventListener.save(1);
                            }
                            // Bit 2 raises the level up to `unlockedLevels` and bit 1 lowers it
                            // down to 1.
                            if ((this.keyState & 2) != 0 && this.levelNumber < this.unlockedLevels)
                            {
                                this.levelNumber++;
                                this.menuCursor++;
                            }
                            if ((this.keyState & 1) != 0 && this.levelNumber > 1)
                            {
                                this.levelNumber--;
                            }
                            navigateItems(this.screenGraphics, getCodeTable(12), 0, 1, 1);
                            // Levels above 3 use one cell and levels 1 to 3 another, matching the
                            // theme split made while loading.
                            if (this.levelNumber > 3)
                            {
                                drawCell(64, 58 + (this.menuImages[0].getHeight() >> 1), 458754, this.screenGraphics, this.bufferGraphics);
                            }
                            else
                            {
                                drawCell(64, 58 + (this.menuImages[0].getHeight() >> 1), 458753, this.screenGraphics, this.bufferGraphics);
                            }
                            // The side arrow cells at x 37 and 91 appear only when a step that way
                            // is possible.
                            if (this.levelNumber > 1)
                            {
                                drawCell(37, 58 + (this.menuImages[0].getHeight() >> 1), 458755, this.screenGraphics, this.bufferGraphics);
                            }
                            if (this.levelNumber < this.unlockedLevels)
                            {
                                drawCell(91, 58 + (this.menuImages[0].getHeight() >> 1), 458756, this.screenGraphics, this.bufferGraphics);
                            }
                            // Confirm resets all gameplay loading state so the level loads from
                            // step 0. It then switches to game keys, enters scene 0 at once and
                            // releases slot 7.
                            if ((this.keyState & 0x10) != 0)
                            {
                                resetKeyState();
                                this.activeSet = this.gameSet;
                                this.resourcesLoaded = 0;
                                this.gameLoaded = 0;
                                this.loadProgress = 0;
                                this.exitRequested = false;
                                this.nextSceneId = this.idleTicks2 = 0;
                                releaseSlot2(7);
                            }
                            if ((this.keyState & 0x80) != 0)
                            {
                                this.nextSceneId = 20;
                            }
                        }
                    }
                    else
                    {
                        //설정 화면 (10, 11)
                        if (this.comboCount == 0 && this.hitFlag == 0)
                        {
                            setText(getText(3), null);
                            // Scene 10 seeds its cursor one above `currentLevel2`, and scene 11 at
                            // `currentLevel2`. For example, `currentLevel2` 2 seeds `enemyDef`[10]
                            // = 3, and picking item 3 there stores 2 again.
                            if (this.idleTicks2 == 10)
                            {
                                this.enemyDef[10] = this.currentLevel2 + 1;
                            }
                            else
                            {
                                this.enemyDef[11] = this.currentLevel2;
                            }
                        }
                        int selected;
                        if (this.idleTicks2 == 11)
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
                            if (this.idleTicks2 == 11)
                            {
                                this.currentLevel2 = this.menuCursor;
                            }
                            else
                            {
                                this.currentLevel2 = this.menuCursor - 1;
                            }
                            if (this.killCount == 8)
                            {
                                this.nextSceneId = 8;
                            }
                            else
                            {
                                this.nextSceneId = 2;
                            }
                            this.eventListener.save(0);
                        }
                    }
                }
                else
                {
                    //언어 선택 (14, 15)
                    if (this.comboCount == 0 && this.hitFlag == 0)
                    {
                        // Language entry releases logo slot 6, seeds the cursor from
                        // `languageIndex`, calls `loadHeader` and shows five labels from
                        // `enemyLabels`[0].
                        releaseSlot2(6);
                        this.enemyDef[this.idleTicks2] = this.languageIndex;
                        loadHeader();

                        for (int row = 0; row < 5; row++)
                        {
                            mapPaths[row] = new StringBuffer().append((Object) this.enemyLabels[0][row]);
                        }

                        // Opened from options 8, the scene gets both softkey texts and a working
                        // back key; otherwise only one text is set and only confirm is accepted.
                        if (this.killCount == 8)
                        {
                            setText(getText(3), getText(4));
                        }
                        else
                        {
                            setText(getText(3), null);
                        }
                    }

                    int selected = navigateItems(this.screenGraphics, getCodeTable(15), 0, 5, 1);

                    if ((this.keyState & 0x80) != 0 && this.killCount == 8)
                    {
                        this.nextSceneId = 8;
                    }
                    else if ((this.keyState & 0x10) != 0)
                    {
                        // The chosen row without bit 0x80 becomes `languageIndex`, and `setLevel`
                        // runs again with it. From options the scene returns to 8; otherwise it
                        // continues to settings 10. Either way `save(0)` runs.
                        this.languageIndex = (byte) (selected & 0x7F);
                        releaseSlot(1);
                        setLevel(this.languageIndex);

                        if (this.killCount == 8)
                        {
                            this.nextSceneId = 8;
                        }
                        else
                        {
                            this.nextSceneId = 10;
                        }
                        this.eventListener.save(0);
                    }
                }

                //장면 전환이 끝나면 다음 장면으로
                if (this.hitFlag == 2)
                {
                    // Leave phase: `bonusMultiplier` halves on each frame until the switch.
                    this.bonusMultiplier >>= 1;

                    // The switch: `killCount` keeps the old scene, `nextSceneId` becomes current,
                    // and the frame counter, intro state and `accum` restart.
                    if (this.comboCount == 5)
                    {
                        this.bonusMultiplier = 0;
                        this.dodgeFlag = 0;
                        this.killCount = this.idleTicks2;
                        this.idleTicks2 = this.nextSceneId;
                        this.comboCount = 0;
                        this.hitFlag = 0;
                        this.accum = 0;
                        // `nextInt() % 4` lies in -3..3, and a negative result is negated, so the
                        // value is 0..3; e.g. -7 % 4 = -3 becomes 3.
                        this.enemyFlag = this.random.nextInt() % 4;
                        if (this.enemyFlag < 0)
                        {
                            this.enemyFlag = -this.enemyFlag;
                        }
                    }
                }

                if ((this.enemyTimer & 0x200) == 0) {}

                // Entry code tests for `comboCount` 0 before this increment, so a value reset to 0
                // during a frame is seen as 1 on the next frame.
                this.comboCount++;

                // Scene 0 was chosen this frame. The clip returns to the full screen, `gameLoop`
                // channel 0 is stopped, `closeMenu` runs, slot 7 is released and `enterGame` runs.
                if (this.idleTicks2 == 0)
                {
                    this.enemyTimer = 1024;
                    this.screenGraphics.setClip(0, 0, 128, 128);
                    setViewport(0, 0, 128, 128);
                    // When the scene left last is 26, the softkey texts and frame counter are
                    // kept. Otherwise both texts are cleared and `frameCount` -1 makes the next
                    // frame count as a first frame.
                    if (this.killCount != 26)
                    {
                        setText(null, null);
                    }
                    this.gameLoop.stop(0);
                    closeMenu();
                    releaseSlot2(7);
                    enterGame();
                    if (this.killCount != 26)
                    {
                        this.prevSceneId = 0;
                        this.frameCount = -1;
                    }
                }
                else if (this.nextSceneId != this.idleTicks2)
                {
                    // A new target was set. The cursor is stored for this scene, and the leave
                    // phase starts only once, so later frames do not reset `comboCount` and it
                    // still reaches 5.
                    this.enemyDef[this.idleTicks2] = this.menuCursor;
                    if (this.hitFlag != 2)
                    {
                        this.hitFlag = 2;
                        this.comboCount = 0;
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
                beginGameFrame();
                // Gameplay branch, entered every frame while `idleTicks2` is 0; level resources
                // load first.
                if (this.gameLoaded == 0)
                {
                    //레벨 리소스 로딩
                    this.activeSet = this.gameSet;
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
                                acquireSlot(0);
                                this.loadProgress += 5;
                            }
                            else if (this.loadProgress == 5)
                            {
                                acquireSlot(1);
                                this.loadProgress += 5;
                            }
                            else if (this.loadProgress == 10)
                            {
                                acquireSlot(5);
                                this.loadProgress += 5;
                            }
                            else if (this.loadProgress == 15)
                            {
                                acquireSlot(2);
                                acquireSlot(3);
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
                            loadSprites(2);
                            if (this.levelNumber == 1 || this.levelNumber == 2)
                            {
                                loadSprites(3);
                            }
                            initSprites();
                            this.loadProgress++;
                        }
                        if (this.loadProgress == 16)
                        {
                            // Levels 1 to 3 use theme 1 and all others theme 2.
                            if (this.levelNumber != 1 && this.levelNumber != 2 && this.levelNumber != 3)
                            {
                                loadTheme(2);
                            }
                            else
                            {
                                loadTheme(1);
                            }
                            // `D7` holds 42 ints read into `startTable`, with six per level.
                            // `spawnValues`[0] takes entry `startIndex`*3 + (`levelNumber`-1)*6 +
                            // 2, e.g. index 8 for level 2 with `startIndex` 0.
                            this.startTable = new int[42];
                            InputStream stream = openStream("D7");
                            readInts(stream, this.startTable, 0, 42);
                            closeStream(stream);
                            this.startIndex = 0;
                            this.spawnValues[0] = this.startTable[this.startIndex * 3 + (this.levelNumber - 1) * 6 + 2];
                            this.loadProgress++;
                        }
                    }
                    // From 19 to 79, `loadLevelChunk` returns the new progress each frame. Levels
                    // 1 to 3 use files `D4` and `D5` with 5814, levels 4 to 7 use `D6` and `D8`
                    // with 5425, and the third number differs per level.
                    if (this.loadProgress >= 19 && this.loadProgress < 80)
                    {
                        if (this.levelNumber == 1)
                        {
                            this.loadProgress = loadLevelChunk(new StringBuffer("D4"), new StringBuffer("D9"), 6638, new StringBuffer("D5"), 0, 5814);
                        }
                        else if (this.levelNumber == 2)
                        {
                            this.loadProgress = loadLevelChunk(new StringBuffer("D4"), new StringBuffer("D9"), 6888, new StringBuffer("D5"), 0, 5814);
                        }
                        else if (this.levelNumber == 3)
                        {
                            this.loadProgress = loadLevelChunk(new StringBuffer("D4"), new StringBuffer("D9"), 7230, new StringBuffer("D5"), 0, 5814);
                        }
                        else if (this.levelNumber == 4)
                        {
                            this.loadProgress = loadLevelChunk(new StringBuffer("D6"), new StringBuffer("D9"), 7642, new StringBuffer("D8"), 0, 5425);
                        }
                        else if (this.levelNumber == 5)
                        {
                            this.loadProgress = loadLevelChunk(new StringBuffer("D6"), new StringBuffer("D9"), 8120, new StringBuffer("D8"), 0, 5425);
                        }
                        else if (this.levelNumber == 6)
                        {
                            this.loadProgress = loadLevelChunk(new StringBuffer("D6"), new StringBuffer("D9"), 8598, new StringBuffer("D8"), 0, 5425);
                        }
                        else if (this.levelNumber == 7)
                        {
                            this.loadProgress = loadLevelChunk(new StringBuffer("D6"), new StringBuffer("D9"), 9080, new StringBuffer("D8"), 0, 5425);
                        }
                    }
                    // Checking 100 before 80 keeps `gameLoaded` at 0 during the frame where 80
                    // becomes 100, so the full bar is drawn once before play starts.
                    if (this.loadProgress == 100)
                    {
                        this.gameLoaded = 1;
                    }
                    // `frameCount` -1 makes the first play frame count as a first frame.
                    if (this.loadProgress == 80)
                    {
                        this.loadProgress = 100;
                        this.frameCount = -1;
                        // Levels 4 and up load two layers (`D2`, `D3`), the others one layer
                        // (`D1`).
                        if (this.levelNumber != 1 && this.levelNumber != 2 && this.levelNumber != 3)
                        {
                            loadLayer(new StringBuffer("D2"), 3376, this.layerFlags, 0);
                            this.layerOffsets[0] = 0;
                            loadLayer(new StringBuffer("D3"), 797, this.layerFlags, 1);
                            this.layerOffsets[0] = 0;
                            this.layerOffsets[1] = 0;
                        }
                        else
                        {
                            loadLayer(new StringBuffer("D1"), 4423, this.layerFlags, 0);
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
                        // `initLayers` and `initLevel` run only after the layers and `layerMinX`
                        // are set.
                        initLayers();
                        initLevel();
                    }
                    // Cleared on every loading frame, so play always starts unpaused.
                    this.pausedState = 0;
                    // The loading bar on the bottom 20 rows shows `loadProgress` out of 100.
                    drawProgressBar(0, 108, 128, 20, this.loadProgress, 100, 0, -16776961, this.screenGraphics);
                }
                else
                {
                    if (this.frameCount == 0) {}
                    // Back opens pause 26 by writing both ids. The rest of this frame still
                    // updates and draws the game, and the menu takes over on the next frame.
                    if (this.pausedState == 0)
                    {
                        if ((this.keyState & 0x80) != 0)
                        {
                            this.idleTicks2 = 26;
                            this.nextSceneId = 26;
                        }
                        if ((this.eventFlags & 0x20) != 0)
                        {
                            handleEvent();
                        }
                        // `isSaved` or `exitRequested` also opens the pause scene; `exitRequested`
                        // is cleared so it fires once.
                        if (this.isSaved || this.exitRequested)
                        {
                            this.idleTicks2 = 26;
                            this.nextSceneId = 26;
                            this.exitRequested = false;
                        }
                        updateWorld();
                        updateActors();
                        // One drawing path per frame: cutscene first, then boss, otherwise the
                        // normal game view.
                        if (this.cutsceneMode == 1)
                        {
                            drawCutscene();
                        }
                        else if (this.bossMode == 1)
                        {
                            drawBossScene();
                        }
                        else
                        {
                            drawGame();
                        }
                        // The restart happens after this frame's update and draw. -1 keeps it from
                        // repeating, `gameLoop.play(2, ...)` is called, then `resetLevel` runs.
                        if (this.restartCountdown == 10)
                        {
                            this.restartCountdown = -1;
                            this.gameLoop.play(2, 0, this.currentLevel2, 1);
                            resetLevel();
                        }
                    }
                    else if ((this.keyState & 0x80) != 0)
                    {
                        // While `pausedState` is set, the world is not updated or drawn; only the
                        // back key is checked.
                        this.idleTicks2 = 26;
                        this.nextSceneId = 26;
                    }
                }
                // Gameplay frames, loading frames included, always end with a 100 ms delay.
                this.frameDelay = 100L;
            }
            // `isSaved` survives into the next frame only if `frameMarker` changed while this
            // frame ran.
            if (frameMark == this.frameMarker)
            {
                this.isSaved = false;
            }
        }

        // Runs on every frame in all modes, before the softkey bar, so the bar is painted over it.
        drawBackdropAndHud();
        //소프트키 줄 그리기
        if (this.frameCount == 0)
        {
            // The softkey bar (rows 117..127) is repainted only on frames where `frameCount` is 0,
            // and only when at least one text is set.
            if ((this.bgPath != null) || (this.message != null))
            {
                this.screenGraphics.setColor(-1);
                this.screenGraphics.setClip(0, 117, 128, 11);
                this.screenGraphics.fillRect(0, 117, 128, 11);
                this.screenGraphics.setColor(0);
                // `Font.getFont(0, 0, 8)` is the plain small system font.
                bigFont = Font.getFont(0, 0, 8);
                this.screenGraphics.setFont(bigFont);
            }

            if (this.bgPath != null)
            {
                // The right-hand string is anchored top-right at x 126 (anchor 24 = TOP|RIGHT).
                this.screenGraphics.drawString(this.bgPath.toString(), 126, 119, 24);
            }
            if (this.message != null)
            {
                // The left-hand string is anchored top-left at x 2 (anchor 20 = TOP|LEFT).
                this.screenGraphics.drawString(this.message.toString(), 2, 119, 20);
            }
        }

        // The Graphics fields are cleared so the frame's Graphics is not kept beyond this call.
        System.gc();
        this.screenGraphics = null;
        this.bufferGraphics = null;
    }
}
