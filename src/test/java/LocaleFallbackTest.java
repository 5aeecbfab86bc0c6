/*
 * Started with German, the menu and level list show Polish labels.
 */
import org.junit.Test;

public class LocaleFallbackTest
{
	@Test
	public void aLanguageWithNoTableFallsBackToPolish() throws Exception
	{
		Phone.start("de-DE");
		Phone.menu("Nowa gra");
		Phone.pick("Poziom 1");
	}
}
