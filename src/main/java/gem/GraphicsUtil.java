/*
 * Holds game-wide static state (screen size, level, score, hints), action and key code constants,
 * a shared font, and two drawing helpers.
 */
package gem;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GraphicsUtil {
    public static final int STATE_PLAY = 3;
    /**
     * The screen dimensions are not final, so other code may overwrite these defaults.
     */
    public static int SCREEN_WIDTH = 240;
    public static int SCREEN_HEIGHT = 320;
    public static int levelIndex = 0;
    public static int score;
    public static int hintsLeft = 1;
    public static final int ACTION_UP = 1;
    public static final int ACTION_DOWN = 4;
    public static final int ACTION_LEFT = 2;
    public static final int ACTION_RIGHT = 3;
    public static final int ACTION_FIRE = 5;
    public static final int ACTION_BACK = 7;
    public static final int ACTION_START = 6;
    /**
     * The digit, star, hash and space codes equal the character codes of '0'–'9', '*', '#' and '
     * '.
     */
    public static final int KEY_0 = 48;
    public static final int KEY_1 = 49;
    public static final int KEY_2 = 50;
    public static final int KEY_3 = 51;
    public static final int KEY_4 = 52;
    public static final int KEY_5 = 53;
    public static final int KEY_6 = 54;
    public static final int KEY_7 = 55;
    public static final int KEY_8 = 56;
    public static final int KEY_9 = 57;
    public static final int KEY_STAR = 42;
    public static final int KEY_HASH = 35;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int KEY_SPACE = 32;

    /**
     * This carries the same value as KEY_8, so a key code of 56 matches both.
     */
    public static final int KEY_CLEAR = 56;


    /**
     * The text is drawn in white at four one-pixel offsets, then in black on top, which gives a
     * one-pixel white outline. The graphics colour is left black afterwards.
     */
    public static void drawOutlinedText(Graphics g, String s, int x, int y){
        g.setColor(0x00FFFFFF);
        g.drawString(s, x - 1, y, 0);
        g.drawString(s, x + 1, y, 0);
        g.drawString(s, x, y - 1, 0);
        g.drawString(s, x, y + 1, 0);
        g.setColor(0);
        g.drawString(s, x, y, 0);
    }

    /**
     * Clips to the image bounds before drawing the whole image at (x, y). The clip stays set for
     * later drawing.
     */
    public static void drawImageClipped(Graphics g, Image image, final int x, final int y ) {
        g.setClip(x, y, image.getWidth(), image.getHeight());
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_NONE, x, y, 0);
    }

}
