/*
 * Sent-place binder with PlaceItemBinder's logic and view type 16; received places use 15.
 */
package unnamed;

import android.app.Activity;

/**
 * place sent binder
 */
public class PlaceSentBinder
        extends PlaceItemBinder {

    protected PlaceSentBinder(Activity activity, ChatEntry msg, OneToOneChatViewModel model) {
        super(activity, msg, model);
    }


    @Override
    public int getViewType() {
        return 16;
    }

}
