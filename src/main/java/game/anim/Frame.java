/*
 * Builds one animation frame from several parts, each cut out of one of the parent sprite's images
 * with a clip rectangle. Loading reads a part count byte, then per part an image index and six
 * ints, and enlarges the sprite to cover each part's width plus anchor.
 */
package game.anim;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Frame {

    private byte[] imageIndexes;
    private int[] xs;
    private int[] ys;
    private int[] anchorXs;
    private int[] anchorYs;
    private int[] widths;
    private int[] heights;

    private AnimatedSprite sprite;

    public Frame(AnimatedSprite parent) {
        sprite = parent;
    }

    /**
     * Each part clips to a window at (x+xs, y+ys) of the given size. It then shifts the source
     * image left and up by the anchor, so the window shows the source region starting at the
     * anchor. For example, anchorX 16 with width 16 shows source columns 16–31.
     */
    protected void draw(Graphics g, int x, int y, int type) {
        if(imageIndexes != null) {
            for(int i = 0; i < imageIndexes.length; i++) {
                g.setClip(x + xs[i], y + ys[i], widths[i], heights[i]);
                // The index selects among the sprite's loaded images, so loadFrames must have run.
                g.drawImage(sprite.frames[imageIndexes[i]], x + xs[i] - anchorXs[i], y + ys[i] - anchorYs[i], 0);
            }
        }
    }

    protected void load(DataInputStream Dis) {
        try {
            byte size = Dis.readByte();
            imageIndexes = new byte[size];
            xs = new int[size];
            ys = new int[size];
            anchorXs = new int[size];
            anchorYs = new int[size];
            widths = new int[size];
            heights = new int[size];
            for(int i = 0; i < size; i++) {
                imageIndexes[i] = Dis.readByte();
                xs[i] = Dis.readInt();
                ys[i] = Dis.readInt();
                anchorXs[i] = Dis.readInt();
                anchorYs[i] = Dis.readInt();
                widths[i] = Dis.readInt();
                heights[i] = Dis.readInt();
                // The sprite size is raised to width+anchor, never lowered, so it ends as the
                // maximum across all parts read.
                if(sprite.getWidth() < widths[i] + anchorXs[i])sprite.setWidth(widths[i] + anchorXs[i]);
                if(sprite.getHeight() < heights[i] + anchorYs[i])sprite.setHeight(heights[i] + anchorYs[i]);
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}
