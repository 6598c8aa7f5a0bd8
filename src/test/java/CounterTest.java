/*
 * Tests the Counter MIDlet by launching it through MicroEmulator's headless launcher, driving its
 * canvas with key presses and command actions, and checking counter values, stored records and
 * what paint draws. Before each test the MIDlet is started and the test waits for its canvas to
 * become current. After each test the MIDlet is quit if it is still current, and the "COUNTER"
 * store is deleted, so the next start has to create its ten counters again. The static block runs
 * before any test, which puts every record store in a fresh temporary directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the MIDlet in MicroEmulator, headless, as its window would: every test begins with a first
 * start on an empty record store.
 */
public class CounterTest {
	static {
		// Setting the standard AWT headless flag before any window class loads lets the emulator
		// run without a display.
		System.setProperty("java.awt.headless", "true");
		try {
			// MicroEmulator keeps its record stores under user.home, read once per JVM.
			System.setProperty("user.home", Files.createTempDirectory("counter").toString());
		} catch (Exception e) {
			// A static initializer cannot throw checked exceptions, so a failure to create the
			// directory fails class loading instead.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Both fields are replaced by each call to start, including the restart inside the persistence
	 * test.
	 */
	Counter midlet;
	CounterCanvas canvas;

	/**
	 * Writes down what paint draws, one line each: strings and chars as they are, lines as
	 * "line x1 y1 x2 y2".
	 */
	static class Recorder extends Graphics {
		/**
		 * Every drawn text and line lands here in order, and lines counts only drawLine calls, so
		 * the diagram test can tell bars from labels.
		 */
		StringBuffer drawn = new StringBuffer();
		int lines;
		/**
		 * Colour, font and fill calls record nothing, and the clip getters report zero.
		 */
		public void setColor(int rgb) {}
		public void setFont(Font font) {}
		public void fillRect(int x, int y, int w, int h) {}
		public int getClipX() { return 0; }
		public int getClipY() { return 0; }
		public int getClipWidth() { return 0; }
		public int getClipHeight() { return 0; }
		public void drawString(String s, int x, int y, int anchor) { drawn.append(s).append('\n'); }
		public void drawChar(char c, int x, int y, int anchor) { drawn.append(c).append('\n'); }
		public void drawLine(int x1, int y1, int x2, int y2) {
			lines++;
			drawn.append("line " + x1 + " " + y1 + " " + x2 + " " + y2 + "\n");
		}
	}

	@Before
	public void start() throws Exception {
		// The arguments ask for file-backed record stores and load the MIDlet with the system
		// class loader, so the cast below meets the same Counter class this test compiles against.
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Counter"});
		midlet = (Counter) MIDletBridge.getCurrentMIDlet();
		// setCurrent takes effect later, so this polls rather than reading the display once.
		canvas = (CounterCanvas) shown(CounterCanvas.class);
	}

	@After
	public void quitAndForget() throws Exception {
		// After the quit test the launcher is current instead, and quitting the old MIDlet a
		// second time is skipped.
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			midlet.quit();
		}
		// RMS refuses to delete a store that is still open, so this relies on quit having closed
		// it.
		RecordStore.deleteRecordStore("COUNTER");
	}

	/** Waits for the display to show a screen of the given type, as setCurrent takes effect later. */
	Displayable shown(Class type) throws InterruptedException {
		Displayable d = null;
		// d starts as null, which fails isInstance, so the loop always sleeps at least once, and
		// it gives up after 300 tries of 10 ms each, about three seconds. It then returns whatever
		// is current, so a wrong screen shows up as a failed cast rather than a hang.
		for (int i = 0; i < 300 && !type.isInstance(d); i++) {
			Thread.sleep(10);
			d = Display.getDisplay(midlet).getCurrent();
		}
		return d;
	}

	String painted() {
		Recorder g = new Recorder();
		// paint is called directly with the recorder, bypassing the display's own repaint.
		canvas.paint(g);
		return g.drawn.toString();
	}

	void keys(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			// The characters '0' to '9', '*' and '#' equal the MIDP key codes KEY_NUM0 to
			// KEY_NUM9, KEY_STAR and KEY_POUND, so each character acts as that key.
			canvas.keyPressed(keys.charAt(i));
		}
	}

