/*
 * Ties the learned tables of one program to a shared per-episode history and runs
 * temporal-difference learning with eligibility traces over it. Each learn-mode choice calls
 * adapt, which records the step, decays and sets traces, and pushes the error between the previous
 * step's reward plus the new step's value and the previous value back to earlier steps. reward
 * adds to the latest step, and endEpisode closes the episode with a terminal update. A saved file
 * holds an episode count followed by the serialized process. Tables are rebound by creation order,
 * so initAdaptive must be called in the same order each run.
 */
package abp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import util.Pair;

public final class AdaptiveProcess implements Serializable {
    
    /**
     * Steps of the current episode in order; adapt caps this at 100 entries.
     */
    private final List<HEntry> history = new ArrayList<HEntry>();
    /**
     * Every table in creation order; a loaded process hands these back by position in
     * initAdaptive.
     */
    private final List<Adaptive<?, ?>> allAdaptives = new ArrayList<Adaptive<?, ?>>();
    /**
     * Entries marked by stopInfluence since the last recorded step; adapt moves them onto the next
     * entry and empties this list.
     */
    private List<HEntry> uninfluences = new ArrayList<HEntry>();
    
    private File file;
    /**
     * Position of the next stored table to rebind, or -1 when every call creates a new table.
     */
    private int nextBindIndex;
    private long numEpisodes;
    private boolean autoSave;
    
    private AdaptiveProcess() {
    }
    
    public static AdaptiveProcess init() {
        AdaptiveProcess p = new AdaptiveProcess();
        p.disableAutosave();
        p.numEpisodes = 0;
        p.nextBindIndex = -1;
        return p;
    }
    
    public static AdaptiveProcess init(File file) throws IOException {
        AdaptiveProcess p;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            // The count comes from the leading long written by save, ahead of the object stream,
            // and overrides the count stored inside the object.
            long episodes = dis.readLong();
            ObjectInputStream ois = new ObjectInputStream(dis);
            p = (AdaptiveProcess) ois.readObject();
            p.numEpisodes = episodes;
            p.nextBindIndex = 0;
        } catch (FileNotFoundException ex) {
            // A missing file starts an empty process that creates new tables; autosave to that
            // file is still switched on below.
            p = new AdaptiveProcess();
            p.nextBindIndex = -1;
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (dis != null) {
                dis.close();
            }
        }
        
        p.autoSave = true;
        p.file = file;
        
        final AdaptiveProcess processRef = p;
        
        // On exit the open episode is closed and the process is written back to the same file,
        // unless autosave was turned off.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            
            @Override
            public void run() {
            
                try {
                    if (processRef.autoSave) {
                        processRef.endEpisode();
                        processRef.save(file);
                    }
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        
        return p;
    }
    
    public <C, A> Adaptive<C, A> initAdaptive(Class<C> stateType, Class<A> actionType) {

	Adaptive<C, A> a;
	// Example: a loaded process with three stored tables returns them, type-checked, for the first
	// three calls in order. The fourth call creates and registers a new table.
	if (nextBindIndex >= 0 && nextBindIndex < allAdaptives.size()) {
	    a = (Adaptive<C, A>) allAdaptives.get(nextBindIndex++);
	    return a.typeCheck(stateType, actionType);
	} else {
	    a = new Adaptive<C, A>(this);
	    allAdaptives.add(a);
	    return a;
	}
    }
    
    public long totalEpisodes() {
        return numEpisodes;
    }
    
    public void save(File file) throws IOException {
        
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // This is the format init(File) reads: the episode count as a long, then the whole
            // process through an object stream on the same buffered output.
            dos.writeLong(numEpisodes);
            dos.flush();
            
            ObjectOutputStream oos = new ObjectOutputStream(dos);
            oos.writeObject(this);
            oos.close();
        } finally {
            dos.close();
        }
    }
    
    /**
     * disable learning in all tables
     */
    public void disableLearning() {
	for (Adaptive<?, ?> a : allAdaptives) {
	    a.disableLearning();
	}
    }
	
    /**
     * enable learning in all tables
     */
    public void enableLearning() {
	for (Adaptive<?, ?> a : allAdaptives) {
	    a.enableLearning();
	}
    }
    
    void disableAutosave() {
        this.autoSave = false;
    }
    
    /**
     * Provides reward to the previous entry. If this reward should allow the
     * previous action to influence now, then you need to call
     * oracle().isUsed() on the previous action now.
     * @param reward
     */
    public void reward(double reward) {
	// A reward with no recorded step is dropped, and a reward for a greedy table's step is
	// ignored. Several calls before the next step add up.
	if (!history.isEmpty()) {
	    HEntry prev = history.get(history.size()-1);
            if (prev.adaptive.getMode() == Mode.LEARN) {
                prev.interR += reward;
            }
	}
    }
    
