/*
 * Exercises AdaptiveProcess and its Adaptive tables through the cycle every test follows:
 * initAdaptive hands out a table, suggest records a state and its chosen action, reward adds
 * reward, and endEpisode credits the recorded steps. In the expected values, a lone rewarded step
 * moves 0.01 of the way from its value to the reward, and each earlier step of an episode gets
 * 0.75 of the credit of the step after it. Further tests check saving and reloading, where stored
 * tables come back in the order they are requested. Others check a greedy mode that picks the best
 * allowed action without learning, and Oracle marks that cut a step off from later credit.
 */
package abp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdaptiveProcessTest {

    /**
     * Singleton action sets leave suggest only one choice, so a test fixes which action each step
     * records.
     */
    private static final Set<String> A1 = Collections.singleton("a1");
    private static final Set<String> A2 = Collections.singleton("a2");

    /**
     * JUnit supplies a fresh directory for each test, so a saved file never carries over between
     * tests.
     */
    @TempDir
    Path dir;

    private static double q(Adaptive<String, String> t, String state, String action) {
        return t.lookup(state).lookupActionValue(action);
    }

    /** Each column (action, value, count, trace) of a one-state table, whatever the queue order. */
    private static Set<String> columns(Adaptive<String, String> t) {
        // The first text line is skipped; the width of the next line sets how many 12-character
        // fields there are, and the field at the same offset in every later line is joined into
        // one column string, so a row with three actions gives three strings.
        String[] lines = t.toString().split("\n");
        // A sorted set lets two tables compare equal when they hold the same columns in any order.
        Set<String> cols = new TreeSet<String>();
        for (int c = 0; c + 12 <= lines[1].length(); c += 12) {
            StringBuilder col = new StringBuilder();
            for (int l = 1; l < lines.length; l++) {
                col.append(lines[l], c, c + 12);
            }
            cols.add(col.toString());
        }
        return cols;
    }

    @Test
    void learnsTheRewardedActionAndCountsEpisodes() {
        AdaptiveProcess p = AdaptiveProcess.init();
        Adaptive<String, String> t = p.initAdaptive(String.class, String.class);
        Set<String> both = new LinkedHashSet<String>(Arrays.asList("bad", "good"));
        for (int i = 0; i < 50; i++) {
            // Each episode is one suggestion between both actions; "good" earns 1 and "bad" earns
            // -1, so after 50 episodes the policy for s should be "good", and each endEpisode call
            // counts once.
            p.reward(t.suggest("s", both).equals("good") ? 1 : -1);
            p.endEpisode();
        }
        assertEquals("good", t.constructPolicy().get("s"));
        assertEquals(50, p.totalEpisodes());
    }

    /** One table: (s1,a1) and (s1,a2) share a state, (s2,a1) shares the action. */
    private static Adaptive<String, String> threeStepsRewarded(AdaptiveProcess p) {
        Adaptive<String, String> t = p.initAdaptive(String.class, String.class);
        // Three steps share one episode and the single reward of 10 comes after the last;
        // endEpisode is left to the caller so a test can save before it.
        t.suggest("s1", A1);
        t.suggest("s2", A1);
        t.suggest("s1", A2);
        p.reward(10);
        return t;
    }

    @Test
    void creditsEveryEarlierStepOnceByItsTrace() {
        AdaptiveProcess p = AdaptiveProcess.init();
        Adaptive<String, String> t = threeStepsRewarded(p);
        p.endEpisode();
        // The last step gets 0.01 times 10, the one before it 0.75 of that, and (s1,a1) 0.75
        // again, credited once by its own position although s1 is visited twice.
        assertEquals(0.1, q(t, "s1", "a2"), 1e-12);
        assertEquals(0.075, q(t, "s2", "a1"), 1e-12);
        assertEquals(0.05625, q(t, "s1", "a1"), 1e-12);

        // Two tables: the row (t2,s1) is decayed although t2 and s1 were each seen in other rows.
        Adaptive<String, String> t1 = p.initAdaptive(String.class, String.class);
        Adaptive<String, String> t2 = p.initAdaptive(String.class, String.class);
        // Steps alternate tables, and counting back from the last one the values fall 0.1, 0.075,
        // 0.05625, 0.0421875, each 0.75 of the one after it, whichever table holds the row.
        t1.suggest("s1", A1);
        t2.suggest("s2", A1);
        t2.suggest("s1", A1);
        t1.suggest("s2", A1);
        p.reward(10);
        p.endEpisode();
        assertEquals(0.1, q(t1, "s2", "a1"), 1e-12);
        assertEquals(0.075, q(t2, "s1", "a1"), 1e-12);
        assertEquals(0.05625, q(t2, "s2", "a1"), 1e-12);
        assertEquals(0.0421875, q(t1, "s1", "a1"), 1e-12);
    }

    @Test
    void savesAndRebindsTablesInOrder() throws Exception {
        File file = dir.resolve("table").toFile();
        // The temporary file does not exist yet, and the process starts with zero episodes.
        AdaptiveProcess p = AdaptiveProcess.init(file);
        p.disableAutosave();
        assertEquals(0, p.totalEpisodes());
        Adaptive<String, String> t1 = p.initAdaptive(String.class, String.class);
        Adaptive<String, Integer> t2 = p.initAdaptive(String.class, Integer.class);
        // A fresh table has no states, so its policy is empty.
        assertTrue(t1.constructPolicy().isEmpty());
        t1.suggest("s", A1);
        t2.suggest("s", Collections.singleton(7));
        p.reward(10);
        p.endEpisode();
        p.save(file);

        AdaptiveProcess loaded = AdaptiveProcess.init(file);
        loaded.disableAutosave();
        assertEquals(1, loaded.totalEpisodes());
        // The loaded process hands its stored tables back in request order, so l1 receives t1's
        // row and l2 receives t2's.
        Adaptive<String, String> l1 = loaded.initAdaptive(String.class, String.class);
        Adaptive<String, Integer> l2 = loaded.initAdaptive(String.class, Integer.class);
        assertEquals(q(t1, "s", "a1"), q(l1, "s", "a1"));
        // 0.1 is 0.01 times the reward of 10, with the action 7 kept as an Integer.
        assertEquals(0.1, l2.lookup("s").lookupActionValue(7), 1e-12);
        // A third request finds no stored table left and gets an empty one.
        assertTrue(loaded.initAdaptive(String.class, String.class).constructPolicy().isEmpty());

        AdaptiveProcess other = AdaptiveProcess.init(file);
        other.disableAutosave();
        // The first stored table has String states, the second Integer actions.
        assertThrows(RuntimeException.class, () -> other.initAdaptive(Integer.class, String.class));
        // These types fit the first stored table, yet the call is expected to throw once the
        // failed call above has happened.
        assertThrows(RuntimeException.class, () -> other.initAdaptive(String.class, String.class));
    }

    @Test
    void processSavedMidEpisodeCreditsItsStepsAfterLoading() throws Exception {
        File file = dir.resolve("table").toFile();
        AdaptiveProcess p = AdaptiveProcess.init();
        Adaptive<String, String> t = threeStepsRewarded(p);
        // Saved before endEpisode, the file holds the three steps and the reward still waiting for
        // credit.
        p.save(file);

        AdaptiveProcess loaded = AdaptiveProcess.init(file);
        loaded.disableAutosave();
        Adaptive<String, String> l = loaded.initAdaptive(String.class, String.class);
        // Ending the loaded episode credits the restored steps; ending p's episode too lets both
        // tables be compared as text.
        loaded.endEpisode();
        p.endEpisode();
        // The saved count was 0, so this one endEpisode makes it 1.
        assertEquals(1, loaded.totalEpisodes());
        assertEquals(0.05625, q(l, "s1", "a1"), 1e-12);
        assertEquals(t.toString(), l.toString());
    }

    @Test
    void greedyModePicksTheBestAllowedActionAndLearnsNothing() {
        AdaptiveProcess p = AdaptiveProcess.init();
        Adaptive<String, String> t = p.initAdaptive(String.class, String.class);
        for (String a : Arrays.asList("a1", "a2", "a3")) {
            // One forced action per episode gives a1 0.1, a2 0.05 and a3 -0.05 from rewards of 10,
            // 5 and -5.
            t.suggest("s", Collections.singleton(a));
            p.reward(a.equals("a1") ? 10 : a.equals("a2") ? 5 : -5);
            p.endEpisode();
        }
        Set<String> before = columns(t);

        // With learning off, suggest returns the highest-valued allowed action whatever the set
        // order, and the later reward and episode end leave every column as it was.
        p.disableLearning();
        assertEquals("a1", t.suggest("s", new LinkedHashSet<String>(Arrays.asList("a3", "a1", "a2"))));
        assertEquals("a2", t.suggest("s", new LinkedHashSet<String>(Arrays.asList("a3", "a2"))));
        p.reward(100);
        p.endEpisode();
        assertEquals(before, columns(t));

        p.enableLearning();
        // Back on, this single step moves a2 0.01 of the way from 0.05 to the reward of 100.
        t.suggest("s", A2);
        p.reward(100);
        p.endEpisode();
        assertEquals(0.05 + 0.01 * (100 - 0.05), q(t, "s", "a2"), 1e-12);
    }

    /** Q(s1,a1) after an episode s1, s2 where s2 was learned before; mark runs before s2. */
    private static double oracleEpisode(String mark, boolean enabled) {
        AdaptiveProcess p = AdaptiveProcess.init();
        Adaptive<String, String> t = p.initAdaptive(String.class, String.class);
        Oracle o = new Oracle(p);
        // The field is set directly; with it false, marks and isUsed change nothing, as the
        // asserts below show.
        o.enabled = enabled;
        // The first episode gives Q(s2,a1) 0.1, so in the second episode the step on s1 has a
        // successor worth 0.1.
        t.suggest("s2", A1);
        p.reward(10);
        p.endEpisode();

        t.suggest("s1", A1);
        p.reward(1);
        // "one" marks just (s1,a1), "all" marks every step recorded so far, and any other string
        // marks nothing; the reward of 1 is already added.
        if (mark.equals("one")) {
            o.stopInfluence(t, "s1", "a1");
        } else if (mark.equals("all")) {
            o.stopAllInfluence();
        }
        t.suggest("s2", A1);
        p.endEpisode();
        return q(t, "s1", "a1");
    }

    @Test
    void oracleMarksStopTheSuccessorsCredit() {
        // Unmarked: 0.01 * (1 + 0.1) now, then 0.01 * 0.75 * -0.1 at the end.
        assertEquals(0.01025, oracleEpisode("none", true), 1e-12);
        // Marked: 0.01 * 1, without Q(s2) and without the later error.
        assertEquals(0.01, oracleEpisode("one", true), 1e-12);
        assertEquals(0.01, oracleEpisode("all", true), 1e-12);
        assertEquals(0.01025, oracleEpisode("one", false), 1e-12);
        assertEquals(0.01025, oracleEpisode("all", false), 1e-12);

        for (boolean enabled : new boolean[] {true, false}) {
            AdaptiveProcess p = AdaptiveProcess.init();
            Adaptive<String, String> t = p.initAdaptive(String.class, String.class);
            Oracle o = new Oracle(p);
            o.enabled = enabled;
            // The row must already hold the action; an unrewarded episode adds it.
            t.suggest("s", A1);
            p.endEpisode();
            // With the oracle enabled, isUsed lets the next reward of 10 reach (s,a1) as 0.01
            // times 10, as if it had been suggested; disabled, the row stays 0.
            o.isUsed(t, "s", "a1");
            p.reward(10);
            p.endEpisode();
            assertEquals(enabled ? 0.1 : 0.0, q(t, "s", "a1"), 1e-12);
        }
    }
}
