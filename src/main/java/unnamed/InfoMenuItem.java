package unnamed;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.melreno.astrachat.AppResources;

// A sent text message whose content has been burnt (shown as "message is burnt").
public class InfoMenuItem extends BurntMessageAdapter {

    public InfoMenuItem(Activity activity, ChatItemModel message, OneToOneChatViewModel model) {
        super(activity, message, model);
    }

    @Override
    public Drawable getBurntDrawable() {
        return ContextCompat.getDrawable(activity, AppResources.DrawableIds.ic_burn_time_0);
    }

    @Override
    public int getViewType() {
        return 8;
    }
}
