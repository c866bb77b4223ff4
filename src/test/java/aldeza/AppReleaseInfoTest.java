/*
 * Runs AppReleaseInfo.main with -t while System.out is redirected to a UTF-8 buffer, restores the
 * stream in finally even if main throws, then checks that the project, version and build number
 * lines were printed.
 */
package aldeza;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppReleaseInfoTest
{
	@Test
	public void mainWithTPrintsTheReleaseDataAsText() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text, true, "UTF-8"));
		try
		{
			AppReleaseInfo.main(new String[] { "-t" });
		}
		finally
		{
			System.setOut(out);
		}
		String printed = text.toString("UTF-8");
		assertTrue(printed, printed.contains("Project: AldeZa"));
		assertTrue(printed, printed.contains("Version: TS-3.2.0"));
		assertTrue(printed, printed.contains("Build number: 111"));
	}
}
