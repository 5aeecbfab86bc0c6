import javax.microedition.lcdui.Image;

/**
 * What the game screen reads from its host: the view and tile sizes, the images, and where the
 * HUD fields sit on the screen.
 */
public interface GameHost
{
	int getViewCols();

	int getViewRows();

	int getTileWidth();

	int getTileHeight();

	/**
	 * The image getters declare Exception, so whoever builds the screen from them must catch or
	 * pass on a failed load.
	 */
	Image[] getDigitImages() throws Exception;

	Image[][] getTileImages() throws Exception;

	Image getClearImage() throws Exception;

	Image getGameOverImage() throws Exception;

	Image getOutOfTimeImage() throws Exception;

	int getScreenWidth();

	int getScreenHeight();

	int getTitleX();

	int getPelletIconX();

	int getDigitSpacing();

	int getLivesX();

	int getLivesY();

	int getTimerX();

	int getTimerY();

	int getScoreX();

	int getScoreY();

	int getPelletsX();

	int getPelletsY();
}
