/*
 * Checks the high-score table in two ways: through the running MIDlet, and by calling HallOfFame
 * directly on stores of its own. Through the MIDlet it checks the list shown after a fresh start,
 * and a game ended by giving up every life, which asks for a name and keeps it across a restart.
 * Called directly, HallOfFame is checked for its ranking, tie and reload rules. Tests run in name
 * order, so the listing sees the table before the game changes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The listing runs before the game that changes the table.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HallOfFameTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		// The one level has its pellet just right of the player, so a single key-6 press scores 1.
		Phone.maps(5, new String[] {"SSSSSS", "SPo..S", "SSSSSS"});
		Phone.start("en-US");
	}

	@Test
	public void highScoresListTheTableBestFirst() throws Exception
	{
		Phone.menu("High scores");
		Phone.waitUntil("the table", () -> Phone.shown() instanceof Form);
		// A fresh store shows five default entries, all aaa with 0.
		assertEquals("1. aaa - 0\n2. aaa - 0\n3. aaa - 0\n4. aaa - 0\n5. aaa - 0\n", text());
		Phone.command(BaseCanvas.cmdBack);
		Phone.waitUntil("the menu", () -> Phone.indexOf("New game") >= 0);
	}

	@Test
	public void qualifyingGameOverAsksForANameThatIsKept() throws Exception
	{
		MazeScreen maze = Phone.newGame();
		// A score of 1 ranks strictly above the default 0 entries, so this game qualifies for a
		// name.
		Phone.press(Canvas.KEY_NUM6);
		Phone.waitUntil("the pellet", () -> maze.getScore() == 1);

		// Key 0 gives up a life, three times.
		for (int lives = 3; lives > 0; lives--)
		{
			Phone.waitUntil("play", () -> Phone.number(maze, "state") == 0);
			// Key 0 is pressed only in state 0, play, and the wait on lives confirms that each
			// press cost exactly one life.
			Phone.press(Canvas.KEY_NUM0);
			final int left = lives - 1;
			Phone.waitUntil("a life lost", () -> Phone.number(maze, "lives") == left);
		}

		Phone.waitUntil("the name form", () -> Phone.shown() instanceof Form);
		((TextField)((Form)Phone.shown()).get(0)).setString("ZED");
		// Saving puts ZED with 1 on top and moves the defaults down one place.
		Phone.command(BaseCanvas.cmdSave);
		Phone.waitUntil("the table", () -> text().startsWith("1. ZED - 1\n2. aaa - 0"));

		Phone.command(BaseCanvas.cmdBack);
		Phone.waitUntil("the title", () -> Phone.shown() instanceof MainMenu);
		Phone.menu("Exit");
		// Exit must end the MIDlet before restart; statics start anew but the record store stays,
		// so the table shown next comes from the saved record.
		Phone.restart();
		Phone.menu("High scores");
		Phone.waitUntil("the kept table", () -> text().startsWith("1. ZED - 1\n2. aaa - 0"));
	}

	@Test
	public void rankingAndReloadingWhatWasSaved() throws Exception
	{
		// This store is separate from the MIDlet's, with one table of five, higher first; 0 only
		// ties the last default entry and fails, while 1 qualifies.
		HallOfFame table = new HallOfFame("rules", "aaa", 0, 1, 5, true);
		assertFalse("a tie with the last entry", table.qualifies(0, 0));
		assertTrue(table.qualifies(0, 1));

		table.addEntry(0, "a", 50);
		table.addEntry(0, "b", 30);
		// c ties a at 50 and goes below it, because ranksAbove is strict.
		table.addEntry(0, "c", 50);
		table.addEntry(0, "d", 10);
		table.addEntry(0, "e", 20);
		// The table was a50 c50 b30 e20 d10; f40 goes in third and d10 drops: a50 c50 f40 b30 e20.
		table.addEntry(0, "f", 40);
		// The last entry is now e20, so 10 does not rank above it.
		assertFalse("too low", table.qualifies(0, 10));
		table.save();

		// The same store name now has record 1, so the constructor reads the saved entries instead
		// of the defaults.
		HallOfFame loaded = new HallOfFame("rules", "aaa", 0, 1, 5, true);
		String ranks = "";

		for (int i = 0; i < loaded.getCount(); i++)
			ranks += loaded.getName(0, i) + loaded.getScore(0, i) + " ";

		assertEquals("a tie ranks below, the last entry drops", "a50 c50 f40 b30 e20 ", ranks);

		// With lower scores first and defaults of 100, x7 then y3 gives y3 x7, and 7 only ties the
		// last entry, so it fails.
		HallOfFame lowFirst = new HallOfFame("low", "aaa", 100, 1, 2, false);
		lowFirst.addEntry(0, "x", 7);
		lowFirst.addEntry(0, "y", 3);
		assertEquals("y", lowFirst.getName(0, 0));
		assertFalse(lowFirst.qualifies(0, 7));
	}

	/**
	 * Returns an empty string unless a Form whose first item is a StringItem is shown, so
	 * waitUntil can poll it while other screens are up.
	 */
	private static String text()
	{
		if (Phone.shown() instanceof Form && ((Form)Phone.shown()).size() > 0 && ((Form)Phone.shown()).get(0) instanceof StringItem)
			return ((StringItem)((Form)Phone.shown()).get(0)).getText();

		return "";
	}
}
