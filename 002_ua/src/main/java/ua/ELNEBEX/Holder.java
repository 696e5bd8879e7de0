/*
 * Boxes one public, mutable value of type T, set at construction.
 */
package ua.ELNEBEX;

public class Holder<T> {

    public T value;

    public Holder(T value) {
        this.value = value;
    }
}
