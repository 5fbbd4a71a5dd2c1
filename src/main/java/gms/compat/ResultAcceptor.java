/*
 * A callback that takes two untyped arguments.
 */
package gms.compat;

public interface ResultAcceptor {
    void accept(Object obj, Object obj2);
}
