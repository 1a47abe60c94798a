package unnamed;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.melreno.astrachat.AppResources;

import app.ui.helpers.AvatarDrawables;

// A received text message whose content has been burnt (shown as "message is burnt", in the accent colour).
public class BurnMenuItem extends BurntMessageAdapter {

    public BurnMenuItem(Activity activity, ChatItemModel message, OneToOneChatViewModel model) {
        super(activity, message, model);
    }

    @Override
    public Drawable getBurntDrawable() {
        Drawable drawable = ContextCompat.getDrawable(activity, AppResources.DrawableIds.ic_burn_time_0).mutate();
        drawable.setColorFilter(AvatarDrawables.getAccentColor(activity), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    @Override
    public int getViewType() {
        return 9;
    }
}