	@Test
	public void startCreatesTenCountersAndShowsTheFirst() throws Exception {
		// Passing false means the store is not created here, so it must already exist from start.
		RecordStore store = RecordStore.openRecordStore("COUNTER", false);
		assertEquals(10, store.getNumRecords());
		Counter.CounterState loaded = new Counter.CounterState();
		// Record IDs begin at 1, so record 10 holds counter 9.
		loaded.unpack(store.getRecord(10));
		assertEquals("Counter 9", loaded.name);
		assertEquals(0, loaded.value);
		store.closeRecordStore();
		// The painted lines are the name, the value, the rate and the elapsed time.
		assertEquals("Counter 0\n0\nClicks per minute: 0\n00:00\n", painted());
	}

	@Test
	public void countAddsToTheKeysCounterAndStepsWithWrap() throws Exception {
		// The keys 3, 3, 7 count counter 3 twice and counter 7 once, and the last key pressed
		// becomes current.
		keys("337");
		assertEquals(2, midlet.counters[3].value);
		assertEquals(1, midlet.counters[7].value);
		assertEquals(7, canvas.currCounter);
		// 0 counts counter 0 and selects it, and * then steps back from 0, wrapping to 9 without
		// counting.
		keys("0*");
		assertEquals(9, canvas.currCounter);
		keys("#");
		assertEquals(0, canvas.currCounter);
		keys("#");
		assertEquals(1, canvas.currCounter);
		assertEquals(1, midlet.counters[0].value);
		// The four clicks are 3, 3, 7 and 0; the star and pound steps add none.
		assertEquals(4, midlet.clicks);
		assertTrue(painted().startsWith("Counter 1\n"));
	}

	@Test
	public void undoTakesOneOffButNeverBelowZero() throws Exception {
		keys("44");
		// Two presses of 4 give 2; one undo leaves 1, and two more stop at 0.
		canvas.commandAction(Counter.UNDO_CMD, canvas);
		assertEquals(1, midlet.counters[4].value);
		canvas.commandAction(Counter.UNDO_CMD, canvas);
		canvas.commandAction(Counter.UNDO_CMD, canvas);
		assertEquals(0, midlet.counters[4].value);
	}

	@Test
	public void inspectShowsTheTotalAndPicksCountersWithoutCounting() throws Exception {
		keys("1223");
		canvas.commandAction(Counter.INSPECT_CMD, canvas);
		String total = painted();
		// The keys 1, 2, 2, 3 total 4, and inspect opens on the total.
		assertTrue(total, total.startsWith("Total\n4\nClicks per minute: "));
		// In inspect mode a digit only selects, so counter 2 keeps the 2 it got while counting.
		keys("2");
		assertEquals(2, canvas.currCounter);
		assertEquals(2, midlet.counters[2].value);
		assertTrue(painted().startsWith("Counter 2\n2\n"));
		// Here the step cycle includes -1 for the total: * goes 0 to -1, then -1 wraps to 9, #
		// goes 9 to -1, then -1 to 0.
		keys("0*");
		assertEquals(-1, canvas.currCounter);
		keys("*");
		assertEquals(9, canvas.currCounter);
		keys("#");
		assertEquals(-1, canvas.currCounter);
		keys("#");
		assertEquals(0, canvas.currCounter);
		assertEquals(4, midlet.getTotal());
	}

