/*
 * Checks the rules beneath the jobs: points and seconds a clear earns by run shape, level and
 * combo, and which move patterns the finder knows. It also checks when a level's goal counts as
 * passed, when hints are granted, which piece kinds spawn at each level, and how the top-score
 * list orders and trims. Play is reached through the Phone helpers. Several tests then pause with
 * right soft and call GameBoard methods directly, some by reflection, on boards laid cell by cell.
 */
package gem;

import static gem.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

/** The rules that the jobs rest on, in the game's own GameBoard and GameCanvas. */
public class RulesTest {

    @Test
    public void runsInAColumnAndLongerRunsInARowScoreMore() throws Exception {
        GameCanvas canvas = menu();
        // Swapping (7,3) with (7,4) brings the 3 under the 3s at (5,3) and (6,3). That column of
        // three scores 10, the same as a row of three, and the board settles without a chain,
        // comboCount 0.
        GameBoard game = play(canvas, "01234501 23450123 45012345 01234501 23450123 45032345 01234501 23403123");
        keys(canvas, UP, RIGHT, RIGHT, RIGHT, SELECT, RIGHT);
        waitFor(() -> GraphicsUtil.score == 10);
        waitFor(() -> board(game)[7][3] == 2 && board(game)[5][3] == 0 && game.comboCount == 0);
        // On this board the move forms a longer row run, which must score 20, more than the 10 for
        // three.
        lay(game, "01234501 23450123 45012345 01234501 23450123 45012345 01224501 22520123");
        GraphicsUtil.score = 0;
        keys(canvas, LEFT, LEFT, SELECT, UP);
        waitFor(() -> GraphicsUtil.score > 0);
        assertEquals(20, GraphicsUtil.score);
    }

    @Test
    public void findMovesKnowsEachKindOfMove() throws Exception {
        GameCanvas canvas = menu();
        GameBoard game = play(canvas, ROW_MOVE);
        keys(canvas, RIGHT_SOFT);
        // After pausing, the NO_MOVES board is laid, and findMoves finds nothing on it.
        lay(game, NO_MOVES);
        assertFalse(game.findMoves(false));
        // which match method, then the two cells that join the piece at (4, 4)
        int[][] moves = {
            {0, 0, -1, 0, -3}, {0, 0, -1, -1, -2}, {0, -1, -1, 0, -2}, {0, -1, -1, -1, -2},
            {1, 0, -1, 1, -2}, {1, 1, -1, 0, -2}, {1, 1, -1, 1, -2},
            {2, -1, 0, -3, 0}, {2, -1, 0, -2, -1}, {2, -1, -1, -2, 0}, {2, -1, -1, -2, -1},
            {3, -1, 0, -2, 1}, {3, -1, 1, -2, 0}, {3, -1, 1, -2, 1},
        };
        // Each entry names the match method (0 row, 1 diagonal down, 2 column, 3 diagonal up) and
        // two offsets from (4,4). Kind 6, absent from NO_MOVES, goes only at those three cells, so
        // any match comes from them. For example, the first entry puts 6 at (4,4), (4,3) and
        // (4,1), and moving (4,1) to (4,2) lines up three.
        for (int i = 0; i < moves.length; i++) {
            int[] m = moves[i];
            lay(game, NO_MOVES);
            board(game)[4][4] = 6;
            board(game)[4 + m[1]][4 + m[2]] = 6;
            board(game)[4 + m[3]][4 + m[4]] = 6;
            // The match methods take byte coordinates.
            byte four = 4;
            boolean found = m[0] == 0 ? game.matchRow(four, four, false)
                    : m[0] == 1 ? game.matchDiagonalDown(four, four, false)
                    : m[0] == 2 ? game.matchColumn(four, four, false)
                    : game.matchDiagonalUp(four, four, false);
            assertTrue("move " + i, found);
            assertTrue("move " + i, game.findMoves(false));
        }
    }

    @Test
    public void scoreAndTimeByLevelComboAndSpecialClear() throws Exception {
        GameCanvas canvas = menu();
        GameBoard game = play(canvas, ROW_MOVE);
        keys(canvas, RIGHT_SOFT);
        long timerStart = game.timerStart -= 30000;
        // At level 0 a three-run scores 10 and adds 4 s. At levelIndex 6 the same run scores 70
        // and adds 3 s.
        game.addScore(3, 1);
        assertEquals(10, GraphicsUtil.score);
        assertEquals(timerStart + 4000, game.timerStart);
        GraphicsUtil.levelIndex = 6;
        game.addScore(3, 1);
        assertEquals(10 + 70, GraphicsUtil.score);
        assertEquals(timerStart + 7000, game.timerStart);
        GraphicsUtil.levelIndex = 0;
        long timerBase = game.timerBase = timerStart;
        // At combo 2 a three-run scores 30 and leaves timerStart alone, moving timerBase 8 s
        // instead.
        game.addScore(3, 2);
        assertEquals(80 + 30, GraphicsUtil.score);
        assertEquals(timerStart + 7000, game.timerStart);
        assertEquals(timerBase + 8000, game.timerBase);
        // While collapsing, a run of 2 scores 10 and a run of 5 scores 30.
        game.collapsing = true;
        game.addScore(2, 1);
        assertEquals(110 + 10, GraphicsUtil.score);
        game.addScore(5, 1);
        assertEquals(120 + 30, GraphicsUtil.score);
    }

