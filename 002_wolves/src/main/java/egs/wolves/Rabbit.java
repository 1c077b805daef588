/*
 * Supplies rabbit behaviours, each an anonymous subclass whose pickMove inspects the grid and
 * returns the rabbit's next move. The skittish rabbit tries every move with Grid.moveRabbit and
 * keeps the one that leaves the nearest wolf farthest away. The randomized version picks at random
 * among equally good moves. The random rabbit draws from Grid.validMoves(2). The interactive
 * rabbit reads commands from standard input and can hand the choice to a random or skittish
 * rabbit.
 */
package egs.wolves;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import util.Rand;

abstract class Rabbit {
	
	private final String name;
	
	Rabbit(String name) {
		this.name = name;
	}
	
	String name() {
		return name;
	}
	
	/** @return given b state, the move that this rabbit will make (or null for no move) */
	abstract Move pickMove(Grid b);

	
	static Rabbit skittish() { return SKITTISH; }
	private static final Move[] ALL_MOVES = Move.values();
	
	/**
	 * Moves are tried in enum order: STAY, LEFT, RIGHT, UP, DOWN. Because the test is strict, the
	 * first of several equally good moves wins, so STAY beats any move that does no better. From
	 * INITIAL, with the rabbit at (3,2) and both wolves at (0,0), STAY scores 3 (x wraps, giving
	 * 1, plus y 2). RIGHT wraps to x 0 and scores 2, LEFT scores 4, UP scores 2, and DOWN clamps
	 * and scores 3, so LEFT is chosen.
	 */
	private static final Rabbit SKITTISH = new Rabbit("skittish") {
		@Override
		Move pickMove(Grid b) {
			Move bestMove = null;
			// Starting below any real distance ensures that the first move tried is always kept.
			int bestDist = -1;
			for (int i = 0; i < ALL_MOVES.length; i++) {
				Move m = ALL_MOVES[i];
				Grid b2 = b.moveRabbit(m);
				int closest = b2.closestWolfDist();
				if (closest > bestDist) {
					bestDist = closest;
					bestMove = m;
				}
			}
			return bestMove;
		}
	};
	
    static Rabbit skittishRandom(long seed) {
		// The Random is built once from the seed and shared by every call of this rabbit, rather
		// than recreated per move.
		final Random rand = new Random(seed);
		return new Rabbit("randomized-skittish(" + seed + ")") {
			@Override
			Move pickMove(Grid b) {
				List<Move> bestMoves = new ArrayList<Move>();
				int bestDist = -1;
				for (int i = 0; i < ALL_MOVES.length; i++) {
					Move m = ALL_MOVES[i];
					Grid b2 = b.moveRabbit(m);
					int closest = b2.closestWolfDist();
					// A strictly better distance discards the earlier ties, while an equal one
					// joins the list, so the list holds every move reaching the maximum.
					if (closest > bestDist) {
						bestDist = closest;
						bestMoves.clear();
						bestMoves.add(m);
					}
					else if (closest == bestDist) {
						bestMoves.add(m);
					}
				}
				return Rand.pickElement(rand, bestMoves);
			}
		};
	}
	
    static Rabbit random(long seed) {
		final Random gen = new Random(seed);
		return new Rabbit("random(" + seed + ")") {
			@Override
			Move pickMove(Grid b) {
				// validMoves(2) holds STAY plus only the moves that change the rabbit's square, so
				// a DOWN that would be clamped on the bottom row is never drawn.
				return Rand.pickElement(gen, b.validMoves(2));
			}
		};
	}
	
    static Rabbit random() { return random(System.currentTimeMillis()); }
	
    static Rabbit interactive() {
		final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		// The helper rabbits are created once here and reused for the empty-line and K commands.
		final Rabbit skittish = skittish(), random = random(System.currentTimeMillis());
		return new Rabbit("interactive") {
			@Override
			Move pickMove(Grid b) {
				while (true) {
					System.out.println("CHOOSE A MOVE:");
					String line = null;
					try {
						line = br.readLine();
					}
					catch (IOException ioe) { ioe.printStackTrace(); }
					
					// A read error only prints its trace and leaves line null, so it also ends
					// here as EOF.
					if (line == null)
						throw new RuntimeException("EOF reached");
	
					line = line.trim();
					
					// This check is case-sensitive and returns no move, which Grid.moveRabbit
					// treats like staying.
					if (line.equals("null"))
						return null;
					else if (line.equalsIgnoreCase("L"))
						return Move.LEFT;
					else if (line.equalsIgnoreCase("R"))
						return Move.RIGHT;
					else if (line.equalsIgnoreCase("U"))
						return Move.UP;
					else if (line.equalsIgnoreCase("D"))
						return Move.DOWN;
					else if (line.equalsIgnoreCase("S"))
						return Move.STAY;
					else if (line.equalsIgnoreCase("X")) {
						System.out.println("Exiting");
						System.exit(0);
					}
					else if (line.equals("")) {
						Move m = random.pickMove(b);
						System.out.println("Randomly chose " + m);
						return m;
					}
					else if (line.equalsIgnoreCase("K")) {
						Move m = skittish.pickMove(b);
						System.out.println("Skittish choice is " + m);
						return m;
					}
					else {
						System.err.println("Unrecognized command, choose from:");
						System.err.println("(L,R,U,D,S,X,<empty>,K) [(L)eft, (R)ight, (U)p, (D)own, (S)tay, e(X)it, <empty string> = random, s(K)ittish");
					}
				}
			}
		};
	}
}
