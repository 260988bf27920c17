/*
 * Runs the game's screens outside play itself: a logo splash, a main menu with help, scores, music
 * and about pages, a loading bar and a level result screen. paint and keyPressed both branch on
 * the integer state to choose among them. A background thread asks for a repaint about every 80
 * ms, so paint also advances time-driven steps such as the splash timeout, the loading bar and the
 * menu fade. While state is 2, painting and keys are handed to a GameBoard. A high score list is
 * kept in record 1 of a record store together with the music setting, level and the progress
 * values in GraphicsUtil; it is read on construction and rewritten whenever addScore gets a
 * non-empty name.
 */
package gem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas
        implements Runnable {

    boolean swapSoftKeys;
    private Thread thread = new Thread(this);
    Player player;
    GameBoard game;
    RecordStore recordStore;
    /**
     * Screen being shown: 0 logo splash, 1 menu, 2 game in play, 3 loading bar, 4 level result.
     */
    private int state;
    private final int modeNew;
    private final int modeContinue;
    private final int modeMenu;
    private final int modeSettings;
    private final int modeHelp;
    String soundPrompt;
    public byte musicOn;
    public byte level;
    String recordStoreName;
    int tierOfLevel[];
    Image resultBg;
    Image resultTitle;
    Image scoreBarEnd;
    Image tile;
    Image scoreBarFill;
    /**
     * 0 when the menu was opened fresh; any other value means a game is paused, so menu row 1
     * resumes it instead of starting a new one.
     */
    int startMode;
    int introProgress;
    long timestamp;
    long frameTime;
    int fadeStep;
    private Image screenBg;
    private Image menuPanel;
    private Image menuHighlight;
    private Image menuHighlightTop;
    private Image helpImage;
    private Image aboutImage;
    boolean introSkipped;
    Image buttonBar;
    boolean restarting;
    public int counter;
    boolean firstRun;
    private int subMenu;
    private final int subMain;
    private final int subHelp;
    private final int subScores;
    private final int subAbout;
    private final int subUnused;
    private final int subMusic;
    /**
     * Highlighted main-menu row, kept in 0..itemCount-1 by wrapping in keyPressed.
     */
    int selection;
    int itemCount;
    Font titleFont;
    Font smallFont;
    private boolean fading;
    Image scoresImage;
    int helpPage;
    /**
     * Chooses which half of the menu3 image is drawn and shifts the highlight frame for row 1; set
     * when the menu is opened over a paused game.
     */
    boolean cursorRaised;
    /**
     * String[2] entries of name and score text, kept by addScore in descending score order with at
     * most 8 entries.
     */
    Vector scores;
    boolean resetRequested;

    public GameCanvas() {
	state = 0;
	modeNew = 0;
	modeContinue = 1;
	modeMenu = 2;
	modeSettings = 3;
	modeHelp = 4;
	soundPrompt = "Enable Sound?";
	musicOn = 1;
	level = 1;
	recordStoreName = "mcube1";
	// Maps levelIndex to a result tier 0..5. It has 12 entries, so showResult needs levelIndex in
	// 0..11.
	tierOfLevel = (new int[] {
	    0, 0, 0, 1, 1, 2, 2, 3, 3, 4,
	    4, 5
	});
	firstRun = true;
	subMain = 0;
	subHelp = 1;
	subScores = 3;
	subAbout = 4;
	subUnused = 5;
	subMusic = 6;
	itemCount = 6;
	titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	scores = new Vector();
	setFullScreenMode(true);
	// The repaint loop starts before saved data is loaded; loadRecords also loads the logo that
	// state 0 paints.
	thread.start();
	loadRecords();
	timestamp = System.currentTimeMillis();
    }

    /**
     * Ends the current game and switches to the result screen, picking images by tier. For
     * levelIndex 4 the tier is 1, giving title "result2" and background "result_bg1"; tiers 2 and
     * 3 use result_bg2, and tiers 4 and 5 use result_bg3.
     */
    public void showResult() {
	game.dispose();
	state = 4;
	resultTitle = loadImage((new StringBuffer()).append("result").append(tierOfLevel[GraphicsUtil.levelIndex] + 1).toString());
	if (tierOfLevel[GraphicsUtil.levelIndex] == 0 || tierOfLevel[GraphicsUtil.levelIndex] == 1)
	    resultBg = loadImage("result_bg1");
	else
	if (tierOfLevel[GraphicsUtil.levelIndex] == 2 || tierOfLevel[GraphicsUtil.levelIndex] == 3)
	    resultBg = loadImage("result_bg2");
	else
	if (tierOfLevel[GraphicsUtil.levelIndex] == 4 || tierOfLevel[GraphicsUtil.levelIndex] == 5)
	    resultBg = loadImage("result_bg3");
    }

    public void showScores() {
	showScreen(0);
	if (scoresImage == null)
	    scoresImage = loadImage("top");
	subMenu = subScores;
    }

    /**
     * Inserts before the first entry whose score is not above the new one, so a tie goes ahead of
     * an older equal score: with [500, 300], a new 300 lands at index 1. After an insert, a ninth
     * entry is dropped. A score below every kept entry is appended only while fewer than 8 are
     * held. Every non-empty name ends in saveRecords, even when the list did not change.
     */
    public void addScore(String name) {
	if (name == null || name.equals(""))
	    return;
	String entry[] = {
	    name, String.valueOf(GraphicsUtil.score)
	};
	if (scores.isEmpty()) {
	    scores.addElement(entry);
	    saveRecords();
	    return;
	}
	for (int i = 0; i < scores.size(); i++) {
	    String existing[] = (String[])scores.elementAt(i);
	    if (Integer.parseInt(existing[1]) > GraphicsUtil.score)
		continue;
	    scores.insertElementAt(entry, i);
	    if (scores.size() >= 9)
		scores.removeElementAt(scores.size() - 1);
	    saveRecords();
	    return;
	}

	if (scores.size() < 8)
	    scores.addElement(entry);
	saveRecords();
    }

    /**
     * Leaves the menu for the loading screen. It drops the menu images, loads the loading bar
     * images and sets state 3, where paint builds the GameBoard. With keepProgress false, the
     * level, score and hints in GraphicsUtil start over.
     */
    public void resetGame(boolean keepProgress) {
	subMenu = subMain;
	fading = false;
	fadeStep = 0;
	screenBg = null;
	helpImage = null;
	menuPanel = null;
	menuHighlightTop = null;
	menuHighlight = null;
	scoresImage = null;
	aboutImage = null;
	tile = loadImage("tile2");
	scoreBarFill = loadImage("score_bar2");
	scoreBarEnd = loadImage("score_bar3");
	introSkipped = false;
	state = 3;
	if (!keepProgress) {
	    GraphicsUtil.levelIndex = 0;
	    GraphicsUtil.score = 0;
	    GraphicsUtil.hintsLeft = 1;
	}
    }

    /**
     * Opens the main menu. Mode 0 is a fresh menu that disposes any game and starts on row 0. Any
     * other mode keeps the game for resuming and starts on row 1 with the raised cursor. Music is
     * stopped in both cases, and mode is kept in startMode for keyPressed.
     */
    public void showScreen(int mode) {
	stopMusic();
	startMode = mode;
	if (mode == 0) {
	    resultBg = null;
	    resultTitle = null;
	    if (game != null)
		game.dispose();
	    restarting = false;
	    selection = 0;
	    cursorRaised = false;
	} else {
	    selection = 1;
	    cursorRaised = true;
	}
	screenBg = loadImage("menu");
	menuPanel = loadImage("menu1");
	menuHighlight = loadImage("menu2");
	menuHighlightTop = loadImage("menu3");
	state = 1;
	timestamp = System.currentTimeMillis();
    }

    /**
     * Reads record 1 in the layout saveRecords writes: a byte count, that many pairs of UTF name
     * and UTF score, then musicOn and level bytes, then levelIndex, score and hintsLeft ints.
     */
    private void loadRecords() {
	try {
	    try {
		recordStore = RecordStore.openRecordStore(recordStoreName, false);
		if (recordStore.getNumRecords() > 0) {
		    try {
			byte data[] = recordStore.getRecord(1);
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
			byte count = datainputstream.readByte();
			for (int i = 0; i < count; i++) {
			    String entry[] = new String[2];
			    entry[0] = datainputstream.readUTF();
			    entry[1] = datainputstream.readUTF();
			    scores.addElement(entry);
			}

			musicOn = datainputstream.readByte();
			level = datainputstream.readByte();
			GraphicsUtil.levelIndex = datainputstream.readInt();
			GraphicsUtil.score = datainputstream.readInt();
			GraphicsUtil.hintsLeft = datainputstream.readInt();
			datainputstream.close();
			bytearrayinputstream.close();
		    }
		    catch (Exception readException) {
			System.out.println((new StringBuffer()).append("error in getRecor(15)").append(readException).toString());
		    }
		    recordStore.closeRecordStore();
		}
	    }
	    catch (Exception exception) {
		recordStore = RecordStore.openRecordStore(recordStoreName, true);
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try {
		    dataoutputstream.writeByte(0);
		    byte bytes[] = bytearrayoutputstream.toByteArray();
		    recordStore.addRecord(bytes, 0, bytes.length);
		    dataoutputstream.close();
		    dataoutputstream = null;
		    bytearrayoutputstream.close();
		    bytearrayoutputstream = null;
		}
		catch (IOException ioexception) {
		    System.out.println((new StringBuffer()).append("error in writeBoolean").append(ioexception).toString());
		}
		recordStore.closeRecordStore();
	    }
	}
	catch (RecordStoreException recordstoreexception) {

	}
	screenBg = loadImage("logo");
    }

    /**
     * Serialises the list and settings in the layout loadRecords reads, then overwrites record 1.
     * The count is written as one byte, which is enough because addScore keeps at most 8 entries.
     */
    private void saveRecords() {
	try {
	    recordStore = RecordStore.openRecordStore(recordStoreName, false);
	    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
	    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
	    try {
		dataoutputstream.writeByte(scores.size());
		for (int i = 0; i < scores.size(); i++) {
		    String entry[] = (String[])scores.elementAt(i);
		    dataoutputstream.writeUTF(entry[0]);
		    dataoutputstream.writeUTF(entry[1]);
		}

		dataoutputstream.writeByte(musicOn);
		dataoutputstream.writeByte(level);
		dataoutputstream.writeInt(GraphicsUtil.levelIndex);
		dataoutputstream.writeInt(GraphicsUtil.score);
		dataoutputstream.writeInt(GraphicsUtil.hintsLeft);
		byte data[] = bytearrayoutputstream.toByteArray();
		recordStore.setRecord(1, data, 0, data.length);
		dataoutputstream.close();
		dataoutputstream = null;
		bytearrayoutputstream.close();
		bytearrayoutputstream = null;
	    }
	    catch (IOException ioexception) {
		System.out.println((new StringBuffer()).append("error in writeBoolean").append(ioexception).toString());
	    }
	    recordStore.closeRecordStore();
	}
	catch (RecordStoreException recordstoreexception) {
	    recordstoreexception.printStackTrace();
	}
    }

    /**
     * Clears to black, then draws the current state. Several states also advance time here, since
     * each repaint from run lands in paint.
     */
    protected void paint(Graphics g) {
	g.setColor(0);
	g.setFont(GraphicsUtil.font);
	g.fillRect(0, 0, getWidth(), getHeight());
	if (state == 1) {
	    drawScreen(g);
	} else if (state == 0) {
	    g.setColor(0xffffff);
	    g.fillRect(0, 0, getWidth(), getHeight());
	    g.drawImage(screenBg, (getWidth() - screenBg.getWidth()) >> 1, (getHeight() - screenBg.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
	    // The splash stays for 1.5 s, measured from timestamp, before the fresh menu replaces it.
	    if (System.currentTimeMillis() - timestamp > 1500L)
		showScreen(0);
	} else if (state == 2) {
	    game.paint(g);
	} else if (state == 3) {
	    g.setClip(0, 0, GraphicsUtil.SCREEN_WIDTH, GraphicsUtil.SCREEN_HEIGHT);
	    for (int i = 0; i < GraphicsUtil.SCREEN_HEIGHT; i += tile.getHeight())
		g.drawImage(tile, 0, i, Graphics.TOP | Graphics.LEFT);

	    String lines[] = {
		"Press key 0 to tip"
	    };
	    for (int j = 0; j < lines.length; j++)
		drawOutlinedText(g, lines[j], 0, 0xffffffff, (GraphicsUtil.SCREEN_WIDTH - GraphicsUtil.font.stringWidth(lines[j])) >> 1, (GraphicsUtil.SCREEN_HEIGHT >> 1) + 30 * j);

	    // The bar is revealed by clipping the fill image to introProgress percent of 166 px and
	    // drawing the end cap 3 px left of the clip edge. At 50 the clip is 83 px wide and the cap
	    // starts at x 119.
	    int barX = 39;
	    int barY = 268;
	    int barWidth = 166;
	    g.setClip(barX, barY, (barWidth * introProgress) / 100, 9);
	    g.drawImage(scoreBarFill, barX, barY, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(scoreBarEnd, ((barX + (barWidth * introProgress) / 100) - 3), barY, Graphics.TOP | Graphics.LEFT);
	    // Grows by 5 per paint. It passes 80, where the GameBoard is built, and reaches 105 right
	    // after the frame drawn at 100 with the full 166 px bar. Reaching 105 starts play, or
	    // returns to the menu when introSkipped is set.
	    introProgress += 5;
	    if (introProgress == 80) {
		if (introSkipped)
		    game = null;
		else
		    game = new GameBoard(this);
	    } else
	    if (introProgress >= 105) {
		introProgress = 0;
		if (introSkipped) {
		    state = 1;
		} else {
		    state = 2;
		    startMusic();
		}
		// Drops the tile image; resetGame reloads it before the next loading screen.
		tile = null;
	    }
	} else
	if (state == 4) {
	    g.setClip(0, 0, GraphicsUtil.SCREEN_WIDTH, GraphicsUtil.SCREEN_HEIGHT);
	    g.drawImage(resultBg, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.drawImage(resultTitle, (GraphicsUtil.SCREEN_WIDTH - resultTitle.getWidth()) >> 1, 40, Graphics.TOP | Graphics.LEFT);
	}

    }

    /**
     * Asks for a repaint about every 80 ms, without end; interrupted sleeps are only logged.
     */
    public void run() {
	do {
	    try {
		Thread.sleep(80L);
	    }
	    catch (InterruptedException interruptedexception) {
		interruptedexception.printStackTrace();
	    }

	    repaint();
	} while (true);
    }

    protected void keyPressed(int keyCode) {
	// Negative key codes are folded to positive so they match the positive constants in the cases
	// below.
	keyCode = Math.abs(keyCode);

	// On the result screen, any key opens the name entry form.
	if (state == 4) {
	    NameInputForm nameinputform = new NameInputForm(MIDlet1.instance, this);
	    Display.getDisplay(MIDlet1.instance).setCurrent(nameinputform);
	    return;
	}
	if (state == 1) {
	    // The first menu shows the sound prompt. Only the listed keys answer it by setting
	    // musicOn, and every key returns here so it is not also taken as a menu action.
	    if (firstRun) {
		if (keyCode == 6 || keyCode == 5 || keyCode == GraphicsUtil.KEY_5 || keyCode == GraphicsUtil.KEY_1) {
		    musicOn = 1;
		    firstRun = false;
		} else
		if (keyCode == 7 || keyCode == GraphicsUtil.KEY_3) {
		    musicOn = 0;
		    firstRun = false;
		}
		return;
	    }
	    // Each key on the help page flips between pages 0 and 1, including the key that leaves it.
	    if (subMenu == subHelp)
		helpPage = 1 - helpPage;

	    switch(keyCode) {
		case 2:
		case GraphicsUtil.KEY_8:
		    if (state == 1 && subMenu == subMain) {
			selection++;
			if (selection > itemCount - 1)
			    selection = 0;
		    }
		break;
		case 7:
		case GraphicsUtil.KEY_3:
		    if (state == 1) {
			subMenu = subMain;
			helpImage = null;
			aboutImage = null;
			scoresImage = null;
		    }
		break;
		case 1:
		case GraphicsUtil.KEY_2:
		    if (state == 1 && subMenu == subMain) {
			selection--;
			if (selection < 0)
			    selection = itemCount - 1;
		    }
		break;
		case 5:
		case 6:
                case GraphicsUtil.KEY_1:
                case GraphicsUtil.KEY_5:
		    if (state == 1) {
			if (subMenu == subMain) {
			    // Row 1 starts a new game through the fade when the menu was opened fresh;
			    // otherwise it resumes the paused game.
			    if (selection == 1) {
				if (startMode == 0) {
				    resetRequested = false;
				    startMode = 0;
				    GraphicsUtil.hintsLeft = 1;
				    startFade();
				} else {
				    state = 2;
				    startMusic();
				    game.resume();
				}
			    } else
			    if (selection == 0) {
				helpImage = loadImage("help");
				subMenu = subHelp;
			    } else
			    if (selection == 3) {
				subMenu = subMusic;
			    } else
			    if (selection == 4) {
				subMenu = subAbout;
			    } else
			    if (selection == 2) {
				subMenu = subScores;
			    } else
			    if (selection == 5)
				MIDlet1.quit();
			} else
			if (subMenu == subHelp) {
			    startFade();
			} else
			if (subMenu == subAbout) {
			    startFade();
			} else
			if (subMenu == subScores) {
			    startFade();
			} else
			if (subMenu == subMusic)
			    musicOn = (byte)(1 - musicOn);
		    }
	    }
	} else
	if (state == 2)
	    game.handleKey(keyCode);
    }

    protected void keyReleased(int i) {
    }

    /**
     * Builds a player for /res/<s>.mid that loops without end. On failure, player keeps its
     * previous value.
     */
    private void playMidi(String s) {
	try {

	    player = Manager.createPlayer(getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(s).append(".mid").toString()), "audio/midi");
	    player.setLoopCount(-1);

	} catch(IOException ioexception) {
	    System.out.println((new StringBuffer()).append(ioexception).append("建立聲音錯誤").toString());
	}
	catch(MediaException mediaexception) {
	    System.out.println((new StringBuffer()).append(mediaexception).append("建立聲音錯誤").toString());
	}
    }

    private void startMusic() {
	if (0 == musicOn)
	    return;
	try {
	    playMidi("1");
	    if (player != null) {
		player.prefetch();
		player.start();
	    }

	}
	catch(Exception exception) {
	    System.out.println((new StringBuffer()).append("error in playMusic").append(exception).toString());
	}
    }

    /**
     * Releases the player only when it is in the STARTED state.
     */
    public void stopMusic() {
	try {
	    if (player != null && player.getState() == Player.STARTED) {
		player.stop();
		player.close();
		player = null;
	    }
	}
	catch(Exception exception) {
	    System.out.println((new StringBuffer()).append("error in stopMusic").append(exception).toString());
	}
    }

    /**
     * Copies a width by height region at srcX, srcY of image to (x, y), offset by 35, 50. It clips
     * to the target and draws the whole image shifted so that the region lands inside the clip.
     */
    public void drawClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int unused, int x, int y) {
	g.setClip(x + 35, y + 50, width, height);
	g.drawImage(image, (x - srcX) + 35, (y - srcY) + 50, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads /res/<s>.bin: a UTF header that is skipped, an int byte count, then that many bytes of
     * image data for Image.createImage. An IOException is printed and null is returned.
     */
    public Image loadImage(String s) {
	Image image = null;
	InputStream inputstream = getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(s).append(".bin").toString());
	DataInputStream datainputstream = new DataInputStream(inputstream);
	try {
	    datainputstream.readUTF();
	    int length = datainputstream.readInt();
	    byte data[] = new byte[length];
	    datainputstream.readFully(data);
	    image = Image.createImage(data, 0, length);
	    datainputstream.close();
	}
	catch (IOException ioexception) {
	    ioexception.printStackTrace();
	}
	return image;
    }

    /**
     * labels picks the pair: 1 gives Continue/Menu, 2 YES/NO, 3 Change/Menu, and any other value
     * Start/Menu. Each label sits on the button bar image in a bottom corner, and swapSoftKeys
     * mirrors which corner gets which.
     */
    public void drawSoftKeys(Graphics g, int labels) {
	if (buttonBar == null)
	    buttonBar = loadImage("eb");
	String leftLabel = "Start";
	String rightLabel = "Menu";
	if (labels == 1) {
	    leftLabel = "Continue";
	    rightLabel = "Menu";
	} else
	if (labels == 2) {
	    leftLabel = "YES";
	    rightLabel = "NO";
	} else
	if (labels == 3) {
	    leftLabel = "Change";
	    rightLabel = "Menu";
	}
	if (!swapSoftKeys) {
	    drawLabel(g, leftLabel, 0, getHeight() - buttonBar.getHeight());
	    drawLabel(g, rightLabel, getWidth() - buttonBar.getWidth(), getHeight() - buttonBar.getHeight());
	} else {
	    drawLabel(g, rightLabel, 0, getHeight() - buttonBar.getHeight());
	    drawLabel(g, leftLabel, getWidth() - buttonBar.getWidth(), getHeight() - buttonBar.getHeight());
	}
    }

    private void drawLabel(Graphics g, String s, int x, int y) {
	if (buttonBar == null)
	    buttonBar = loadImage("eb");
	// The clip is reset first because callers such as drawScreen may leave it narrowed to one part
	// of the menu.
	g.setClip(0, 0, getWidth(), getHeight());
	g.setFont(smallFont);
	g.setColor(0);
	g.drawImage(buttonBar, x, y, Graphics.TOP | Graphics.LEFT);
	// Centres the text in the bar: with a 60 px bar and 30 px text, it starts 15 px in.
	g.drawString(s, x + ((buttonBar.getWidth() - smallFont.stringWidth(s)) >> 1), y + ((buttonBar.getHeight() - smallFont.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The fade is advanced by drawScreen on each paint and ends in resetGame.
     */
    private void startFade() {
	fading = true;
    }

    /**
     * Draws the menu page chosen by subMenu, then the shared soft keys and, while fading, the fade
     * over it.
     */
    void drawScreen(Graphics g) {
	if (subMenu == subMain) {
	    g.drawImage(screenBg, (GraphicsUtil.SCREEN_WIDTH - screenBg.getWidth()) >> 1, (GraphicsUtil.SCREEN_HEIGHT - screenBg.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
	    if (!firstRun) {
		int bottomMargin = 40;
		int panelX = ((GraphicsUtil.SCREEN_WIDTH - menuPanel.getWidth()) >> 1);
		int panelY = (GraphicsUtil.SCREEN_HEIGHT - menuPanel.getHeight()) - bottomMargin;
		g.drawImage(menuPanel, panelX, panelY, Graphics.TOP | Graphics.LEFT);
		int cursorX = panelX + 57;
		int cursorY = panelY + 75;
		// The clip shows half of the menu3 image. Raising the cursor draws the image half its
		// height higher, so the lower half shows instead of the upper.
		g.setClip(cursorX, cursorY, menuHighlightTop.getWidth(), menuHighlightTop.getHeight() >> 1);
		if (cursorRaised)
		    g.drawImage(menuHighlightTop, cursorX, cursorY - (menuHighlightTop.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		else
		    g.drawImage(menuHighlightTop, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
		int highlightOffsetX = 32;
		int highlightOffsetY = 49;
		int rowHeight = 25;
		// menuHighlight holds 7 frames stacked vertically. The draw is shifted up by whole frame
		// heights so only the chosen frame lands in a one-frame clip at row selection*25. Row 0
		// uses frame 0; row 1 uses frame 1, or frame 2 when cursorRaised; rows 2 to 5 use frames 3
		// to 6.
		int frameCount = 7;
		int frame = selection;
		if (selection == 1 && cursorRaised)
		    frame++;
		else
		if (selection > 1)
		    frame++;
		// the shift distance 1 + highlightOffsetX is taken mod 32, so this is a plain >> 1
		g.setClip((GraphicsUtil.SCREEN_WIDTH - menuHighlight.getWidth()) >> 1 + highlightOffsetX, selection * rowHeight + ((GraphicsUtil.SCREEN_HEIGHT - menuPanel.getHeight()) - bottomMargin) + highlightOffsetY, menuHighlight.getWidth(), menuHighlight.getHeight() / frameCount);
		g.drawImage(menuHighlight, (getWidth() - menuHighlight.getWidth()) >> 1 + highlightOffsetX, selection * rowHeight - ((frame * menuHighlight.getHeight()) / frameCount) + ((GraphicsUtil.SCREEN_HEIGHT - menuPanel.getHeight()) - bottomMargin) + highlightOffsetY, Graphics.TOP | Graphics.LEFT);
	    } else {
		drawOutlinedText(g, soundPrompt, 0xffffff, 0, (GraphicsUtil.SCREEN_WIDTH - titleFont.stringWidth(soundPrompt)) >> 1, getHeight() - 80);
		drawSoftKeys(g, 2);
	    }
	} else
	if (subMenu == subHelp) {
	    g.drawImage(screenBg, 0, 0, Graphics.TOP | Graphics.LEFT);
	    g.setColor(0xffffff);
	    // The white backing reaches 10 px past each side of the visible help half, 5 px above it
	    // and 20 px below it.
	    g.fillRect(((getWidth() - helpImage.getWidth()) >> 1) - 10, ((getHeight() - helpImage.getHeight() / 2) - 66) - 5, helpImage.getWidth() + 20, helpImage.getHeight() / 2 + 25);
	    int helpY = (getHeight() - helpImage.getHeight() / 2) - 66;
	    // helpImage stacks the two help pages. Page 1 is shown by drawing the image half its
	    // height higher inside the same clip.
	    if (helpPage == 0) {
		g.setClip((getWidth() - helpImage.getWidth()) >> 1, helpY, helpImage.getWidth(), helpImage.getHeight() / 2);
		g.drawImage(helpImage, (getWidth() - helpImage.getWidth()) >> 1, helpY, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.setClip((getWidth() - helpImage.getWidth()) >> 1, helpY, helpImage.getWidth(), helpImage.getHeight() / 2);
		g.drawImage(helpImage, (getWidth() - helpImage.getWidth()) >> 1, helpY - helpImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
	    }
	    g.setClip(0, 0, getWidth(), getHeight());
	    String pageText = (new StringBuffer()).append(helpPage + 1).append("/2").toString();
	    drawOutlinedText(g, pageText, 0xffffff, 0, (getWidth() - titleFont.stringWidth(pageText)) >> 1, getHeight() - 40);
	} else
	if (subMenu == subMusic) {
	    g.setFont(titleFont);
	    g.drawImage(screenBg, 0, 0, Graphics.TOP | Graphics.LEFT);
	    String musicLabel = "Music   ";
	    String musicState = "On";
	    if (musicOn == 0)
		musicState = "Off";
	    // Centring uses the width of the label alone, so the On/Off word extends to the right.
	    drawOutlinedText(g, (new StringBuffer()).append(musicLabel).append(musicState).toString(), 0xffffff, 0, (GraphicsUtil.SCREEN_WIDTH - titleFont.stringWidth(musicLabel)) >> 1, getHeight() - 160);
	    drawSoftKeys(g, 3);
	    // Returns before the shared tail, so the music page gets neither the second soft key pass
	    // nor a fade.
	    return;
	} else
	if (subMenu == subAbout) {
	    g.setColor(0xffff99);
	    g.fillRect(0, 0, getWidth(), getHeight());
	    if (aboutImage == null)
		aboutImage = loadImage("about");
	    g.setClip(0, 0, getWidth(), getHeight());
	    g.drawImage(aboutImage, (GraphicsUtil.SCREEN_WIDTH - aboutImage.getWidth()) >> 1, (GraphicsUtil.SCREEN_HEIGHT - aboutImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
	    drawSoftKeys(g, 0);
	} else
	if (subMenu == subScores) {
	    g.drawImage(screenBg, 0, 0, Graphics.TOP | Graphics.LEFT);
	    if (scoresImage == null)
		scoresImage = loadImage("top");
	    g.drawImage(scoresImage, (getWidth() - scoresImage.getWidth()) >> 1, (getHeight() - scoresImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
	    g.setFont(smallFont);
	    int textOffsetX = 50;
	    int textOffsetY = 41;
	    for (int row = 0; row < scores.size(); row++) {
		String entry[] = (String[])scores.elementAt(row);
		// Rows are 18 px apart, starting 41 px below and 50 px right of the scores image's corner.
		g.drawString((new StringBuffer()).append(entry[0]).append(" ").append(entry[1]).toString(), ((getWidth() - scoresImage.getWidth()) >> 1) + textOffsetX, textOffsetY + ((getHeight() - scoresImage.getHeight()) >> 1) + row * 18, Graphics.TOP | Graphics.LEFT);
	    }

	    drawSoftKeys(g, 0);
	}
	if (subMenu != subMain) {
	    g.setClip(0, 0, getWidth(), getHeight());
	    drawSoftKeys(g, 0);
	}
	if (fading) {
	    g.setColor(0);
	    g.setClip(0, 0, getWidth(), getHeight());
	    int cellSize = 32;
	    // Adding the remainder gives more cells than the screen needs. A 240 px width yields 7 +
	    // 16 = 23 columns, and cells past the edge are clipped.
	    int columns = getWidth() / cellSize + getWidth() % cellSize;
	    int rows = getHeight() / cellSize + getHeight() % cellSize;
	    for (int row = 0; row < rows; row++) {
		for (int column = 0; column < columns; column++)
		    g.fillRect(column * cellSize, row * cellSize, fadeStep, fadeStep);

	    }

	    // Squares grow by 2 px per paint. The Loading text appears when the step reaches 32 and
	    // 34. At 36, resetGame runs with resetRequested as keepProgress.
	    fadeStep += 2;
	    if (fadeStep > cellSize + 2)
		resetGame(resetRequested);
	    else
	    if (fadeStep > cellSize - 2) {
		String loadingText = "Loading....";
		drawOutlinedText(g, loadingText, 0xffffff, 0, (getWidth() - titleFont.stringWidth(loadingText)) >> 1, getHeight() - 80);
	    }
	}
    }

    /**
     * Draws s four times in outlineColor, shifted one pixel left, right, up and down, then once in
     * color on top, giving a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics g, String s, int color, int outlineColor, int x, int y) {
	g.setColor(outlineColor);
	g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
	g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
	g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
	g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
	g.setColor(color);
	g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

}
