/*
 * Pairs a value with an integer position; both fields are publicly mutable.
 */
package app.adapter;

public class IndexedValue<T> {
  public int index;
  public T value;

  public IndexedValue(int index, T value) {
    this.value = value;
    this.index = index;
  }
}
