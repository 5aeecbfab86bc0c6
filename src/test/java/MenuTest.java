/*
 * Tests the title and the main menu of a MIDlet started once for the class: the list of entries,
 * the help and about screens and back from each, and Exit. In name order the title test runs
 * first, while the title is still shown. Exit runs before the instructions test and is followed by
 * restart, so that test gets a fresh MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The start's test runs first, while the title is still shown.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start("en-US");
	}

	@Test
	public void aStartShowsTheTitleThenTheMenuAtAKey() throws Exception
	{
		assertTrue(Phone.shown() instanceof MainMenu);
		// Key 1 moves from the title to the menu list.
		Phone.press(Canvas.KEY_NUM1);
		Phone.waitUntil("the menu", () -> Phone.indexOf("New game") == 0);
		List list = (List)Phone.shown();
		String entries = "";

		for (int i = 0; i < list.size(); i++)
			entries += list.getString(i) + ";";

		assertEquals("New game;High scores;Instructions;About;Exit;", entries);
	}

	@Test
	public void instructionsShowTheHelpAndBackReturns() throws Exception
	{
		Phone.menu("Instructions");
		Phone.waitUntil("the help", () -> Phone.shown() instanceof Form);
		assertEquals("Instructions", Phone.shown().getTitle());
		assertTrue(text().startsWith("Dig through the earth"));
		Phone.command(BaseCanvas.cmdBack);
		Phone.waitUntil("the menu", () -> Phone.indexOf("New game") >= 0);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception
	{
		Phone.menu("About");
		Phone.waitUntil("the about text", () -> Phone.shown() instanceof Form);
		// The about text must carry the version string.
		assertTrue(text().contains("v1.1.2"));
		Phone.command(BaseCanvas.cmdBack);
		Phone.waitUntil("the menu", () -> Phone.indexOf("New game") >= 0);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Phone.menu("Exit");
		// Fails unless the MIDlet ends first.
		Phone.restart();
	}

	/**
	 * Assumes a Form whose first item is a StringItem is shown; callers wait for the Form first.
	 */
	private static String text()
	{
		return ((StringItem)((Form)Phone.shown()).get(0)).getText();
	}
}