    @Test
    public void levelGoalIsPassedNotMetAndLaterLevelsAddHints() throws Exception {
        GameCanvas canvas = menu();
        GameBoard game = play(canvas, ROW_MOVE);
        // A score of 500 only meets the goal. The test waits until the hint list has grown by more
        // than six entries, then checks that the level is still 0.
        GraphicsUtil.score = 500;
        int scanned = game.hints.size();
        waitFor(() -> game.hints.size() > scanned + 6);
        assertFalse(game.levelComplete);
        assertEquals(0, GraphicsUtil.levelIndex);
        // A score of 501 passes the goal, and reaching level 1 leaves hintsLeft at 1.
        GraphicsUtil.score = 501;
        waitFor(() -> GraphicsUtil.levelIndex == 1);
        assertEquals(1, GraphicsUtil.hintsLeft);
        // Each row gives the level set, a score past its goal, the level expected next, and
        // hintsLeft after it.
        int[][] expected = {{2, 2501, 3, 2}, {3, 4001, 4, 2}};
        for (int i = 0; i < expected.length; i++) {
            int[] e = expected[i];
            lay(game, ROW_MOVE);
            // The intro is cut short by moving timerStart back 2.5 s, as play() does.
            game.timerStart -= 2500;
            waitFor(() -> !game.levelIntro);
            GraphicsUtil.levelIndex = e[0];
            GraphicsUtil.score = e[1];
            waitFor(() -> GraphicsUtil.levelIndex == e[2]);
            assertEquals(e[3], GraphicsUtil.hintsLeft);
        }
    }

    @Test
    public void piecesByLevelAndTheSpecialOnlyInRefills() throws Exception {
        GameCanvas canvas = menu();
        GameBoard game = play(canvas, ROW_MOVE);
        keys(canvas, RIGHT_SOFT);
        set(game, "random", new Random(3));
        Method spawn = GameBoard.class.getDeclaredMethod("spawnPiece", int.class, int.class, boolean.class, boolean.class);
        spawn.setAccessible(true);
        // Each row gives a levelIndex and how many basic kinds spawn there: level 0 gives 0 to 5,
        // level 3 adds 6, and level 7 adds 7. Over 3000 spawns with seed 3, each allowed kind must
        // appear and no other, and kind 8 only when the third argument is true.
        int[][] levels = {{0, 6}, {3, 7}, {7, 8}};
        for (int i = 0; i < levels.length; i++) {
            GraphicsUtil.levelIndex = levels[i][0];
            for (int refill = 0; refill < 2; refill++) {
                boolean[] seen = new boolean[9];
                for (int n = 0; n < 3000; n++) {
                    spawn.invoke(game, 0, 0, refill == 1, false);
                    seen[board(game)[0][0]] = true;
                }
                for (int kind = 0; kind < 8; kind++)
                    assertEquals("level " + levels[i][0] + " kind " + kind, kind < levels[i][1], seen[kind]);
                assertEquals("level " + levels[i][0] + " special", refill == 1, seen[8]);
            }
        }
    }

    @Test
    public void topScoresKeepOrderEightEntriesAndNoEmptyName() throws Exception {
        GameCanvas canvas = menu();
        // Ten scores go in unordered, and only the best eight stay, highest first, so 10 and 5
        // drop out.
        int[] points = {50, 10, 90, 30, 70, 20, 80, 60, 40, 5};
        for (int i = 0; i < points.length; i++) {
            GraphicsUtil.score = points[i];
            canvas.addScore("p" + points[i]);
        }
        GraphicsUtil.score = 100;
        // At 100 these names would lead the list, so their absence shows that empty and null names
        // are refused.
        canvas.addScore("");
        canvas.addScore(null);
        String[] order = {"p90", "p80", "p70", "p60", "p50", "p40", "p30", "p20"};
        assertEquals(order.length, canvas.scores.size());
        for (int i = 0; i < order.length; i++)
            assertEquals(order[i], ((String[]) canvas.scores.elementAt(i))[0]);
    }
}
