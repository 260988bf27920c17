/*
 * MIDlet entry point that shows the game canvas and keeps a static instance so quit can be called
 * from anywhere.
 */
package gem;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet {
    static MIDlet1 instance;
    GameCanvas screen = new GameCanvas();

    public MIDlet1() {
        instance = this;
    }

    public void startApp() {
        Display.getDisplay( this ).setCurrent(screen);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}
    
    /**
     * This relies on the constructor having set the instance. Because it nulls the reference, a
     * second call would fail.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
