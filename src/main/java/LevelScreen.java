/**
 * Gives the game screen default hooks for score, level number and start level. When the screen is
 * hidden during play, it pauses the game and opens the soft-key menu.
 */
public class LevelScreen extends BaseCanvas
{
	public void bindHost(Object host) throws Exception
	{
		initialize(host);
	}

	public void onScore(int value)
	{
	}

	public String formatScore(int value)
	{
		return "" + value;
	}

	public int getLevelNumber()
	{
		return 1;
	}

	public void setStartLevel(int value)
	{
	}

	public boolean canContinue()
	{
		return true;
	}

	public void hideNotify()
	{
		boolean pauseGame = active && !isPaused();

		super.hideNotify();

		if (pauseGame)
			showMenu();
	}
}
