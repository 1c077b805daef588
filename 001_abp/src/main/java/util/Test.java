/*
 * Runs checks on Rand and Util, throws RuntimeException at the first failed check and prints
 * "okay" after each passing group. The seed can be given as "-s seed" so a run can be replayed.
 * With no arguments the Random is unseeded, and any other argument list prints usage and exits
 * with status 1.
 */
package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class Test {
  public static void main(String[] args) {
    Random rnd;

    if (args.length == 2 && args[0].equals("-s"))
      rnd = new Random(Integer.parseInt(args[1]));
    else if (args.length == 0)
      rnd = new Random();
    else {
      System.err.println("usage:");
      System.err.println("  java util.Test [-s seed]");
      System.exit(1);
      rnd = null; // only to suppress compiler error
    }

    testRand(rnd);
    testUtil(rnd);
  }

  private static void testRand(Random rnd) {
    System.out.printf("%-32s", "Rand.pickElement: ");
    List<String> elements = new ArrayList<String>();
    // The null entry is counted like any other value; with four entries, each share must land
    // within 0.01 of 0.25 over 100000 draws.
    List<String> list = Arrays.asList(null, "a", "b", "c");
    for (int i = 0; i < 100000; ++i)
      elements.add(Rand.pickElement(rnd, list));

    Map<String, Long> h = Util.histogram(elements);
    for (Map.Entry<String, Double> e : Util.histogramDist(h).entrySet()) {
      if (Math.abs(e.getValue() - 1.0/list.size()) > 0.01) {
        System.out.println(Util.formatHistogram(elements));
        throw new RuntimeException();
      }
    }
    h = null;
    System.out.println("okay");

    LinkedHashSet<String> expected =
        new LinkedHashSet<String>(Arrays.asList("a", "b", "c"));
    System.out.printf("%-32s", "Rand.drawElement: ");
    for (int i = 0; i < 100; ++i) {
      String chosen = null;
      Collection<String> xs = null;
      // Each round uses a randomly chosen collection type, so both paths in drawElement are
      // exercised: removal by index for lists and removal through the iterator for sets.
      switch (rnd.nextInt(6)) {
        case 0: xs = new ArrayList<String>(); break;
        case 1: xs = new LinkedList<String>(); break;
        case 2: xs = new Vector<String>(); break;
        case 3: xs = new HashSet<String>(); break;
        case 4: xs = new LinkedHashSet<String>(); break;
        case 5: xs = new TreeSet<String>(); break;
        default: throw new RuntimeException();
      }
      xs.addAll(expected);
      Set<String> chosenPermutation = new LinkedHashSet<String>();
      while (!xs.isEmpty()) {
        chosen = Rand.drawElement(rnd, xs);
        chosenPermutation.add(chosen);
      }

      System.out.println(chosenPermutation);
      // Set equality ignores order, so this only checks that the draws produced each of a, b and
      // c; the printed line shows the order they came out in.
      if (!expected.equals(chosenPermutation))
        throw new RuntimeException();
    }
    System.out.println("okay");


    elements = new ArrayList<String>();
    for (int i = 0; i < 100000; ++i)
      elements.add(Rand.pickElementFromDist(
          rnd,
          list,
          Arrays.asList(0.05, 0.1, 0.25, 0.6)));
    // The weighted draw is only printed, not checked; the expected shares are 5, 10, 25 and 60
    // percent for null, a, b and c.
    System.out.println(Util.formatHistogram(elements));
  }


  private static void testUtil(Random rnd) {
    System.out.printf("%-32s", "Util.box/unbox: ");

    int[] xs1 = {1, 4, 3, 2};
    List<Integer> xs2 = Util.box(xs1);
    if (!xs2.equals(Arrays.asList(1, 4, 3, 2)))
      throw new RuntimeException();
    // box returns a view over the array, so writes to xs1 show up in xs2, and xs2.set writes back
    // into xs1.
    xs1[0] = 99;
    if (!xs2.equals(Arrays.asList(99, 4, 3, 2)))
      throw new RuntimeException();
    xs2.set(0, 0);
    if (!xs2.equals(Arrays.asList(0, 4, 3, 2)))
      throw new RuntimeException();

    // After those writes xs1 is {0, 4, 3, 2}, so its sum is 9 and its average is 9 / 4 = 2.25.
    if (Util.sum(xs1) != Util.sum(Arrays.asList(0, 4, 3, 2)) ||
        Util.sum(xs1) != Util.sum(xs2) ||
        Util.sum(xs1) != 9) {
      throw new RuntimeException();
    }
    if (Util.average(xs1) != Util.average(Arrays.asList(0, 4, 3, 2)) ||
        Util.average(xs1) != 2.25) {
      throw new RuntimeException();
    }
    if (!Arrays.equals(Util.unbox(xs2), xs1)) {
      System.out.println();
      System.out.println(Arrays.toString(Util.unbox(xs2)));
      System.out.println(Arrays.toString(xs1));
      throw new RuntimeException();
    }

    System.out.println("okay");
  }
}
