package unnamed;

import com.melreno.astrachat.AppResources;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import app.chat.holders.MessageTextViewHolder;

public abstract class BurntMessageAdapter extends MessageRenderer<ChatItemModel> {

	public BurntMessageAdapter(Activity activity, ChatItemModel message, OneToOneChatViewModel model) {
		super(activity, message, model);
	}

	@Override
	protected void bindView(MessageViewHolder holder) {
		super.bindView(holder);

		MessageTextViewHolder textView = (MessageTextViewHolder)holder;
		textView.encryptionIcon.setVisibility(View.GONE);

		if (message.getEntry().isEmpty()) {
			textView.messageText.setText(activity.getString(AppResources.string.label_message_is_burnt));
			textView.messageText.setCompoundDrawablePadding(3);

			Drawable burntDrawable = getBurntDrawable();
			textView.messageText.setCompoundDrawablesWithIntrinsicBounds(burntDrawable, null, burntDrawable, null);

			if (Build.VERSION.SDK_INT >= 11) {
				textView.messageText.setTextIsSelectable(false);
			}

			textView.messageText.setFocusableInTouchMode(false);
		}

		super.bindView(textView);

		textView.burnIcon.setVisibility(View.GONE);
		textView.burnTimer.setVisibility(View.GONE);
		textView.sdrIcon.setVisibility(View.GONE);
	}

	@Override
	protected void bindBurnTimer(MessageViewHolder holder) {
	}

	public abstract Drawable getBurntDrawable();

}
