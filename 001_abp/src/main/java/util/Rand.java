package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Rand {
  private Rand() { /* nothing */ }


  /**
   * Returns a randomly picked element.
   *
   * <p>The returned element is uniformly randomly picked. An
   * {@link IllegalArgumentException} is thrown if an empty <var>elements</var>
   * array or list is passed.
   */
  public static<T> T pickElement(Random rnd, T ... elements) {
    // An empty varargs call reaches the size check of the List overload.
    return pickElement(rnd, Arrays.asList(elements));
  }

  /**
   * Returns a randomly picked element.
   *
   * <p>The returned element is uniformly randomly picked. An
   * {@link IllegalArgumentException} is thrown if an empty <var>elements</var>
   * list is passed.
   */
  public static<T> T pickElement(Random rnd, List<T> elements) {
    int n = elements.size();
    if (n == 0)
      throw new IllegalArgumentException("no elements in list");

    return elements.get(rnd.nextInt(n));
  }

  /**
   * Returns a randomly picked element.
   *
   * <p>The returned element is uniformly randomly picked. An
   * {@link IllegalArgumentException} is thrown if an empty <var>elements</var>
   * set is passed.
   */
  public static<T> T pickElement(Random rnd, Set<T> elements) {
    int n = elements.size();
    if (n == 0)
      throw new IllegalArgumentException("no elements in set");

    // Sets have no index access, so the set is walked to position i. Which element sits there
    // depends on the set's iteration order, but each one is equally likely.
    int i = rnd.nextInt(n);
    T t = null;

    Iterator<T> it = elements.iterator();
    // Runs i+1 times, so t ends as the element at position i.
    for (int j = 0; j <= i; ++j)
      t = it.next();

    return t;
  }

  /**
   * Randomly draws (i.e. picks and removes) an element from
   * <var>elements</var>.
   *
   * <p>An {@link IllegalArgumentException} is thrown if an empty
   * <var>elements</var> collection is passed.
   */
  public static<T> T drawElement(Random rnd, Collection<T> elements) {
    int n = elements.size();
    if (n == 0)
      throw new IllegalArgumentException("no elements in collection");

    int i = rnd.nextInt(n);
    T t = null;

    // Lists are removed from by index directly. Because i is an int, remove(int) is called, not
    // remove(Object).
    if (elements instanceof List<?>)
      return ((List<T>)elements).remove(i);

    Iterator<T> it = elements.iterator();
    for (int j = 0; j <= i; ++j)
      t = it.next();

    // Removes the element last returned by next(), i.e. t. This requires an iterator that supports
    // remove.
    it.remove();
    return t;
  }
  
  /*
  Picks an element at random, weighted by the matching entry of
  probabilityList.
  */
  public static <T> T pickElementFromDist (Random rnd, List<T> elementList, List<Double> probabilityList){
    // Cumulative sums, e.g. {0.05, 0.1, 0.25, 0.6} becomes {0.05, 0.15, 0.4, 1.0}. A draw of 0.3
    // then picks index 2. An empty probabilityList makes get(0) throw.
    int size = probabilityList.size();
    Integer index=null;
    List<Double> prob = new ArrayList<Double>();
    prob.add(probabilityList.get(0));
    for (int x=1;x<size; x++){
      prob.add(prob.get(x-1)+probabilityList.get(x));
    }
    double randFromZeroToOne = rnd.nextDouble();
    for (int x=0;x<size;x++){
      if (randFromZeroToOne<=(prob.get(x))){
        index=x;
        break;
      }
    }
    // If no cumulative sum reaches the draw (probabilities summing below 1), index stays null
    // and unboxing it here throws NullPointerException.
    return elementList.get(index);
  }
}
