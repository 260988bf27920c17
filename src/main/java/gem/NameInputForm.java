/*
 * Form that collects a player name of up to ten characters. On OK it records the score under that
 * name, shows the score list and returns to the game canvas in full-screen mode.
 */
package gem;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameInputForm extends Form implements CommandListener {
    private MIDlet1 midlet;
    private GameCanvas gameScreen;

    private  TextField nameField;

    public NameInputForm(MIDlet1 midlet, GameCanvas gameScreen) {

        super("Input You name");

        this.midlet = midlet;
        this.gameScreen = gameScreen;


        nameField= new TextField( "Input You name", null, 50, TextField.ANY );
        // This cuts the capacity of 50 given in the constructor down to 10 characters.
        nameField.setMaxSize( 10);
        try {
            buildForm();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void buildForm() throws Exception {

        append(nameField);



        setCommandListener(this);
        addCommand(new Command("OK", Command.OK, 1));

    }

    public void commandAction(Command c, Displayable d) {

        // Only OK-type commands are handled, and any other command is ignored.
        if (c.getCommandType() == Command.OK) {
            // The score is recorded before the score list is shown, so the new entry appears in
            // it.
            gameScreen.addScore(nameField.getString());

            gameScreen.showScores();
            gameScreen.setFullScreenMode(true);
            Display.getDisplay(midlet).setCurrent(gameScreen);
        }
    }
}
