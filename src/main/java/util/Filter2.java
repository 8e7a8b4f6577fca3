/*
 * A single-method test on one value of type T.
 */
package util;

public interface Filter2<T> {
    boolean apply(T t);
}