	@Test
	public void diagramScalesBarsToTheLargestAndDrawsNoneForZeros() throws Exception {
		canvas.commandAction(Counter.DIAGRAM_CMD, canvas);
		Recorder empty = new Recorder();
		canvas.paint(empty);
		// With all counters at zero, one line is drawn and no bars, and the labels 0 to 9 still
		// appear.
		assertEquals(1, empty.lines);
		assertEquals("0\n1\n2\n3\n4\n5\n6\n7\n8\n9\n", empty.drawn.toString().replaceAll("line.*\n", ""));

		keys("33335");
		assertEquals(5, midlet.getTotal());
		String drawn = painted();
		// Each counter gets a column a tenth of the width wide; for a width of 240 the cell is 24,
		// so counter 3's top runs from x 73 to x 95.
		int cell = canvas.width / 10;
		// zero is the baseline's y, above a font-high label row; quarter is a quarter of the
		// tallest bar's height.
		int zero = canvas.height - canvas.fontHeight - 2;
		int quarter = (canvas.height - canvas.fontHeight - 3) / 4;
		// the largest bar reaches 1 px below the top, its value's digit after its last side
		assertTrue(drawn, drawn.contains("line " + (cell * 3 + 1) + " 1 " + (cell * 4 - 1) + " 1\n"));
		// A line ending on the baseline followed by the label 4 is the largest bar's last side and
		// then its value.
		assertTrue(drawn, drawn.contains(" " + zero + "\n4\n"));
		// counter 5 holds a quarter of the largest
		assertTrue(drawn, drawn.contains("line " + (cell * 5 + 1) + " " + (zero - quarter) + " "));
	}

	@Test
	public void countingReturnsFromInspectAndDiagramToCounterZero() throws Exception {
		keys("5");
		canvas.commandAction(Counter.INSPECT_CMD, canvas);
		canvas.commandAction(Counter.COUNTING_CMD, canvas);
		// Counting mode always returns to counter 0, whether it is left from inspect or from
		// diagram.
		assertEquals(CounterCanvas.COUNTING, canvas.mode);
		assertEquals(0, canvas.currCounter);
		canvas.commandAction(Counter.DIAGRAM_CMD, canvas);
		canvas.commandAction(Counter.COUNTING_CMD, canvas);
		assertEquals(CounterCanvas.COUNTING, canvas.mode);
		assertEquals(0, canvas.currCounter);
		keys("1");
		assertEquals(1, canvas.currCounter);
	}

	@Test
	public void resetClearsOneCounterOrAllAndRepaintsAtOnce() throws Exception {
		keys("3377");
		// In counting mode, reset clears only the current counter 7, and counter 3 keeps its 2.
		canvas.commandAction(Counter.RESET_CMD, canvas);
		assertEquals("Counter 7\n0\nClicks per minute: 0\n00:00\n", painted());
		assertEquals(2, midlet.counters[3].value);

		canvas.commandAction(Counter.INSPECT_CMD, canvas);
		// With the total selected in inspect, reset clears every counter and the click count.
		canvas.commandAction(Counter.RESET_CMD, canvas);
		assertEquals("Total\n0\nClicks per minute: 0\n00:00\n", painted());
		assertEquals(0, midlet.counters[3].value);
		assertEquals(0, midlet.clicks);
	}

	@Test
	public void renameStoresTheNameAndBackKeepsTheOld() throws Exception {
		keys("2");
		canvas.commandAction(Counter.RENAME_CMD, canvas);
		// The rename form is a TextBox prefilled with the current name and limited to 32
		// characters.
		TextBox box = (TextBox) shown(RenameForm.class);
		assertEquals("Counter 2", box.getString());
		assertEquals(32, box.getMaxSize());
		box.setString("Laps");
		((RenameForm) box).commandAction(Counter.RENAME_CMD, box);
		// Confirming returns to the same canvas instance and stores the typed name.
		assertSame(canvas, shown(CounterCanvas.class));
		assertEquals("Laps", midlet.counters[2].name);

		canvas.commandAction(Counter.RENAME_CMD, canvas);
		box = (TextBox) shown(RenameForm.class);
		box.setString("Other");
		((RenameForm) box).commandAction(Counter.BACK_CMD, box);
		assertSame(canvas, shown(CounterCanvas.class));
		assertEquals("Laps", midlet.counters[2].name);

		canvas.commandAction(Counter.INSPECT_CMD, canvas);
		canvas.commandAction(Counter.RENAME_CMD, canvas);
		// With the total selected, rename opens no form; the pause gives any later setCurrent time
		// to show before the check.
		Thread.sleep(100);
		assertSame(canvas, Display.getDisplay(midlet).getCurrent());
	}

