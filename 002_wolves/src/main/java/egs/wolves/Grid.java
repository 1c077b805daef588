package egs.wolves;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import util.Util;

/**
 * Each move builds a new Grid. An unmoved agent's position array is shared with the old grid, so
 * position arrays must never be changed after construction.
 */
class Grid implements Serializable{

	/** Width/HEIGHT representation: see DIMENSIONS */
	static final int WIDTH = 4, HEIGHT = 3;

	private static final int[] DIMENSIONS = {WIDTH,HEIGHT};
	/**
	 * The x axis wraps around; the y axis clamps at the top and bottom rows.
	 */
	private static final boolean[] DIMENSION_WRAPS = {true,false};
	public static final int X_AXIS = 0, Y_AXIS = 1;

	/**
	 * Wolf 1 and Wolf 2 coordinates, and rabbit coordinates, respectively:
	 * <code>(0,0) to (WIDTH-1,HEIGHT-1)</code>
	 */
	protected final int[] w1pos, w2pos, rPos;

	/**
	 * Starting grid state: wolves at top-left, rabbit at bottom right
	 */
	static final Grid INITIAL = new Grid(new int[] {0, 0}, new int[] {0, 0},
			new int[] {WIDTH-1, HEIGHT-1});

	/** List of all possible (valid) grid states */
	final static Grid[] ALL;
	static final Set<Grid> ALL_POSSIBLE;
	static {
		// There are 12 cells per agent and three agents, giving 12*12*12 = 1728 states. This
		// includes states where agents share a cell.
		Grid[] grids = new Grid[(WIDTH*HEIGHT)*(WIDTH*HEIGHT)*(WIDTH*HEIGHT)];
		int idx = 0;
		for (int w1x = 0; w1x < WIDTH; w1x++)
			for (int w1y = 0; w1y < HEIGHT; w1y++)
				for (int w2x = 0; w2x < WIDTH; w2x++)
					for (int w2y = 0; w2y < HEIGHT; w2y++)
						for (int rx = 0; rx < WIDTH; rx++)
							for (int ry = 0; ry < HEIGHT; ry++) {
								grids[idx++] = new Grid(w1x, w1y, w2x, w2y, rx, ry);
							}
		ALL = grids;
		// Set lookups depend on equals and hashCode comparing the array contents.
		ALL_POSSIBLE = Util.asSet(ALL);
	}

	protected Grid(int w1x, int w1y, int w2x, int w2y, int rx, int ry) {
		this(new int[] {w1x, w1y}, new int[] {w2x, w2y}, new int[] {rx, ry});
	}

	private Grid(int[] w1pos, int[] w2pos, int[] rPos) {
		super();
		this.w1pos = w1pos;
		this.w2pos = w2pos;
		this.rPos = rPos;
	}

	/**
	 * Moves the first wolf in the given direction (wrapping or clamping at
	 * the edges of the grid)
	 */
	Grid moveWolf1(Move move) {
		return applyMove(this, move, null, null);
	}

	/**
	 * Moves the second wolf in the given direction (wrapping or clamping at
	 * the edges of the grid)
	 */
	Grid moveWolf2(Move move) {
		return applyMove(this, null, move, null);
	}

	/**
	 * Moves the rabbit in the given direction (wrapping or clamping at the
	 * edges of the grid)
	 */
	Grid moveRabbit(Move move) {
		return applyMove(this, null, null, move);
	}

	/**
	 * Determines which moves are possible for a given agent.
	 * 
	 * @param who	0 is wolf1, 1 is wolf2, 2 is rabbit
	 * 
	 * @return	possible (valid) moves that wouldn't land the given agent in the same state
	 */
	Set<Move> validMoves(int who) {
		int[] pos;
		if      (who == 0) pos = w1pos;
		else if (who == 1) pos = w2pos;
		else if (who == 2) pos = rPos;
		else throw new IllegalArgumentException();

		// STAY is always offered, even though it leaves the position unchanged.
		Set<Move> moves = EnumSet.of(Move.STAY);
		for (Move move : Move.SET)
			if (!Arrays.equals(pos, moveFrom(pos,move)))
				moves.add(move);
		return moves;
	}

