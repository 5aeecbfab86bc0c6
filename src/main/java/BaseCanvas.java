/*
 * Provides the shared behaviour of the game's full-screen canvases: a soft-key menu built from the
 * canvas's own priority-ordered command list, a smoothed frame clock, and level progress kept in a
 * record store. The MIDlet's loop calls tick again and again. While the canvas is not paused, tick
 * measures the time since the last call, passes the smoothed delta and the total time to update,
 * and repaints synchronously when this canvas is on screen. Subclasses fill in drawContent,
 * update, the key hooks and isFinished. initialize must run after setMidlet, because it reads
 * strings from the MIDlet. The static commands and the progress array are built once and shared by
 * every instance.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class BaseCanvas extends FullCanvas implements CommandListener
{
	private boolean paused = true;
	protected GameMIDlet midlet;
	boolean active = false;
	/**
	 * Rolling sums of recent frame durations, one per slot; see resetFrames and recordFrame.
	 */
	private int[] frameSamples = new int[5];
	private int frameTime = 20;
	private int sampleIndex;
	private int defaultStep;
	/**
	 * Cap in milliseconds on one frame's duration, so a single long stall adds at most 500 ms to
	 * the clock.
	 */
	private int maxStep = 500;
	private int elapsed;
	static Command cmdStart;
	static Command cmdContinue;
	static Command cmdInstructions;
	static Command cmdExit;
	static Command cmdBack;
	static Command cmdAbout;
	static Command cmdResults;
	static Command cmdSave;
	/**
	 * Level progress, stored as record 1 of the store; element 0 is the highest unlocked level,
	 * and it is the only element read or raised here.
	 */
	static byte[] progress = {1, 1, 1};
	/**
	 * Shared by all canvases: decides whether updateCommands offers the Continue command.
	 */
	static boolean canPause = false;
	private List menuList;
	private Vector commands;
	private Command cmdMenuBack;
	private CommandListener listener;
	private long lastTime;

	/**
	 * Only raises the unlocked level, and writes the store only when it changes; a lower or equal
	 * value does nothing.
	 */
	public void unlockLevels(int value)
	{
		if (progress[0] < value)
		{
			progress[0] = (byte)value;
			saveProgress();
		}
	}

	public BaseCanvas()
	{
		defaultStep = 20;
	}

	public void setMidlet(GameMIDlet value)
	{
		midlet = value;
	}

	public void initialize(Object value) throws Exception
	{
		cmdMenuBack = new Command(midlet.getString(5), Command.BACK, 2);
		menuList = new List("Rabbit Hole", List.IMPLICIT);
		menuList.addCommand(cmdMenuBack);
		menuList.setCommandListener(this);

		commands = new Vector();

		// Commands and stored progress are static, so only the first canvas to initialize creates
		// them and loads the store.
		if (BaseCanvas.cmdStart == null)
		{
			try
			{
				RecordStore db = RecordStore.openRecordStore("AppData", true);

				// An empty store gets the default progress written as record 1; otherwise record 1
				// replaces the in-memory array. If the store fails, the error is printed and the
				// defaults stay.
				if (db.getNumRecords() == 0)
					db.addRecord(progress, 0, progress.length);
				else
					progress = db.getRecord(1);

				db.closeRecordStore();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			cmdSave = new Command(midlet.getString(4), Command.OK, 1);
			cmdBack = new Command(midlet.getString(5), Command.BACK, 2);
			cmdStart = new Command(midlet.getString(10), Command.SCREEN, 2);
			cmdContinue = new Command(midlet.getString(0), Command.SCREEN, 1);
			cmdResults = new Command(midlet.getString(2), Command.SCREEN, 3);
			cmdInstructions = new Command(midlet.getString(1), Command.SCREEN, 4);
			cmdAbout = new Command(midlet.getString(11), Command.SCREEN, 7);
			cmdExit = new Command(midlet.getString(3), Command.EXIT, 8);
		}

		// The Continue command is handled only by updateCommands, according to canPause.
		addCommand(cmdStart);
		addCommand(cmdInstructions);
		addCommand(cmdResults);

		if (cmdAbout != null)
			addCommand(cmdAbout);

		addCommand(cmdExit);
	}

	public void drawContent(Graphics g)
	{
	}

	public void onGameKey(int keyCode, int gameAction)
	{
	}

	public void onKeyRelease(int keyCode, int gameAction)
	{
	}

	public void onKeyRepeat(int keyCode, int gameAction)
	{
	}

	public void start()
	{
		updateCommands();

		active = true;
		paused = false;

		resetFrames();

		lastTime = System.currentTimeMillis();
	}

	/**
	 * Slot j starts at defaultStep × (5 − j), e.g. 100, 80, 60, 40, 20 with a step of 20. Slot j
	 * is first read after j + 1 frames, so with 20 ms frames every first read is 120 / 5 = 24;
	 * from then on each read covers exactly the last five frames.
	 */
	private void resetFrames()
	{
		elapsed = 0;
		sampleIndex = 0;

		frameSamples = new int[frameSamples.length];

		for (int i = frameSamples.length - 1; i >= 0; i--)
			for (int j = i; j >= 0; j--)
				frameSamples[j] += defaultStep;

		frameTime = defaultStep;
	}

	private void recordFrame(int duration)
	{
		// A slow frame or other long gap counts as at most maxStep.
		if (duration > maxStep)
			duration = maxStep;

		// elapsed is the total game time passed to update as its second argument; only resetFrames
		// sets it back to 0.
		elapsed += duration;

		for (int i = 0; i < frameSamples.length; i++)
			frameSamples[i] += duration;

		// The slot read has added the last 5 durations, so dividing by 5 gives their average; it
		// then keeps only the remainder of that division, so frames shorter than 1 ms still add up
		// to game time. For example, slot 0 at 100 plus a 30 ms frame gives 26 and keeps 0.
		int frame = frameSamples[sampleIndex] / frameSamples.length;
		frameSamples[sampleIndex] %= frameSamples.length;
		sampleIndex = ++sampleIndex % frameSamples.length;

		frameTime = frame;
	}

	/**
	 * Only sets the flag; tick stops advancing the clock while it is set.
	 */
	public void pause()
	{
		if (!paused)
			paused = true;
	}

	/**
	 * Resetting lastTime keeps the time spent paused from being counted as one frame.
	 */
	public void resume()
	{
		if (paused)
		{
			paused = false;

			updateCommands();

			lastTime = System.currentTimeMillis();
		}
	}

	public void stop()
	{
		active = false;
		// Clears paused too, so isPaused is false after a stop.
		paused = false;
	}

	public void onDestroy()
	{
	}

	/**
	 * Opens the store without creating it, so it relies on initialize having created record 1. Any
	 * failure is printed, and the progress then lives only in memory.
	 */
	public void saveProgress()
	{
		try
		{
			RecordStore db = RecordStore.openRecordStore("AppData", false);

			db.setRecord(1, progress, 0, progress.length);

			db.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void update(int deltaMillis, int totalMillis)
	{
	}

	public boolean isPaused()
	{
		return paused;
	}

	/**
	 * By default the canvas reports finished; subclasses that run a screen override this.
	 */
	public boolean isFinished()
	{
		return true;
	}

	/**
	 * When inactive, fills the screen black on colour displays and white otherwise.
	 */
	public void paint(Graphics g)
	{
		if (active)
			drawContent(g);

		else
		{
			if (Display.getDisplay(midlet).isColor())
				g.setColor(0, 0, 0);
			else
				g.setColor(255, 255, 255);

			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	protected void keyPressed(int keyCode)
	{
		// Keys -6 and -7 open the menu and never reach onGameKey; -5 is passed on as KEY_NUM5
		// with FIRE.
		if(keyCode == -6 || keyCode == -7)
			showMenu();

		else if(keyCode == -5)
			onGameKey(KEY_NUM5, FIRE);

		else
			onGameKey(keyCode, getGameAction(keyCode));
	}

	/**
	 * Soft keys are swallowed on release and repeat as well, matching keyPressed.
	 */
	protected void keyReleased(int keyCode)
	{
		if((keyCode == -6 || keyCode == -7))
		{
		}
		else if(keyCode == -5)
			onKeyRelease(KEY_NUM5, FIRE);

		else
			onKeyRelease(keyCode, getGameAction(keyCode));
	}

	protected void keyRepeated(int keyCode)
	{
		if((keyCode == -6 || keyCode == -7))
		{
		}
		else if(keyCode == -5)
			onKeyRepeat(KEY_NUM5, FIRE);

		else
			onKeyRepeat(keyCode, getGameAction(keyCode));
	}

	public void hideNotify()
	{
		// Pauses when the system hides the canvas while it is active and running; showNotify
		// resumes it on return.
		if(active && !isPaused())
			pause();
	}

	public void showNotify()
	{
		if(active && isPaused())
			resume();
	}

	/**
	 * When paused, only yields. Exceptions are printed, so one failing frame does not end the
	 * MIDlet's loop.
	 */
	public void tick()
	{
		try
		{
			if (!isPaused())
			{
				long now = System.currentTimeMillis();
				recordFrame((int)(now - lastTime));
				lastTime = now;

				update(frameTime, elapsed);

				// Only the visible canvas is drawn; serviceRepaints makes the paint finish before
				// tick returns.
				if (Display.getDisplay(midlet).getCurrent() == this)
				{
					repaint();
					serviceRepaints();
				}
			}

			Thread.yield();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Removing first means Continue is listed at most once, and drops out when canPause is false.
	 */
	void updateCommands()
	{
		removeCommand(cmdContinue);

		if(canPause)
			addCommand(cmdContinue);
	}

	public static void setCanPause(boolean value)
	{
		canPause = value;
	}

	/**
	 * Keeps commands in this canvas's own vector, not on the device, sorted by priority: a new
	 * command goes before the first one with a higher value and after any of equal value.
	 * Duplicates are ignored. For example, the commands from initialize list as Start (2), Results
	 * (3), Instructions (4), About (7), Exit (8), and Continue (1) goes in front of them.
	 */
	public void addCommand(Command value)
	{
		if (!commands.contains(value))
		{
			int index = -1;

			for (int i = 0; i < commands.size(); i++)
			{
				if (((Command)commands.elementAt(i)).getPriority() > value.getPriority())
				{
					index = i;
					break;
				}
			}

			if (index == -1)
				commands.addElement(value);
			else
				commands.insertElementAt(value, index);
		}
	}

	/**
	 * Swaps a command in place so its menu position stays. If the menu list is filled, the label
	 * at the same index changes too, which relies on the list mirroring the vector. If the old
	 * command is absent, nothing happens.
	 */
	public void replaceCommand(Command oldCommand, Command newCommand)
	{
		int oldIndex = -1;

		for (int i = 0; i < commands.size(); i++)
		{
			if (commands.elementAt(i) == oldCommand)
			{
				oldIndex = i;
				break;
			}
		}

		if (oldIndex != -1)
		{
			commands.setElementAt(newCommand, oldIndex);

			if (menuList.size() > 0)
				menuList.set(oldIndex, newCommand.getLabel(), null);
		}
	}

	public void removeCommand(Command value)
	{
		commands.removeElement(value);
	}

	public void setCommandListener(CommandListener value)
	{
		listener = value;
	}

	/**
	 * Rebuilds the list from the command vector every time, so list index i is command i, which
	 * commandAction relies on. Does nothing if the menu is already showing.
	 */
	public void showMenu()
	{
		Display display = Display.getDisplay(midlet);

		if (display.getCurrent() == menuList)
			return;

		updateCommands();

		while (menuList.size() > 0)
			menuList.delete(0);

		for(int i = 0; i < commands.size(); i++)
			menuList.append(((Command)commands.elementAt(i)).getLabel(), null);

		display.setCurrent(menuList);
	}

	public void onReset()
	{
	}

	/**
	 * Back from the menu calls onReset, returns to this canvas and empties the list. A selection
	 * forwards the matching command, with this canvas as the displayable, to the listener set
	 * through setCommandListener. Other commands are ignored.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if ((d == menuList && c == List.SELECT_COMMAND) || c == cmdMenuBack)
		{
			if(c == cmdMenuBack)
			{
				onReset();
				Display.getDisplay(midlet).setCurrent(this);

				while (menuList.size() > 0)
					menuList.delete(0);

				return;
			}

			listener.commandAction((Command)commands.elementAt(menuList.getSelectedIndex()), this);
		}
	}
}
