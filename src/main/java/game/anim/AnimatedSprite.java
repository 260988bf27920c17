/*
 * Loads a fixed set of three images from a data stream and draws them as a looping animation over
 * the inherited widget position. Call loadFrames first: drawAnimated and paint index frames
 * directly, and Frame reads the frames array of its parent sprite as a shared image pool. Frame
 * loading only ever grows the sprite's size, and the constructor zeroes it.
 */
package game.anim;

import ui.Widget;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Widget {

    private byte type;
    protected Image[] frames;

    private int frameDelay = 100;
    int priority;
    int frameIndex;
    long lastFrameTime;

    public AnimatedSprite(int w,int h) {
        super(w,h);
        // Width and height start at zero so Frame.load can grow them to the largest part extent it
        // reads.
        width = 0;
        height = 0;
    }

    public void releaseFrames() {
        if(frames != null) {
            for (int i = 0; i < frames.length; i++) {
                frames[i] = null;
            }
            frames = null;
        }
    }

    /**
     * Returns true only on the tick that wraps back to frame 0. For example, with three frames and
     * a 100 ms delay, each draw over 100 ms after the last step advances 0→1→2, and the next step
     * returns true. When neither looping nor active, it shows frame 0 without advancing.
     */
    public boolean drawAnimated(Graphics g,int x,int y,boolean loop) { 

        if(loop || active) {
            g.drawImage(frames[frameIndex], posX + x, posY + y, 0);

            if(System.currentTimeMillis() - lastFrameTime > frameDelay) {
                lastFrameTime = System.currentTimeMillis();
                frameIndex++;
                if(frameIndex >= frames.length) {
                    frameIndex = 0;
                    return true;
                }
            }
        } else
          g.drawImage(frames[0], posX + x, posY + y, 0);
        return false;
    }

    public void paint(Graphics g) {
         g.drawImage(frames[0], posX, posY, 0);
    }  

    public int getType() {
        return type;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void loadFrames(int type, DataInputStream dis) {
        this.type = (byte) type;
        try {
            // Exactly three length-prefixed images are read. On an IOException the trace is
            // printed and the unread entries stay null.
            frames = new Image[3];
            for(int i = 0; i < 3; i++) {
                int size = dis.readInt();
                byte[] data = new byte[size];
                dis.readFully(data);
                frames[i] = Image.createImage(data, 0, size);
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    public void onKey(int key) {}
}
