package util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

/**
 * Represents a discrete probability distribution.
 * <p/>
 * Instances of this class are thread safe.
 *
 * @param <T> the type of the elements.
 */
public class Dist<T> implements Iterable<T> {
  /**
   * Parallel arrays: weights[i] is the relative frequency of elements[i]. All three fields are
   * final and only read after construction, which is what the thread safety above rests on.
   */
  private final T[] elements;
  private final double[] weights;
  private final double totalWeight;

  /**
   * Constructs a new distribution given an array of elements and a
   * corresponding array of weights describing the relative
   * frequencies of the elements.
   * <p/>
   * The weights don't have to sum up to 1, as they’ll be
   * normalized implicitly.
   */
  public Dist(T[] elements, double[] weights) {
    // Util.box wraps the array as a list without copying it, but the constructor below copies
    // every value into its own arrays, so later changes to the caller's arrays have no effect.
    this(Arrays.asList(elements), Util.box(weights));
  }

  /**
   * Constructs a new distribution given collection of elements and a
   * corresponding collection of weights describing the relative
   * frequencies of the elements.
   * <p/>
   * Both collections, <var>elements</var> and <var>weights</var>, must be
   * frozen (i.e. their contents mustn't change), and must have the
   * same number of elements.
   * <p/>
   * The weights don't have to sum up to 1, as they’ll be
   * normalized implicitly.
   */
  @SuppressWarnings({"unchecked"})
  public Dist(Collection<T> elements, Collection<? extends Number> weights) {
    // Checked before anything is allocated, so mismatched lengths (e.g. 3 elements, 2 weights)
    // fail here, and the weight iterator below can never run out first.
    if (elements.size() != weights.size())
      throw new IllegalArgumentException(
          "Different number of elements and weights");

    final Iterator<T> ei = elements.iterator();
    final Iterator<? extends Number> wi = weights.iterator();

    // The array's runtime type is Object[]. It stays private and is never handed out as T[], so
    // the cast cannot fail at a call site.
    this.elements = unsafeNewArray(elements.size());
    this.weights = new double[this.elements.length];

    int i = 0;
    // Running sum of the raw weights, e.g. {70, 15, 15} gives totalWeight 100. Scaling the draw by
    // this total replaces normalizing the weights.
    double tw = 0;
    while (ei.hasNext()) {
      this.elements[i] = ei.next();
      this.weights[i] = wi.next().doubleValue();
      tw += this.weights[i];
      ++i;
    }

    // With no elements, nextElement indexes position -1 and throws ArrayIndexOutOfBoundsException.
    totalWeight = tw;
  }

  @SuppressWarnings({"unchecked"})
  private static<T> T [] unsafeNewArray(int count) {
    return (T[])new Object[count]; // the runtime type is Object[], not T[]
  }

  /**
   * Returns the next element according to the probability distribution.
   */
  public T nextElement(Random rnd) {
    // v is uniform in [0, totalWeight). For {0.7, 0.2, 0.1} and v = 0.85, the cumulative bounds
    // are 0.7 and then 0.9, so B is returned.
    double v = rnd.nextDouble() * totalWeight;
    double x = 0;
    // Stops before the last element, which is the fallback below. If rounding leaves the
    // cumulative sum just under v, the draw still lands on an element. The strict < means a zero
    // weight is never chosen when its bound equals the previous one.
    for (int i = 0; i < weights.length - 1; i++) {
      x += weights[i];
      if (v < x)
        return elements[i];
    }
    return elements[weights.length - 1];
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(128);
    for (int i = 0; i < elements.length; i++) {
      // Both rows use 12-character columns, so each weight sits under its element. A longer
      // element text widens its column and breaks that alignment.
      sb.append(String.format("%12s", elements[i]));
      if (i < elements.length - 1)
        sb.append("  ");
    }
    sb.append('\n');
    for (int i = 0; i < weights.length; i++) {
      sb.append(String.format("%12.1f", weights[i]));
      if (i < weights.length - 1)
        sb.append("  ");
    }
    sb.append('\n');
    return sb.toString();
  }


  /**
   * Returns an infinite iterator backed by a newly constructed Random.
   */
  public Iterator<T> iterator() {
    // Unseeded, so each call gives an unrepeatable sequence. Use iterator(Random) with a seeded
    // Random for reproducible draws.
    return iterator(new Random());
  }

  /**
   * Returns an infinite iterator of elements generated in
   * correspondence with the probability distribution.
   * <p/>
   * The returned iterator generates new elements and generates an
   * infinite amount of elements given an infinite Random stream.
   * <p/>
   * The <code>remove()</code> operation isn't supported.
   *
   * @param rnd the Random to be used.
   */
  public Iterator<T> iterator(Random rnd) {
    return new DistItr(rnd);
  }

  /**
   * Infinite iterator with a one-element lookahead: hasNext always returns true, and next returns
   * the element that hasNext drew.
   */
  private class DistItr implements Iterator<T> {
    private final Random rnd;
    private boolean nextValid;
    private T next;

    private DistItr(Random rnd) {
      this.rnd = rnd;
      nextValid = false;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Draws at most one element until next() consumes it, so repeated hasNext calls use no extra
     * randomness.
     */
    private void computeNext() {
      if (nextValid)
        return;
      next = nextElement(rnd);
      nextValid = true;
    }

    public boolean hasNext() {
      computeNext();
      return nextValid;
    }

    public T next() {
      computeNext();
      T r = next;
      // Drops the reference so the iterator does not keep the returned element reachable.
      next = null;
      nextValid = false;
      return r;
    }
  }


  /**
   * Self-check. The first two cases must be rejected for mismatched lengths.
   */
  public static void main(String[] args) {
    Dist<?> d;

    try {
      d = new Dist<String>(
          new String[] {"A", "B", "C"},
          new double[] {0.7, 0.2});
      // Only reached if the constructor accepted the input. RuntimeException is not an
      // IllegalArgumentException, so the catch below lets it propagate.
      throw new RuntimeException("test failed");
    }
    catch (IllegalArgumentException e) {
      // as expected
    }

    try {
      d = new Dist<String>(
          new String[] {"A", "B"},
          new double[] {0.7, 0.2, 0.1});
      throw new RuntimeException("test failed");
    }
    catch (IllegalArgumentException e) {
      // as expected
    }

    d = new Dist<String>(
        new String[] {"A", "B", "C"},
        new double[] {0.7, 0.2, 0.1});
    printSample(d, 1000);

    d = new Dist<String>(
        new String[] {"A", "B", "C"},
        new double[] {70, 15, 15});
    printSample(d, 1000);

    // Zero weights after the first make every draw return A.
    d = new Dist<String>(
        new String[] {"A", "B", "C"},
        new double[] {70, 0, 0});
    printSample(d, 1000);
  }

  /**
   * Util.take goes through iterator(), so every sample uses a fresh unseeded Random.
   */
  private static<T> void printSample(Dist<T> d, int count) {
    System.out.println(d);
    System.out.println(
        Util.formatHistogram(
            Util.take(
                count,
                d)));
  }
}