	@Test
	public void helpShowsTheTextOfTheModeAndBackReturns() throws Exception {
		canvas.commandAction(Counter.HELP_CMD, canvas);
		ContextHelp help = (ContextHelp) shown(ContextHelp.class);
		// The help screen's first item is a StringItem whose text begins with the current mode's
		// tag.
		assertTrue(((StringItem) help.get(0)).getText().startsWith("<Counting mode>"));
		help.commandAction(Counter.BACK_CMD, help);
		assertSame(canvas, shown(CounterCanvas.class));

		canvas.commandAction(Counter.INSPECT_CMD, canvas);
		canvas.commandAction(Counter.HELP_CMD, canvas);
		help = (ContextHelp) shown(ContextHelp.class);
		String text = ((StringItem) help.get(0)).getText();
		assertTrue(text, text.startsWith("<Inspect mode>"));
		assertTrue(text, text.contains("Counting command"));
		assertTrue(text, text.endsWith("Rename command."));
	}

	@Test
	public void pauseAndQuitWriteTheCountersForTheNextStart() throws Exception {
		// Four presses of 9 give counter 9 the value 4, and pauseApp writes it out.
		keys("9999");
		midlet.counters[9].name = "Ab";
		midlet.pauseApp();
		RecordStore store = RecordStore.openRecordStore("COUNTER", false);
		byte[] record = store.getRecord(10);
		store.closeRecordStore();
		// The record is the value as a 4-byte big-endian int followed by each name char as 2
		// bytes, with no length prefix.
		assertEquals("[0, 0, 0, 4, 0, 65, 0, 98]", java.util.Arrays.toString(record));

		keys("1");
		midlet.counters[1].name = "Second";
		midlet.quit();
		// The store is not deleted before this restart, so the new MIDlet must load what quit
		// wrote.
		start();
		assertEquals(4, midlet.counters[9].value);
		assertEquals("Ab", midlet.counters[9].name);
		assertEquals(1, midlet.counters[1].value);
		assertEquals("Second", midlet.counters[1].name);
		assertEquals("Counter 0", midlet.counters[0].name);
	}

	@Test
	public void quitClosesTheStoreAndReturnsToTheLauncher() throws Exception {
		canvas.commandAction(Counter.QUIT_CMD, canvas);
		// quit drops the store reference at once, before the launcher takes over.
		assertNull(midlet.store);
		for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(10);
		}
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void recordsRoundTripNegativeValuesAndAnyChar() {
		Counter.CounterState state = new Counter.CounterState();
		state.value = -2;
		state.name = "\u0416 x";
		byte[] record = state.pack();
		// -2 as a big-endian int is the bytes -1, -1, -1, -2; U+0416 gives 4 and 22 (0x16), the
		// space gives 32, and x gives 120.
		assertEquals("[-1, -1, -1, -2, 4, 22, 0, 32, 0, 120]", java.util.Arrays.toString(record));
		Counter.CounterState loaded = new Counter.CounterState();
		loaded.unpack(record);
		assertEquals(-2, loaded.value);
		assertEquals("\u0416 x", loaded.name);
	}

	@Test
	public void ratesCountClicksPerMinuteSinceTheirStart() {
		// a millisecond that passes during the call may take one off
		Counter.CounterState state = midlet.counters[0];
		state.value = 30;
		// Moving the start back by 60 s makes 30 clicks equal 30 per minute, within the delta of
		// 1.
		state.initTime -= 60000;
		assertEquals(30, state.getClicksPerMinute(), 1);
		midlet.clicks = 15;
		// 15 clicks over 30 s is likewise 30 per minute for the whole MIDlet.
		midlet.startTime -= 30000;
		assertEquals(30, midlet.getTotalClicksPerMinute(), 1);
		// 125000 ms is 2 minutes and 5 seconds, shown as zero-padded minutes and seconds.
		assertEquals("02:05", CounterCanvas.formatTime(125000));
	}
}
