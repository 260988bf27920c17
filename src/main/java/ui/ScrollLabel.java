/*
 * Draws one string either as a single line that slides sideways over time or as text wrapped to
 * the label's width and paged by scrollPage. Both constructors pick a font size, and initLayout
 * measures an average character width and line height that setSize, paint and scrollPage rely on.
 * In wrap mode setSize paints once into a 1x1 off-screen image, so paint can grow height and
 * record pageLength before anything is shown. Scroll mode derives its offset from startTime, which
 * setFocused and the end of each pass reset.
 */
package ui;

import gem.GraphicsUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scroll label is a scrolling text field.
 */
public class ScrollLabel extends Widget {

	private String text;
	private int fillColor = 0xffffff;
    private int focusColor = 0xffffff;
    private int textColor = 0xaaaaaa;
	private int fontSize;
	private int mode;
	private int columns;
	private int charWidth;
	private int lineHeight;
    private boolean enabled;
    
	private Canvas canvas;

    /**
     * First character shown in wrap mode; pageLength counts the characters from there to the end
     * of text and is set by paint.
     */
    private int startIndex;
    private int pageLength;
    /**
     * Size of the last forward page step, which a backward step undoes.
     */
    private int step;
    private int scrollOffset;
    private int speed = 4;
    private long startTime;
    public static final int SCROLL_MODE = 0;
    public static final int WRAP_MODE = 1;
	
	public ScrollLabel(String text, Canvas canvas, int mode, int columns, String hintSize, boolean visible, int anchor, String caption) {
		super(canvas.getWidth(), canvas.getHeight());
		this.canvas = canvas;
		width = canvas.getWidth() - 3;
		height = canvas.getHeight();
		this.text = text;
		this.visible = visible;
		// A null hint or "middle" gives 8 and any other hint 16, the MIDP small and large font
		// sizes.
		if (hintSize == null)
			fontSize = 8;
		else if (hintSize.equals("middle"))
			fontSize = 8;
		else 
			fontSize = 16;
		this.mode = mode;
		this.columns = columns;
		this.caption = caption;
        initLayout();
        setAnchor(anchor);
        startTime = System.currentTimeMillis();
    }

