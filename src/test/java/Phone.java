import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Test helper: runs GameMIDlet headless in MicroEmulator and works its screens as a user does. */
class Phone
{
	static GameMIDlet midlet;

	static void start(String locale) throws Exception
	{
		System.setProperty("microedition.locale", locale);
		// "--rms memory" keeps the record store in memory, so it outlives restart within this JVM.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMIDlet"});
		started();
	}

	/** Starts the MIDlet again on the same phone: statics anew, as in a new VM; the record store stays. */
	static void restart() throws Exception
	{
		waitUntil("the end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
		// The JVM stays the same, so these statics would carry over; progress goes back to 1 in
		// each slot.
		BaseCanvas.cmdStart = null;
		BaseCanvas.progress = new byte[] {1, 1, 1};
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		started();
	}

	private static void started() throws Exception
	{
		// The old MIDlet may still be current, so only a different one counts as started.
		final Object previous = midlet;
		waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && MIDletBridge.getCurrentMIDlet() != previous);
		midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
		waitUntil("the title", () -> shown() instanceof MainMenu);
	}

	static DisplayAccess access()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable shown()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	static void waitUntil(String what, BooleanSupplier condition) throws Exception
	{
		// 400 tries 50 ms apart: up to 20 s before failing.
		for (int i = 0; i < 400; i++)
		{
			if (condition.getAsBoolean())
				return;

			Thread.sleep(50);
		}

		fail("timed out waiting for " + what + "; shown: " + shown());
	}

	static void press(int keyCode)
	{
		access().keyPressed(keyCode);
		access().keyReleased(keyCode);
	}

	static void command(Command c)
	{
		access().commandAction(c, shown());
	}

	/** Waits for a list holding the label and picks it. */
	static void pick(String label) throws Exception
	{
		waitUntil("a list with " + label, () -> indexOf(label) >= 0);
		List list = (List)shown();
		list.setSelectedIndex(indexOf(label), true);
		// Selecting alone fires nothing. An implicit list acts on SELECT_COMMAND.
		access().commandAction(List.SELECT_COMMAND, list);
	}

	static int indexOf(String label)
	{
		if (shown() instanceof List)
		{
			List list = (List)shown();

			for (int i = 0; i < list.size(); i++)
				if (list.getString(i).equals(label))
					return i;
		}

		return -1;
	}

	/** Opens the menu with the soft key and picks the label. */
	static void menu(String label) throws Exception
	{
		press(-6);
		pick(label);
	}

	/** Starts a new game at level 1 from the menu; returns the maze once play begins. */
	static MazeScreen newGame() throws Exception
	{
		menu("New game");
		pick("Level 1");
		waitUntil("the maze", () -> shown() instanceof MazeScreen);
		MazeScreen maze = (MazeScreen)shown();
		waitUntil("play", () -> number(maze, "state") == 0);
		return maze;
	}

	/**
	 * Puts levels of the test's own into MapData, each with 10 s and the pellets needed: rows of
	 * cells written as " .oSBRPMNG" (0 empty, 1 dirt, 2 pellet ... 9 goal).
	 */
	static void maps(int needed, String[]... levels)
	{
		// Each size is {width, height, 1, needed}.
		MapData.sizes = new int[levels.length][];
		MapData.layouts = new int[levels.length][];

		for (int l = 0; l < levels.length; l++)
		{
			String cells = String.join("", levels[l]);
			MapData.sizes[l] = new int[] {levels[l][0].length(), levels[l].length, 1, needed};
			// Eight cells per int, 4 bits each, first cell lowest: "SP" packs as 3 | 6 << 4 = 99.
			// 15 cells round up to 2 ints.
			MapData.layouts[l] = new int[(cells.length() + 7) / 8];

			for (int i = 0; i < cells.length(); i++)
				MapData.layouts[l][i / 8] |= " .oSBRPMNG".indexOf(cells.charAt(i)) << (4 * (i % 8));
		}
	}

	static int number(Object owner, String name)
	{
		return ((Number)field(owner, name)).intValue();
	}

	/** Reads a private field of the screen or of a class it extends. */
	static Object field(Object owner, String name)
	{
		// getDeclaredField sees only the type's own fields, so this climbs to superclasses. No
		// match throws IllegalArgumentException.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			}
			catch (ReflectiveOperationException ex)
			{
			}
		}

		throw new IllegalArgumentException(name);
	}
}
