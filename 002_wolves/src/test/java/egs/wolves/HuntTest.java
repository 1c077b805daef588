/*
 * Runs Hunt's main end to end with System.out captured into a buffer and, in one test, System.in
 * fed from a fixed string. Both streams are restored after every test. The table file is deleted
 * before each test, so Hunt never reads one left by an earlier run.
 */
package egs.wolves;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs in target/, where Hunt reads table and writes it back when the JVM exits. */
class HuntTest {

	private final PrintStream out = System.out;
	private final InputStream in = System.in;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeEach
	void capture() {
		new File("table").delete();
		System.setOut(new PrintStream(printed, true));
	}

	@AfterEach
	void restore() {
		System.setOut(out);
		System.setIn(in);
	}

	@Test
	void huntPlaysToTheCatch() throws Exception {
		Hunt.main(new String[0]);
		// A full hunt's output begins with the initial grid.
		assertTrue(printed.toString().startsWith(Grid.INITIAL.toString()));
	}

	@Test
	void interactiveRabbitMovesAsTyped() {
		// Up, then left, then end of input; Hunt is expected to stop with the message "EOF
		// reached".
		System.setIn(new ByteArrayInputStream("U\nL\n".getBytes()));
		RuntimeException end = assertThrows(RuntimeException.class,
				() -> Hunt.main(new String[] {"interactive"}));
		assertEquals("EOF reached", end.getMessage());

		// Rounds start with the rabbit at (3,2), (3,1) and (2,1); no wolf can reach it by then.
		String[] rounds = printed.toString().split("CHOOSE A MOVE:\\R", -1);
		assertEquals(4, rounds.length);
		assertEquals("", rounds[3]);
		int[][] rabbit = {{3, 2}, {3, 1}, {2, 1}};
		for (int i = 0; i < 3; i++) {
			String[] rows = rounds[i].trim().split("\\R");
			// Each board prints as five rows, one line above the three grid rows and one below, so
			// the rabbit at (x,y) sits one line and one character further in.
			assertEquals(5, rows.length);
			assertEquals('r', rows[1 + rabbit[i][1]].charAt(1 + rabbit[i][0]));
		}
	}
}
