/*
 * Adds a fragment to the container view with the given id in one committed transaction, and throws
 * NullPointerException first if the manager or the fragment is null.
 */
package app.ui.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import android.support.v4.util.Preconditions;

public class FragmentHelper {

    public static void addFragment(FragmentManager fragmentManager, Fragment fragment, int rootViewId) {

        Preconditions.checkNotNull(fragmentManager);
        Preconditions.checkNotNull(fragment);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(rootViewId, fragment);
        transaction.commit();
    }

}
