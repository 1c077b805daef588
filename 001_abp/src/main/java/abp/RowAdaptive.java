/*
 * Holds one state's learned values for a set of actions, with per-action choice counts and
 * eligibility traces, and chooses among them. Actions sit in a priority queue ordered by
 * descending value, so any value change must remove and re-add the action to keep the order right.
 * To limit a choice to the offered actions, the others are taken out of the queue, the choice is
 * made, and they are put back. Unseen actions are registered on first lookup with value, count and
 * trace all 0.
 */
package abp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;

import util.Rand;

/**
 * @param <A> type of actions used
 */

class RowAdaptive<A> implements Serializable {

    // Parameters
	
    private static double epsilon = 0.1;
    /**
     * Step size of each update: the value grows by learnRate times trace times error.
     */
    private static final double learnRate = 0.01; 
    /**
     * Each decay multiplies traces by this, so a trace of 1 falls to 0.75, then 0.5625.
     */
    public static final double lambda = 0.75; // eligibility rate
    private double temperature = 1.0; // Boltzmann temperature
	
    private Random gen = new Random();
    Map<A, Double> valueMap = new LinkedHashMap<A, Double>();
    private Map<A, Long> freqMap  = new LinkedHashMap<A, Long>();
    private PriorityQueue<A> actions = new PriorityQueue<A>(12, new ValueComparator());
    private List<A> invalidActions = new ArrayList<A>();
    private Map<A, Double> eligMap = new LinkedHashMap<A, Double>();

    /**
     * Orders higher values first. It reads values through lookupActionValue, so every queued
     * action needs a stored value.
     */
    private class ValueComparator implements Comparator<A>, Serializable {
        
        public int compare(A o1, A o2) {
            double v1 = lookupActionValue(o1);
            double v2 = lookupActionValue(o2);
            return v1 > v2 ? -1 : v1 == v2 ? 0 : 1;
        }
    }
    
    /**
     * Fields are written in a fixed order, and readObject must read them back in the same order;
     * the static parameters are not stored.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        
        oos.writeObject(temperature);
        oos.writeObject(gen);
        oos.writeObject(valueMap);
        oos.writeObject(freqMap);
        oos.writeObject(actions);
        oos.writeObject(invalidActions);
        oos.writeObject(eligMap);
    }
    
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        
        temperature = (Double) ois.readObject();
        gen = (Random) ois.readObject();
        valueMap = (Map<A, Double>) ois.readObject();
        freqMap = (Map<A, Long>) ois.readObject();
        actions = (PriorityQueue<A>) ois.readObject();
        invalidActions = (List<A>) ois.readObject();
        eligMap = (Map<A, Double>) ois.readObject();
    }
    
     /**
      * This constructor can pre-populate the action set
      * 
     *
     * @param actionList the initial actions to populate the actionset
      */
    RowAdaptive(Iterable<A> actionList) { 
        for (A a : actionList) {
            // Looking up each action registers it with value 0.
            lookupActionValue(a);
        }
    }

    <B> void typeCheck(Class<B> actionType) {

	// Only queued actions are checked; outside a choice every known action is in the queue.
	for (A a : actions) {
	    if (! actionType.isInstance(a)) {
		throw new RuntimeException("Stored type is " + a.getClass() +
			" not an instance of " + actionType);
	    }
	}
    }
	
    /**
     * Returns the value of an action, initializing unseen actions first.
     * 
     * @param action action to lookup
     * @return value of lookup
     */
    double lookupActionValue(A action) {

	Double value = valueMap.get(action);
	if (value == null) {
	    initializeNewAction(action);
	    return valueMap.get(action);
	} else {
	    return value;
	}
    }

    Set<A> actionSet() {
	return valueMap.keySet();
    }

    private void initializeNewAction(A action) {

	// The value must be stored before the queue insert, because the queue's comparator reads it
	// while placing the action.
	valueMap.put(action, 0D);
	freqMap.put(action, 0L);
	actions.add(action);
	eligMap.put(action, 0D);
    }

    /**
     * returns the highest valued action in a state
     */
    A suggestGreedy() {
	A maxAction = null;
	
	// Queue iteration order is not sorted, so the maximum is found by a full scan.
	for (A action : actions) {
	    if (maxAction == null) {
		maxAction = action;
	    } else if (valueMap.get(action) > valueMap.get(maxAction)) {
		    maxAction = action;
	    }
	}

	// Every action with exactly the maximum value is collected and one is picked at random. An
	// empty row leaves the list empty and throws below.
	List<A> maxActionList = new ArrayList<A>();
	for (A action : actions) {
	    if (valueMap.get(action).doubleValue() == valueMap.get(maxAction).doubleValue()) {
		maxActionList.add(action);
	    }
	}

	int size = maxActionList.size();
	if (size == 1) {
	    return maxAction;
	} else if (size > 1) {
	    return maxActionList.get(gen.nextInt(size));
	} else {
	    throw new RuntimeException("incorrect maxlist generation");
	}
    }

    A suggestGreedy(Set<A> actions) {
	
	// Example: a row that knows a, b and c and is offered {b, d} registers d, takes a and c out,
	// chooses between b and d, then puts a and c back.
	invalidActions.clear();
	for (A action : actions) {
	    if (! this.actions.contains(action)) {
		initializeNewAction(action);
	    }
	}

	for (A action : this.actions) {
	    if (! actions.contains(action)) {
		invalidActions.add(action);
	    }
	}

	for (A action : invalidActions) {
	    if (this.actions.contains(action)) {
		this.actions.remove(action);
	    }
	}
	
	A bestAction = suggestGreedy();

	for (A action : invalidActions) {
	    this.actions.add(action);
	}

	return bestAction;
    }
    
