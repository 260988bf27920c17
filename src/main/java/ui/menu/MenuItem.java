/*
 * Holds one menu entry: a sprite placed at a position read from a stream, and a flag bitmask whose
 * bit i pairs with keyCodes[i]. load creates the sprite, so setFrame needs load or setSprite to
 * have run first, while paint just skips a missing sprite.
 */
package ui.menu;

import ui.Widget;
import game.anim.AnimatedSprite;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuItem {
    private AnimatedSprite sprite;
    private int posX;
    private int posY;
    private int count;
    private int flags;
    /**
     * Order matters: index i in this table selects bit i of flags, e.g. KEY_STAR is bit 10.
     */
    private int[] keyCodes = new int[] {
    		Widget.KEY_0, Widget.KEY_1, Widget.KEY_2, Widget.KEY_3, Widget.KEY_4,
			Widget.KEY_5, Widget.KEY_6, Widget.KEY_7, Widget.KEY_8, Widget.KEY_9, 
			Widget.KEY_STAR, Widget.KEY_POUND, Widget.ACTION_LEFT, Widget.ACTION_GAME_A,
    		Widget.ACTION_RIGHT, Widget.ACTION_BACK, Widget.ACTION_UP, Widget.ACTION_DOWN,
			Widget.ACTION_SOFT,
    };
    
    public void setPosX(int posX) {
        this.posX = posX;
    }
    
    public int getPosX() {
        return posX;
    }
    
    public int getPosY() {
        return posY;
    }
    
    public void addFlags(int flags) {
        // Flags accumulate; nothing here clears a bit once set.
        this.flags |= flags;
    }
    
    public int getFlags() {
        return flags;
    }
    
    public void setPosY(int posY) {
        this.posY = posY;
    }
    
    public void onKey(int key) {
        
    }
        
    public AnimatedSprite getSprite() {
        return sprite;
    }
    
    public void setSprite(AnimatedSprite sprite) {
        this.sprite = sprite;
    }
    
    protected void checkKey(int key) {
        // Scans for the first matching code and tests its flag bit; a key not in the table tests
        // no bit.
        for(int i=0; i<keyCodes.length; i++) {
            if(keyCodes[i] == key) {
                if((flags & (1<<i)) > 0) {
                }
                break;
            }
        }
    }
    
    public void setFrame(int i) {
        sprite.setPriority(i);
    }
    
    public void load(DataInputStream dis, Image[] res) {
        try
        {
            sprite = new AnimatedSprite(0, 0);
            // The stream holds x, y and flags as three ints in that order; x and y are shifted by
            // 32 and 56 pixels.
            posX = dis.readInt() + 32;
            posY = dis.readInt() + 56;
            sprite.setX(posX);
            sprite.setY(posY);
            flags = dis.readInt();
        }
        catch(IOException ioexception) {
        	// A read failure is printed, and the values read before it stay in place.
        	ioexception.printStackTrace();
        }
    }

    public void paint(Graphics g) {
        if(sprite != null) {
        	sprite.paint(g);
        }
    }
}
