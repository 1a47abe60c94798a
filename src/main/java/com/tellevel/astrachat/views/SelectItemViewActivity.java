package com.tellevel.astrachat.views;

import unnamed.Contact2;

/** A screen where contacts are ticked in a list (SelectContactFragment): the list reports ticks and unticks here. */
public abstract class SelectItemViewActivity<T extends Contact2> extends ViewActivityBase {

    /** @return whether the contact was added to the selection */
    public abstract boolean selectContact(T contact);

    public abstract void unSelectContact(T contact);
}