    /**
     * Evaluate the episode and any pending updates
     */
    public void endEpisode() {
        numEpisodes++;
	if (history.size() > 0) {
	    // The nulls record a terminal step, so the last real step is updated with its reward alone
	    // and no next value.
	    adapt(null, null, null);
	}
	// Traces are zeroed before the history is cleared, since resetAllElig walks the history to
	// find the rows to reset.
	resetAllElig();
	history.clear();
        uninfluences.clear();
    }
	
    /**
     * Observe that an action is used
     * @param adaptive
     * @param state
     * @param action
     */
    <CC, CA> void adapt(Adaptive<CC, CA> adaptive, CC state, CA action) {

	// Don't adapt if we are running in greedy mode
        
        boolean observingNothing = false;
        HEntry prev = null;
        
        // Nothing is learned while the episode's first step came from a greedy table, or when the
        // table now choosing is greedy.
        if (history.size() > 0) {
            HEntry first = history.get(0);
            if (first.adaptive.getMode() == Mode.GREEDY) {
                return;
            }
        }
       
        if (adaptive == null) {
            observingNothing = true;
        } else if (adaptive != null && adaptive.getMode() == Mode.GREEDY) {
            return;
        }
        
        HEntry current = new HEntry(adaptive, state, action);
        // Pending stop marks attach to this new step, so the update below treats those earlier
        // steps as cut off from its value.
        addUnInfluences(current);
        history.add(current);
        
        int currentIdx = history.size()-1;
        
        if (currentIdx > 0) {
            prev = history.get(currentIdx-1);
        }
        
        // Decays every trace touched so far in the episode, then sets the previous step's trace to
        // 1.
        updateElig(prev);
        
        // Example: a previous step with reward 1 and value 0.5, and a current value of 0.2, give
        // tdErrorAll 0.7 and tdErrorNew 0.5. With no previous step both are 0.
        double tdErrorAll = getTDError(prev, current);
        double tdErrorNew = getTDError(prev, null);
        // Entries compare by identity, so this is currentIdx-1; on the first step it is -1, and
        // the loop below does not run.
        int prevIdx = history.indexOf(prev);
        
        // learn retroactively using eligibility traces
        
        Set<Object> uniqueEntries = new LinkedHashSet<Object>();
        
        // Walks back from prev. An entry is skipped when the same table, state and action was
        // already handled in this pass.
        for (int j = prevIdx; j >= 0; j --) {
            HEntry entry = history.get(j);
            Adaptive adaptiveGeneric = entry.adaptive;
            Object condition = entry.state;
            Object action2 = entry.action;
            double elig = adaptiveGeneric.getElig(condition, action2);
            
            // Walking backwards, only the latest occurrence of each table, state and action is
            // updated, so a repeated pair gets one update per step.
            if (!uniqueEntries.add(Pair.valueOf(adaptiveGeneric, Pair.valueOf(condition, action2)))) {
                continue;
            }
	    
            // Steps cut off by stopInfluence, and every step at episode end, get the error without
            // the next value and have their traces zeroed, so later steps no longer reach them.
            // All others take the full error.
            if (current.uninfList.contains(entry) || observingNothing) {
                if (elig > 0) { 
                    adaptiveGeneric.update(condition, action2, tdErrorNew);
                }
		adaptiveGeneric.setElig(condition, action2, 0.0);
            } else {
                if (elig > 0) { 
                    adaptiveGeneric.update(condition, action2, tdErrorAll);
		}
            }
        }
        uniqueEntries.clear();
        
        // Past 100 entries the oldest step is dropped together with any pending stop mark for it,
        // so it receives no further updates.
        if (history.size() > 100) {
            HEntry oldest = history.remove(0);
            if (uninfluences.contains(oldest)) {
                for (int i = 0; i < uninfluences.size(); i ++) {
                    if (uninfluences.get(i) == oldest) {
                        uninfluences.remove(oldest);
                        i--;
                    }
                }
            }
            oldest.uninfList.clear();
        }
    }
    
