/*
 * Supplies the game's images and layout numbers through GameHost. It loads sheets from resources
 * and cuts them into fixed-size pieces by drawing each sheet, at a negative offset, into a small
 * mutable image. The remaining methods return constant sizes and positions, many of them built
 * from the 4-pixel digit width and the 8-pixel tiles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader implements GameHost
{
	private Image loadImage(String name) throws Exception
	{
		return Image.createImage(name);
	}

	/**
	 * Cuts 14 digit images, each 4 pixels wide and as tall as the sheet. Image i shows sheet
	 * columns 4i to 4i + 3; for example, image 2 is drawn at x = -8. The variable digitWidth holds
	 * that running x offset.
	 */
	public Image[] getDigitImages() throws Exception
	{
		Image sheet = loadImage("/numbers.png");

		int digitWidth = 0;
		Image[] result = new Image[14];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = Image.createImage(getDigitWidth(), sheet.getHeight());
			result[i].getGraphics().drawImage(sheet, -digitWidth, 0, Graphics.TOP | Graphics.LEFT);

			digitWidth += getDigitWidth();
		}

		return result;
	}

	public Image getClearImage() throws Exception
	{
		return loadImage("/levelclear.png");
	}

	public Image getOutOfTimeImage() throws Exception
	{
		return loadImage("/outoftime.png");
	}

	public Image getGameOverImage() throws Exception
	{
		return loadImage("/gameover.png");
	}

	/**
	 * offset is the negated pixel position of the first tile, with the sheet read row after row.
	 * Java's remainder keeps the sign, so x = offset % width and y = (offset / width) × 8 are both
	 * zero or negative. For position W + 8 on a sheet W pixels wide, x = -8 and y = -8 show column
	 * 8 of row 1. Each following tile sits 8 pixels further on.
	 */
	private Image[] sliceTiles(Image source, int offset, int count)
	{
		Image[] result = new Image[count];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = Image.createImage(getTileWidth() , getTileHeight());

			int x = offset % source.getWidth();
			int y = (offset / source.getWidth()) * getTileHeight();

			result[i].getGraphics().drawImage(source, x, y, Graphics.TOP | Graphics.LEFT);

			offset -= getTileWidth();
		}

		return result;
	}

	public Image[][] getTileImages() throws Exception
	{
		Image sheet = loadImage("/tiles.png");

		// Groups 0 to 5 hold one tile each and groups 6 to 9 hold two consecutive tiles, so 14
		// tiles are read from positions 0 to 104.
		Image[][] result = new Image[10][];
		int tileIndex = 0;

		for (int i = 0; i < 6; i++)
		{
			result[i] = sliceTiles(sheet, -tileIndex, 1);
			tileIndex += getTileWidth();
		}

		for (int i = 6; i < 10; i++)
		{
			result[i] = sliceTiles(sheet, -tileIndex, 2);
			tileIndex += getTileWidth() * 2;
		}

		return result;
	}

	public int getTileWidth()
	{
		return 8;
	}

	public int getTileHeight()
	{
		return 8;
	}

	public int getViewCols()
	{
		// 12 columns shown and one spare for the pixel scroll.
		return 13;
	}

	public int getViewRows()
	{
		return 8;
	}

	public int getScreenWidth()
	{
		// Equal to getTitleWidth, 96 pixels.
		return getTitleWidth();
	}

	public int getScreenHeight()
	{
		return 65;
	}

	public int getDigitSpacing()
	{
		return getDigitWidth();
	}

	// The HUD row, left to right: life icon, lives, score, timer, pellet icon, pellets left.
	public int getTitleX()
	{
		return 1;
	}

	public int getLivesX()
	{
		return getPadding();
	}

	public int getLivesY()
	{
		return 1;
	}

	/**
	 * After the lives at 8, the score sits at 36 - 4 = 32, the timer at 62 - 4 = 58 and the pellet
	 * count at 97 - 4 - 5 = 88.
	 */
	public int getScoreX()
	{
		return getBarOffset();
	}

	public int getScoreY()
	{
		return 1;
	}

	public int getTimerX()
	{
		return getHudOffset();
	}

	public int getTimerY()
	{
		return 1;
	}

	/**
	 * 88 - 8 - 2 = 78, so the 8-pixel icon ends 2 pixels before the pellet count.
	 */
	public int getPelletIconX()
	{
		return getBarWidth() - getTileWidth() - 2;
	}

	public int getPelletsX()
	{
		return getBarWidth();
	}

	public int getPelletsY()
	{
		return 1;
	}

	public int getTitleWidth()
	{
		return 96;
	}

	public int getTitleHeight()
	{
		return 64;
	}

	public int getDigitWidth()
	{
		return 4;
	}

	public int getHudOffset()
	{
		return 62 - getDigitWidth();
	}

	public int getStepX()
	{
		return 1;
	}

	public int getFontSize()
	{
		return 12;
	}

	public int getMinValue()
	{
		return 1;
	}

	public int getBarOffset()
	{
		return 36 - getDigitWidth();
	}

	public int getStepY()
	{
		return 1;
	}

	public int getBarWidth()
	{
		return 97 - getDigitWidth() - 5;
	}

	public int getCountStep()
	{
		return 1;
	}

	public int getNumberRow()
	{
		return 49;
	}

	public int getLabelY()
	{
		return 19;
	}

	public int getSpeed()
	{
		return 7;
	}

	public int getTimeLimit()
	{
		return 75;
	}

	public int getLives()
	{
		return 12 + 1;
	}

	public int getPadding()
	{
		return 8;
	}
}
