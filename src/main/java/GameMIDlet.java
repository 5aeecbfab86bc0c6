/*
 * Runs the game. The constructor loads the localized strings and help text, builds the menu and
 * game canvases, and makes the menu the command listener for both. startApp then launches a thread
 * whose loop ticks whichever screen state names (0 is the menu, 1 the game). When the current
 * screen reports finished, or a menu command queues an action through setNewGame, the loop runs a
 * pending action that moves from one screen to the other. pauseApp and destroyApp only set flags
 * that the loop checks; the loop then pauses the current screen or releases both. startApp waits
 * for the old thread to end before starting a new one.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
	private Display display;
	private MazeScreen gameCanvas;
	private MainMenu mainMenu;
	private boolean firstRun = true;
	private int state = -1;
	private boolean quitting = false;
	private boolean finished = false;
	private boolean newGame;
	private Thread thread;
	private HallOfFame hallOfFame;
	private static String[] strings;
	/**
	 * -1 means none, 0 returns to the menu through finishLevel, and 1 enters the game through
	 * showLevelStart.
	 */
	private int pendingAction = -1;
	/**
	 * Set by destroyApp, so the loop does not call notifyDestroyed while the platform is already
	 * destroying the MIDlet.
	 */
	private boolean stopping = false;
	private boolean paused = false;

	public GameMIDlet()
	{
		try
		{
			String locale = null;

			try
			{
				// A missing locale property makes length throw; the exception is caught and locale
				// stays null, which selects /pl. For en-US the first two characters give /en, and
				// if that resource is missing, /pl is read instead.
				locale = System.getProperty("microedition.locale");

				if (locale.length() > 2)
					locale = locale.substring(0, 2);
			}
			catch (Exception ex)
			{
			}

			String localePath;
			if (locale != null)
				localePath = "/" + locale.toLowerCase();
			else
				localePath = "/pl";

			InputStream localeStream = getClass().getResourceAsStream(localePath);

			if (localeStream == null)
				localeStream = getClass().getResourceAsStream("/pl");

			DataInputStream dis = new DataInputStream(localeStream);
			// The table is a byte count followed by that many UTF strings.
			strings = new String[dis.readByte()];

			for (int i = 0; i < strings.length; i++)
				strings[i] = dis.readUTF();

			localeStream.close();

			// The help file holds one UTF string, which the Instructions command shows.
			localeStream = getClass().getResourceAsStream(localePath + ".hlp");

			if (localeStream == null)
				localeStream = getClass().getResourceAsStream("/pl.hlp");

			dis = new DataInputStream(localeStream);
			String helpText = dis.readUTF();

			localeStream.close();

			// Any failure building the hall of fame, even an Error, leaves it null; results and
			// name entry then skip it.
			try
			{
				this.hallOfFame = new HallOfFame("HallOfFame", "aaa", 0, 1, 5, true);
			}
			catch (Throwable ex)
			{
				hallOfFame = null;
			}

			display = Display.getDisplay(this);
			mainMenu = new MainMenu();
			mainMenu.setHelpText(helpText);
			mainMenu.setHallOfFame(hallOfFame);
			mainMenu.setMidlet(this);
			mainMenu.initialize(null);
			mainMenu.setCommandListener(mainMenu);

			ImageLoader provider = new ImageLoader();
			gameCanvas = new MazeScreen();
			gameCanvas.setMidlet(this);
			gameCanvas.bindHost(provider);
			// The menu handles its own commands and also those from the game canvas.
			gameCanvas.setCommandListener(mainMenu);

			mainMenu.setFormatter(gameCanvas);
			// Continue is offered at launch only when gameCanvas.isRunning() is true.
			BaseCanvas.setCanPause(gameCanvas.isRunning());
			mainMenu.unlockLevels(gameCanvas.getLevelNumber());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			notifyDestroyed();
		}
	}

	public void startApp()
	{
		try
		{
			// After pauseApp, the old loop must see the pause and end before the flags are cleared.
			if (thread != null)
				thread.join();

			stopping = false;
			paused = false;
			finished = false;

			// The first run starts the menu and the sound. Later calls resume the screen that was
			// current when the MIDlet paused.
			if (firstRun)
			{
				mainMenu.start();
				Sound.play();
				display.setCurrent(mainMenu);
				pendingAction = -1;
				state = 0;
			}
			else if (state == 0)
				mainMenu.resume();
			else
				gameCanvas.resume();

			thread = new Thread(this);
			thread.start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			notifyDestroyed();
		}
	}

	/**
	 * Only flags the pause; the loop exits at its next check and pauses the current screen itself.
	 */
	public void pauseApp()
	{
		paused = true;
	}

	/**
	 * Waits for the loop to stop the current screen and release both screens; stopping keeps the
	 * loop from calling notifyDestroyed. Errors from join are ignored.
	 */
	public void destroyApp(boolean unconditional)
	{
		quitting = true;

		try
		{
			if (thread != null)
			{
				stopping = true;
				thread.join();
			}
		}
		catch (Exception ex)
		{
		}
	}

	public String getString(int value)
	{
		return strings[value];
	}

	// Entries following the first 18 strings of the locale table
	public static String getExtraString(int index)
	{
		return strings[18 + index];
	}

	public static int getExtraStringCount()
	{
		return strings.length - 18;
	}

	public void setNewGame(boolean value)
	{
		newGame = value;
		pendingAction = 1;
	}

	/**
	 * Returns from the game to the menu, at most once per game phase, since state 0 returns at
	 * once. A finished game that is no longer running is stopped and Continue is removed; the name
	 * form is shown if the score enters table 0. Otherwise the game is paused and Continue follows
	 * isRunning.
	 */
	private void finishLevel()
	{
		if (state == 0)
			return;

		state = 0;
		mainMenu.unlockLevels(gameCanvas.getLevelNumber());

		boolean showNameEntry = false;

		if (gameCanvas.isFinished() && !gameCanvas.isRunning())
		{
			gameCanvas.stop();

			BaseCanvas.setCanPause(false);

			if (hallOfFame != null && hallOfFame.qualifies(0, gameCanvas.getScore()))
				showNameEntry = true;
		}
		else if (!gameCanvas.isPaused())
		{
			gameCanvas.pause();
			BaseCanvas.setCanPause(gameCanvas.isRunning());
		}
		else
			BaseCanvas.setCanPause(gameCanvas.isRunning());

		mainMenu.start();
		mainMenu.resetTimer();

		if (showNameEntry)
			mainMenu.showNameEntry(0, gameCanvas.getScore());
		else
			display.setCurrent(mainMenu);
	}

	private void runPendingAction()
	{
		switch (pendingAction)
		{
			case 0:
				finishLevel();
				break;

			case 1:
				showLevelStart();
				break;
		}

		// Clears the action afterwards, even when it was -1 or an unknown value.
		pendingAction = -1;
	}

	public void requestQuit()
	{
		quitting = true;
	}

	/**
	 * Enters the game. A new game stops an unfinished earlier one (except on the first run),
	 * starts at the level chosen in the menu, and passes the top score of table 0, or 0 when there
	 * is no hall of fame. Continue restarts at the chosen level if the game has finished, and
	 * otherwise resumes it.
	 */
	private void showLevelStart()
	{
		BaseCanvas.setCanPause(true);
		mainMenu.stop();
		state = 1;

		if (newGame)
		{
			if (!gameCanvas.isFinished() && !firstRun)
				gameCanvas.stop();

			gameCanvas.repaint();
			gameCanvas.setStartLevel(mainMenu.getSelectedLevel());

			if (hallOfFame != null)
				gameCanvas.onScore(hallOfFame.getScore(0, 0));
			else
				gameCanvas.onScore(0);

			gameCanvas.start();
			display.setCurrent(gameCanvas);
		}
		else
		{
			if (gameCanvas.isFinished())
			{
				gameCanvas.setStartLevel(mainMenu.getSelectedLevel());
				gameCanvas.start();
			}
			else
				gameCanvas.resume();

			display.setCurrent(gameCanvas);
		}

		firstRun = false;
	}

	/**
	 * Repeats until finished or paused. Each pass ticks the current screen; when that screen
	 * reports finished and nothing is queued, the move to the other screen is queued and run in
	 * the same pass. Between moves, a change in isRunning updates Continue. A quit request stops
	 * the current screen and ends the loop.
	 */
	public void run()
	{
		boolean isRunning = gameCanvas.isRunning();

		while ((!finished) && (!paused))
		{
			boolean actionAvailable = false;

			if (state == 0)
			{
				mainMenu.tick();
				actionAvailable = mainMenu.isFinished();

				if (actionAvailable && pendingAction == -1)
					pendingAction = 1;
			}
			else if (state == 1)
			{
				gameCanvas.tick();
				actionAvailable = gameCanvas.isFinished();

				if (actionAvailable && pendingAction == -1)
					pendingAction = 0;
			}

			if (actionAvailable || pendingAction != -1)
				runPendingAction();
			else if (isRunning != gameCanvas.isRunning())
			{
				isRunning = gameCanvas.isRunning();
				BaseCanvas.setCanPause(isRunning);
			}

			if (quitting)
			{
				if (state == 0)
					mainMenu.stop();
				else
					gameCanvas.stop();

				finished = true;
			}
		}

		// On exit both screens are released; notifyDestroyed is skipped when destroyApp is
		// waiting.
		if (finished)
		{
			gameCanvas.onDestroy();
			mainMenu.onDestroy();

			if (!stopping)
				notifyDestroyed();
		}

		// Pausing happens on this thread, after the last tick, so startApp can later resume the
		// same screen.
		if (paused)
		{
			if (state == 0)
				mainMenu.pause();
			else
				gameCanvas.pause();
		}
	}
}
