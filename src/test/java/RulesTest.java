import static org.junit.Assert.*;

import org.junit.Test;

/** The wrapping that every text screen and dialog rests on, apart from the running program. */
public class RulesTest {
	@Test
	public void wrapBreaksAfterTheLastSpaceThatFitsAndAtNewlines() {
		BitmapFont font = new BitmapFont((short) 0, new byte[] { 4, 4, 4 }, (byte) 9, new char[] { ' ', 'a', 'b' });
		assertArrayEquals(new String[] { "aa ", "bb ", "ab" }, font.wrap("aa bb\nab".toCharArray(), 12));
		assertArrayEquals(new String[] { "aaa", "a" }, font.wrap("aaaa".toCharArray(), 12));
	}
}
