/*
 * Received-place binder with PlaceItemBinder's logic and view type 15; sent places use 16.
 */
package unnamed;

import android.app.Activity;

/**
 * place received binder
 */
public class PlaceReceivedBinder
        extends PlaceItemBinder {

    protected PlaceReceivedBinder(Activity activity, ChatEntry msg, OneToOneChatViewModel model) {
        super(activity, msg, model);
    }


    @Override
    public int getViewType() {
        return 15;
    }
}
