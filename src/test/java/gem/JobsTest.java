/*
 * Runs each user job end to end on the emulated phone. Every test starts the MIDlet through the
 * Phone helpers and reaches the screen it needs with start, prompt, menu or play. It then presses
 * key codes on the GameCanvas and checks its fields, some read by reflection. The game changes
 * state apart from key presses, so slow results are polled with waitFor, which fails after 15 s.
 * Clock fields such as timerStart, pauseStart or gameOverTime are moved back instead of waiting
 * real seconds. Tests that save scores or settings rely on start giving an in-memory record store
 * and resetting the GraphicsUtil statics.
 */
package gem;

import static gem.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import game.anim.AnimatedSprite;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;

/** One short test a job of ../shared/JOBS.md, run on the phone as a user runs it. */
public class JobsTest {

    @Test
    public void startShowsLogoThenMenu() throws Exception {
        GameCanvas canvas = start();
        // The timestamp is read while the logo shows, and the menu must not appear until at least
        // 1500 ms later by the canvas's own clock.
        long shown = canvas.timestamp;
        assertEquals(0, state(canvas));
        waitFor(() -> state(canvas) == 1);
        assertTrue(canvas.timestamp - shown >= 1500);
        assertNotNull(get(canvas, "menuPanel"));
    }

    @Test
    public void soundPromptYesAndNo() throws Exception {
        GameCanvas canvas = prompt();
        // DOWN on the sound prompt answers nothing, so firstRun stays true and selection stays 0.
        canvas.keyPressed(DOWN);
        assertTrue(canvas.firstRun);
        assertEquals(0, canvas.selection);
        // Right soft answers no, which ends the first run with music off.
        canvas.keyPressed(RIGHT_SOFT);
        assertFalse(canvas.firstRun);
        assertEquals(0, canvas.musicOn);
        GameCanvas again = prompt();
        // musicOn is cleared first, so a 1 afterwards proves that code 53 (the MIDP code of the 5
        // key) answered yes.
        again.musicOn = 0;
        again.keyPressed(53);
        assertFalse(again.firstRun);
        assertEquals(1, again.musicOn);
    }

    @Test
    public void menuMovesAndWraps() throws Exception {
        GameCanvas canvas = menu();
        // UP from entry 0 wraps to the last of six entries, 5. DOWN then wraps to 0, 56 (the 8
        // key) moves down to 1, and DOWN reaches 2. Next, 50 (the 2 key) moves up to 1, UP goes to
        // 0, and UP wraps back to 5.
        keys(canvas, UP);
        assertEquals(5, canvas.selection);
        keys(canvas, DOWN, 56, DOWN);
        assertEquals(2, canvas.selection);
        keys(canvas, 50, UP, UP);
        assertEquals(5, canvas.selection);
    }

    @Test
    public void helpTurnsPagesAndStartsOrLeaves() throws Exception {
        GameCanvas canvas = menu();
        // Entry 0 opens help as subMenu 1, and 52 (the 4 key) turns to help page 1.
        keys(canvas, SELECT);
        assertEquals(1, get(canvas, "subMenu"));
        keys(canvas, 52);
        assertEquals(1, canvas.helpPage);
        // Right soft leaves help. Reopening it and pressing left soft starts play, state 2, which
        // arrives asynchronously.
        keys(canvas, RIGHT_SOFT);
        assertEquals(0, get(canvas, "subMenu"));
        keys(canvas, SELECT, LEFT_SOFT);
        waitFor(() -> state(canvas) == 2);
    }

    @Test
    public void musicSettingToggles() throws Exception {
        GameCanvas canvas = menu();
        // UP three times goes 0, 5, 4, 3. Entry 3 opens the music setting, subMenu 6, where each
        // select flips musicOn, first to 0 and then back to 1.
        keys(canvas, UP, UP, UP, SELECT);
        assertEquals(6, get(canvas, "subMenu"));
        keys(canvas, SELECT);
        assertEquals(0, canvas.musicOn);
        keys(canvas, SELECT);
        assertEquals(1, canvas.musicOn);
    }

