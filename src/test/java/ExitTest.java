import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: the right soft key on the main menu ends the program. */
public class ExitTest {
	@Test
	public void rightSoftKeyOnTheMenuEndsTheProgram() throws Exception {
		Emulator.toMenu();
		Emulator.press(-7);
		assertTrue(Emulator.game.stopRequested);
	}
}
