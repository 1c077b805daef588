package egs.wolves;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Legal moves in the grid: 1 step left, right, up, down, or stay in the same square
 */
public enum Move implements Serializable {
	STAY, LEFT, RIGHT, UP, DOWN;
	
	/**
	 * Read-only set of all five moves, offered to the wolves.
	 */
	public static final Set<Move> SET = Collections.unmodifiableSet(EnumSet.allOf(Move.class));
}
