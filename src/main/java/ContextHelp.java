/*
 * Shows a help screen with the text for the canvas's current mode, and returns to that canvas when
 * its command is chosen. The constructor picks the text by the mode number, adds a Back command,
 * sets itself as listener and makes itself the current screen. The canvas is kept only so the
 * screen can switch back to it. Nothing on the canvas changes while help is shown, so the mode and
 * the selected counter are kept.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ContextHelp extends Form implements CommandListener{ 
    CounterCanvas canvas;

    /**
     * The index of each entry is a mode number: 0 for counting, 1 for diagram and 2 for inspect.
     * These match the CounterCanvas constants, so the order must follow them.
     */
    final static String[] help = {
        "<Counting mode>\n"
        + "Pressing 0-9 in this mode increase value of correspondent counter."
        + "Keys # and * can be used to switch between counters.\n"
        + "To see sum of values of all counters, choose Inspect command.\n"
        + "To see diagram of counter values, choose Diagram command.\n"
        + "To reset value of current counter, choose Reset command.\n"
        + "To decrement value of counter, choose Undo command.",

        "<Diagram mode>\n"
        + "In this mode diagram of counter values is displayed."
        + "Pressing 0-9 in this mode increase value of correspondent counter."
        + "To see sum of values of all counters, choose Inspect command.\n"
        + "To reset value of all counters, choose Reset command.",

        "<Inspect mode>\n"
        + "In this mode you can inspect values of particular counter."
        + "Pressing 0-9 in this mode choose counter to be inspected."
        + "Keys # and * can be used to sequentially switch between counters.\n"
        + "To reset value of current counter or all counters, choose Reset command.\n"
        + "To switch to counter incrementing mode, choose Counting command.\n"
        + "To rename current counter, choose Rename command." 
                            };
    ContextHelp(CounterCanvas canvas, int mode) {
        super("Help");

        this.canvas = canvas;
        append(help[mode]);
        addCommand(Counter.BACK_CMD);
        setCommandListener(this);

        // The form makes itself current here, so creating it is enough to show it; callers keep no
        // reference.
        Display.getDisplay(canvas.main).setCurrent(this);
    }

    /**
     * Back is the only command added, and it brings the canvas back unchanged.
     */
    public void commandAction(Command c, Displayable d) { 
        Display.getDisplay(canvas.main).setCurrent(canvas);
    }
}
