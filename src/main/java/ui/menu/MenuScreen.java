/*
 * Runs the main menu: state 0 shows five entries with a cursor, state 2 a sound toggle and state 3
 * a help page. handleKey moves the selection and, on confirm, starts or resumes a game, switches
 * state or quits, while the soft key returns to state 0. paint draws the background and items
 * through drawBackground, then the cursor or the current page. The image array is static, so
 * release clears it for every instance.
 */
package ui.menu;

import ui.Widget;
import game.anim.AnimatedSprite;

import gem.GameCanvas;
import gem.GraphicsUtil;
import gem.MIDlet1;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {

    private MenuItem[] items;
    AnimatedSprite cursor;
    private int lastAction = 0;
    GameCanvas canvas;
    String labels[]= new String [0];
    int counter;
    Image background;
    /**
     * Indexed by canvas.musicOn, which must therefore stay 0 or 1.
     */
    String[] toggleLabels = { "OFF", "ON" };
    private int state;
    private final int helpState = 3;
    private final int soundState = 2;
	private int selection;
    
    public MenuScreen(GameCanvas canvas) {
    }
    
    public void paint(Graphics g) {
        int SSW = canvas.getWidth();
        int SSH = canvas.getHeight();
        drawBackground(g);
		if (state != helpState && state != soundState) {
	        cursor.paint(g);
	        // Rows are 32 pixels apart from y 101, e.g. selection 2 gives 165; the cursor is
	        // painted before it moves, so the new row shows on the next paint.
	        cursor.setY(selection * 32 + 45 + 56);
		}
        if (state == helpState) {
	       	g.setColor(0xffffff);
	    	g.setClip(0, 0, canvas.getWidth(), 320);
	       	int X = 50;
	       	int Y = 121;
	       	int sep = 19;
	    	g.setColor(0);
	       	// Help labels stack 19 pixels apart from y 121, so label 2 sits at 159.
	       	for (int i = 0; i < labels.length; i++) {
	       		GraphicsUtil.drawOutlinedText(g, labels[i], X, Y + (sep * i));
	       	}
	       	// Right-aligns "Back" on the bottom line with a 5-pixel margin.
	       	GraphicsUtil.drawOutlinedText(g, "Back", SSW - 5 - GraphicsUtil.font.stringWidth("Back"), SSH - GraphicsUtil.font.getHeight());
        } 
        else if (state == soundState) {
        	g.setClip(0, 0, canvas.getWidth(), 320);
        	GraphicsUtil.drawOutlinedText(g, "SOUND: " + toggleLabels[canvas.musicOn], SSW / 2 - 30, SSH / 2);
	       	GraphicsUtil.drawOutlinedText(g, "Back", SSW - 5 - GraphicsUtil.font.stringWidth("Back"), SSH - GraphicsUtil.font.getHeight());
	       	GraphicsUtil.drawOutlinedText(g, "Select", 5, SSH - GraphicsUtil.font.getHeight());
        }

    }
    
    private void loadResources(DataInputStream dis){
        try{
        	// Stream layout: a byte image count, then each image as an int length and that many
        	// bytes of encoded image data, then an int item count followed by each item's fields
        	// as MenuItem.load reads them.
        	int size = dis.readByte();
        	images = new Image[size];
	        for (int i = 0; i<images.length; i++){
	            byte[] nameBytes = new byte[dis.readInt()];
	            dis.read(nameBytes);
	            images[i] = Image.createImage(nameBytes, 0, nameBytes.length);
	        }
	        int count = dis.readInt();
	        items = new MenuItem[count];
	        for (int i = 0; i<items.length; i++){
	            items[i] = new MenuItem();
	            items[i].load(dis, images);
	            items[i].setFrame(1);
	        }
	        dis.close();
        }catch(IOException e){
        	e.printStackTrace();
        }
    }
    
    public static Image[] images;
    
    public void release(){
        if (images!=null){
            for (int i = 0; i<images.length; i++){
                images[i] = null;
            }
            images=null;
        }
        background = null;
    }
    
    public void handleKey(int key){
    	if (state == 0) {
	        // Selection wraps across the five entries 0 to 4; KEY_8 and ACTION_LEFT move forward,
	        // KEY_2 and ACTION_UP move back.
	        if (key == Widget.KEY_8 || key == Widget.ACTION_LEFT) {
	        	selection++;
	        	if (selection > 4)
	        		selection = 0;
	        	}
	        else if (key == Widget.KEY_2 || key == Widget.ACTION_UP) {
	        	selection--;
	        	if (selection < 0)
	        		selection = 4;
	        }
    	}
        // KEY_5, ACTION_DOWN and ACTION_RIGHT confirm; on the help page they do nothing.
        if (key == Widget.KEY_5 || key == Widget.ACTION_DOWN || key == Widget.ACTION_RIGHT) {
            if (state == 0) {
	        	switch (selection) {
	        	case 0 : // new game
	                canvas.resetGame(false);
	                break;
	        	case 1 : // resume game
	                canvas.resetGame(true);
	                break;
	        	case 2 : 
	        		state = soundState;
	        		break;
	        	case 3 : 
	        		state = helpState;
	        		break;
	        	case 4 : 
	        		MIDlet1.quit();
	        		break;
	        	}
            }
            else if (state == soundState) {
                // Flips between 0 and 1.
                canvas.musicOn = (byte)(1 - canvas.musicOn);
            }
        }
        else if (key == Widget.ACTION_SOFT) {
        	state = 0;
        	
        }
    }
 

    private void drawBackground(Graphics g) {
    	int SSH = canvas.getHeight();
        int SSW = canvas.getWidth();
        g.setClip(0, 0, SSW, SSH); 
        if (background != null) {
        	// Centres the background vertically at the left edge.
        	g.drawImage(background, 0, SSH / 2 - background.getHeight() / 2, 0);
        }
        else
        	try {
        		// Loading on the first call means that frame draws no background; a failure is
        		// ignored and retried on each paint.
        		background = Image.createImage("/res/load.png");
        	}
        	catch (IOException e) {
        		// ignore
        	}
        for (int i = 0; i < items.length; i++) {
            // The help and sound pages show only the first item.
            if ( (state == helpState || state == soundState) && i >= 1)
            	// draw nothing
            	;
            else {
            	items[i].paint(g);
            }
        }

    }
}
