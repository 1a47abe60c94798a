/*
 * Single-method test that RosterAdapter.findIndex applies to each item until one passes.
 */
package com.tellevel.astrachat.views.roster;

public interface Predicate<T> {
    boolean test(T value);
}
