/*
 * Lets the user edit the name of one counter in a text box that starts with the current name and
 * is limited to 32 chars. The Rename command stores the text in that counter, and Back discards
 * it. Both commands then make the canvas current again. The new name reaches the record store at
 * the next flush.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class RenameForm extends TextBox implements CommandListener{ 
    CounterCanvas canvas;
	int index;
 
	static final int MAX_LENGTH = 32;

    RenameForm(CounterCanvas canvas, int index) {
        super("Rename counter", canvas.main.counters[index].name, MAX_LENGTH, TextField.ANY);

        this.canvas = canvas;
		this.index = index;

        addCommand(Counter.RENAME_CMD); 
        addCommand(Counter.BACK_CMD);
        setCommandListener(this);

        Display.getDisplay(canvas.main).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) { 
		if (c == Counter.RENAME_CMD) { 
			// Set new name of the counter
			canvas.main.counters[index].name = getString();
		}
        Display.getDisplay(canvas.main).setCurrent(canvas);
    }
}
