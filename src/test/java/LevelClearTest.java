/*
 * Plays two one-pellet levels to the end. Clearing the first moves on to level 2 and sets progress
 * to 2, and clearing the last returns to the title. After a restart resets the static progress,
 * Level 2 can still be picked, because the value sits in byte 0 of record 1 of AppData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelClearTest
{
	@Test
	public void clearingALevelUnlocksTheNextAndTheLastEndsTheGame() throws Exception
	{
		String[] level = {"SSSSS", "SPoGS", "SSSSS"};
		Phone.maps(1, level, level);
		Phone.start("en-US");

		MazeScreen maze = Phone.newGame();

		clear(maze);
		// State 5 is the count after the goal; waiting until it ends makes sure level 2 is really
		// under way.
		Phone.waitUntil("level 2", () -> Phone.number(maze, "levelIndex") == 1 && Phone.number(maze, "state") != 5);
		// The pellet gives only 1, so anything above 5 comes from the time left.
		assertTrue("the time left counts into the score", maze.getScore() > 5);
		assertEquals(2, BaseCanvas.progress[0]);

		clear(maze);
		Phone.waitUntil("the title", () -> Phone.shown() instanceof MainMenu);
		Phone.menu("New game");
		Phone.pick("Level 2");
		Phone.waitUntil("the maze", () -> Phone.shown() == maze);

		// Kept in the record store across a restart.
		RecordStore db = RecordStore.openRecordStore("AppData", false);
		assertEquals(2, db.getRecord(1)[0]);
		db.closeRecordStore();
		// The soft key opens the game menu, whose Exit ends the MIDlet before restart.
		Phone.press(-6);
		Phone.pick("Exit");
		Phone.restart();
		Phone.menu("New game");
		Phone.pick("Level 2");
	}

	// Takes the pellet, enters the goal, and a key counts the time left at once.
	private static void clear(MazeScreen maze) throws Exception
	{
		Phone.waitUntil("play", () -> Phone.number(maze, "state") == 0);
		Phone.press(Canvas.KEY_NUM6);
		// The pellet comes first, since a closed goal stops the player.
		Phone.waitUntil("the pellet", () -> Phone.number(maze, "pelletsLeft") == 0);
		Phone.press(Canvas.KEY_NUM6);
		Phone.waitUntil("the goal", () -> Phone.number(maze, "state") == 5);
		Phone.press(Canvas.KEY_NUM1);
	}
}
