/*
 * Keeps ten counters, each with a value and a name, in the record store "COUNTER", where record id
 * i+1 holds counter i. The constructor loads or creates every record before startApp builds the
 * canvas that reads them. pauseApp and destroyApp write all counters back. The static commands are
 * shared by the canvas and the forms, which compare them by identity. clicks and startTime give a
 * click rate for the session, separate from the rate of each counter.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class Counter extends MIDlet { 
	static Command QUIT_CMD = new Command("Quit", Command.BACK, 4);
	static Command BACK_CMD = new Command("Back", Command.BACK, 5);
	static Command INSPECT_CMD = new Command("Inspect", Command.SCREEN, 1);
	static Command COUNTING_CMD = new Command("Counting", Command.SCREEN, 1);
	static Command DIAGRAM_CMD = new Command("Diagram", Command.SCREEN, 2);
	static Command RESET_CMD = new Command("Reset", Command.SCREEN, 3);
	static Command UNDO_CMD = new Command("Undo", Command.SCREEN, 4);
	static Command RENAME_CMD = new Command("Rename", Command.SCREEN, 5);
	static Command HELP_CMD = new Command("Help", Command.SCREEN, 6);

	final static int N_COUNTERS = 10;

	/**
	 * Entries are filled only by openStore.
	 */
	CounterState[] counters = new CounterState[N_COUNTERS];
	RecordStore store;
	CounterCanvas canvas;
	/**
	 * Incremented by the canvas on each digit key and cleared by startApp and resetCounters. Undo
	 * does not lower it.
	 */
	int clicks;
	long startTime;

	static class CounterState { 
		int value;
		int initValue;
		long initTime;
		String name;

		/**
		 * The record layout is a 4-byte value followed by the name. initValue and initTime are not
		 * stored, so rates restart after loading.
		 */
		byte[] pack() {
			byte[] str = Converter.packString(name);
			byte[] buf = new byte[4 + str.length];
			Converter.packInt(buf, 0, value);
			System.arraycopy(str, 0, buf, 4, str.length);
			return buf;
		}
		
		void unpack(byte[] buf) {
			value = Converter.unpackInt(buf, 0);
			// Everything after the first 4 bytes is the name, so its length comes from the record
			// size.
			name = Converter.unpackString(buf, 4, buf.length-4);
			reset();
		}
		
		/**
		 * Makes the current value and time the baseline for getClicksPerMinute.
		 */
		void reset() {
			initValue = value;
			initTime = System.currentTimeMillis();
		}

		/**
		 * For example, a value that grows from 10 to 40 over 60000 ms gives 30*60000/60000 = 30.
		 * When no time has elapsed, it returns 0 and skips the division.
		 */
		int getClicksPerMinute() { 
			long elapsed = System.currentTimeMillis() - initTime;
			return elapsed == 0 ? 0 : (int)((value - initValue)*60*1000
			             / elapsed);
		}			
	}

	
	int getTotal() { 
		int total = 0;
		for (int i = 0; i < N_COUNTERS; i++) { 
			total += counters[i].value;
		}
		return total;
	}

	int getMax() { 
		// Starting at 0 means a result of 0 stands for all counters being 0. The diagram uses this
		// to skip drawing bars.
		int max = 0;
		for (int i = 0; i < N_COUNTERS; i++) { 
			if (counters[i].value > max) { 
				max = counters[i].value;
			}
		}
		return max;
	}

	int getTotalClicksPerMinute() { 
		long elapsed = System.currentTimeMillis() - startTime;
		return elapsed == 0 ? 0 : (int)(clicks*60*1000 
					 / elapsed);
	}
                
	/**
	 * Clears every counter and its rate baseline, and restarts the session rate.
	 */
	void resetCounters() {				
		for (int i = 0; i < N_COUNTERS; i++) { 
			counters[i].value = 0;
			counters[i].reset();
		}
		startTime = System.currentTimeMillis();
		clicks = 0;
	}

	private void openStore() {		
		try { 
			// The true argument creates the store on first run.
			store = RecordStore.openRecordStore("COUNTER", true);
			for (int i = 0; i < N_COUNTERS; i++) { 
				byte[] data = null;
				CounterState cs = new CounterState();
				try {
					// Record ids start at 1. A missing record throws InvalidRecordIDException,
					// which leaves data null.
					data = store.getRecord(i+1);
				} catch (InvalidRecordIDException x) {
					// counter record does not exist yet
				}
				if (data == null) {
					cs.name = "Counter " + i;					
					cs.reset();
					data = cs.pack();
					// addRecord appends, so on an empty store the loop order gives ids 1 to 10,
					// matching i+1.
					store.addRecord(data, 0, data.length);
				} else {
					cs.unpack(data);
				}
				counters[i] = cs;
			}
		} catch (Exception e) { 
        }
	}

	/**
	 * Writes each counter back to the same id it was read from.
	 */
	private void flushStore() {
		if (store != null) { 
			// Preserve state of all counters in persistent record store
			try { 
				for (int i = 0; i < N_COUNTERS; i++) { 
					byte[] data = counters[i].pack();
					store.setRecord(i+1, data, 0, data.length);
				}
			} catch (Exception e) {			
			}
		}
	}

	private void closeStore() {		
		if (store != null) { 
			try {
				store.closeRecordStore();
				// store is cleared only after a successful close, so a later flush skips writing.
				store = null;
			} catch (Exception e) {			
			}
		}
	}  
	
	public Counter() {	
		openStore();
	} 
	protected void destroyApp(boolean unconditional) {
		flushStore();
		closeStore();
	}   
	protected void pauseApp() {
		flushStore();
	}
	protected void startApp() {                
		// Each start restarts the session rate and builds a new canvas, stopping the old one's timer.
		if (canvas != null) canvas.timer.cancel();
		clicks = 0;
		startTime = System.currentTimeMillis();
		canvas = new CounterCanvas(this);
	}   
	/**
	 * Saves and closes the store before telling the platform the MIDlet has ended.
	 */
	void quit() { 
		destroyApp(true);
		notifyDestroyed();
	}  
}
