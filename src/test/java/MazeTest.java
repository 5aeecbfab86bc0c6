/*
 * Checks the maze rules. Built-in level 1 is played through the running MIDlet, and small mazes
 * built with Phone.maps are driven directly through update in 50 ms frames, with keys fed straight
 * to the screen. Private fields such as state, cells, lives and timeLeft are read by reflection.
 * After each test the built-in levels are put back into MapData, because maps replaces them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MazeTest
{
	/**
	 * Read when the class loads, before any test calls maps.
	 */
	private static final int[][] SIZES = MapData.sizes;
	private static final int[][] LAYOUTS = MapData.layouts;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		Phone.start("en-US");
	}

	@After
	public void restoreMaps()
	{
		MapData.sizes = SIZES;
		MapData.layouts = LAYOUTS;
	}

	@Test
	public void newGameDigsCollectsScrollsAndPauses() throws Exception
	{
		MazeScreen maze = Phone.newGame();

		// Held right, the player digs along row 1 past the pellet at column 8.
		Phone.access().keyPressed(Canvas.KEY_NUM6);
		// The key is held rather than tapped, so the player keeps moving until column 10.
		Phone.waitUntil("column 10", () -> Phone.number(maze, "playerCol") == 10);
		Phone.access().keyReleased(Canvas.KEY_NUM6);

		assertEquals(1, maze.getScore());
		assertEquals(9, Phone.number(maze, "pelletsLeft"));
		// Cell 4 of row 1, passed on the way, is now empty (0).
		assertEquals(0, cell(maze, 4, 1));
		assertTrue("the view follows the player", Phone.number(maze, "scrollX") > 0);
		// A timeLeft below 120000 ms shows the clock ran during play.
		assertTrue(Phone.number(maze, "timeLeft") < 120000);

		// -6 is the soft key; it brings up the game menu with Continue first and pauses the game.
		Phone.press(-6);
		Phone.waitUntil("the game menu and the pause", () -> Phone.indexOf("Continue") == 0 && maze.isPaused());
		Phone.command((Command)Phone.field(maze, "cmdMenuBack"));
		Phone.waitUntil("the maze again", () -> Phone.shown() == maze && !maze.isPaused());

		Phone.menu("Continue");
		Phone.waitUntil("the maze after Continue", () -> Phone.shown() == maze && !maze.isPaused());

		// The phone pauses the MIDlet and at once starts it again: one worker goes on with the game.
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		// startApp leaves its worker in the thread field; exactly one thread may be inside
		// GameMIDlet.run, so the worker from before the pause must have stopped.
		Thread worker = (Thread)Phone.field(Phone.midlet, "thread");
		Phone.waitUntil("the new worker", () -> inLoop(worker.getStackTrace()));
		assertEquals(1, Thread.getAllStackTraces().values().stream().filter(MazeTest::inLoop).count());
		assertFalse(maze.isPaused());
	}

	/**
	 * A thread counts as the game loop when a frame of its stack is GameMIDlet.run.
	 */
	private static boolean inLoop(StackTraceElement[] stack)
	{
		return Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("GameMIDlet") && frame.getMethodName().equals("run"));
	}

	@Test
	public void digsDirtAndCollectsPellets() throws Exception
	{
		// Dirt lies at column 2 and the pellet at column 3, and one pellet is needed.
		MazeScreen maze = play(1, "SSSSSS", "SP.oGS", "SSSSSS");

		// Digging dirt moves the player but adds nothing to the score.
		move(maze, Canvas.KEY_NUM6);
		assertEquals(2, Phone.number(maze, "playerCol"));
		assertEquals(0, maze.getScore());
		move(maze, Canvas.KEY_NUM6);
		assertEquals("the dug cell stays empty", 0, cell(maze, 2, 1));
		assertEquals(1, maze.getScore());
		assertEquals(0, Phone.number(maze, "pelletsLeft"));
	}

	@Test
	public void goalOpensOnlyWhenEveryPelletIsTaken() throws Exception
	{
		// Two pellets are needed, so after taking only the right one, the goal at column 5 still
		// blocks the player at column 4.
		MazeScreen maze = play(2, "SSSSSSS", "SoP.oGS", "SSSSSSS");

		move(maze, Canvas.KEY_NUM6);
		move(maze, Canvas.KEY_NUM6);
		move(maze, Canvas.KEY_NUM6);
		assertEquals("the closed goal stops the player", 4, Phone.number(maze, "playerCol"));
		assertEquals(0, state(maze));

		// Three steps left reach the pellet at column 1, then four steps right lead from there to
		// the goal at column 5.
		for (int i = 0; i < 3; i++)
			move(maze, Canvas.KEY_NUM4);

		for (int i = 0; i < 4; i++)
			move(maze, Canvas.KEY_NUM6);

		assertEquals(5, Phone.number(maze, "playerCol"));
		assertEquals("the exit counts the time left", 5, state(maze));
	}

	@Test
	public void fallingRockKillsThePlayerButARestingOneDoesNot() throws Exception
	{
		// The rock sits at column 2, row 2 and the player at column 1, row 3, so the first move
		// right puts him under it.
		MazeScreen maze = play(1, "SSSSS", "S...S", "S.R.S", "SP..S", "S...S", "SSSSS");

		move(maze, Canvas.KEY_NUM6);
		run(maze, 1000);
		assertEquals("a rock resting on the player does not fall on him", 0, state(maze));

		// Key 8 moves down; the step to row 4 leaves a gap under the rock, which falls onto the
		// player, giving state 3, and 1.5 s later one life is gone.
		move(maze, Canvas.KEY_NUM8);
		run(maze, 500);
		assertEquals(3, state(maze));
		run(maze, 1500);
		assertEquals(2, Phone.number(maze, "lives"));
	}

	@Test
	public void monsterBesideThePlayerKillsHimAndTheBlastTurnsItIntoPellets() throws Exception
	{
		// One cell of empty space lies between player and monster, and the 2.5 s of play before
		// the asserts is enough for the kill.
		MazeScreen maze = play(1, "SSSSSS", "SP M S", "SSSSSS");

		assertEquals(3, state(maze));
		assertEquals(-1, ((int[])Phone.field(maze, "monsterDirs"))[0]);
		// The blast fills the cells with pellets (2), but the steel (3) below is left as it was.
		assertEquals(2, cell(maze, 2, 1));
		assertEquals(2, cell(maze, 3, 1));
		assertEquals("steel stops the blast", 3, cell(maze, 2, 2));
	}

	@Test
	public void rockIsPushedOnlySidewaysIntoAnEmptyCell() throws Exception
	{
		// The rock at column 2, row 2 has an empty cell to its right and dirt beyond that.
		MazeScreen maze = play(1, "SSSSSSS", "S.....S", "SPR ..S", "S.....S", "SSSSSSS");

		move(maze, Canvas.KEY_NUM6);
		// The rock (5) moved to column 3, and the player followed into column 2.
		assertEquals(5, cell(maze, 3, 2));
		assertEquals(2, Phone.number(maze, "playerCol"));

		move(maze, Canvas.KEY_NUM6);
		assertEquals("dirt behind the rock stops the push", 2, Phone.number(maze, "playerCol"));
		assertEquals(5, cell(maze, 3, 2));

		// Down, right, then up puts the player under the rock, where he cannot push it.
		move(maze, Canvas.KEY_NUM8);
		move(maze, Canvas.KEY_NUM6);
		move(maze, Canvas.KEY_NUM2);
		assertEquals("a rock is not pushed up", 3, Phone.number(maze, "playerRow"));
		assertEquals(5, cell(maze, 3, 2));
	}

	@Test
	public void runningOutOfTimeCostsALife() throws Exception
	{
		MazeScreen maze = play(1, "SSSSSS", "SP.oGS", "SSSSSS");

		// Test levels give 10 s, so 10 s of frames runs the clock to 0 and state 4.
		run(maze, 10000);
		assertEquals(4, state(maze));
		assertEquals(0, Phone.number(maze, "timeLeft"));
		run(maze, 1500);
		assertEquals(2, Phone.number(maze, "lives"));
	}

	/** A maze of the test's own, past its opening pan and pause (2.5 s). */
	private static MazeScreen play(int needed, String... rows) throws Exception
	{
		Phone.maps(needed, rows);
		// This screen is built apart from the display: it is bound to the running MIDlet and an
		// ImageLoader host, and advanced only by run.
		MazeScreen maze = new MazeScreen();
		maze.setMidlet(Phone.midlet);
		maze.bindHost(new ImageLoader());
		maze.start();
		run(maze, 2500);
		return maze;
	}

	private static void run(MazeScreen maze, int millis)
	{
		// Frames are 50 ms each, so millis is rounded up to a multiple of 50; 250 gives five
		// frames.
		for (int t = 0; t < millis; t += 50)
			maze.update(50, t);
	}

	// A tap: the player makes one move on the next step.
	private static void move(MazeScreen maze, int keyCode)
	{
		maze.keyPressed(keyCode);
		maze.keyReleased(keyCode);
		run(maze, 250);
	}

	private static int state(MazeScreen maze)
	{
		return Phone.number(maze, "state");
	}

	private static int cell(MazeScreen maze, int col, int row)
	{
		// cells holds one byte per cell, row by row, so cell (4, 1) is at index 4 + 1 * mapWidth.
		return ((byte[])Phone.field(maze, "cells"))[col + row * Phone.number(maze, "mapWidth")];
	}
}
