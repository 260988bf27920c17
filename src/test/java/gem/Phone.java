package gem;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the game in-process on MicroEmulator, presses its keys and reads its state. */
class Phone {
    /**
     * Arrow, centre and soft keys use these negative codes. Digit keys are passed as their MIDP
     * codes, from 48 for 0 to 57 for 9.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Kind 6 never occurs here. RulesTest checks that findMoves(false) returns false on this
     * board.
     */
    static final String NO_MOVES = "01234501 23450123 45012345 01234501 23450123 45012345 01234501 23450123";
    /** swapping (7,2) and (7,3) makes a run of three in the bottom row */
    static final String ROW_MOVE = "01234501 23450123 45012345 01234501 23450123 45012345 01234501 22520123";

    interface Condition {
        boolean holds() throws Exception;
    }

    /** The phone starts the MIDlet, as a fresh phone would: a new record store, the game's statics at their start values. */
    static GameCanvas start() throws Exception {
        // Kept so the wait below can tell a new MIDlet from one that an earlier test left running.
        final MIDlet1 before = MIDlet1.instance;
        // These statics outlive a MIDlet in the same JVM, so each start puts them back by hand.
        GraphicsUtil.levelIndex = 0;
        GraphicsUtil.score = 0;
        GraphicsUtil.hintsLeft = 1;
        // With the system class loader, the MIDlet runs the same GameCanvas and GraphicsUtil
        // classes whose fields the tests read and write.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "gem.MIDlet1"});
        // Keys are only sent once the canvas is the current screen.
        waitFor(() -> MIDlet1.instance != before && MIDlet1.instance != null
                && Display.getDisplay(MIDlet1.instance).getCurrent() == MIDlet1.instance.screen);
        return MIDlet1.instance.screen;
    }

    /** Started and past the logo: the menu asks "Enable Sound?". */
    static GameCanvas prompt() throws Exception {
        GameCanvas canvas = start();
        // The logo holds for at least 1500 ms, so moving the timestamp back skips the wait.
        canvas.timestamp -= 1500;
        waitFor(() -> state(canvas) == 1);
        return canvas;
    }

    /** The sound prompt answered yes: the main menu. */
    static GameCanvas menu() throws Exception {
        GameCanvas canvas = prompt();
        canvas.keyPressed(SELECT);
        return canvas;
    }

    /** Start chosen from the menu; once play begins, the board and a seeded random are laid and the level intro is cut short. */
    static GameBoard play(GameCanvas canvas, String board) throws Exception {
        // The menu opens on entry 0, and Start is entry 1.
        canvas.keyPressed(DOWN);
        canvas.keyPressed(SELECT);
        waitFor(() -> state(canvas) == 2);
        GameBoard game = canvas.game;
        // The board is laid before any move is made, so every test starts from a known layout.
        lay(game, board);
        set(game, "random", new Random(7));
        // Moving timerStart back 2500 ms is enough to end the level intro early.
        game.timerStart -= 2500;
        waitFor(() -> !game.levelIntro);
        return game;
    }

    /**
     * Takes eight space-separated strings of eight digits, row 0 first. Each digit is a piece
     * kind, read as board[row][column].
     */
    static void lay(GameBoard game, String rows) throws Exception {
        String[] row = rows.split(" ");
        int[][] board = new int[8][8];
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++)
                board[r][c] = row[r].charAt(c) - '0';
        set(game, "board", board);
    }

    static int[][] board(GameBoard game) throws Exception {
        return (int[][]) get(game, "board");
    }

    static int count(GameBoard game, int kind) throws Exception {
        int n = 0;
        for (int[] row : board(game))
            for (int piece : row)
                if (piece == kind)
                    n++;
        return n;
    }

    static int state(GameCanvas canvas) throws Exception {
        return ((Integer) get(canvas, "state")).intValue();
    }

    static void keys(GameCanvas canvas, int... codes) {
        for (int i = 0; i < codes.length; i++)
            canvas.keyPressed(codes[i]);
    }

    /**
     * The game moves on by itself, so checks poll every 5 ms and fail after 15 s.
     */
    static void waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting");
            Thread.sleep(5);
        }
    }

    /**
     * getDeclaredField only finds fields declared on the object's own class, not inherited ones.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
