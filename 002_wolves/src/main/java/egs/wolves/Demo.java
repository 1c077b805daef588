/*
 * Runs one chase: each round prints the grid, moves a random rabbit, then wolf 1 and wolf 2 from
 * their adaptive suggestions, and rewards the shared process until a wolf lands on the rabbit.
 */
package egs.wolves;

import abp.Adaptive;
import abp.AdaptiveProcess;

import java.io.File;
import java.io.IOException;

public class Demo {


	private static final double CATCH_REWARD = 1000.0;
	private static final double MOVE_PENALTY = -1.0;


	public static void main(String[] args) throws IOException {
		AdaptiveProcess p = AdaptiveProcess.init(new File("table"));
		Adaptive<Grid, Move> wolf1 = p.initAdaptive(Grid.class, Move.class), wolf2 = p
				.initAdaptive(Grid.class, Move.class);
		Rabbit r = Rabbit.random();

		Grid state = Grid.INITIAL;

		outerloop: while (true) {
			System.out.println(state);
			state = state.moveRabbit(r.pickMove(state));
			state = state.moveWolf1(wolf1.suggest(state, Move.SET));
			state = state.moveWolf2(wolf2.suggest(state, Move.SET));

			if (state.rabbitCaught()) {
				// caught the rabbit -> win!
				p.reward(CATCH_REWARD);
				break outerloop;
			}
			// Each round without a catch costs one point, so a shorter chase earns a larger total.
			p.reward(MOVE_PENALTY);
		}

	}
	


}
