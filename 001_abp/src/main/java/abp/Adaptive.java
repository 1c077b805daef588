/*
 * Keeps one learned row per state, created on first sight, and answers action requests from that
 * row. In learn mode the choice is epsilon-greedy and is handed to the owning process, which
 * records it and applies the delayed value updates. In greedy mode the best-valued action is
 * returned and nothing is recorded. The process switches modes and drives the update and
 * eligibility calls below.
 */
package abp;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Adaptive<C, A>
implements Serializable {
    
    /**
     * Insertion order is kept, so the policy and the printed output list states in the order they
     * were first seen.
     */
    private final Map<C, RowAdaptive<A>> table = new LinkedHashMap<C, RowAdaptive<A>>();
    private final AdaptiveProcess process;
    private Mode mode = Mode.LEARN;
    
    Adaptive(AdaptiveProcess process) {
        this.process = process;
    }
    
    public A suggest(C state, Set<A> actions) {
	if (actions.isEmpty()) {
	    throw new IllegalArgumentException("action set must be non-empty");
	} else {
	    // An unseen state gets an empty row here; the row registers the offered actions when it
	    // chooses.
	    RowAdaptive<A> ra = lookup(state);
			
	    if (mode.equals(Mode.LEARN)) {
		A action = ra.suggest(actions);
		// The recording must follow the choice, because the process uses this step's value to
		// compute the previous step's error.
		process.adapt(this, state, action);
		return action;
	    } else if (mode.equals(Mode.GREEDY)) {
		return ra.suggestGreedy(actions);
	    } else {
		throw new RuntimeException("unexpected mode");
	    }
	}
    }
	
    RowAdaptive<A> lookup(C state) {

	RowAdaptive<A> ra = table.get(state);
	if (ra == null) {
	    Set<A> s = Collections.emptySet();
	    ra = new RowAdaptive<A>(s);
	    table.put(state, ra);
	}
	return ra;
    }

    <D, B> Adaptive<D, B> typeCheck(Class<D> stateType, Class<B> actionType) {
	// Each stored state is checked against stateType, and each row's actions against actionType,
	// before the unchecked cast. A table rebound from a saved process therefore fails here if its
	// caller expects other types.
	for (Map.Entry<C, RowAdaptive<A>> entry : table.entrySet()) {
	    if (!stateType.isInstance(entry.getKey())) {
		throw new RuntimeException("Stored type is " + entry.getKey().getClass() +
			" not an instance of " + stateType);
	    } else {
		RowAdaptive<A> r = entry.getValue();
		r.typeCheck(actionType);
	    }
	}
	return (Adaptive<D, B>) this;
    }

    void update(C state, A action, double reward) {
	
	lookup(state).reward(action, reward);
    }
	
    void setElig(C state, A action, double elig) {
	lookup(state).setElig(action, elig);
    }

    double getElig(C state, A action) {
	return lookup(state).getElig(action);
    }
	
    void decayAllElig(C state) {
	lookup(state).decayAllElig();
    }

    void resetAllElig(C state) {
	lookup(state).resetAllElig();
    }
	
    public Map<C, A> constructPolicy() {
        Map<C, A> policy = new LinkedHashMap<C, A>();
        for (Map.Entry<C, RowAdaptive<A>> entry : table.entrySet()) {
            // Ties are broken at random, so two calls may differ. A row that holds no actions
            // makes this throw.
            policy.put(entry.getKey(), entry.getValue().suggestGreedy());
        }
        return policy;
    }

    /**
     * Hint that this set of tables should operate in greedy mode
     */
    public void disableLearning() {
	setMode(Mode.GREEDY);
    }

    /**
     * Hint that this set of tables should operate in learning mode
     */
    public void enableLearning() {
	setMode(Mode.LEARN);
    }

    private void setMode(Mode mode) {
	this.mode = mode;
    }

    Mode getMode() {
	return mode;
    }
    
    public String toShortString() {
        return super.toString();
    }
    
    @Override
    public String toString() {
        
        StringBuilder b = new StringBuilder(512);
        
        for (C cond : table.keySet()) {
            RowAdaptive<A> a = table.get(cond);
            b.append(String.format("%12s%n", cond));
            b.append(a.toString());
        }
        
        return b.toString();
    }
}
