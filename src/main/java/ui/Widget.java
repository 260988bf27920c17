/*
 * Base of the UI widgets, holding position, size, focus, active and visible flags plus the font
 * and text fields that subclasses use. The constructor records the parent area, and setAnchor
 * places the widget inside it from anchor bits and the current width and height, so setSize runs
 * it again whenever size changes. The key and action constants are the codes that key handlers
 * compare against, and focus changes are ignored while the widget is hidden.
 */
package ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A basic widget knows the size of its parent area as well as its own
 * size and position.
 */
public abstract class Widget {

    protected int posX;
    protected int posY;
    protected int padding;
    protected int border;
    protected boolean active;
    /**
     * Defaults to ANCHOR_HCENTER.
     */
    protected int anchor =  16;
    protected int width;
    protected int height;
    /**
     * Size of the area the widget is placed in, fixed at construction and read only by setAnchor.
     */
    private int parentWidth, parentHeight;
    private boolean focused;
    protected int alpha = 255;
    boolean visible = true;
    boolean dirty;

    String caption;
    /**
     * Key codes are the character codes of the keypad labels, e.g. 50 for '2' and 42 for '*'.
     */
    public static final int KEY_2 = 50;
    public static final int KEY_3 = 51;
    public static final int KEY_4 = 52;
    public static final int KEY_5 = 53;
    public static final int KEY_6 = 54;
    public static final int KEY_7 = 55;
    public static final int KEY_8 = 56;
    public static final int KEY_9 = 57;
    public static final int KEY_STAR = 42;
    public static final int KEY_0 = 48;
    public static final int KEY_1 = 49;
    public static final int KEY_POUND = 35;
    public static final int ACTION_SELECT = 13;
    public static final int ACTION_SOFT = 7;
    public static final int ACTION_DOWN = 6; //0x6
    public static final int ACTION_RIGHT = 5; //0x5
    public static final int ACTION_LEFT = 2; //0x2
    public static final int ACTION_UP = 1; //0x1
    public static final int ACTION_FIRE = 8; //0x8
    public static final int ACTION_GAME_A = 3;
    public static final int ACTION_GAME_B = 10;
    public static final int ACTION_GAME_C = 11;
    public static final int ACTION_GAME_D = 12;
    public static final int ACTION_BACK = 4;
    /**
     * ANCHOR_CENTER is zero and matched by equality; the others are bits that combine, e.g.
     * ANCHOR_BOTTOM | ANCHOR_HCENTER = 17.
     */
    public static final int ANCHOR_CENTER = 0;
    public static final int ANCHOR_BOTTOM = 1;
    public static final int ANCHOR_LEFT = 2; //0x2
    public static final int ANCHOR_RIGHT = 4; //0x4
    public static final int ANCHOR_TOP = 8; //0x8
    public static final int ANCHOR_HCENTER = 16;
    public static final int ANCHOR_VCENTER = 32;
    /**
     * Shares its value with ANCHOR_HCENTER, so setAnchor treats both alike.
     */
    public static final int ALIGN_MIDDLE = 16;

    public abstract void paint(Graphics g);

    Font font;

    String name;

    String hint;

    public Widget(int width, int height) {
        parentWidth = width;
        parentHeight = height;
    }
    
    public String activate() {
        active = true;
        return caption;
    }
    
    public void deactivate() {
        active = false;
    }
    
    public boolean isActive() {
    	return active;
    }
    
    public void setSize(int width, int height) {
    	this.width = width;
    	this.height = height;
    	// Position depends on size, so the anchor is applied again.
    	setAnchor(anchor); // reposition
    }
    
    void setFontSize(int fontSize) {
        // fontSize is taken as a MIDP size constant, where 8 is small and 16 large.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
    }
    
    public int getRight() {
		return width + posX;
	}
    
    public int getBottom() {
		return height + posY;
	}

    public int getAnchor() {
		return anchor;
	}

	public int getX() {
		return posX;
	}

	public int getY() {
		return posY;
	}

	/**
	 * Reports the active flag; there is no separate enabled state.
	 */
	public boolean isEnabled() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setY(int posY) {
		this.posY = posY;
	}

	public void setX(int posX) {
		this.posX = posX;
	}

	public void setAnchor(int anchor) {
		this.anchor = anchor;

		// The checks run in order and later ones overwrite earlier ones: TOP beats BOTTOM, and
		// VCENTER or HCENTER beat both edges on their axis.
		if (this.anchor == ANCHOR_CENTER) {
            posX = (parentWidth / 2) - (width / 2);
            posY = (parentHeight / 2) - (height / 2);
        } 
		if ((this.anchor & ANCHOR_BOTTOM) > 0) {
            posY = parentHeight - height;
        }
        if ((this.anchor & ANCHOR_LEFT) > 0) {
            posX = 0;
        }
        if ((this.anchor & ANCHOR_RIGHT) > 0) {
            // Keeps a 4-pixel margin: a 100-wide widget in a 240-wide parent lands at 136.
            posX = parentWidth - width - 4;
        }
        if ((this.anchor & ANCHOR_TOP) > 0) {
            posY = 0;
        }
        if ((this.anchor & ANCHOR_VCENTER) > 0) {
            posY = (parentHeight / 2) - (height / 2);
        }
        if ((this.anchor & ANCHOR_HCENTER) > 0) {
            // E.g. a parent 240 wide and a width of 100 give 120 - 50 = 70.
            posX = (parentWidth / 2) - (width / 2);
        }
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	public boolean isFocused() {
		return focused;
	}

	/**
	 * A hidden widget keeps its current focus state.
	 */
	public void setFocused(boolean focused) {
		if (visible) {
			this.focused = focused;
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void onKey(int key) {
		// override
	}
	

	/**
	 * Returns 0 unless a subclass overrides it.
	 */
	public int getDefault(int row) {
		return 0;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getCaption() {
		return caption;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}
	
	int index;
	public int getIndex() {
        return index;
    }
}
