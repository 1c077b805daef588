/*
 * Holds two final values as an immutable, serializable pair whose equality and hash depend on both
 * components, with null allowed in either. The cartesian helpers put every (t, u) combination into
 * an insertion-ordered set, going through each u for the first t before moving to the next t.
 */
package util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class Pair<T, U> implements Serializable {
  public final T fst;
  public final U snd;


  public Pair(T fst, U snd) {
    this.fst = fst;
    this.snd = snd;
  }

  @Override
  public String toString() {
    return String.format("(%s,%s)", fst, snd);
  }

  @Override
  public boolean equals(Object o) {
     if (!(o instanceof Pair))
        return false;
    
     Pair<?, ?> p = (Pair<?, ?>)o;
    return eq(fst, p.fst) && eq(snd, p.snd);
  }

  private static boolean eq(Object o1, Object o2) {
    return o1 == o2 || (o1 != null && o1.equals(o2));
  }

  @Override
  public int hashCode() {
    // XOR makes swapped pairs hash alike, so ("a","b") and ("b","a") share a bucket, and a pair of
    // two equal values hashes to 0.
    return hashOf(fst) ^ hashOf(snd);
  }

  private static int hashOf(Object o) {
    return o == null? 0 : o.hashCode();
  }

  public static<T, U> Pair<T, U> valueOf(T fst, U snd) {
    return new Pair<T, U>(fst, snd);
  }

  public static<T, U> Set<Pair<T, U>> cartesianSet(T[] ts, U[] us) {
    return cartesianSet(new LinkedHashSet<T>(Arrays.asList(ts)), new LinkedHashSet<U>(Arrays.asList(us)));
  }

  public static<T, U> Set<Pair<T, U>> cartesianSet(Iterable<T> ts, Iterable<U> us) {
    Set<Pair<T, U>> p = new LinkedHashSet<Pair<T, U>>();
    for (T t : ts) {
      for (U u : us) {
        p.add(valueOf(t, u));
      }
    }
    return p;
  }
}