	public static void main(String[] args) {
		System.out.println(Grid.INITIAL);
		System.out.println(Grid.INITIAL.validMoves(0));
		System.out.println(Grid.INITIAL.validMoves(1));
		System.out.println(Grid.INITIAL.validMoves(2));
		// Only 0 to 2 are accepted, so this call throws IllegalArgumentException.
		System.out.println(Grid.INITIAL.validMoves(3));
	}

	/**
	 * Returns a new grid generated from applying your move (null means the
	 * agent doesn't move) to this one
	 * 
	 * @param grid	Initial grid to use as a scaffold
	 */
	Grid applyMove(Grid grid, Move w1, Move w2, Move r) {
		return new Grid(moveFrom(grid.w1pos, w1), moveFrom(grid.w2pos, w2),
				moveFrom(grid.rPos, r));
	}

	/**
	 * 
	 * @param current
	 *            the original position of the agent
	 * @param action
	 *            the move attempted (if null, staying in same state)
	 * @return ending position after moving (wrapped or clamped to the grid)
	 * 
	 */
	private int[] moveFrom(int[] current, Move action) {
		// The same array is returned here, so the new grid shares it.
		if (action == null || action == Move.STAY) return current;

		// Work on a copy so the previous grid's position stays unchanged.
		int[] newPos = {current[0],current[1]};

		switch (action) {
		case LEFT:
			newPos[X_AXIS]--;
			break;
		case RIGHT:
			newPos[X_AXIS]++;
			break;
		case UP:
			newPos[Y_AXIS]--;
			break;
		case DOWN:
			newPos[Y_AXIS]++;
			break;
		default:
			throw new RuntimeException("unimplemented case " + action);
		}

		// wrap around or clamp, if we are attempting to go off the edge of the grid
		wrapClamp(newPos);
		return newPos;
	}
	
	/**
	 * Wraps the point to the dimensions we have, or clamps it if the dimension disallows wrapping
	 */
	private void wrapClamp(int[] pos) {
		// Adding the size first keeps a step off the left edge non-negative: (-1+4)%4 = 3.
		if (DIMENSION_WRAPS[X_AXIS]) pos[X_AXIS] = (pos[X_AXIS]+WIDTH)%WIDTH;
		else           		             pos[X_AXIS] = Math.min(WIDTH-1, Math.max(0, pos[X_AXIS]));
		if (DIMENSION_WRAPS[Y_AXIS]) pos[Y_AXIS] = (pos[Y_AXIS]+HEIGHT)%HEIGHT;
		else           		             pos[Y_AXIS] = Math.min(HEIGHT-1, Math.max(0, pos[Y_AXIS]));
	}
	
	static int dist(int[] a, int[] b) { return manhattanDistance(a,b); }
	
	/** @return Manhattan (L1) distance, taking wrapping axes into account */
	static int manhattanDistance(int[] a, int[] b) { return Math.abs(shortestDirectionTo(a,b,X_AXIS))+Math.abs(shortestDirectionTo(a,b,Y_AXIS)); }

	public Move bestMove1() { return bestMove(w1pos); }
	public Move bestMove2() { return bestMove(w2pos); }
	private Move bestMove(int[] pos) {
		int dx = shortestDirectionTo(pos,rPos,X_AXIS), dy = shortestDirectionTo(pos,rPos,Y_AXIS);
		// Ties favour a horizontal move. Zero on both axes means the wolf is already on the
		// rabbit, so it stays.
		if (Math.abs(dx) >= Math.abs(dy)) 
				return dx > 0 ? Move.RIGHT : dx < 0 ? Move.LEFT : Move.STAY;
		else return dy > 0 ?   Move.DOWN  :   Move.UP;
	}

