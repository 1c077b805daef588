/*
 * Checks Grid movement, catching and distances, and the two rabbit behaviours built on them. A
 * Grid takes wolf 1, wolf 2 and rabbit coordinates in that order, as the move asserts show; x
 * wraps over four columns while y stops at rows 0 and 2. Distances count steps in x and y, taking
 * the shorter way across the wrap.
 */
package egs.wolves;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class GridTest {

	@Test
	void xWrapsAndYClamps() {
		Grid g = new Grid(0, 0, 1, 2, 0, 0);
		assertEquals(new Grid(3, 0, 1, 2, 0, 0), g.moveWolf1(Move.LEFT));
		assertEquals(new Grid(0, 0, 2, 2, 0, 0), g.moveWolf2(Move.RIGHT));
		assertEquals(g, g.moveWolf1(Move.UP));
		assertEquals(g, g.moveWolf2(Move.DOWN));
		assertEquals(g, g.moveRabbit(null));

		// Index 0 is wolf 1 on row 0, which has no UP; index 1 is wolf 2 on row 2, which has no
		// DOWN; 3 is out of range.
		assertEquals(EnumSet.of(Move.STAY, Move.LEFT, Move.RIGHT, Move.DOWN), g.validMoves(0));
		assertEquals(EnumSet.of(Move.STAY, Move.LEFT, Move.RIGHT, Move.UP), g.validMoves(1));
		assertThrows(IllegalArgumentException.class, () -> g.validMoves(3));
	}

	@Test
	void catchAndDistances() {
		// The rabbit is caught when it shares a square with either wolf; one step away is not
		// enough.
		assertTrue(new Grid(2, 1, 0, 0, 2, 1).rabbitCaught());
		assertTrue(new Grid(0, 0, 2, 1, 2, 1).rabbitCaught());
		assertFalse(new Grid(2, 0, 1, 1, 2, 1).rabbitCaught());

		// Across the wrap (0,0) is one step from (3,0); the nearer wolf counts.
		assertEquals(1, new Grid(0, 0, 1, 2, 3, 0).closestWolfDist());
		// Wolf 2 at (2,1) is 1 plus 1 steps from the rabbit at (3,2), while wolf 1 at (1,0) is 2
		// plus 2.
		assertEquals(2, new Grid(1, 0, 2, 1, 3, 2).closestWolfDist());
	}

	@Test
	void skittishRabbitMovesAwayFromTheWolves() {
		// From (1,0), RIGHT and DOWN both leave it two steps away; STAY, UP and LEFT do not.
		Grid g = new Grid(0, 0, 0, 0, 1, 0);
		assertEquals(Move.RIGHT, Rabbit.skittish().pickMove(g));
		// Twenty seeds of the random variant only ever choose between the two moves that keep the
		// rabbit two steps away.
		for (long seed = 0; seed < 20; seed++) {
			Move m = Rabbit.skittishRandom(seed).pickMove(g);
			assertTrue(m == Move.RIGHT || m == Move.DOWN, String.valueOf(m));
		}
	}
}
