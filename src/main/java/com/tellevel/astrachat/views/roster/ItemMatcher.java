/*
 * Single-method test that RosterAdapter.removeItems uses to choose items to drop.
 */
package com.tellevel.astrachat.views.roster;

public interface ItemMatcher<T> {
    boolean matches(T value);
}
