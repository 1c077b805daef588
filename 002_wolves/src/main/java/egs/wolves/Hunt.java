/*
 * Runs the same chase loop as Demo, but with the rabbit's behaviour chosen by one command-line
 * word; an unknown word prints usage and exits with status 1.
 */
package egs.wolves;

import abp.Adaptive;
import abp.AdaptiveProcess;

import java.io.File;
import java.io.IOException;

public class Hunt {


	private static final double CATCH_REWARD = 1000.0;
	private static final double MOVE_PENALTY = -1.0;


	public static void main(String[] args) throws IOException {
		// The rabbit is chosen before table is opened, so a wrong word leaves the file as it was.
		String name = args.length == 0 ? "random" : args.length == 1 ? args[0] : "";
		Rabbit r = null;
		if (name.equals("random")) r = Rabbit.random();
		else if (name.equals("skittish")) r = Rabbit.skittish();
		else if (name.equals("randomized-skittish")) r = Rabbit.skittishRandom(System.currentTimeMillis());
		else if (name.equals("interactive")) r = Rabbit.interactive();
		else {
			System.err.println("usage:");
			System.err.println("  java egs.wolves.Hunt [random|skittish|randomized-skittish|interactive]");
			System.exit(1);
		}
		AdaptiveProcess p = AdaptiveProcess.init(new File("table"));
		Adaptive<Grid, Move> wolf1 = p.initAdaptive(Grid.class, Move.class), wolf2 = p
				.initAdaptive(Grid.class, Move.class);

		Grid state = Grid.INITIAL;

		outerloop: while (true) {
			System.out.println(state);
			// The rabbit moves first, so wolf 1 sees the rabbit's new square, and wolf 2 sees both
			// that and wolf 1's new square.
			state = state.moveRabbit(r.pickMove(state));
			state = state.moveWolf1(wolf1.suggest(state, Move.SET));
			state = state.moveWolf2(wolf2.suggest(state, Move.SET));

			if (state.rabbitCaught()) {
				// caught the rabbit -> win!
				p.reward(CATCH_REWARD);
				break outerloop;
			}
			// The catch round gets only the catch reward, because the loop breaks before this
			// penalty.
			p.reward(MOVE_PENALTY);
		}

	}

}