    /**
     * Returns 0 without a previous step. Otherwise it returns the previous reward minus the
     * previous value, adding the current value when cur is a real step. The lookups register
     * unseen actions in their rows.
     */
    private <PC, PA, C, A> double getTDError(HEntry prev, HEntry cur) { 
        
        double prevValue;	
        if (prev == null) {
            return 0.0;
        } else {
            RowAdaptive<A> prevRow = ((Adaptive<C, A>) prev.adaptive).lookup((C)prev.state);
            prevValue = prevRow.lookupActionValue((A)(prev.action));
        }

        double tdError;
        
        if (cur == null || cur.adaptive == null) { 
            tdError = prev.interR - prevValue;
        } else {
            RowAdaptive<PA> curRow = ((Adaptive<PC, PA>) cur.adaptive).lookup((PC) cur.state);
            double curValue = curRow.lookupActionValue((PA) cur.action);
            tdError = prev.interR + curValue - prevValue;
        }
        return tdError;
    }
    
    /**
     * Decays the eligibility of every state seen in the history up to and
     * including prev, then sets the eligibility of prev's state/action to 1.
     * @param prev
     */
    private <CC, CA> void updateElig(HEntry prev) {
	Adaptive<CC, CA> adaptive;
        if (prev == null) {
            return;
        }
        Set<Object> uniqueRows = new LinkedHashSet<Object>();
        
        int prevIdx = history.indexOf(prev);
        adaptive = (Adaptive<CC, CA>) prev.adaptive;
        
        // Each distinct table-and-state row is decayed once, even if it appears several times; the
        // terminal entry has no table and is skipped.
        for (int i = 0; i <= prevIdx; i++) {
            HEntry entry = history.get(i);
            Adaptive adaptiveGeneric = entry.adaptive;
            Object condition = entry.state; 
            if (adaptiveGeneric != null) {
                if (uniqueRows.add(Pair.valueOf(adaptiveGeneric, condition))) {
                    adaptiveGeneric.decayAllElig(condition);
                }
            }
        }
        uniqueRows.clear();
        adaptive.setElig((CC) prev.state, (CA) prev.action, 1.0);
    }
    
    private <C, A> void resetAllElig() {
        
        for (HEntry e : history) {
            // Entries without a table are the terminal marker and have no row to reset.
            if (e.adaptive != null && e.action != null) {
                ((Adaptive<C, A>)(e.adaptive)).resetAllElig((C)e.state);
            }
        }
    }
    
    /**
     * One recorded step. interR collects the reward received after it until the next step, and
     * uninfList holds the earlier steps cut off from its value.
     */
    private static class HEntry implements Serializable {
        
        final Adaptive<?, ?> adaptive;
	final Object state;
	final Object action;
	double interR;
	List<HEntry> uninfList;
	
	private <C, A> HEntry(Adaptive<C, A> adaptive, C state, A action) {
            this.adaptive = adaptive;
            this.state = state;
            this.action = action;
	    interR = 0;
	    uninfList = new ArrayList<HEntry>();
	}
	
        @Override
	public String toString() {
	    return String.format("%-32s %16s %16s", adaptive.toShortString(), state, action);
	}
    }
		
    /** Adds an action to history and adapts
     * @param adaptive
     * @param state
     * @param action
     */
    <C, A> void addToHistory(Adaptive<C, A> adaptive, C state, A action) {
            adapt(adaptive, state, action);
    }
		
    private void addUnInfluences(HEntry entry) {
	for (int i = 0; i < uninfluences.size(); i ++) {
	    entry.uninfList.add(uninfluences.get(i));
        }
	// Clearing makes each batch of stop marks apply only to the next recorded step.
	uninfluences.clear();
    }
	
    /**
     * This method stops the influence for all previous hEntry's with state/action
     * @param adaptive
     * @param state
     * @param action
     */
    <C, A> void stopInfluence(Adaptive<C, A> adaptive, C state, A action) {

	// Matches by table identity, equal state (null-safe) and equal action. action must be
	// non-null, since equals is called on it, and an entry already pending is not added twice.
	for (HEntry hEntry : history) {
	    if (hEntry.adaptive == adaptive &&
		    (state == null ? hEntry.state == null : state.equals(hEntry.state)) &&
		    (action.equals(hEntry.action)) &&
		    (!uninfluences.contains(hEntry))) {
                
		uninfluences.add(hEntry);
	    }
	}
    }
	
    /**
     * This method stops the influence for all of the history
     * (with all agents, all states, and all actions)
     */
    void stopAllInfluence () {
	// Marks every step so far, so the next recorded step passes its value to none of them.
	for (int i = history.size()-1; i >= 0; i--) {
	    HEntry e = history.get(i);
	    if (!uninfluences.contains(e)) {
		uninfluences.add(e);
	    }
	}
    }
}