    A suggest(Set<A> actions) {
	
        invalidActions.clear();
	for (A action : actions) {
	    if (! this.actions.contains(action)) {
		initializeNewAction(action);
	    }
	}

	for (A action : this.actions) {
	    if (! actions.contains(action)) {
		invalidActions.add(action);
	    }
	}

	for (A a : invalidActions) {
	    if (this.actions.contains(a)) {
		this.actions.remove(a);
	    }
	}

 	A chosen = epsGreedy();
	
        for (A action : invalidActions) {
            this.actions.add(action);
        }
	
        // Only learn-mode choices are counted; boltzmann uses these counts to try never-chosen
        // actions first.
        long currentFreq = freqMap.get(chosen);
        freqMap.put(chosen, currentFreq + 1);

        return chosen;
    }

    A suggest() {
	A chosen = epsGreedy();
	
        long currentFreq = freqMap.get(chosen);
        freqMap.put(chosen, currentFreq + 1);

        return chosen;
    }

    A epsGreedy() {
												
        A curGreedy = null;
        // With probability epsilon, the greedy action is set aside and one of the rest is picked
        // uniformly; a single action is simply returned. Example: with epsilon 0.1 and four
        // actions, each non-greedy action gets about 0.033 from exploration.
        if (gen.nextFloat() <= epsilon) {
            if (actions.size() > 1) {
                curGreedy = suggestGreedy();
                actions.remove(curGreedy);
            }

            // Now choose uniformly from the remaining actions
            int index = gen.nextInt(actions.size());
            A exploratoryAction = (A)(actions.toArray())[index];
            if (curGreedy != null) {
                actions.add(curGreedy);
            }
            return exploratoryAction;
        } 
        return suggestGreedy();
    }
    
    /** Return an unused action if there is one, otherwise pick one from
     * the Boltzmann distribution over action values
     */
    A boltzmann() {
        
        double value;
        double sum = 0;
        double probability;
        List<A> actionList = new ArrayList<A>();
        List<Double> probabilities = new ArrayList<Double>();
        List<Double> normalized = new ArrayList<Double>();
        
        // Any never-chosen action is returned first, in queue iteration order.
        for (A action : actions) {
            if (freqMap.get(action) == 0) {
                return action;
            }
        }
        
        for (A a : actions) {
            actionList.add(a);
        }
        
        // Example: values 0 and 1 at temperature 1 give weights 1 and about 2.718, so the
        // probabilities are about 0.27 and 0.73.
        for (A a : actions) {
            value = valueMap.get(a);
            value = Math.exp(value/temperature);
            probabilities.add(value);
            sum += value;
        }
        
        for (Double p : probabilities) {
            probability = p;
            probability = probability/sum;
            normalized.add(probability);
        }
        
        Long minFreq = null;
        for (A a : actions) {
            if (minFreq == null) {
                minFreq = freqMap.get(a);
            } else if (minFreq > freqMap.get(a)) {
                minFreq = freqMap.get(a);
            }
        }
        
        return (A) Rand.pickElementFromDist(gen, actionList, normalized);
    }

    // Eligibility Stuff
	
    void setElig(A action, double elig) {

	eligMap.put(action, elig);
    }

    double getElig(A action) {
	// The action must already be known to this row, because the stored trace is unboxed.
	return eligMap.get(action);
    }

    void resetAllElig() {

	for (A action : actions) {
	    eligMap.put(action, 0D);
	}
    }

    void decayAllElig() {

	for (A action : actions) {
	    eligMap.put(action, eligMap.get(action) * lambda);
	}
    }

    void reward(A action, double reward) {

	double value = lookupActionValue(action);
	double elig = eligMap.get(action);
	// Actions with a zero trace keep their value. Example: value 0.5, trace 0.75 and error 0.7
	// give 0.5 + 0.01 × 0.75 × 0.7 = 0.50525.
	if (elig > 0) {
	    valueMap.put(action, value + learnRate * elig * reward);
	}

        // -- clean up
	actions.remove(action);
	// Re-adding after the removal repositions the action, since the queue does not reorder itself
	// when a value changes.
	actions.add(action);
    }

    static void reduceExploration()
    {
	// Shrinks epsilon by 1% per call while it is above 0.1 and never lets it fall below 0.1;
	// epsilon is shared by every row.
	if (epsilon > 0.1) {
	    epsilon *= 0.99;
            }
	if (epsilon < 0.1) {
	    epsilon = 0.1;
	}
    }
	
    @Override
    public String toString() {

	StringBuilder b = new StringBuilder(256);
	// Prints four lines, holding action names, values, choice counts and traces, each in queue
	// iteration order.
	for (A action : actions) {
	    b.append(String.format("%11s ", action));
	}
	b.append('\n');

	for (A action : actions) {
	    b.append(String.format("%11.5f ",
		    valueMap.get(action)));
	}
	b.append('\n');
		
	for (A action : actions) {
	    b.append(String.format("%11d ", freqMap.get(action)));
	}
	b.append('\n');

	for (A action : actions) {
	    b.append(String.format("%11.5f ", eligMap.get(action)));
	}
	b.append('\n');

	return b.toString();
    }
}
