/*
 * Runs the title screen and its menu. It draws the title once per showing and opens the soft-key
 * menu after about five seconds or on any key. It also handles the menu commands for itself and
 * for the game canvas. Start opens a level list built from the stored progress and Continue
 * resumes; both end by marking the menu done and queuing the game through the MIDlet. Results,
 * Instructions and About share one form that is cleared when left, and a finished game can pass
 * through a name form that saves to the hall of fame. initialize must run before commands arrive,
 * because it builds the forms, and setFormatter must be called before results are shown.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class MainMenu extends BaseCanvas
{
	private int selectedLevel;
	private HallOfFame hallOfFame;
	private boolean showTitle = true;
	private Image titleImage;
	private Form resultForm;
	private TextField nameField;
	private Form nameForm;
	private int scoreValue;
	private int scoreSlot;
	private LevelScreen formatter;
	private String helpText;
	private boolean done;
	private Displayable previousScreen;
	/**
	 * 0 is idle, 1 means Start was pressed, 2 means Continue; openMode sets it back to 0.
	 */
	private int mode;
	private List levelList;
	/**
	 * Milliseconds since the menu was shown; a value of 100000 keeps the automatic menu from
	 * opening.
	 */
	private int timer = 0;

	public void setHelpText(String value)
	{
		helpText = value;
	}

	public void setFormatter(LevelScreen value)
	{
		formatter = value;
	}

	public int getSelectedLevel()
	{
		return selectedLevel;
	}

	/**
	 * Start shows the level list, highest unlocked level first. Continue, or Start with no
	 * unlocked level, picks level 0, sets done and queues the game, which is a new game only for
	 * Start.
	 */
	private void openMode()
	{
		if (mode == 1 && BaseCanvas.progress[0] >= 1)
		{
			mode = 0;

			levelList = new List(midlet.getString(6), List.IMPLICIT);
			levelList.addCommand(BaseCanvas.cmdBack);
			levelList.setCommandListener(this);

			for (int i = BaseCanvas.progress[0]; i > 0; i--)
				levelList.append(midlet.getString(9) + " " + i, null);

			Display display = Display.getDisplay(midlet);

			// Remembered so that Back on the level list returns here.
			previousScreen = display.getCurrent();

			display.setCurrent(levelList);
		}
		else
		{
			selectedLevel = 0;

			midlet.setNewGame(mode == 1);

			done = true;
			mode = 0;
		}
	}

	public void onReset()
	{
		timer = 0;
	}

	public synchronized void commandAction(Command c, Displayable d)
	{
		// The base class handles the soft-key list. A selection comes back into this method with
		// this canvas as the displayable, which is why each branch tests the command.
		super.commandAction(c, d);

		if (c == cmdExit)
			midlet.requestQuit();
		else if ((d == resultForm) && (c == BaseCanvas.cmdBack))
		{
			Display display = Display.getDisplay(midlet);

			// Going back to the title restarts the five-second delay before the menu opens again.
			if (previousScreen == this)
				timer = 0;

			display.setCurrent(previousScreen);

			previousScreen = null;

			// Emptied so the next Results, Instructions or About text replaces the old text.
			while (resultForm.size() > 0)
				resultForm.delete(0);
		}
		else if (c == cmdStart)
		{
			mode = 1;
			openMode();
		}
		else if (c == cmdContinue)
		{
			mode = 2;
			openMode();
		}
		else if (c == cmdInstructions)
		{
			resultForm.setTitle(midlet.getString(1));
			resultForm.append(helpText);

			Display display = Display.getDisplay(midlet);

			previousScreen = display.getCurrent();
			display.setCurrent(resultForm);
		}
		else if (c == cmdResults)
			showResults(Display.getDisplay(midlet).getCurrent());
		else if (c == cmdAbout)
		{
			resultForm.setTitle(midlet.getString(11));
			resultForm.append("Rabbit Hole v1.1.2\n" + "\n" + "©2002 Example Games");

			Display display = Display.getDisplay(midlet);

			previousScreen = display.getCurrent();
			display.setCurrent(resultForm);
		}
		else if (c == cmdSave)
		{
			if (hallOfFame != null)
			{
				// The entry is added even if saving fails; the save error is dropped.
				hallOfFame.addEntry(scoreSlot, nameField.getString(), scoreValue);

				try
				{
					hallOfFame.save();
				}
				catch(Exception ex)
				{
				}
			}

			// Passing this makes Back from the results return to the title.
			showResults(this);
		}
		else if (d == levelList)
		{
			Display display = Display.getDisplay(midlet);

			if (c == BaseCanvas.cmdBack)
			{
				selectedLevel = 0;

				if (previousScreen != null)
					display.setCurrent(previousScreen);
				else
					display.setCurrent(this);

				previousScreen = null;
			}
			else
			{
				// The list runs from progress[0] down to 1, so index i maps to the zero-based
				// level progress[0] - i - 1. With 3 levels unlocked, picking the top entry gives
				// 2.
				selectedLevel = BaseCanvas.progress[0] - levelList.getSelectedIndex() - 1;
				display.setCurrent(this);
			}

			// The list is detached and dropped; openMode builds a new one next time.
			levelList.removeCommand(BaseCanvas.cmdBack);
			levelList.setCommandListener(null);

			while (levelList.size() > 0)
				levelList.delete(0);

			levelList = null;

			// Only a chosen level ends the menu and queues a new game.
			if (c != BaseCanvas.cmdBack)
			{
				done = true;
				midlet.setNewGame(true);
			}
		}
	}

	/**
	 * Lists each entry of table 0 as rank, name and score, with the score formatted by the game
	 * screen; Back then shows nextScreen.
	 */
	private void showResults(Displayable nextScreen)
	{
		resultForm.setTitle(midlet.getString(2));

		String summary = "";

		if (hallOfFame != null)
		{
			for (int i = 0; i < hallOfFame.getCount(); i++)
				summary += ("" + (i + 1) + ". ") + hallOfFame.getName(0, i) + " - " + formatter.formatScore(hallOfFame.getScore(0, i)) + "\n";
		}

		resultForm.append(summary);

		previousScreen = nextScreen;

		Display.getDisplay(midlet).setCurrent(resultForm);
	}

	public void initialize(Object value) throws Exception
	{
		super.initialize(value);
		resultForm = new Form("");
		resultForm.addCommand(BaseCanvas.cmdBack);
		resultForm.setCommandListener(this);

		// The name field and the forms take their labels from the locale strings, and names are
		// limited to 8 characters.
		nameField = new TextField(midlet.getString(8), "", 8, TextField.ANY);
		nameField.setMaxSize(8);

		nameForm = new Form(midlet.getString(7));
		nameForm.addCommand(BaseCanvas.cmdSave);
		nameForm.setCommandListener(this);
		nameForm.append(nameField);
	}

	public void setHallOfFame(HallOfFame value)
	{
		hallOfFame = value;
	}

	public void start()
	{
		try
		{
			// Reloads the title image that stop releases; if loading fails, the image stays null
			// and no title is drawn.
			titleImage = Image.createImage("/title.png");
		}
		catch (Exception ex)
		{
		}

		mode = 0;
		done = false;
		showTitle = true;
		super.start();
	}

	public void resetTimer()
	{
		timer = 0;
	}

	public void update(int deltaMillis, int totalMillis)
	{
		try
		{
			timer += deltaMillis;

			// Fires once, on the tick where timer reaches the range 5000 - delta to just below
			// 5000; e.g. 4990 with delta 20 fires. A timer of 100000 turns it off.
			if ((timer + deltaMillis >= 5000) && (timer < 5000))
				showMenu();

			switch (mode)
			{
				case 1:
					break;

				case 2:
					break;

				default:
					// The default case sleeps 10 ms per tick to slow the idle menu loop.
					Thread.sleep(10);
					break;
			}
		}
		catch (Exception ex)
		{
		}
	}

	public void drawContent(Graphics g)
	{
		// Draws only when showTitle has been set by start or showNotify, then clears it, so later
		// repaints draw nothing.
		if (showTitle)
		{
			if (Display.getDisplay(midlet).isColor())
				g.setColor(0, 0, 0);
			else
				g.setColor(255, 255, 255);

			g.fillRect(0, 0, getWidth(), getHeight());

			showTitle = false;
			drawTitle(g);
		}
	}

	private void drawTitle(Graphics g)
	{
		if (titleImage == null)
			return;

		// Centres a 96 × 64 area in the canvas and the image within that area. On a 96 × 65 canvas
		// with an 80 × 40 image, the image lands at (8, 12).
		int logoX = (getWidth() - 96) / 2;
		int logoY = (getHeight() - 64) / 2;

		int imageX = logoX + (96 - titleImage.getWidth()) / 2;
		int imageY = logoY + (64 - titleImage.getHeight()) / 2;

		g.drawImage(titleImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
	}

	public void onGameKey(int keyCode, int gameAction)
	{
		showMenu();
	}

	public void showNotify()
	{
		super.showNotify();
		showTitle = true;
	}

	public void stop()
	{
		super.stop();
		// This timer value disables the automatic menu, and the image is released until the next
		// start.
		timer = 100000;
		titleImage = null;
	}

	public void showNameEntry(int slot, int value)
	{
		scoreValue = value;
		scoreSlot = slot;

		Display.getDisplay(midlet).setCurrent(nameForm);

		// Keeps the automatic menu from opening over the name form.
		timer = 100000;
	}

	public boolean isFinished()
	{
		return done;
	}
}
