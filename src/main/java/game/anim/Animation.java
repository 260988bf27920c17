/*
 * Plays a sequence of composite frames, each step shown for at least a given delay, and then
 * either wraps around or holds on its last frame. Frames are loaded from the stream after a count
 * byte, and each frame shares the parent sprite's images.
 */
package game.anim;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Animation {

    private AnimatedSprite sprite;
    private byte frameIndex;
    private Frame[] frames;
    private long lastFrameTime;

    public Animation(AnimatedSprite parent) {
        sprite = parent;
    }

    void reset() {
        frameIndex = 0;
    }

    protected void draw(Graphics g, int x, int y, int type, int delay, int loop) {
        if(frames == null) return;
        // A delay of zero pins the animation to its first frame and never advances the index.
        if(delay == 0)frames[0].draw(g, x, y, type);
        else {
            frames[frameIndex].draw(g, x, y, type);
            if(System.currentTimeMillis() - lastFrameTime > delay) {
                lastFrameTime = System.currentTimeMillis();
                frameIndex++;
                // At the end, loop 0 wraps to the start. Any other value steps back, so the last
                // frame stays on screen.
                if(frameIndex > frames.length - 1) {
                    if(loop == 0) frameIndex = 0;
                    else frameIndex--;
                }
            }
        }
    }

    protected void load(DataInputStream Dis) {
        try {
            // The count is a byte, and the frames follow back to back in the same stream.
            byte size = Dis.readByte();
            frames = new Frame[size];
            for(int i = 0; i < size; i++) {
                frames[i] = new Frame(sprite);
                frames[i].load(Dis);
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}
