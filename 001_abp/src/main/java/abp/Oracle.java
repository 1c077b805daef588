package abp;

/**
 * Thin gate in front of the process. While enabled is false, calls are ignored and nothing reaches
 * history or the marks.
 */
public class Oracle {
	
	AdaptiveProcess process;
	public boolean enabled;
	
	public Oracle (AdaptiveProcess process) {
		this.process = process;
		this.enabled = true;
	}
	
	/**
	 * Called by a table to indicate that a row/col is being influenced
	 * by the current action
	 * @param adaptive
	 * @param state
	 * @param action
	 */
	public <C, A> void isUsed (Adaptive<C, A> adaptive, C state, A action) {
		if (enabled) {
			process.addToHistory(adaptive, state, action);
		}
	}
	
	public <C, A> void stopInfluence (Adaptive<C, A> adaptive, C state, A action) {
		if (enabled) {
			process.stopInfluence(adaptive, state, action);
		}
	}
	
	/**
	 * Stop all influence
	 */
	public void stopAllInfluence () {
		if (enabled) {
			process.stopAllInfluence();
		}
	}
	
}
