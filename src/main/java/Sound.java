import javax.microedition.media.Manager;

/**
 * The title tune: a few tones played once on a thread of its own, so startApp does not wait for
 * it. A phone that cannot play them stays silent.
 */
public class Sound implements Runnable
{
	// MIDI note numbers and lengths in ms.
	private static final int[] NOTES = {60, 64, 67, 72, 67, 72};
	private static final int[] LENGTHS = {150, 150, 150, 300, 150, 450};

	public static void play()
	{
		new Thread(new Sound()).start();
	}

	public void run()
	{
		try
		{
			for (int i = 0; i < NOTES.length; i++)
			{
				// Volume 80 of 0–100. playTone does not wait for the tone, so the sleep keeps the
				// notes apart.
				Manager.playTone(NOTES[i], LENGTHS[i], 80);
				Thread.sleep(LENGTHS[i]);
			}
		}
		catch (Exception ex)
		{
		}
	}
}
