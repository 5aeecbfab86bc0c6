/*
 * Stand-in for Nokia's UI API FullCanvas, which no package registry serves: a plain MIDP 2.0 Canvas
 * that takes the whole screen, and nothing else.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Lacks Nokia's FullCanvas key constants, such as KEY_SOFTKEY1 (-6).
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