	/**
	 * Magnitude and valid direction taking into account wrapping conditions
	 * and grid dimensions.
	 * 
	 * @param p1		position 1
	 * @param p2		position 2
	 * @param axis		0 (x-axis) or 1 (y-axis)
	 * @return	if on non-wrapping axis, returns simple difference (b - a); on a wrapping
	 *          axis, the signed offset along the shorter of the two paths
	 */
	private static int shortestDirectionTo(int[] p1, int[] p2, int axis) {
		if (DIMENSION_WRAPS[axis]) {
			int a = p1[axis], b = p2[axis];
			int direct = b - a;
			int opposite;
			// With width 4: a=3, b=0 gives direct -3 and opposite 1, so one step right wraps from
			// 3 to 0. a=0, b=3 gives direct 3 and opposite -1.
			if (a <= b)
				opposite = -(a + DIMENSIONS[axis] - b);
			else
				opposite = b + DIMENSIONS[axis] - a;
			// When both paths are equally long, such as a=0 and b=2 at width 4, the direct offset
			// (+2) is returned.
			if (Math.abs(direct) <= Math.abs(opposite))
				return direct;
			else
				return opposite;
		}
		return p2[axis] - p1[axis];
	}

	boolean rabbitCaught() {
		// The rabbit counts as caught when either wolf shares its cell.
		return Arrays.equals(w1pos, rPos) || Arrays.equals(w2pos, rPos);
	}
	
	int closestWolfDist() {
		// Distance from the rabbit to the nearer wolf. Skittish rabbits use it to rank their
		// moves.
		return Math.min(dist(w1pos, rPos), dist(w2pos, rPos));
	}

	@Override
	public int hashCode() {
		// Swapping the two wolves gives the same hash; equals still tells such grids apart.
		return Arrays.hashCode(w1pos) ^ Arrays.hashCode(w2pos)
				^ Arrays.hashCode(rPos);
	}

	@Override
	public boolean equals(Object other) {
		final Grid go = (Grid) other;
		return Arrays.equals(w1pos, go.w1pos) && Arrays.equals(w2pos, go.w2pos)
				&& Arrays.equals(rPos, go.rPos);
	}

	/**
	 * returns String of the form '<10,10>, < 1, 2>, < 5, 5>'
	 */
	public String toShortString() {
		return String.format("<%2d,%2d>, <%2d,%2d>, <%2d,%2d>", w1pos[0], w1pos[1], w2pos[0],w2pos[1], rPos[0],rPos[1]);
	}
	
	@Override
	public String toString() {
		int[] tmpPos = new int[2];
		StringBuilder sb = new StringBuilder(15);
		sb.append('+');
		// The border shows '^' and 'v' when y wraps and '-' when it clamps; the sides show '<' and
		// '>' when x wraps.
		for (int i = 0; i < WIDTH; i++)
			if (DIMENSION_WRAPS[Y_AXIS]) sb.append('^'); else sb.append('-');
		sb.append('+').append('\n');
		for (int j = 0; j < HEIGHT; j++) {
			if (DIMENSION_WRAPS[X_AXIS]) sb.append('<');
			else           			   		 sb.append('|');
			tmpPos[1] = j;
			for (int i = 0; i < WIDTH; i++) {
				tmpPos[0] = i;
				if (Arrays.equals(tmpPos, w1pos) && Arrays.equals(tmpPos, w2pos)
						&& Arrays.equals(tmpPos, rPos))
					sb.append('X');
				else if ((Arrays.equals(tmpPos, w1pos) && Arrays.equals(tmpPos, rPos))
						||  Arrays.equals(tmpPos, w2pos) && Arrays.equals(tmpPos, rPos))
					sb.append('x');
				else if (Arrays.equals(tmpPos, w1pos) && Arrays.equals(tmpPos, w2pos))
					sb.append('3');
				else if (Arrays.equals(tmpPos, rPos))
					sb.append('r');
				else if (Arrays.equals(tmpPos, w1pos))
					sb.append('1');
				else if (Arrays.equals(tmpPos, w2pos))
					sb.append('2');
				else					
					sb.append('.');
			}
			if (DIMENSION_WRAPS[X_AXIS]) sb.append('>');
			else           		     			 sb.append('|');
			sb.append('\n');
		}
		sb.append('+');
		for (int i = 0; i < WIDTH; i++)
			if (DIMENSION_WRAPS[Y_AXIS]) sb.append('v');
			else           		         	   sb.append('-');
		sb.append('+').append('\n');
		return sb.toString();
	}

}