    @Test
    public void aboutShows() throws Exception {
        GameCanvas canvas = menu();
        // Entry 4 opens about, and its image is loaded later, so the test polls for it.
        keys(canvas, UP, UP, SELECT);
        assertEquals(4, get(canvas, "subMenu"));
        waitFor(() -> get(canvas, "aboutImage") != null);
    }

    @Test
    public void topScoresShowSavedScores() throws Exception {
        GameCanvas canvas = menu();
        // addScore stores the current GraphicsUtil.score with the name, so 70 is set first. Entry
        // 2 then opens top scores, subMenu 3, whose image appears later.
        GraphicsUtil.score = 70;
        canvas.addScore("Ann");
        keys(canvas, DOWN, DOWN, SELECT);
        assertEquals(3, get(canvas, "subMenu"));
        waitFor(() -> canvas.scoresImage != null);
        assertEquals("Ann", ((String[]) canvas.scores.elementAt(0))[0]);
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        GameCanvas canvas = menu();
        // Entry 5 exits, and destroying the MIDlet clears MIDlet1.instance.
        keys(canvas, UP, SELECT);
        assertNull(MIDlet1.instance);
    }

    @Test
    public void newGameLoadsAndFillsTheBoard() throws Exception {
        GameCanvas canvas = menu();
        // Entry 1 starts a new game. State 3 shows while loading, then play (state 2) opens with
        // the level intro.
        keys(canvas, DOWN, SELECT);
        waitFor(() -> state(canvas) == 3);
        waitFor(() -> state(canvas) == 2);
        GameBoard game = canvas.game;
        assertTrue(game.levelIntro);
        waitFor(() -> !game.levelIntro);
        // Every cell of the first board holds one of the six basic kinds, 0 to 5.
        for (int[] row : board(game))
            for (int piece : row)
                assertTrue(piece >= 0 && piece < 6);
        assertEquals(Player.STARTED, canvas.player.getState());
        // the pieces load whole from a stream that hands out a few bytes a read
        DataInputStream pieces = new DataInputStream(new FilterInputStream(GameBoard.class.getResourceAsStream("/res/character.bin")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 7));
            }
        });
        // The file opens with a UTF string, skipped here, followed by frames for nine kinds, 0 to
        // 8, in that order.
        pieces.readUTF();
        for (int kind = 0; kind < 9; kind++) {
            AnimatedSprite piece = new AnimatedSprite(240, 320);
            piece.loadFrames(kind, pieces);
            assertEquals(kind, piece.getType());
        }
        // -1 shows that the nine kinds consume the file exactly.
        assertEquals(-1, pieces.read());
    }

    @Test
    public void playClearsARunAndSwapsBackANonRun() throws Exception {
        GameCanvas canvas = menu();
        GameBoard game = play(canvas, ROW_MOVE);
        // Select then LEFT tries a swap that makes no run. Once swapping ends, the pieces are back
        // with the 5 still at (7,2), and nothing has scored.
        keys(canvas, UP, RIGHT, RIGHT, SELECT, LEFT);
        waitFor(() -> !game.swapping);
        assertEquals(5, board(game)[7][2]);
        assertEquals(0, GraphicsUtil.score);
        // The clock is set 20 s back, and the clear's time bonus must then move timerStart forward
        // by exactly 4000 ms.
        long timerStart = game.timerStart -= 20000;
        // Swapping (7,2) and (7,3) makes 2,2,2 in the bottom row for 10 points. The 0, 1 and 2 of
        // row 6 fall into columns 0 to 2, and the moved 5 stays at (7,3).
        keys(canvas, RIGHT, SELECT, RIGHT);
        waitFor(() -> GraphicsUtil.score == 10 && game.timerStart == timerStart + 4000);
        waitFor(() -> board(game)[7][0] == 0 && board(game)[7][2] == 2 && board(game)[7][3] == 5);
    }

    @Test
    public void chainedClearIsACombo() throws Exception {
        GameCanvas canvas = menu();
        // The same swap clears 2,2,2 for 10. Columns 0 to 2 then take 0, 5 and 5 from row 6, and
        // with the moved 5 at (7,3) they form 5,5,5. That chained clear scores 30 and brings
        // comboCount to 2.
        GameBoard game = play(canvas, "01234501 23450123 45012345 01234501 23450123 45012345 05534501 22520123");
        keys(canvas, UP, RIGHT, RIGHT, SELECT, RIGHT);
        waitFor(() -> GraphicsUtil.score > 10);
        assertEquals(10 + 30, GraphicsUtil.score);
        assertEquals(2, game.comboCount);
    }

    @Test
    public void specialPieceClearsTheKindThatReplacesIt() throws Exception {
        GameCanvas canvas = menu();
        GameBoard game = play(canvas, "81234501 23450123 45012345 01234501 23450123 45012345 01234501 22520123");
        // Select alone sets off the special kind 8 at (0,0). The kind that takes its place is
        // counted while the board is still full.
        keys(canvas, SELECT);
        waitFor(() -> board(game)[0][0] != 8);
        int count = count(game, board(game)[0][0]);
        waitFor(() -> GraphicsUtil.score > 0);
        // The score is 10 for each piece of that kind beyond two, so 9 such pieces give 70.
        assertEquals(10 * (count - 2), GraphicsUtil.score);
    }

    @Test
    public void hintMarksMovesWhileHintsRemain() throws Exception {
        GameCanvas canvas = menu();
        GameBoard game = play(canvas, ROW_MOVE);
        // The 0 key (48) spends the one hint: hintActive turns on, hintsLeft drops to 0, and the
        // first byte of each marked entry is at least 6.
        keys(canvas, 48);
        assertTrue(game.hintActive);
        assertEquals(0, GraphicsUtil.hintsLeft);
        assertFalse(game.hints.isEmpty());
        for (int i = 0; i < game.hints.size(); i++)
            assertTrue(((byte[]) game.hints.elementAt(i))[0] >= 6);
        // After two selects, the 0 key with no hints left leaves hints off.
        keys(canvas, SELECT, SELECT, 48);
        assertFalse(game.hintActive);
    }

    @Test
    public void boardWithNoMovesEmptiesAndRefills() throws Exception {
        GameCanvas canvas = menu();
        GameBoard game = play(canvas, NO_MOVES);
        // NO_MOVES has no move, so the game flags it and loads its notice image. Moving
        // noMovesTime 2 s back skips the wait before the board is flushed and refilled, with no
        // empty cell (-1) and no game over.
        waitFor(() -> game.noMoves);
        waitFor(() -> game.noWayImage != null);
        game.noMovesTime -= 2000;
        waitFor(() -> game.flushing);
        waitFor(() -> !game.flushing);
        waitFor(() -> count(game, -1) == 0);
        assertFalse(game.gameOver);
    }

    @Test
    public void scorePastTheGoalStartsTheNextLevel() throws Exception {
        GameCanvas canvas = menu();
        GameBoard game = play(canvas, ROW_MOVE);
        // A score of 501 is past the first level's goal, so the next level opens with its intro
        // rather than the level-complete state.
        GraphicsUtil.score = 501;
        waitFor(() -> GraphicsUtil.levelIndex == 1);
        assertTrue(game.levelIntro);
        assertFalse(game.levelComplete);
    }

    @Test
    public void pauseHoldsTheClockAndContinueResumes() throws Exception {
        GameCanvas canvas = menu();
        GameBoard game = play(canvas, ROW_MOVE);
        // pressed bounds how long the pause really lasted.
        long timerStart = game.timerStart, pressed = System.currentTimeMillis();
        keys(canvas, RIGHT_SOFT);
        assertEquals(1, state(canvas));
        assertEquals(1, canvas.selection);
        // Moving pauseStart back adds 5 s to the pause. Continuing must push timerStart forward by
        // those 5 s plus the real pause, and no further than the time since the pause key.
        game.pauseStart -= 5000;
        keys(canvas, SELECT);
        long held = game.timerStart - timerStart - 5000;
        assertTrue(held >= 0 && held <= System.currentTimeMillis() - pressed);
        assertEquals(2, state(canvas));
        // Continue resumes the same game with its board unchanged.
        assertSame(game, canvas.game);
        assertEquals(5, board(game)[7][2]);
    }

    @Test
    public void gameOverResultNameFormSavesTheScore() throws Exception {
        GameCanvas canvas = menu();
        GameBoard game = play(canvas, ROW_MOVE);
        GraphicsUtil.score = 120;
        // Moving the clock 40 s back runs out the time, and the board empties to all 64 cells at
        // -1. Moving gameOverTime 3 s back lets the 1 key (49) act at once, opening the result
        // screen, state 4.
        game.timerStart -= 40000;
        waitFor(() -> game.gameOver);
        waitFor(() -> count(game, -1) == 64);
        game.gameOverTime -= 3000;
        keys(canvas, 49);
        assertEquals(4, state(canvas));
        assertNotNull(canvas.resultTitle);
        // A second press of the 1 key opens the name form. OK saves the name with the score 120
        // and returns to the canvas on top scores, subMenu 3.
        keys(canvas, 49);
        Display display = Display.getDisplay(MIDlet1.instance);
        waitFor(() -> display.getCurrent() instanceof NameInputForm);
        NameInputForm form = (NameInputForm) display.getCurrent();
        ((TextField) form.get(0)).setString("Bo");
        form.commandAction(new Command("OK", Command.OK, 1), form);
        String[] entry = (String[]) canvas.scores.elementAt(0);
        assertEquals("Bo", entry[0]);
        assertEquals("120", entry[1]);
        assertEquals(3, get(canvas, "subMenu"));
        waitFor(() -> display.getCurrent() == canvas);
    }

    @Test
    public void recordsAreReadBackAtTheNextStart() throws Exception {
        GameCanvas canvas = menu();
        // Settings, level and the game statics are saved along with the score. The statics are
        // then set back to the values start() gives, so the new canvas can only get the saved
        // values from the record store.
        canvas.musicOn = 0;
        canvas.level = 3;
        GraphicsUtil.levelIndex = 4;
        GraphicsUtil.score = 9000;
        GraphicsUtil.hintsLeft = 2;
        canvas.addScore("Cy");
        GraphicsUtil.levelIndex = 0;
        GraphicsUtil.score = 0;
        GraphicsUtil.hintsLeft = 1;
        // A second GameCanvas on the same in-memory store reads everything back.
        GameCanvas next = new GameCanvas();
        assertEquals("Cy", ((String[]) next.scores.elementAt(0))[0]);
        assertEquals("9000", ((String[]) next.scores.elementAt(0))[1]);
        assertEquals(0, next.musicOn);
        assertEquals(3, next.level);
        assertEquals(4, GraphicsUtil.levelIndex);
        assertEquals(9000, GraphicsUtil.score);
        assertEquals(2, GraphicsUtil.hintsLeft);
    }

    @Test
    public void musicPlaysInGameAndStopsAtTheMenu() throws Exception {
        GameCanvas canvas = menu();
        play(canvas, ROW_MOVE);
        Player player = canvas.player;
        assertEquals(Player.STARTED, player.getState());
        // Pausing closes the player and drops the reference to it.
        keys(canvas, RIGHT_SOFT);
        assertNull(canvas.player);
        assertEquals(Player.CLOSED, player.getState());
        // From pause entry 1, DOWN twice reaches 3, and select opens music, where select turns it
        // off. Right soft returns, UP twice goes back to 1, and select resumes play with music
        // off, so no player is made.
        keys(canvas, DOWN, DOWN, SELECT, SELECT, RIGHT_SOFT, UP, UP, SELECT);
        assertEquals(0, canvas.musicOn);
        assertEquals(2, state(canvas));
        assertNull(canvas.player);
    }
}
