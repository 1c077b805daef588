/*
 * Checks the random selection, collection and pair helpers by their observable results. Random
 * picks only ever return given elements and never a zero-weight one, and draws take each element
 * once until the collection is empty. The collection helpers are held to exact orders, sizes and
 * result types, and pairs to component-wise equality. Every Random is seeded, so each run sees the
 * same sequence.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

class UtilTest {

  @org.junit.jupiter.api.Test
  void selfCheckProgramsRunToTheirEnd() {
    // Both self-check mains pass if they return without throwing.
    Test.main(new String[] {"-s", "42"});
    Dist.main(new String[0]);
  }

  @org.junit.jupiter.api.Test
  void randPicksAndDrawsOnlyGivenElements() {
    Random rnd = new Random(1);
    // Picking from no arguments or from an empty set is expected to throw
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> Rand.pickElement(rnd));
    assertThrows(IllegalArgumentException.class, () -> Rand.pickElement(rnd, new HashSet<String>()));
    Set<String> abc = new LinkedHashSet<String>(Arrays.asList("a", "b", "c"));
    Set<String> picked = new HashSet<String>();
    // A hundred seeded picks from three elements should hit every one and nothing else.
    for (int i = 0; i < 100; i++)
      picked.add(Rand.pickElement(rnd, abc));
    assertEquals(abc, picked);

    List<Collection<String>> all = Arrays.asList(
        new ArrayList<String>(abc), new HashSet<String>(abc), new TreeSet<String>(abc));
    for (Collection<String> xs : all) {
      Set<String> drawn = new HashSet<String>();
      // The loop ends only because drawing removes the element, so each draw is new; this holds
      // for a list, a hash set and a tree set alike.
      while (!xs.isEmpty())
        assertTrue(drawn.add(Rand.drawElement(rnd, xs)));
      assertEquals(abc, drawn);
      // Drawing from the now empty collection throws.
      assertThrows(IllegalArgumentException.class, () -> Rand.drawElement(rnd, xs));
    }

    List<String> elements = Arrays.asList("a", "b", "c");
    // Weights 0, 1, 0 leave only "b" possible.
    for (int i = 0; i < 100; i++)
      assertEquals("b", Rand.pickElementFromDist(rnd, elements, Arrays.asList(0.0, 1.0, 0.0)));
  }

  @org.junit.jupiter.api.Test
  void distNeverDrawsAZeroWeight() {
    Random rnd = new Random(2);
    // Zero weights on both sides of the only positive weight, and after it in a two-element list,
    // test the edges of the weighted draw.
    Dist<String> middle = new Dist<String>(new String[] {"A", "B", "C"}, new double[] {0, 5, 0});
    Dist<String> first = new Dist<String>(new String[] {"A", "B"}, new double[] {3, 0});
    for (int i = 0; i < 1000; i++) {
      assertEquals("B", middle.nextElement(rnd));
      assertEquals("A", first.nextElement(rnd));
    }
  }

  @org.junit.jupiter.api.Test
  void collectionHelpers() {
    Map<String, Long> h = Util.histogram(new String[] {"c", "b", "a", "b", "c", "b"});
    // Keys come out by falling count: b 3, c 2, a 1.
    assertEquals(Arrays.asList("b", "c", "a"), new ArrayList<String>(h.keySet()));
    assertEquals(Arrays.asList(3L, 2L, 1L), new ArrayList<Long>(h.values()));

    Set<String> linked = new LinkedHashSet<String>(Arrays.asList("c", "a", "b"));
    // setDifference returns a new set in the input's order and leaves the input at three elements;
    // a TreeSet input gives a TreeSet that keeps its comparator, so reversed c, b, a minus c gives
    // b, a.
    Set<String> diff = Util.setDifference(linked, "a");
    assertEquals(Arrays.asList("c", "b"), new ArrayList<String>(diff));
    assertEquals(3, linked.size());
    assertTrue(Util.setDifference(new TreeSet<String>(linked), "x") instanceof TreeSet);
    Set<String> reversed = new TreeSet<String>(Collections.reverseOrder());
    reversed.addAll(linked);
    assertEquals(Arrays.asList("b", "a"), new ArrayList<String>(Util.setDifference(reversed, "c")));

    List<Integer> xs = Arrays.asList(1, 2, 3);
    // take and drop stop at the list length: taking 5 of 3 returns all, dropping 5 returns an
    // empty list.
    assertEquals(Arrays.asList(1, 2), Util.take(2, xs));
    assertEquals(xs, Util.take(5, xs));
    assertEquals(Arrays.asList(3), Util.drop(2, xs));
    assertEquals(Arrays.asList(), Util.drop(5, xs));

    double[] ds = {1.5, 2.5};
    // The boxed list is a fixed-size view of the array: setting writes through to ds, adding
    // throws.
    List<Double> boxed = Util.box(ds);
    boxed.set(1, 9.0);
    assertEquals(9.0, ds[1]);
    assertThrows(UnsupportedOperationException.class, () -> boxed.add(1.0));
  }

  @org.junit.jupiter.api.Test
  void pairsCompareByComponents() {
    // Pairs are equal when both components are, nulls included, and component order matters.
    assertEquals(Pair.valueOf(null, "x"), Pair.valueOf(null, "x"));
    assertNotEquals(Pair.valueOf(1, "x"), Pair.valueOf("x", 1));
    assertNotEquals(Pair.valueOf(null, "x"), Pair.valueOf("y", "x"));

    Set<Pair<String, Integer>> product =
        Pair.cartesianSet(new String[] {"a", "b", "a"}, new Integer[] {1, 2});
    assertEquals(Arrays.asList(Pair.valueOf("a", 1), Pair.valueOf("a", 2),
        Pair.valueOf("b", 1), Pair.valueOf("b", 2)), new ArrayList<Pair<String, Integer>>(product));
  }
}