    public ScrollLabel(String text, Canvas canvas, int mode, int columns, int fontSize, boolean visible, int anchor, String caption) {
		super(canvas.getWidth(), canvas.getHeight());
		this.canvas = canvas;
		width = canvas.getWidth() - 10;
		height = canvas.getHeight();
		this.text = text;
		this.visible = visible;
		this.fontSize = fontSize;
		this.mode = mode;
		this.columns = columns;
		this.caption = caption;
        initLayout();
        setAnchor(anchor);
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Set the colours of the label.
     * @param fillColor text colour, or the colour of a hidden label
     * @param focusColor text colour while focused
     */
    public void setColors(int fillColor, int focusColor) {
    	if (visible) {
	    	this.fillColor = fillColor;
	    	this.focusColor = focusColor;
	    	// Equal colours would draw focused text in the same colour as its highlight bar, so
	    	// the focus colour becomes the bitwise inverse of the fill, e.g. 0x00ffffff gives
	    	// 0xff000000.
	    	if (this.focusColor == this.fillColor)
	    		this.focusColor = this.fillColor ^ 0xffffffff;
    	}
    	else 
    		this.textColor = fillColor;
    }
    
	private void initLayout() {
	    setFontSize(fontSize);
	    // Average width, e.g. a 60-pixel string of 10 characters gives 6; an empty text divides by
	    // zero here.
	    charWidth = font.stringWidth(text) / text.length();
	    lineHeight = font.getHeight() + 1;
	    if (mode == SCROLL_MODE) {
	    	height = lineHeight;
	    	if (font.stringWidth(text) < width) {
	    		width = font.stringWidth(text);
	    	}
	    }
	    else {
	    	setSize(width, height);
	    }
	}
	    
	public void setSize(int width, int height) {
		try {
		    if (mode == SCROLL_MODE)
		    	height = lineHeight;
		    int n = text.length();
			// Characters per line from the average width, then a ceiling division: 25 characters
			// at 10 per line give nfrac 5 and 2 + 5/5 = 3 lines, while 20 give nfrac 0, forced to
			// 1 to avoid dividing by zero, and 2 + 0 = 2 lines.
			int ncols = width / charWidth;
			int nfrac = n % ncols;
			if (nfrac == 0)
				nfrac = 1;
			int lines = (n / ncols) + ((n % ncols) / nfrac);
			height = lines * lineHeight;
		    if (font.stringWidth(text) < width)
				width = font.stringWidth(text);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		super.setSize(width, height);
		// Painting into a throwaway image runs the wrap loop, which grows height to the wrapped
		// text and sets pageLength.
		paint(Image.createImage(1,1).getGraphics());
	}
	
	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void scrollPage(int direction) {
        // Paging applies only to an active wrapped label; direction 0 moves forward and any other
        // value moves back.
        if (mode == WRAP_MODE && active) {
        	if (direction == 0) {
        		// next page
        		if (startIndex + pageLength < text.length()) {
        			step = pageLength;
        			// Advances by one less than a page, e.g. pageLength 40 takes startIndex from 0
        			// to 39 and then to 78.
        			startIndex += pageLength - 1;
        		}
        	}
        	else {
        		// previous page
        		if (step > 0) {
	        		// Steps back by step - 1 while step is below startIndex, e.g. from 78 to 39;
	        		// otherwise returns to the start.
	        		if (step < startIndex)
	        			startIndex -=step - 1;
	        		else
	        			startIndex = 0;
        		}
        	}
        }
	}
	
	public void setFocused(boolean focused) {
		if (visible) {
	    	super.setFocused(focused);
	    	// Restarting the clock makes a newly focused label start scrolling from offset zero.
	    	startTime = System.currentTimeMillis();
    	}
    }
	
    /**
     * Leaves the text colour set on g for the drawing that follows; only a focused visible label
     * gets a filled bar lineHeight pixels high.
     */
    private void drawHighlight(Graphics g, int w, int ypos) {
    	if (visible) {
	    	if (isFocused()) {
			    g.setColor(fillColor);
			    g.fillRect(posX, ypos, w, lineHeight);
			    g.setColor(focusColor);
			}
			else {
				g.setColor(fillColor);
			}
    	}
    	else {
    		g.setColor(textColor);
    	}
    }

    public void paint(Graphics g) {
	    g.setFont(font);
	    if (mode == SCROLL_MODE) {
	    	// Stays still when a visible label lacks focus or the whole text fits; a hidden label
	    	// scrolls regardless of focus.
	    	if ((!isFocused() && visible) || width >= font.stringWidth(text)) {
	    		scrollOffset = 0;
	    	}
	    	else {
	    		// A full pass takes length / speed seconds, in integer division: 10 characters at
	    		// speed 4 give 2000 ms, and after 1000 ms with charWidth 6 the offset is
	    		// 1000*6*10/2000 = 30 pixels.
	    		int interval = (int) ((text.length() / speed) * 1000);
	    		if (interval <= 0) interval = 1;
	    		scrollOffset = (int) (((System.currentTimeMillis() - startTime) * charWidth * text.length()) / interval);
	    	}
	    	drawHighlight(g, width, posY);
	    	g.drawString(text, posX - scrollOffset, posY, 0);
	    	// Once the text has scrolled fully out, startTime moves into the future by width / s
	    	// seconds plus 500 ms, so the elapsed time and the offset turn negative and the text
	    	// re-enters right of posX.
	    	if (scrollOffset > font.stringWidth(text)) {
	    		int s = charWidth / speed;
	    		if (s < 1) s = 1;
	    		startTime = System.currentTimeMillis() + ((width / s ) * 1000) + 500;
	    	}
	    } 
	    else {
		    int lastIndex = startIndex;
		    int lineIndex = 0;
		    int lines = 0;
		    for (int i = startIndex; i < text.length(); i++) {
		    	
		    	// Grows height whenever another line would pass the current bottom, which is how
		    	// setSize learns the wrapped height.
		    	if (lineIndex + lineHeight > height) {
		    		height = lineIndex + lineHeight;
		    	}
		    	
			    // On overflow the line is drawn up to the previous character and a new line starts
			    // there; the i-- makes the loop re-examine that character as the first of the new
			    // line.
			    if (font.stringWidth(text.substring(lastIndex, i)) > width) {
			        i--;
			        drawHighlight(g, font.stringWidth(text.substring(lastIndex, i)), posY + lineIndex);
			        GraphicsUtil.drawOutlinedText(g, text.substring(lastIndex, i), posX, posY + lineIndex);
			        lastIndex = i;
			        lineIndex += lineHeight;
			    } 
			    else if (i == text.length() - 1) {
			        drawHighlight(g, font.stringWidth(text.substring(lastIndex, i + 1)), posY + lineIndex);
			        GraphicsUtil.drawOutlinedText(g, text.substring(lastIndex, i + 1), posX, posY + lineIndex);
			    }
			    if (i == text.length() - 1) {
				    // Counts every character from startIndex to the end of text, not only those on
				    // screen.
				    pageLength = text.length() - startIndex;
			    }
		    }
	    }
	}

	public String getText() {
		return text;
	}

	/**
	 * Returns the text, not the inherited name field.
	 */
	public String getName() {
		return text;
	}
}
