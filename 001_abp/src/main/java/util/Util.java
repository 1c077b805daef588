/*
 * Provides static helpers for sets, frequency histograms, sums and averages, and bounded reads
 * from iterators. histogram counts values and orders them from most to least frequent, and
 * formatHistogram and histogramDist read that order to print bars or compute shares. The box
 * overloads wrap primitive arrays as fixed-size list views instead of copying them, while unbox
 * copies a collection back out into a new array.
 */
package util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Util {
  private Util() { /* nothing */ }


  public static<T> Set<T> setDifference(Set<T> minuend, Collection<? extends T> subtrahend) {
    Set<T> r;
    // LinkedHashSet is tested before HashSet because it is a subclass; testing in the reverse
    // order would copy it into a plain HashSet and lose its iteration order. The TreeSet copy
    // keeps the source's ordering.
    if (minuend instanceof LinkedHashSet<?>)
      r = new LinkedHashSet<T>(minuend);
    else if (minuend instanceof TreeSet<?>)
      r = new TreeSet<T>((TreeSet<T>) minuend);
    else if (minuend instanceof HashSet<?>)
      r = new HashSet<T>(minuend);
    else
      r = new LinkedHashSet<T>(minuend);
    r.removeAll(subtrahend);
    return r;
  }

  public static<T> Set<T> setDifference(Set<T> minuend, T ... subtrahend) {
    return setDifference(minuend, Arrays.asList(subtrahend));
  }

  public static<T> Set<T> setOf(Iterable<T> xs) {
    Set<T> r = new LinkedHashSet<T>();
    for (T t : xs)
      r.add(t);
    return r;
  }

  public static<T> Set<T> setOf(T ... xs) {
    return setOf(Arrays.asList(xs));
  }



  public static<T> String formatHistogram(Map<T, Long> histogram) {
    StringBuilder sb = new StringBuilder(histogram.size() * 80);
    
    double total = 0;
    for (long n : histogram.values())
      total += n;

    for (Map.Entry<T, Long> e : histogram.entrySet()) {
      sb.append(String.format(" %-16s | ", e.getKey()));
      Long count = e.getValue();
      if (count == null)
        throw new IllegalArgumentException(
            "frequency of " + e.getKey() + " is null");
      long n = count;
      // Each bar is 40 characters wide and filled in proportion to the key's share; for example, a
      // count of 25 out of 100 gives round(40 * 25 / 100.0) = 10 stars and 30 spaces, followed by
      // the count 25 and 25.0%.
      int m = (int)(Math.round(40 * n / total));
      for (int i = 0; i < m; i++)
        sb.append('*');
      for (int i = 0; i < 40 - m; i++)
        sb.append(' ');
      sb.append(String.format("%8d (%6.1f%%)\n", n, 100.0 * n / total));
    }
    return sb.toString();
  }

  public static<T> Map<T, Double> histogramDist(Map<T, Long> histogram) {
    long total = 0;

    for (Map.Entry<T, Long> e : histogram.entrySet())
      total += e.getValue();

    Map<T, Double> r = new LinkedHashMap<T, Double>();
    for (Map.Entry<T, Long> e : histogram.entrySet())
      r.put(e.getKey(), e.getValue() / (double)total);
    return r;
  }

  public static<T> String formatHistogram(Iterable<T> xs) {
    return formatHistogram(histogram(xs));
  }


  public static<T> Map<T, Long> histogram(T[] xs) {
    return histogram(Arrays.asList(xs));
  }

  public static<T> Map<T, Long> histogram(Iterable<T> xs) {
    HashMap<T, Long> freqs = new HashMap<T, Long>();
    Long one = 1L;

    for (T x : xs) {
      Long freq = freqs.get(x);
      if (freq == null)
        freqs.put(x, one);
      else
        freqs.put(x, freq+1);
    }

    List<T> list = new ArrayList<T>(freqs.keySet());
    // Sorts by descending count; Collections.sort is stable, so keys with equal counts keep the
    // HashMap iteration order, which has no defined ordering. For input a, b, a the result
    // iterates a=2 then b=1.
    Collections.sort(list, new Comparator<T>() {
        public int compare(T x, T y) {
          long fx = freqs.get(x);
          long fy = freqs.get(y);
          return fx < fy ? 1 : fx == fy ? 0 : -1;
        }});

    // A LinkedHashMap is needed so the sorted order survives into the returned map.
    LinkedHashMap<T, Long> histogram = new LinkedHashMap<T, Long>();
    for (T x : list)
      histogram.put(x, freqs.get(x));

    return histogram;
  }


  public static<T> Set<T> asSet(T ... xs) {
    return asSet(Arrays.asList(xs));
  }

  public static<T> Set<T> asSet(Iterable<T> xs) {
    Set<T> r = new LinkedHashSet<T>();
    for (T x : xs)
      r.add(x);
    return r;
  }


  public static List<Integer> box(final int ... xs) {
    return new IntArrayList(xs);
  }

  /**
   * Reads and set go straight to the wrapped array, so the list and the caller's array stay in
   * step. add and remove are inherited from AbstractList and throw UnsupportedOperationException,
   * so the size is fixed.
   */
  private static class IntArrayList extends AbstractList<Integer> {
    private final int[] arr;
    private IntArrayList(int[] arr) { this.arr = arr; }

    @Override
    public Integer get(int i) {
      return arr[i];
    }
    @Override
    public int size() {
      return arr.length;
    }
    @Override
    public Integer set(int i, Integer x) {
      Integer p = arr[i];
      arr[i] = x;
      return p;
    }
  }

  public static List<Long> box(final long ... xs) {
    return new LongArrayList(xs);
  }

  private static class LongArrayList extends AbstractList<Long> {
    private final long[] arr;
    private LongArrayList(long[] arr) { this.arr = arr; }

    @Override
    public Long get(int i) {
      return arr[i];
    }
    @Override
    public int size() {
      return arr.length;
    }
    @Override
    public Long set(int i, Long x) {
      Long p = arr[i];
      arr[i] = x;
      return p;
    }
  }

  public static List<Double> box(final double ... xs) {
    return new DoubleArrayList(xs);
  }

  private static class DoubleArrayList extends AbstractList<Double> {
    private final double[] arr;
    private DoubleArrayList(double[] arr) { this.arr = arr; }

    @Override
    public Double get(int i) {
      return arr[i];
    }
    @Override
    public int size() {
      return arr.length;
    }
    @Override
    public Double set(int i, Double x) {
      Double p = arr[i];
      arr[i] = x;
      return p;
    }
  }


  public static double average(int ... xs) {
    if (xs.length == 0)
      throw new IllegalArgumentException("empty array passed");
    // The sum is converted to double before dividing, so {0, 4, 3, 2} gives 9 / 4.0 = 2.25 instead
    // of the integer 2.
    return sum(xs) / (double)xs.length;
  }
  public static double average(long ... xs) {
    if (xs.length == 0)
      throw new IllegalArgumentException("empty array passed");
    return sum(xs) / (double)xs.length;
  }
  public static double average(double ... xs) {
    if (xs.length == 0)
      throw new IllegalArgumentException("empty array passed");
    return sum(xs) / xs.length;
  }
  public static double average(Iterable<? extends Number> xs) {
    double sum = 0;
    int count = 0;
    for (Number x : xs) {
      sum += x.doubleValue();
      ++count;
    }
    if (count == 0)
      throw new IllegalArgumentException("empty array passed");
    return sum / count;
  }

  /**
   * Adding ints into a long avoids int overflow; for example, two values of Integer.MAX_VALUE sum
   * to 4294967294.
   */
  public static long sum(int[] xs) {
    long r = 0;
    for (int x : xs)
      r += x;
    return r;
  }
  public static long sum(Iterable<Integer> xs) {
    long r = 0;
    for (int x : xs)
      r += x;
    return r;
  }
  public static long sum(long[] xs) {
    long r = 0;
    for (long x : xs)
      r += x;
    return r;
  }
  public static double sum(double[] xs) {
    double r = 0;
    for (double x : xs)
      r += x;
    return r;
  }
  public static double sum_2(Iterable<Double> xs) {
    double r = 0;
    for (double x : xs)
      r += x;
    return r;
  }


  public static<T> List<T> toList(Iterator<T> iter) {
    List<T> r = new ArrayList<T>();
    while (iter.hasNext())
      r.add(iter.next());
    return r;
  }

  public static<T> List<T> drop(int n, Iterable<T> src) {
    return drop(n, src.iterator());
  }

  public static<T> List<T> drop(int n, Iterator<T> src) {
    // The hasNext test runs before the decrement, so drop skips up to n elements and then copies
    // all the rest, which needs a finite source; an n of zero or less skips nothing.
    while (src.hasNext() && --n >= 0)
      src.next();
    return toList(src);
  }

  public static<T> List<T> take(int n, Iterable<T> src) {
    return take(n, src.iterator());
  }

  public static<T> List<T> take(int n, Iterator<T> src) {
    ArrayList<T> dst = new ArrayList<T>();
    // Because it stops after n items, take can read from an endless iterator such as the one Dist
    // returns, but hasNext is still called once more after the nth item.
    while (src.hasNext() && --n >= 0)
      dst.add(src.next());
    return dst;
  }


  public static int[] unbox(Collection<Integer> c) {
    int i = 0;
    // The result is a new array filled in the collection's iteration order, so later changes to c
    // do not reach it.
    int[] r = new int[c.size()];
    for (int x : c)
      r[i++] = x;
    return r;
  }

  public static double[] unbox_2(Collection<Double> c) {
    int i = 0;
    double[] r = new double[c.size()];
    for (double x : c)
      r[i++] = x;
    return r;
  }
}
