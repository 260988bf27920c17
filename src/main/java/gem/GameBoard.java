/*
 * Runs one 8x8 match-three board on a MIDP canvas. The canvas calls paint every frame and
 * handleKey on input, and paint advances the game state as it draws. Each cell holds a sprite kind
 * from 0 to 8, where 8 is a special piece, or -1 when empty. scanMatches marks runs of three and
 * queues their coordinates in pendingClears; paint empties one queued match at a time and scores
 * it through addScore; dropPieces then shifts pieces down and spawns new ones until the board
 * settles and is scanned again. A countdown measured from timerStart against levelTimes ends the
 * game, and matches push timerStart forward; score, level index and hint count are static
 * GraphicsUtil fields.
 */
package gem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import game.anim.AnimatedSprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard {

    /**
     * Number of sprite kinds read from character.bin. Index 8 is the special piece that, once
     * triggered, clears every piece of one kind.
     */
    private final int pieceKinds = 9;
    private final int firstLevel = 1;
    private AnimatedSprite[] pieces = new AnimatedSprite[pieceKinds];
    private final int boardRows = 8;
    private final int boardCols = 8;
    /**
     * Cell contents: a sprite index from 0 to 8, or -1 for an empty cell that dropPieces will
     * fill.
     */
    private int[][] board = new int[boardRows][boardCols];
    /**
     * A value of 1 makes the cell's sprite play its animation because the cell is about to be
     * cleared. While any flag is set, paint will not declare the game over.
     */
    private int[][] clearFlags = new int[boardRows][boardCols];
    /**
     * A value of 1 marks a cell found in a run by scanMatches. These marks are gathered into the
     * coordinate array that is queued in pendingClears.
     */
    private int[][] matchMarks = new int[boardRows][boardCols];

    private Random random = new Random();
    private int cursorCol;
    private int cursorRow;
    private final int pieceSize = 30;
    /**
     * True after the select key. The next direction key then exchanges pieces instead of moving
     * the cursor.
     */
    private boolean selecting;
    /**
     * Each element is an int array of row,col pairs for one match. paint removes the oldest
     * element and empties its cells, at most one element per frame.
     */
    private Vector pendingClears = new Vector();
    private final int comboBase = 1;
    /**
     * Pixel y of row 0. With 30-pixel pieces, the 8 rows span 240 pixels.
     */
    private final int boardTop = 12;
    private int startCount = 3;

    /**
     * Score that level index i must exceed to be completed. The final -1 disables the check, so
     * the last level never completes.
     */
    final int[] levelGoals = {500, 1300, 2500, 4000, 7500, 13000, 22000, 40000, 70000, 120000, 200000, -1};
    /**
     * Seconds of countdown that addScore gives back per match, scaled by the combo step.
     */
    private final int[] levelSeconds = {4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3};
    /**
     * Milliseconds of countdown per level index; the HUD bar shrinks from full to empty over this
     * span.
     */
    private final int[] levelTimes = {40000, 40000, 40000, 38000, 38000, 36000, 36000, 34000, 34000, 32000, 32000, 30000};

    /**
     * Places the HUD just below the 240-pixel board area.
     */
    private final int hudY = 240 + 18;

    GameCanvas canvas;
    boolean blinkPhase;

    Image barFrame, barFill, barEdge;
    Image scoreLabel, levelLabel;
    Image digitFont1, digitFont2;
    Image backPanel;
    Image tileImage;
    Image comboIcon;
    /**
     * Start of the current countdown: elapsed time is now minus timerStart. Moving it later
     * returns time, and callers clamp it at now so the bar never exceeds full.
     */
    long timerStart;
    /**
     * Snapshot of timerStart used to freeze the countdown. paint sets timerStart to timerBase plus
     * the time since comboTime or noMovesTime, which keeps now minus timerStart constant.
     */
    long timerBase;
    /**
     * Frame counter shared by the intro fill, the level-complete row removal and the game-over and
     * flush sequences. Each of these resets it to 0 when it finishes.
     */
    int animStep;
    private Image spareImage;
    boolean gameOver;
    Image noWayImage;
    Image levelIntroImage;
    /**
     * Set when the last queued match is emptied; dropPieces runs only 200 ms after it.
     */
    long settleStart;
    long noMovesTime;
    long gameOverTime;
    long blinkStart;
    /**
     * True after the no-moves notice. paint drains the board from the bottom row, then refills it
     * from the top.
     */
    boolean flushing;
    /**
     * Number of matches emptied in quick succession. Above 1 it shows a combo image and freezes
     * the countdown, and handleKey ignores input while it is above 0.
     */
    int comboCount;
    /**
     * Pixel offsets of the two swapping pieces from their board cells. drawSwap steps them toward
     * 0 by animSpeed each frame.
     */
    int swapDx, swapDy;
    int newCount;
    int bonusCount;
    boolean hintActive;

    /**
     * At 5 pixels per frame, a 30-pixel slide takes 6 frames and lands exactly on 0.
     */
    int animSpeed = 5;

    /**
     * True while a swap that formed no run slides back to where it started.
     */
    boolean swapReverting;

    /**
     * Set when a special piece finishes its selected animation. The next settled drop then calls
     * queueClear for the kind at the cursor instead of scanMatches.
     */
    boolean pendingClear = false;
    /**
     * Lets paint empty the next queued match without the 400 ms gap.
     */
    boolean clearNow;
    int[][] neighborOffsets = { { -2, 0 }, { -1, -1 }, { -1, 0 }, { -1, 1 }, { 0, -2 }, { 0, -1 }, { 0, 0 }, { 0, 1 }, { 0, 2 } };
    /**
     * queueClear waits until 300 ms after this before queuing the special clear.
     */
    private long specialTime;
    /**
     * True while a special-piece clear is queued; addScore uses its other scoring branch.
     */
    boolean collapsing;
    private int[] spareSlots = new int[8];
    private boolean paused;
    private int spareScore;

    private long levelStart;
    private int chain = 1;
    Image gameOverImage;

    boolean levelIntro = true;
    boolean levelComplete;


    Image[] comboImages = new Image[5];
    /**
     * Set by scanMatches when it finds at least one run. drawSwap reverses the swap when this
     * stays false.
     */
    boolean invalidSwap = false;
    /**
     * Shows the no-moves image for 2 s, then paint switches to flushing.
     */
    boolean noMoves;
    long comboTime;
    long lastMatchTime;


    boolean hasMatch;
    boolean menuOpen;
    boolean swapping;
    /**
     * Cell the cursor's piece was exchanged with; it is the cursor's position before the move.
     */
    int swapCol, swapRow;
    /**
     * Byte arrays of {row, col, 0}; paint outlines each one while hintActive is true.
     */
    Vector hints = new Vector();
    /**
     * resume adds the time elapsed since this to timerStart.
     */
    long pauseStart;

    /**
     * loadResources loads the sprites and empties the board, and startLevel begins the intro,
     * during which paint fills the board row by row.
     */
    public GameBoard(GameCanvas canvas) {
        this.canvas = canvas;
        loadResources();
        startLevel();
    }

    /**
     * Draws a pulsing triangle inside a 30-pixel cell. dir 0 points up, dir 1 points left, and any
     * other value draws nothing. Size and colours follow a one-second triangle wave, so they grow
     * and then shrink.
     */
    void drawArrow(Graphics g, int x, int y, int dir) {
        int arrowHalf = 11;
        int arrowLen = 19;
        int angle = 0;

        // blinkStart flips blinkPhase once per second. The hint outline in paint reads the same
        // timer.
        if (System.currentTimeMillis() - this.blinkStart > 1000L) {
            this.blinkStart = System.currentTimeMillis();
            this.blinkPhase = !this.blinkPhase;
        }

        int t;
        // t rises from 0 to 999 in one phase and falls from 1000 to 1 in the next, so the pulse
        // never jumps.
        if (!this.blinkPhase) {
            t = (int)(System.currentTimeMillis() - this.blinkStart) % 1000;
        } else {
            t = 1000 - (int)(System.currentTimeMillis() - this.blinkStart) % 1000;
        }

        // The arrow grows by up to 6 pixels; for example, t = 500 gives a length of 19 + 3 = 22
        // and a half-width of 11 + 3 = 14.
        int arrowLenNow = arrowLen + t * 6 / 1000;
        int arrowHalfNow = arrowHalf + t * 6 / 1000;

        int rOuter = 167 - t * 160 / 1000;
        int gOuter = 246 - t * 50 / 1000;
        int bOuter = 168 - t * 150 / 1000;

        int rInner = 248;
        int gInner = 2 + t * 120 / 1000;
        int bInner = 32 + t * 100 / 1000;

        // Coordinates centre on x + 15, y + 15, the middle of a 30-pixel cell.
        switch (dir) {
            case 0: // up
                g.setColor(rOuter, gOuter, bOuter);
                g.fillTriangle(x + 15, y + 15 - angle - arrowLenNow / 2,
                        x + 15 - arrowHalfNow / 2, y + 30 - (15 - angle - arrowLenNow / 2),
                        x + 30 - (15 - arrowHalfNow / 2), y + 30 - (15 - angle - arrowLenNow / 2));
                g.setColor(rInner, gInner, bInner);
                // The inner triangle is inset by 2 pixels, so the outer colour shows as a border.
                g.fillTriangle(x + 15, y + 15 - angle - arrowLenNow / 2 + 2,
                        x + 15 - arrowHalfNow / 2 + 2, y + 30 - (15 - angle - arrowLenNow / 2) - 2,
                        x + 30 - (15 - arrowHalfNow / 2) - 2, y + 30 - (15 - angle - arrowLenNow / 2) - 2);
                break;

            case 1: // left
                g.setColor(rOuter, gOuter, bOuter);
                g.fillTriangle(x + (15 - angle) - arrowLenNow / 2, y + 15,
                        x + 30 - (15 - angle - arrowLenNow / 2), y + 15 - arrowHalfNow / 2,
                        x + 30 - (15 - angle - arrowLenNow / 2), y + 30 - (15 - arrowHalfNow / 2));
                g.setColor(rInner, gInner, bInner);
                g.fillTriangle(x + (15 - angle - arrowLenNow / 2) + 2, y + 15,
                        x + 30 - (15 - angle - arrowLenNow / 2) - 2, y + 15 - arrowHalfNow / 2 + 2,
                        x + 30 - (15 - angle - arrowLenNow / 2) - 2, y + 30 - (15 - arrowHalfNow / 2) - 2);
                break;

            default:
                break;
        }
    }

    /**
     * Loads the HUD images on the first call, or again after dispose has set barFrame to null. It
     * tiles the background, draws the countdown bar while play is active, then draws the level,
     * score and remaining-hint icons.
     */
    private void drawHud(Graphics g) {
        if (this.barFrame == null) {
            this.barFrame = this.canvas.loadImage("score_bar1");
            this.barFill = this.canvas.loadImage("score_bar2");
            this.barEdge = this.canvas.loadImage("score_bar3");
            this.scoreLabel = this.canvas.loadImage("score");
            this.levelLabel = this.canvas.loadImage("level");
            this.digitFont1 = this.canvas.loadImage("numbers1");
            this.digitFont2 = this.canvas.loadImage("numbers2");
            this.backPanel = this.canvas.loadImage("back1");
            this.tileImage = this.canvas.loadImage("tile2");
            this.gameOverImage = this.canvas.loadImage("gameover");

            try {
                this.comboIcon = Image.createImage("/res/jz.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int tileH;
        // tileH is set inside the body before the loop adds it to y, so tiles stack without gaps
        // until the screen height is covered.
        for (int y = 0; y < GraphicsUtil.SCREEN_HEIGHT; y += tileH) {
            tileH = this.tileImage.getHeight();
            g.drawImage(this.tileImage, 0, y, 0);
        }

        // Subtraction binds tighter than >>, so this is (screen width - bar width) / 2, which
        // centres the bar.
        int baseX = GraphicsUtil.SCREEN_WIDTH - this.barFrame.getWidth() >> 1;

        if (!menuOpen && !levelIntro && !gameOver) {
            g.drawImage(this.barFrame, baseX, hudY, 0);
            // Clip width is fill width times remaining time over level time. Example: a 200-pixel
            // fill with 10000 ms used of 40000 ms gives 200 * 30000 / 40000 = 150 pixels.
            g.setClip(baseX + 2, hudY + 2,
                    (int) (this.barFill.getWidth()
                            * (levelTimes[GraphicsUtil.levelIndex] - (System.currentTimeMillis() - this.timerStart))
                            / levelTimes[GraphicsUtil.levelIndex]),
                    this.barFill.getHeight());
            g.drawImage(this.barFill, baseX + 2, hudY + 2, 0);
            // The edge image sits 3 pixels left of where the visible fill ends.
            g.drawImage(this.barEdge,
                    baseX + 2
                            + (int) (this.barFill.getWidth()
                            * (levelTimes[GraphicsUtil.levelIndex] - (System.currentTimeMillis() - this.timerStart))
                            / levelTimes[GraphicsUtil.levelIndex]) - 3,
                    hudY + 2, 0);
        }

        g.setClip(0, 0, GraphicsUtil.SCREEN_WIDTH, GraphicsUtil.SCREEN_HEIGHT);
        g.drawImage(this.levelLabel, baseX + 7, hudY + 18, 0);
        g.drawImage(this.scoreLabel, baseX + 70, hudY + 18, 0);
        // levelIndex is 0-based, so 1 is added for display.
        drawNumber(g, this.digitFont1, GraphicsUtil.levelIndex + 1, baseX + 20, hudY + 36);
        drawNumber(g, this.digitFont1, GraphicsUtil.score, baseX + 60, hudY + 36);

        g.setClip(0, 0, GraphicsUtil.SCREEN_WIDTH, GraphicsUtil.SCREEN_HEIGHT);
        g.drawImage(this.backPanel, GraphicsUtil.SCREEN_WIDTH - this.backPanel.getWidth() - 10, hudY + 30, 0);

        // One icon per remaining hint, spaced by the icon width plus 5 pixels.
        for (int i = 0; i < GraphicsUtil.hintsLeft; i++) {
            g.drawImage(this.comboIcon,
                    GraphicsUtil.SCREEN_WIDTH - this.backPanel.getWidth() - 65 + i * (this.comboIcon.getWidth() + 5),
                    hudY + 18, 0);
        }
    }

    /**
     * The font image is a strip of ten equal-width glyphs for 0 to 9. Each digit is drawn by
     * clipping to one glyph cell and shifting the whole strip left by d glyph widths. Digits are
     * spaced digitW + 1 apart. Example: for 42, the 4 is drawn with the strip at x - 4*digitW, and
     * the 2 at x + digitW + 1 - 2*digitW.
     */
    public void drawNumber(Graphics g, Image font, int value, int x, int y) {
        int digitW = font.getWidth() / 10;
        int digitH = font.getHeight();
        String s = String.valueOf(value);
        int startX = 0;

        if (s.length() == 2) {
            startX = digitW / 2;
        } else if (s.length() == 3) {
            startX = digitW;
        }

        for (int i = 0; i < s.length(); i++) {
            int d = Integer.parseInt(s.substring(i, i + 1));
            g.setClip(x + i * (digitW + 1), y, digitW, digitH);
            g.drawImage(font, x + i * (digitW + 1) - digitW * d, y, 0);
        }
    }

    /**
     * The drawing order also sets the update order. It runs the HUD, the board, one queued clear
     * or a drop step, the combo timer, the time-out check, the drain and refill, the intro or
     * level end, the no-moves notice, the hints and finally the cursor.
     */
    public void paint(Graphics g) {
        drawHud(g);

        // Returns early, so while the menu is open no clearing, dropping or timing state advances.
        if (this.menuOpen) {
            g.setColor(16711680);
            g.setClip(0, 0, GraphicsUtil.SCREEN_WIDTH, this.canvas.getHeight());
            String text = "Return to menu?";
            GraphicsUtil.drawOutlinedText(g, text, GraphicsUtil.SCREEN_WIDTH - GraphicsUtil.font.stringWidth(text) >> 1, GraphicsUtil.SCREEN_HEIGHT / 4);
            this.canvas.drawSoftKeys(g, 1);
            return;
        }

        if (!this.gameOver) {
            g.setColor(16777215);
            g.fillRect(0, boardTop, GraphicsUtil.SCREEN_WIDTH, 240);
        }

        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                // Skips empty cells. During a swap it also skips both swapping cells, because
                // drawSwap draws them at their sliding offsets.
                if (this.board[row][col] >= 0
                        && (!this.swapping || (cursorCol != col || cursorRow != row)
                        && (this.swapCol != col || this.swapRow != row))) {
                    // Cells flagged for clearing play their animation.
                    if (clearFlags[row][col] == 1) {
                        this.pieces[this.board[row][col]].drawAnimated(g, 1 + col * pieceSize, boardTop + row * pieceSize, true);
                    } else if (cursorCol == col && cursorRow == row && selecting) {
                        boolean done = this.pieces[this.board[row][col]].drawAnimated(g, 1 + col * pieceSize, boardTop + row * pieceSize, true);
                        if (done && this.board[row][col] == 8) {
                            pendingClear = true;
                            specialTime = System.currentTimeMillis();
                            spawnPiece(cursorRow, cursorCol, false, false);
                        }
                    } else {
                        this.pieces[this.board[row][col]].drawAnimated(g, 1 + col * pieceSize, boardTop + row * pieceSize, false);
                    }
                }
            }
        }

        if (paused) {
            drawOverlay(g);
        }

        if (pendingClears.size() > 0) {
            // Empties at most one match per frame: either immediately after a special clear, or
            // once 400 ms have passed since the last match or clear.
            if (clearNow || System.currentTimeMillis() - lastMatchTime > 400L) {
                int matchIndex = 0;
                // matchIndex is 0, so the oldest queued match is taken.
                if (matchIndex < pendingClears.size()) {
                    int[] match = (int[]) pendingClears.elementAt(matchIndex);

                    for (int i = 0; i < match.length / 2; i++) {
                        this.board[match[i * 2]][match[i * 2 + 1]] = -1;
                        clearFlags[match[i * 2]][match[i * 2 + 1]] = 0;
                        matchMarks[match[i * 2]][match[i * 2 + 1]] = 0;
                    }

                    // Counts this clear toward the combo unless a special-piece clear is pending.
                    // It also records the times that freeze the countdown and pace the next clear.
                    if (!pendingClear) {
                        ++comboCount;
                        comboTime = System.currentTimeMillis();
                        timerBase = this.timerStart;
                        lastMatchTime = System.currentTimeMillis();
                    }

                    pendingClears.removeElementAt(matchIndex);
                    // match.length / 2 is the number of cells, since each cell takes a row and a
                    // column entry.
                    addScore(match.length / 2, comboCount);

                    // When the queue empties, the special-clear state ends and the 200 ms settle
                    // delay before dropping starts.
                    if (pendingClears.isEmpty()) {
                        this.collapsing = false;
                        settleStart = System.currentTimeMillis();
                    }
                }
            }
        } else {
            // Pieces drop only while no matches are queued.
            clearNow = false;
            if (System.currentTimeMillis() - settleStart > 200L) {
                dropPieces();
            }
        }

        // A combo of 2 shows combo2 (index 0). The index is capped at 4, so combos of 6 or more
        // all show combo6.
        if (comboCount > 1) {
            int comboIndex = comboCount - 2;
            if (comboIndex > 4) {
                comboIndex = 4;
            }

            g.setClip(0, 0, GraphicsUtil.SCREEN_WIDTH, GraphicsUtil.SCREEN_HEIGHT);
            g.drawImage(this.comboImages[comboIndex],
                    GraphicsUtil.SCREEN_WIDTH - this.comboImages[comboIndex].getWidth(),
                    0, 0);

            // The combo lapses 1.2 s after its last cleared match.
            if (System.currentTimeMillis() - comboTime > 1200L) {
                comboCount = 0;
            }

            // Keeps elapsed time at comboTime - timerBase, so the countdown is frozen while the
            // combo is shown.
            this.timerStart = timerBase + System.currentTimeMillis() - comboTime;
        }

        g.setClip(0, 0, GraphicsUtil.SCREEN_WIDTH, GraphicsUtil.SCREEN_HEIGHT);

        // When time runs out, paint returns for this frame while any cell is still flagged. This
        // lets the last clear finish before the game ends.
        if (!this.gameOver && System.currentTimeMillis() - this.timerStart > levelTimes[GraphicsUtil.levelIndex]) {
            for (int row = 0; row < boardRows; row++) {
                for (int col = 0; col < boardCols; col++) {
                    if (clearFlags[row][col] != 0) {
                        return;
                    }
                }
            }

            this.gameOver = true;
            this.gameOverTime = System.currentTimeMillis();
            this.hintActive = false;
            hints.removeAllElements();
            animStep = 0;
        }

        // Drains the board during game over or flush. Each frame empties up to eight random
        // bottom-row cells, and dropPieces moves pieces down without refilling, because spawning
        // is suppressed in these states.
        if (this.gameOver || flushing) {
            ++animStep;
            boolean boardEmpty = true;

            for (int row = 0; row < boardRows; row++) {
                for (int col = 0; col < boardCols; col++) {
                    if (this.board[row][col] > -1) {
                        boardEmpty = false;
                    }
                }
            }

            if (!boardEmpty) {
                // Freezes the countdown while the board drains.
                this.timerStart = timerBase + System.currentTimeMillis() - this.noMovesTime;
                clearRandomBottom();
                clearRandomBottom();
                clearRandomBottom();
                clearRandomBottom();
                clearRandomBottom();
                clearRandomBottom();
                clearRandomBottom();
                clearRandomBottom();
            }

            // Once the board is empty at game over, the final image stays. handleKey opens the
            // result screen on a key press after 3 s.
            if (boardEmpty) {
                if (this.gameOver) {
                    g.drawImage(this.gameOverImage,
                            GraphicsUtil.SCREEN_WIDTH - this.gameOverImage.getWidth() >> 1,
                            GraphicsUtil.SCREEN_HEIGHT - this.gameOverImage.getHeight() >> 1,
                            0);
                    animStep = 0;
                }

                // Refills after a flush by spawning a full top row on each of eight frames;
                // dropPieces carries the rows downward between frames.
                if (flushing) {
                    levelIntro = true;
                    if (animStep < boardCols) {
                        for (int col = 0; col < boardCols; col++) {
                            spawnPiece(0, col, false, true);
                        }
                        animStep++;
                        this.timerStart = timerBase + System.currentTimeMillis() - this.noMovesTime;
                    } else {
                        // Gives back 3 s of countdown after the refill, clamped so the bar cannot
                        // exceed full.
                        this.timerStart += 3000L;
                        if (this.timerStart > System.currentTimeMillis()) {
                            this.timerStart = System.currentTimeMillis();
                        }
                        animStep = 0;
                        levelIntro = false;
                        flushing = false;
                    }
                }
            }
        }

        // Intro timeline measured from timerStart: the level image shows for the first 1.5 s, the
        // top row refills for eight frames until 2.5 s, and then play starts with the countdown
        // restarted.
        if (levelIntro && !flushing) {
            if (System.currentTimeMillis() - this.timerStart > 2500L) {
                levelIntro = false;
                animStep = 0;
                this.timerStart = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - this.timerStart > 1500L) {
                if (animStep < boardCols) {
                    for (int col = 0; col < boardCols; col++) {
                        spawnPiece(0, col, false, true);
                    }
                    animStep++;
                    System.out.println("startRow=" + animStep);
                }
            } else {
                // The image is loaded on the first intro frame and drawn from the next frame on.
                if (levelIntroImage == null) {
                    levelIntroImage = this.canvas.loadImage("level2");
                } else {
                    int introX = GraphicsUtil.SCREEN_WIDTH - levelIntroImage.getWidth() >> 1;
                    int introY = GraphicsUtil.SCREEN_HEIGHT - levelIntroImage.getHeight() >> 1;
                    g.drawImage(levelIntroImage, introX, introY, 0);
                    drawNumber(g, this.digitFont1, GraphicsUtil.levelIndex + 1, introX + levelIntroImage.getWidth() + 3, introY - 3);
                }
            }
        } else if (levelComplete && comboCount < 2) {
            for (int col = 0; col < boardCols; col++) {
                this.board[7 - animStep][col] = -1;
            }
            animStep++;

            // After all eight rows are gone, the next level starts. From the fourth level index
            // onward, each new level adds a hint, up to 2.
            if (animStep >= boardRows) {
                levelComplete = false;
                startLevel();
                chain = 1;
                ++GraphicsUtil.levelIndex;
                if (GraphicsUtil.levelIndex > 2) {
                    ++GraphicsUtil.hintsLeft;
                    if (GraphicsUtil.hintsLeft > 2) {
                        GraphicsUtil.hintsLeft = 2;
                    }
                }
                levelStart = System.currentTimeMillis();
                animStep = 0;
            }
        }

        // The no-moves notice lasts 2 s with the countdown frozen, then flushing replaces the
        // board.
        if (noMoves) {
            if (System.currentTimeMillis() - noMovesTime > 2000L) {
                noMoves = false;
                flushing = true;
                noWayImage = null;
            } else {
                this.timerStart = timerBase + System.currentTimeMillis() - noMovesTime;
                if (noWayImage == null) {
                    noWayImage = this.canvas.loadImage("noway");
                } else {
                    g.setClip(0, 0, GraphicsUtil.SCREEN_WIDTH, GraphicsUtil.SCREEN_HEIGHT);
                    g.drawImage(noWayImage,
                            GraphicsUtil.SCREEN_WIDTH - noWayImage.getWidth() >> 1,
                            GraphicsUtil.SCREEN_HEIGHT - noWayImage.getHeight() >> 1,
                            0);
                }
            }
        }

        // Each hint cell gets a 3-pixel frame in the bitwise complement of hintColor. An inner
        // rectangle in hintColor is shown during the second half of each second.
        if (this.hintActive) {
            g.setClip(0, 0, GraphicsUtil.SCREEN_WIDTH, GraphicsUtil.SCREEN_HEIGHT);
            int hintColor = 16377100;

            for (int i = 0; i < hints.size(); i++) {
                byte[] hint = (byte[]) hints.elementAt(i);
                g.setColor(~hintColor);
                g.fillRect(hint[1] * pieceSize, boardTop + hint[0] * pieceSize - 3, 3, 32);
                g.fillRect(hint[1] * pieceSize, boardTop + hint[0] * pieceSize - 3, 31, 4);
                g.fillRect(hint[1] * pieceSize, boardTop + hint[0] * pieceSize - 3 + pieceSize - 2, 31, 4);
                g.fillRect(hint[1] * pieceSize + pieceSize - 2, boardTop + hint[0] * pieceSize - 3, 3, 32);
                g.setColor(hintColor);

                if ((System.currentTimeMillis() - this.blinkStart) % 1000L > 500L) {
                    g.drawRect(1 + hint[1] * pieceSize + 1, boardTop + hint[0] * pieceSize - 2, 27, 28);
                }
            }
        }

        if (!paused) {
            g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
            drawSwap(g);
            g.setColor(0);

            // The cursor is drawn only when input would be accepted: no combo, not game over, no
            // level end or flush, and at least 3 s into any intro.
            if (comboCount == 0 && !this.gameOver && !levelComplete && !flushing
                    && (!levelIntro || System.currentTimeMillis() - this.timerStart >= 3000L)) {
                g.setClip(0, 0, GraphicsUtil.SCREEN_WIDTH, GraphicsUtil.SCREEN_HEIGHT);
                g.setColor(65280);
                g.drawRoundRect(1 + cursorCol * pieceSize - 3, boardTop + cursorRow * pieceSize - 3, 32, 32, 5, 5);
                g.drawRoundRect(1 + cursorCol * pieceSize - 1, boardTop + cursorRow * pieceSize, 28, 27, 5, 5);

                // The extra inner ring is shown during the first half of each second of elapsed
                // time.
                if ((System.currentTimeMillis() - this.timerStart) % 1000L < 500L) {
                    g.setColor(16711680);
                    g.drawRoundRect(1 + cursorCol * pieceSize - 2, boardTop + cursorRow * pieceSize - 2, 30, 30, 5, 5);
                }
            }
        }
    }

    /**
     * Tries to empty one bottom-row cell. If the probed cell is already empty, it calls itself
     * again. depth stops the retries after about nine attempts, so an almost empty row does not
     * recurse without end.
     */
    void clearRandomBottom() {
        if (depth > board.length) {
            depth = 0;
        } else {
            int col = randomInt(0, boardCols - 1);
            if (board[boardRows - 1][col] > -1) {
                board[boardRows - 1][randomInt(0, boardCols - 1)] = -1;
            } else {
                ++depth;
                clearRandomBottom();
                depth = 0;
            }
        }
    }

    /**
     * Retry counter for clearRandomBottom; it is reset to 0 once the retries unwind.
     */
    int depth = 0;

    /**
     * matchSize is the number of cells and comboStep is the current combo count. Normal points are
     * (level+1)*10*(matchSize-2) plus (level+1)*20*(comboStep-1). Example: at level index 0, four
     * cells with comboStep 3 give 10*2 + 20*2 = 60.
     */
    void addScore(int matchSize, int comboStep) {
        // A special-piece clear scores the same way, except that fewer than three cells still earn
        // a flat (level+1)*10. Its time bonus always goes to timerStart.
        if (collapsing) {
            if (matchSize > 2) {
                GraphicsUtil.score += (GraphicsUtil.levelIndex + 1) * 10 * (1 + (matchSize - 3))
                        + (GraphicsUtil.levelIndex + 1) * 10 * (comboStep - 1) * 2;
            } else {
                GraphicsUtil.score += (GraphicsUtil.levelIndex + 1) * 10 * 1
                        + (GraphicsUtil.levelIndex + 1) * 10 * (comboStep - 1) * 2;
            }
            this.timerStart += levelSeconds[GraphicsUtil.levelIndex] * 1000 * (1 + (comboStep - 1) * 2);
        } else {
            GraphicsUtil.score += (GraphicsUtil.levelIndex + 1) * 10 * (1 + (matchSize - 3))
                    + (GraphicsUtil.levelIndex + 1) * 10 * (comboStep - 1) * 2;
            // During a combo, timerStart is recomputed from timerBase each frame. The bonus must
            // therefore go to timerBase, or it would be overwritten. Example: level seconds 4 with
            // comboStep 2 gives 8000 ms.
            if (comboStep > 1) {
                this.timerBase += levelSeconds[GraphicsUtil.levelIndex] * 1000 * (comboStep - 1) * 2;
                if (this.timerBase > System.currentTimeMillis()) {
                    this.timerBase = System.currentTimeMillis();
                }
            } else {
                this.timerStart += levelSeconds[GraphicsUtil.levelIndex] * 1000 * (1 + (comboStep - 1) * 2);
            }
        }

        // Clamping at now keeps the remaining time at or below the full level time.
        if (this.timerStart > System.currentTimeMillis()) {
            this.timerStart = System.currentTimeMillis();
        }
    }

    /**
     * handleKey has already exchanged the two board values, so the pieces start drawn at their old
     * cells and slide in as the offsets shrink to 0. At 0, a swap that formed no run is exchanged
     * back and slides back again; a swap that did form a run ends, leaving its matches queued.
     */
    private void drawSwap(Graphics g) {
        if (this.swapping) {
            if (this.board[cursorRow][cursorCol] >= 0) {
                this.pieces[this.board[cursorRow][cursorCol]].drawAnimated(
                        g,
                        1 + cursorCol * pieceSize - this.swapDx,
                        boardTop + cursorRow * pieceSize - this.swapDy,
                        true
                );
            }

            if (this.board[this.swapRow][this.swapCol] >= 0) {
                this.pieces[this.board[this.swapRow][this.swapCol]].drawAnimated(
                        g,
                        1 + this.swapCol * pieceSize + this.swapDx,
                        boardTop + this.swapRow * pieceSize + this.swapDy,
                        true
                );
            }

            if (this.swapDy == 0 && this.swapDx == 0) {
                if (this.swapReverting) {
                    this.swapReverting = false;
                    this.swapping = false;
                    this.selecting = false;
                } else {
                    scanMatches();

                    if (!invalidSwap) {
                        this.swapDx = (cursorCol - this.swapCol) * pieceSize;
                        this.swapDy = (cursorRow - this.swapRow) * pieceSize;

                        int tmp = this.board[cursorRow][cursorCol];
                        this.board[cursorRow][cursorCol] = this.board[this.swapRow][this.swapCol];
                        this.board[this.swapRow][this.swapCol] = tmp;
                        this.swapReverting = true;
                    } else {
                        this.swapping = false;
                        this.selecting = false;
                    }
                }
            } else {
                // Each axis moves animSpeed pixels per frame toward 0. Only one axis is non-zero,
                // because moves are orthogonal.
                if (this.swapDx > 0) {
                    this.swapDx -= animSpeed;
                } else if (this.swapDx < 0) {
                    this.swapDx += animSpeed;
                }

                if (this.swapDy > 0) {
                    this.swapDy -= animSpeed;
                } else if (this.swapDy < 0) {
                    this.swapDy += animSpeed;
                }
            }
        }
    }

    /**
     * Scanning bottom-up, each empty cell pulls down the piece above it, which leaves that cell
     * empty for the next row up. So one call shifts everything above a gap down one row, and a new
     * piece spawns in row 0. When nothing moved, the board has settled: the level goal is checked,
     * then either the special clear or a new scan runs.
     */
    private void dropPieces() {
        // During the intro, dropping waits until 1.5 s, when the board fill begins.
        if (!levelComplete && (!levelIntro || System.currentTimeMillis() - this.timerStart >= 1500L)) {
            boolean moved = false;

            for (int row = boardRows - 1; row >= 0; row--) {
                for (int col = boardCols - 1; col >= 0; col--) {
                    if (board[row][col] < 0) {
                        moved = true;

                        if (row - 1 < 0) {
                            if (!gameOver && !flushing) {
                                // New pieces enter only at the top and may be special. They are
                                // withheld during game over and flush so the board can drain to
                                // empty.
                                spawnPiece(row, col, true, false);
                            }
                        } else {
                            int above = board[row - 1][col];
                            board[row - 1][col] = -1;
                            board[row][col] = above;
                        }
                    }
                }
            }

            if (!this.swapping && !moved) {
                // The level ends only when no combo is running and the score exceeds the goal. A
                // goal of -1 never ends the level.
                if (comboCount == 0 && GraphicsUtil.score > levelGoals[GraphicsUtil.levelIndex]
                        && levelGoals[GraphicsUtil.levelIndex] != -1) {
                    levelComplete = true;
                }

                if (pendingClear) {
                    queueClear(this.board[this.cursorRow][this.cursorCol]);
                } else {
                    scanMatches();
                }
            }
        }
    }

    /**
     * Collects every cell holding pieceId, up to 64 cells or 128 entries, and flags them to
     * animate. The list is queued only once 300 ms have passed since the trigger. Until then
     * dropPieces calls this again each settled frame, which only re-flags the same cells.
     */
    private void queueClear(int pieceId) {
        int[] temp = new int[128];
        int count = 0;

        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                if (board[row][col] == pieceId) {
                    clearFlags[row][col] = 1;
                    temp[count * 2] = row;
                    temp[count * 2 + 1] = col;
                    count++;
                }
            }
        }

        // Trims to exactly count row,col pairs, because paint uses the array length as the cell
        // count.
        int[] match = new int[count * 2];
        System.arraycopy(temp, 0, match, 0, match.length);

        if (System.currentTimeMillis() - specialTime > 300L) {
            pendingClears.addElement(match);
            clearMarks();
            pendingClear = false;
            clearNow = true;
            collapsing = true;
            selecting = false;
        }
    }

    private void clearMarks() {
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                clearFlags[row][col] = 0;
                matchMarks[row][col] = 0;
            }
        }
    }

    /**
     * character.bin begins with a UTF string that is skipped. Each sprite then reads its frames in
     * turn from the same stream, so the load order must match the file. The board starts empty so
     * the intro can fill it, and the five combo images load as combo2 to combo6.
     */
    public void loadResources() {
        InputStream in = getClass().getResourceAsStream("/res/character.bin");
        DataInputStream dis = new DataInputStream(in);

        try {
            dis.readUTF();

            for (int i = 0; i < this.pieces.length; i++) {
                this.pieces[i] = new AnimatedSprite(GraphicsUtil.SCREEN_WIDTH, GraphicsUtil.SCREEN_HEIGHT);
                this.pieces[i].loadFrames(i, dis);
            }

            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                this.board[row][col] = -1;
            }
        }

        for (int i = 0; i < this.comboImages.length; i++) {
            this.comboImages[i] = this.canvas.loadImage("combo" + (i + 2));
        }

        this.timerStart = System.currentTimeMillis();
        this.levelStart = this.timerStart;
    }

    /**
     * Releases the sprite frames and drops image references. drawHud reloads its images if
     * painting resumes, because barFrame becomes null.
     */
    public void dispose() {
        for (int i = 0; i < this.pieces.length; i++) {
            if (this.pieces[i] != null) {
                this.pieces[i].releaseFrames();
                this.pieces[i] = null;
            }
        }

        this.comboIcon = null;
        this.noWayImage = null;
        this.levelIntroImage = null;
        this.barFrame = null;
        this.barFill = null;
        this.barEdge = null;
        this.scoreLabel = null;
        this.levelLabel = null;
        this.digitFont1 = null;
        this.digitFont2 = null;
        this.backPanel = null;
        this.tileImage = null;
        this.gameOverImage = null;
    }

    private void drawOverlay(Graphics g) {
    }

    /**
     * Starts the intro timeline. paint measures the intro phases from timerStart.
     */
    private void startLevel() {
        this.levelIntro = true;
        this.timerStart = System.currentTimeMillis();
        this.levelStart = this.timerStart;
    }

    /**
     * nextInt % range falls between -(range-1) and range-1, and abs maps it to 0..range-1 before
     * the offset is added. Example: (0, 5) has a range of 6 and yields 0 to 5.
     */
    public int randomInt(int minInclusive, int maxInclusive) {
        return Math.abs(this.random.nextInt() % (maxInclusive - minInclusive + 1)) + minInclusive;
    }

    /**
     * Kinds widen with the level: indices 0 to 2 use kinds 0 to 5, indices 3 to 6 use 0 to 6, and
     * later levels use 0 to 7. allowSpecial adds one more roll value that becomes kind 8.
     */
    private void spawnPiece(int row, int col, boolean allowSpecial, boolean introMode) {
        int pieceId;

        if (GraphicsUtil.levelIndex < 3) {
            if (!allowSpecial) {
                pieceId = randomInt(0, 5);
                this.board[row][col] = pieceId;
            } else {
                pieceId = randomInt(0, 6);
                this.board[row][col] = pieceId;

                if (pieceId == 6) {
                    this.board[row][col] = 8;
                }
            }
        } else if (GraphicsUtil.levelIndex >= 3 && GraphicsUtil.levelIndex <= 6) {
            if (!allowSpecial) {
                pieceId = randomInt(0, 6);
                this.board[row][col] = pieceId;
            } else {
                pieceId = randomInt(0, 7);
                this.board[row][col] = pieceId;

                if (pieceId == 7) {
                    this.board[row][col] = 8;
                }
            }
        } else {
            if (!allowSpecial) {
                pieceId = randomInt(0, 7);
                this.board[row][col] = pieceId;
            } else {
                pieceId = randomInt(0, 8);
                this.board[row][col] = pieceId;
            }
        }

        // A special piece is kept only when randomInt(0, 18) returns 0; otherwise the cell is
        // re-rolled. Example: at level index 0 a roll hits 8 one time in 7 and is kept one time in
        // 19.
        if (allowSpecial && this.board[row][col] == 8) {
            pieceId = randomInt(0, 18);
            if (pieceId != 0) {
                spawnPiece(row, col, allowSpecial, false);
            }
        }
    }

    /**
     * Does nothing during game over or flush. It checks every cell from the bottom-right for runs
     * ending there leftward or upward, gathers the marked cells into one queued match, and, if no
     * run was found, checks whether any move remains.
     */
    private void scanMatches() {
        if (!this.gameOver && !this.flushing) {
            this.invalidSwap = false;

            for (int row = boardRows - 1; row >= 0; row--) {
                for (int col = boardCols - 1; col >= 0; col--) {
                    if (matchRowRun(row, col)) {
                        this.invalidSwap = true;
                    }
                    if (matchColumnRun(row, col)) {
                        this.invalidSwap = true;
                    }
                }
            }

            int matchCount = 0;

            for (int row = boardRows - 1; row >= 0; row--) {
                for (int col = boardCols - 1; col >= 0; col--) {
                    if (matchMarks[row][col] == 1) {
                        matchCount++;
                    }
                }
            }

            int[] match = new int[matchCount * 2];
            int index = 0;

            for (int row = boardRows - 1; row >= 0; row--) {
                for (int col = boardCols - 1; col >= 0; col--) {
                    if (matchMarks[row][col] == 1) {
                        match[index * 2] = row;
                        match[index * 2 + 1] = col;
                        index++;
                    }
                }
            }

            // During the intro, cells are not marked and nothing is queued; the run finders
            // re-roll run ends instead, so the starting board settles without scoring.
            if (!levelIntro && match != null && match.length > 0) {
                pendingClears.addElement(match);
            }

            if (!invalidSwap || paused) {
                // With no new run, a single-match count of 1 is reset so handleKey accepts input
                // again. Larger combos are left for paint to expire after 1.2 s.
                if (comboCount <= 1) {
                    comboCount = 0;
                }

                // With no possible move, the 2 s notice starts and the countdown freezes from
                // timerBase.
                if (!hintActive && !findMoves(false) && !swapping && !noMoves) {
                    noMoves = true;
                    this.timerBase = this.timerStart;
                    System.out.println("Can't move ");
                    noMovesTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Runs four pattern tests on every cell. With isHint false, it returns on the first possible
     * move. With isHint true, it scans the whole board so every match found adds its cells to
     * hints. The tests append to hints in both modes, and handleKey empties hints before a hint
     * search.
     */
    boolean findMoves(boolean isHint) {
        for (byte row = 0; row < boardRows; row++) {
            for (byte col = 0; col < boardCols; col++) {
                if (matchRow(row, col, isHint) && !isHint) {
                    return true;
                }
                if (matchDiagonalUp(row, col, isHint) && !isHint) {
                    return true;
                }
                if (matchColumn(row, col, isHint) && !isHint) {
                    return true;
                }
                if (matchDiagonalDown(row, col, isHint) && !isHint) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts cells equal to this one in a window of four ending at col. Any three of four equal
     * cells in a row can be lined up with one swap. The remaining tests cover one piece of the
     * three sitting in the row above.
     */
    boolean matchRow(byte row, byte col, boolean isHint) {
        byte pieceId = (byte) this.board[row][col];
        int run = 0;
        int c;

        for (c = col; c >= Math.max(0, col - 3); c--) {
            if (this.board[row][c] == pieceId) {
                run++;
            }
        }

        if (run >= 3) {
            for (c = col; c >= Math.max(0, col - 3); c--) {
                if (this.board[row][c] == pieceId) {
                    byte[] hint = {row, (byte) c, 0};
                    hints.addElement(hint);
                }
            }
            return true;
        }

        // Pattern one: moving (row-1, col-2) down makes cols col-2..col of this row a run. Pattern
        // two: moving (row-1, col-1) into the middle does the same. Pattern three: moving this
        // cell up completes the run in the row above.
        if (col >= 2 && row >= 1) {
            if (this.board[row][col - 1] == pieceId && this.board[row - 1][col - 2] == pieceId) {
                byte[] hint1 = {row, (byte) (col - 1), 0};
                hints.addElement(hint1);

                byte[] hint2 = {(byte) (row - 1), (byte) (col - 2), 0};
                hints.addElement(hint2);

                byte[] hint3 = {row, col, 0};
                hints.addElement(hint3);
                return true;
            }

            if (this.board[row - 1][col - 1] == pieceId && this.board[row][col - 2] == pieceId) {
                byte[] hint1 = {(byte) (row - 1), (byte) (col - 1), 0};
                hints.addElement(hint1);

                byte[] hint2 = {row, (byte) (col - 2), 0};
                hints.addElement(hint2);

                byte[] hint3 = {row, col, 0};
                hints.addElement(hint3);
                return true;
            }

            if (this.board[row - 1][col - 1] == pieceId && this.board[row - 1][col - 2] == pieceId) {
                byte[] hint1 = {(byte) (row - 1), (byte) (col - 1), 0};
                hints.addElement(hint1);

                byte[] hint2 = {(byte) (row - 1), (byte) (col - 2), 0};
                hints.addElement(hint2);

                byte[] hint3 = {row, col, 0};
                hints.addElement(hint3);
                return true;
            }
        }

        return false;
    }

    /**
     * Mirrors the L-shaped tests in matchRow with the row below: either a piece below can move up
     * into this row, or this cell can move down to join two pieces below.
     */
    boolean matchDiagonalDown(byte row, byte col, boolean isHint) {
        byte pieceId = (byte) this.board[row][col];

        if (col >= 2 && row < boardRows - 1) {
            if (this.board[row][col - 1] == pieceId && this.board[row + 1][col - 2] == pieceId) {
                byte[] hint1 = {row, (byte) (col - 1), 0};
                hints.addElement(hint1);

                byte[] hint2 = {(byte) (row + 1), (byte) (col - 2), 0};
                hints.addElement(hint2);

                byte[] hint3 = {row, col, 0};
                hints.addElement(hint3);
                return true;
            }

            if (this.board[row + 1][col - 1] == pieceId && this.board[row][col - 2] == pieceId) {
                byte[] hint1 = {(byte) (row + 1), (byte) (col - 1), 0};
                hints.addElement(hint1);

                byte[] hint2 = {row, (byte) (col - 2), 0};
                hints.addElement(hint2);

                byte[] hint3 = {row, col, 0};
                hints.addElement(hint3);
                return true;
            }

            if (this.board[row + 1][col - 1] == pieceId && this.board[row + 1][col - 2] == pieceId) {
                byte[] hint1 = {(byte) (row + 1), (byte) (col - 1), 0};
                hints.addElement(hint1);

                byte[] hint2 = {(byte) (row + 1), (byte) (col - 2), 0};
                hints.addElement(hint2);

                byte[] hint3 = {row, col, 0};
                hints.addElement(hint3);
                return true;
            }
        }

        return false;
    }

    /**
     * Vertical form of matchRow: a window of four cells ending at row in this column, then L
     * shapes that use the column to the left.
     */
    boolean matchColumn(byte row, byte col, boolean isHint) {
        byte pieceId = (byte) this.board[row][col];
        int run = 0;
        int r;

        for (r = row; r >= Math.max(0, row - 3); r--) {
            if (this.board[r][col] == pieceId) {
                run++;
            }
        }

        if (run >= 3) {
            for (r = row; r >= Math.max(0, row - 3); r--) {
                if (this.board[r][col] == pieceId) {
                    byte[] hint = {(byte) r, col, 0};
                    hints.addElement(hint);
                }
            }
            return true;
        }

        if (row >= 2 && col >= 1) {
            if (this.board[row - 1][col] == pieceId && this.board[row - 2][col - 1] == pieceId) {
                byte[] hint1 = {(byte) (row - 1), col, 0};
                hints.addElement(hint1);

                byte[] hint2 = {(byte) (row - 2), (byte) (col - 1), 0};
                hints.addElement(hint2);

                byte[] hint3 = {row, col, 0};
                hints.addElement(hint3);
                return true;
            }

            if (this.board[row - 1][col - 1] == pieceId && this.board[row - 2][col] == pieceId) {
                byte[] hint1 = {(byte) (row - 1), (byte) (col - 1), 0};
                hints.addElement(hint1);

                byte[] hint2 = {(byte) (row - 2), col, 0};
                hints.addElement(hint2);

                byte[] hint3 = {row, col, 0};
                hints.addElement(hint3);
                return true;
            }

            if (this.board[row - 1][col - 1] == pieceId && this.board[row - 2][col - 1] == pieceId) {
                byte[] hint1 = {(byte) (row - 1), (byte) (col - 1), 0};
                hints.addElement(hint1);

                byte[] hint2 = {(byte) (row - 2), (byte) (col - 1), 0};
                hints.addElement(hint2);

                byte[] hint3 = {row, col, 0};
                hints.addElement(hint3);
                return true;
            }
        }

        return false;
    }

    /**
     * Vertical L shapes that use the column to the right. row >= 2 and col < boardCols - 1 keep
     * every index in range.
     */
    boolean matchDiagonalUp(byte row, byte col, boolean isHint) {
        byte pieceId = (byte) this.board[row][col];

        if (row >= 2 && col < boardCols - 1) {
            if (this.board[row - 1][col] == pieceId && this.board[row - 2][col + 1] == pieceId) {
                byte[] hint1 = {(byte) (row - 1), col, 0};
                hints.addElement(hint1);

                byte[] hint2 = {(byte) (row - 2), (byte) (col + 1), 0};
                hints.addElement(hint2);

                byte[] hint3 = {row, col, 0};
                hints.addElement(hint3);
                return true;
            }

            if (this.board[row - 1][col + 1] == pieceId && this.board[row - 2][col] == pieceId) {
                byte[] hint1 = {(byte) (row - 1), (byte) (col + 1), 0};
                hints.addElement(hint1);

                byte[] hint2 = {(byte) (row - 2), col, 0};
                hints.addElement(hint2);

                byte[] hint3 = {row, col, 0};
                hints.addElement(hint3);
                return true;
            }

            if (this.board[row - 1][col + 1] == pieceId && this.board[row - 2][col + 1] == pieceId) {
                byte[] hint1 = {(byte) (row - 1), (byte) (col + 1), 0};
                hints.addElement(hint1);

                byte[] hint2 = {(byte) (row - 2), (byte) (col + 1), 0};
                hints.addElement(hint2);

                byte[] hint3 = {row, col, 0};
                hints.addElement(hint3);
                return true;
            }
        }

        return false;
    }

    /**
     * Counts consecutive equal, non-empty cells leftward from col-1. An empty cell never starts a
     * run, because its neighbours must be non-negative. Example: equal cells at cols 3, 4 and 5
     * with col = 5 give count 3; the loop breaks at c = 2, end is 3, and cols 5 to 3 are marked.
     */
    private boolean matchRowRun(int row, int col) {
        // A run of three ending here needs columns col-2 and above.
        if (col < 2) {
            return false;
        }

        int pieceId = this.board[row][col];
        int count = 1;
        int start = col - 1;
        // If the run reaches column 0 without breaking, end stays 0.
        int end = 0;

        for (int c = start; c >= 0; c--) {
            if (this.board[row][c] == pieceId && this.board[row][c] > -1) {
                count++;
            } else {
                end = c + 1;
                break;
            }
        }

        if (count > 2) {
            for (int c = col; c >= end; c--) {
                markMatched(row, c);
            }

            // During the intro, marking does nothing. Re-rolling the run's last cell breaks the
            // run, so the opening board builds up without matches.
            if (this.levelIntro || this.flushing) {
                spawnPiece(row, col, false, true);
            }

            return true;
        }

        return false;
    }

    /**
     * Same run search upward along the column. A run of four or more is found again at each cell
     * it ends on, and marking the same cells twice has no effect.
     */
    private boolean matchColumnRun(int row, int col) {
        if (row < 2) {
            return false;
        }

        int pieceId = this.board[row][col];
        int count = 1;
        int start = row - 1;
        int end = 0;

        for (int r = start; r >= 0; r--) {
            if (this.board[r][col] == pieceId && this.board[r][col] > -1) {
                count++;
            } else {
                end = r + 1;
                break;
            }
        }

        if (count > 2) {
            for (int r = row; r >= end; r--) {
                markMatched(r, col);
            }

            if (this.levelIntro || this.flushing) {
                spawnPiece(row, col, false, true);
            }

            return true;
        }

        return false;
    }

    /**
     * A no-op during the intro, so the opening board neither clears nor scores. The timestamp
     * paces the 400 ms gap before paint empties the next match.
     */
    private void markMatched(int row, int col) {
        if (!this.levelIntro) {
            clearFlags[row][col] = 1;
            matchMarks[row][col] = 1;
            this.hasMatch = true;
            this.lastMatchTime = System.currentTimeMillis();
        }
    }

    /**
     * Called after the board values have been exchanged and the cursor has moved. The offsets
     * equal the distance back to the original cell, so drawSwap starts each piece where it was
     * before.
     */
    private void startSwap() {
        this.swapping = true;
        this.swapDx = (cursorCol - this.swapCol) * pieceSize;
        this.swapDy = (cursorRow - this.swapRow) * pieceSize;
    }

    /**
     * After game over, a key press 3 s later opens the result screen. Input is otherwise ignored
     * during a pending special clear, a swap animation or a combo. Key 7 opens screen 1 and
     * records pauseStart so resume can return the time.
     */
    public void handleKey(int key) {
        if (this.gameOver && System.currentTimeMillis() - this.gameOverTime > 3000L) {
            this.canvas.showResult();
        } else if (!this.pendingClear && !this.swapping && comboCount <= 0) {
            if (key == 7) {
                if (!this.paused && !this.menuOpen) {
                    chain = 1;
                    this.levelStart = System.currentTimeMillis();
                    this.pauseStart = System.currentTimeMillis();
                    this.canvas.showScreen(1);
                }
            } else {
                // Records the originating cell before the direction key moves the cursor.
                if (this.selecting) {
                    this.swapCol = cursorCol;
                    this.swapRow = cursorRow;
                }

                // Keys 1, 2, 3 and 4 and KEY_2, KEY_8, KEY_4 and KEY_6 move up, down, left and
                // right. Unselected, the cursor wraps around the board edges. Selected, the piece
                // exchanges with its neighbour.
                if (key == 1 || key == GraphicsUtil.KEY_2) {
                    if (this.selecting) {
                        // At an edge there is no exchange and the cursor stays put, so startSwap
                        // gets zero offsets and drawSwap ends the swap without any movement.
                        if (cursorRow > 0) {
                            int tmp = this.board[cursorRow][cursorCol];
                            this.board[cursorRow][cursorCol] = this.board[cursorRow - 1][cursorCol];
                            this.board[cursorRow - 1][cursorCol] = tmp;
                            cursorRow--;
                        }
                        startSwap();
                    } else {
                        cursorRow--;
                        if (cursorRow < 0) {
                            cursorRow = boardRows - 1;
                        }
                    }
                } else if (key == 2 || key == GraphicsUtil.KEY_8) {
                    if (this.selecting) {
                        if (cursorRow < boardRows - 1) {
                            int tmp = this.board[cursorRow][cursorCol];
                            this.board[cursorRow][cursorCol] = this.board[cursorRow + 1][cursorCol];
                            this.board[cursorRow + 1][cursorCol] = tmp;
                            cursorRow++;
                        }
                        startSwap();
                    } else {
                        cursorRow++;
                        if (cursorRow > boardRows - 1) {
                            cursorRow = 0;
                        }
                    }
                } else if (key == 3 || key == GraphicsUtil.KEY_4) {
                    if (this.selecting) {
                        if (cursorCol > 0) {
                            int tmp = this.board[cursorRow][cursorCol];
                            this.board[cursorRow][cursorCol] = this.board[cursorRow][cursorCol - 1];
                            this.board[cursorRow][cursorCol - 1] = tmp;
                            cursorCol--;
                        }
                        startSwap();
                    } else {
                        cursorCol--;
                        if (cursorCol < 0) {
                            cursorCol = boardCols - 1;
                        }
                    }
                } else if (key == 4 || key == GraphicsUtil.KEY_6) {
                    if (this.selecting) {
                        if (cursorCol < boardCols - 1) {
                            int tmp = this.board[cursorRow][cursorCol];
                            this.board[cursorRow][cursorCol] = this.board[cursorRow][cursorCol + 1];
                            this.board[cursorRow][cursorCol + 1] = tmp;
                            cursorCol++;
                        }
                        startSwap();
                    } else {
                        cursorCol++;
                        if (cursorCol > boardCols - 1) {
                            cursorCol = 0;
                        }
                    }
                }

                // Keys 6, 5 and KEY_5 toggle selection and hide any hint outline being shown.
                if (key == 6 || key == 5 || key == GraphicsUtil.KEY_5) {
                    this.selecting = !this.selecting;
                    if (this.hintActive) {
                        this.hintActive = false;
                    }
                }

                // KEY_0 spends one hint: hints is emptied and then refilled with every possible
                // move on the board.
                if (key == GraphicsUtil.KEY_0 && !this.levelIntro && GraphicsUtil.hintsLeft > 0 && !this.hintActive) {
                    this.hintActive = true;
                    this.blinkStart = System.currentTimeMillis();
                    hints.removeAllElements();
                    findMoves(true);
                    --GraphicsUtil.hintsLeft;
                }
            }
        }
    }

    /**
     * Shifts timerStart by the time spent away, so the pause does not use up countdown.
     */
    public void resume() {
        this.timerStart += System.currentTimeMillis() - this.pauseStart;
    }
}
