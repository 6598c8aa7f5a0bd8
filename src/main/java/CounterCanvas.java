/*
 * Draws the counters on a canvas in one of three modes and turns keys and commands into changes of
 * the shared Counter state. Digit keys add to counters or select one, and # and * step through
 * them. Commands switch the mode and swap the set of offered commands. A Timer repaints once a
 * second to move the clock, except in diagram mode. Help and Rename show other screens that later
 * make this canvas current again.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CounterCanvas extends Canvas implements CommandListener {
	Counter main;

	// Modes of operation of the canvas
	final static int COUNTING = 0;
	final static int DIAGRAM = 1;
	final static int INSPECT = 2;

	/**
	 * Holds COUNTING, DIAGRAM or INSPECT. ContextHelp uses it as an index into its help text.
	 */
	int mode;
	/**
	 * -1 selects the total view in inspect mode and is also used in diagram mode; otherwise it is
	 * a counter index from 0 to 9.
	 */
	int currCounter;
	int width;
	int height;
	Font smallFont;
	Font largeFont;
	Font underlinedFont;
	int	 fontHeight;

	TimerTask task;
	Timer timer;
	/**
	 * This is the start of the clock shown on screen. The Reset command restarts it.
	 */
	long startTime;

	final static int WHITE = 0xFFFFFF;
	final static int RED = 0xFF0000;
	final static int GREEN = 0x00FF00;
	final static int BLUE = 0x0000FF;
	final static int BLACK = 0x000000;

	/**
	 * Bars take these colours in turn: even indexes are blue and odd ones are green.
	 */
	int[] colors = { BLUE, GREEN };

	CounterCanvas(Counter main) {
		this.main = main;
		mode = COUNTING;
		width = getWidth();
		height = getHeight();

		underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		fontHeight = smallFont.getHeight();

		currCounter = 0;
		timer     = new Timer();
		task      = new TimerTick(this);
		startTime = System.currentTimeMillis();
		// Runs at once and then every 1000 ms. Counter.startApp cancels this timer when it
		// replaces the canvas.
		timer.scheduleAtFixedRate(task, 0, 1000);

		addCommand(Counter.QUIT_CMD);
		addCommand(Counter.INSPECT_CMD);
		addCommand(Counter.RESET_CMD);
		addCommand(Counter.RENAME_CMD);
		addCommand(Counter.DIAGRAM_CMD);
		addCommand(Counter.UNDO_CMD);
		addCommand(Counter.HELP_CMD);
		setCommandListener(this);

		Display.getDisplay(main).setCurrent(this);
	}

	/**
	 * Pads only a single digit, so 5 becomes "05" and 123 stays "123".
	 */
	static String fillZero(int i) { 
		String s = Integer.toString(i);
		return s.length() == 1 ? "0" + s : s;
	}

	/**
	 * For example, 125000 ms gives sec 125, mm 2 and ss 5, so the result is "02:05". Minutes do
	 * not wrap, so an hour shows "60:00".
	 */
	static String formatTime(long msec) {
		int sec = (int)msec/1000;
		int ss = sec%60;
		int mm = sec/60;
		return fillZero(mm) + ":" + fillZero(ss);
	}

	static class TimerTick extends TimerTask {
		private final CounterCanvas owner;
		TimerTick(CounterCanvas owner) {
			this.owner = owner;
		}
		public void run() {
			// The diagram shows no clock. Key presses and commands still repaint it.
			if (owner.mode != DIAGRAM)
				owner.repaint();
		}
	}

	protected void paint(Graphics g) {
		g.setColor(WHITE);
		// Clears the area being painted before drawing over it.
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

		switch (mode) {
			case COUNTING:
			case INSPECT:
				// The total view appears only in inspect mode with -1. Counting mode always keeps
				// a valid index.
				if ((mode == INSPECT) && (currCounter < 0)) {
					// display total value
					g.setColor(BLUE);
					g.setFont(underlinedFont);
					g.drawString("Total", width / 2, 0, Graphics.TOP|Graphics.HCENTER);

					g.setColor(BLACK);
					g.setFont(largeFont);
					g.drawString(Integer.toString(main.getTotal()), 
								width / 2, height / 2, Graphics.BOTTOM|Graphics.HCENTER);

					g.setFont(smallFont);
					g.drawString("Clicks per minute: " + main.getTotalClicksPerMinute(), 
								width / 2, height - 1, Graphics.BASELINE|Graphics.HCENTER);

					g.setColor(RED);
					g.drawString(formatTime(System.currentTimeMillis() - startTime),
								width / 2, fontHeight, Graphics.TOP|Graphics.HCENTER);
				} else { 
					// display value of current counter
					g.setColor(BLUE);
					g.setFont(underlinedFont);
					g.drawString(main.counters[currCounter].name, 
								width / 2, 0, Graphics.TOP|Graphics.HCENTER);

					g.setColor(BLACK);
					g.setFont(largeFont);
					g.drawString(Integer.toString(main.counters[currCounter].value), 
								width / 2, height / 2, Graphics.BASELINE|Graphics.HCENTER);

					g.setFont(smallFont);
					g.drawString("Clicks per minute: " + main.counters[currCounter].getClicksPerMinute(), 
								width / 2, height - 1, Graphics.BOTTOM|Graphics.HCENTER);
					g.setColor(RED);
					g.drawString(formatTime(System.currentTimeMillis() - startTime),
								width / 2, fontHeight, Graphics.TOP|Graphics.HCENTER);
				}
				break;

			case DIAGRAM:
				// display diagramm of counter values
				int mx = main.getMax();
				// Integer division. For example, a width of 176 gives 17-pixel cells and leaves 6
				// pixels spare on the right.
				int cellWidth = width / Counter.N_COUNTERS;
				g.setColor(RED);
				g.setFont(smallFont);
			
				for (int i = 0; i < Counter.N_COUNTERS; i++) {
					g.drawString(Integer.toString(i), cellWidth * i + cellWidth / 2, 
							   height, Graphics.BOTTOM|Graphics.HCENTER);
				}
				// This is the axis line just above the row of digit labels.
				g.drawLine(0, height - fontHeight - 1, width, height - fontHeight - 1);

				if (mx != 0) { 
					// Bars rise from one pixel above the axis line.
					int zero = height - fontHeight - 2;
					for (int i = 0; i < Counter.N_COUNTERS; i++) {
						// The largest value gets the full height of height-fontHeight-3. For
						// example, with height 200, fontHeight 15, mx 40 and a value of 10, the
						// bar is 10*182/40 = 45 pixels.
						int size = main.counters[i].value * (height - fontHeight - 3) / mx;
						g.setColor(colors[i % colors.length]);
						g.drawLine(cellWidth * i + 1, zero, cellWidth * i + 1, zero - size);
						g.drawLine(cellWidth * i + 1, zero - size, cellWidth * (i + 1) - 1, zero - size);
						g.drawLine(cellWidth * (i + 1) - 1, zero - size, cellWidth * (i + 1) - 1, zero);

						String s = Integer.toString(main.counters[i].value);
						g.setColor(BLACK);
						int n = s.length();
						// Each digit needs fontHeight pixels. If they do not fit inside the bar,
						// they are stacked above it from the last digit upward.
						if (n*fontHeight > size) { 
							// bar too short: stack digits above the bar
							for (int j = 0; j < n; j++) { 
								g.drawChar(s.charAt(n-j-1), cellWidth * i + cellWidth / 2, 
									zero - size - 2 - fontHeight * j,
									Graphics.BOTTOM|Graphics.HCENTER);
							}
						} else { 
							// stack digits downwards inside the bar
							for (int j = 0; j < n; j++) { 
								g.drawChar(s.charAt(j), cellWidth * i + cellWidth / 2, 
									zero - size + 2 + fontHeight * j, 
									Graphics.TOP|Graphics.HCENTER);
							}
						}
					}
				}
				break;
		}
	}
	
	public void keyPressed(int keyCode) {
		// The codes KEY_NUM0 to KEY_NUM9 follow one another, so subtracting KEY_NUM0 gives an
		// index from 0 to 9.
		if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
			if (mode == INSPECT) { 
				currCounter = keyCode - Canvas.KEY_NUM0;
			} else { 
				if (mode == COUNTING) { 
					currCounter = keyCode - Canvas.KEY_NUM0;
				}
				// In diagram mode this adds to the counter without changing currCounter, which
				// stays -1.
				main.counters[keyCode - Canvas.KEY_NUM0].value += 1;
				main.clicks += 1;
			}
		} else if (mode == INSPECT) { 
			if (keyCode == Canvas.KEY_STAR) { 
				// Inspect mode cycles through -1 as well, so * goes from -1 to 9 and from 0 to -1.
				if (currCounter < 0) { 
					currCounter = Counter.N_COUNTERS;
				}
				currCounter -= 1;
			} else if (keyCode == Canvas.KEY_POUND) { 
				// # goes from 9 to the total view (-1), and from -1 to 0.
				if (++currCounter == Counter.N_COUNTERS) { 
					currCounter = -1;
				}
			}
		} else if (mode == COUNTING) { 
            if (keyCode == Canvas.KEY_STAR) { 
				// Counting mode wraps only through 0 to 9.
				if (--currCounter < 0) { 
					currCounter = Counter.N_COUNTERS-1;
				}
			} else if (keyCode == Canvas.KEY_POUND) { 
				if (++currCounter == Counter.N_COUNTERS) { 
					currCounter = 0;
				}
			}
        }
        repaint();
	}

	public void commandAction(Command c, Displayable d) { 
		if (c == Counter.QUIT_CMD) { 
			main.quit();
			return;
		} else if (c == Counter.UNDO_CMD) { 
			// Undo works only in counting mode and never takes a value below 0.
			if ((mode == COUNTING) && (main.counters[currCounter].value > 0)) { 
				main.counters[currCounter].value -= 1;
			}
		} else if (c == Counter.INSPECT_CMD) { 
			// Each mode shows its own command set. addCommand has no effect for a command already
			// on the screen.
			removeCommand(Counter.INSPECT_CMD);
			removeCommand(Counter.UNDO_CMD);
			addCommand(Counter.COUNTING_CMD);
			addCommand(Counter.DIAGRAM_CMD);
			addCommand(Counter.RENAME_CMD);
			mode = INSPECT;
			// Inspect mode starts on the total view.
			currCounter = -1;
		} else if (c == Counter.COUNTING_CMD) { 
			removeCommand(Counter.COUNTING_CMD);
			addCommand(Counter.INSPECT_CMD);
			addCommand(Counter.UNDO_CMD);
			addCommand(Counter.DIAGRAM_CMD);
			addCommand(Counter.RENAME_CMD);
			mode = COUNTING;
			currCounter = 0;
		} else if (c == Counter.RESET_CMD) { 
			// A selected counter is reset alone. With -1 (the total view or the diagram), all
			// counters are reset.
			startTime = System.currentTimeMillis();
			if (currCounter >= 0) { 
				main.counters[currCounter].value = 0;
				main.counters[currCounter].reset();
			} else { 
				main.resetCounters();
			}
		} else if (c == Counter.DIAGRAM_CMD) { 
			removeCommand(Counter.UNDO_CMD);
			removeCommand(Counter.DIAGRAM_CMD);
			removeCommand(Counter.RENAME_CMD);
			addCommand(Counter.INSPECT_CMD);
			addCommand(Counter.COUNTING_CMD);
			mode = DIAGRAM;
			currCounter = -1;
		} else if (c == Counter.RENAME_CMD) { 
			// Rename does nothing on the total view or the diagram.
			if (currCounter >= 0) { 
				new RenameForm(this, currCounter);
				// Returns without a repaint because the rename screen becomes current.
				return;
			}			
		} else if (c == Counter.HELP_CMD) { 
			new ContextHelp(this, mode);
			return;
		}
		repaint();
	}
}
