/*
 * Fills a call message view holder from a call log entry. The message text is always set. Outside
 * encrypted mode it also sets a failed or succeeded icon and, for succeeded calls, an mm:ss
 * duration taken from the entry's timestamp field. In encrypted mode the text is replaced by a
 * value derived through HashUtil, and the icon and duration are hidden.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.mangga.AndroidApplication;

import app.chat.holders.CallMessageViewHolder;
import com.melreno.astrachat.AppResources;

import java.util.Locale;

public abstract class CallLogBinder extends MessageRenderer<ChatMessage> {

    protected CallLogBinder(Activity activity, ChatMessage message, OneToOneChatViewModel oneToOneChatViewModel) {
        super(activity, message, oneToOneChatViewModel);
    }

    @Override
    protected void bindView(MessageViewHolder holder) {
        super.bindView(holder);
        CallMessageViewHolder callHolder = (CallMessageViewHolder) holder;
        Message message = this.message.getEntry();
        String text = message.getBodyText();

        if(AndroidApplication.isEncrypted()){
            // The third argument is getSize, which for a ChatMessage is the wrapped message's
            // timestamp.
            text = HashUtil.derivePassword(text, message.getHtmlBody(), String.valueOf(this.message.getSize()));
            callHolder.messageText.setText(text);
            callHolder.statusIcon.setVisibility(View.GONE);
            callHolder.durationText.setVisibility(View.GONE);
        }else {
            callHolder.messageText.setText(text);

            // Statuses 1, 4, 5 and 6 show the failed icon, and 2 and 3 show the succeeded icon.
            // Any other status leaves the icon and duration view as the holder already had them.
            switch (this.message.getStatus()) {
                case 4:
                case 1:
                case 5:
                case 6:
                    callHolder.statusIcon.setImageResource(AppResources.DrawableIds.call_failed);
                    callHolder.durationText.setVisibility(View.GONE);
                    break;
                case 3:
                case 2:
                    callHolder.statusIcon.setImageResource(AppResources.DrawableIds.call_successed);
                    long timestamp = this.message.getTimestamp();
                    // Long.MAX_VALUE marks an entry without a duration. Otherwise the value is in
                    // milliseconds: 125000 becomes 125 s, which is 2 minutes and 5 seconds, shown
                    // as 02:05. Minutes are not wrapped into hours, so 3725 s shows as 62:05.
                    if(timestamp != Long.MAX_VALUE)
                    {
                        // convert into seconds
                        timestamp = timestamp / 1000;
                        long seconds = timestamp % 60;
                        long minutes = timestamp / 60;
                        String timeFormat =
                                String.format(
                                        Locale.getDefault(),
                                        "%02d:%02d", minutes, seconds);
                        callHolder.durationText.setText(timeFormat);
                        callHolder.durationText.setVisibility(View.VISIBLE);
                    }else{
                        callHolder.durationText.setVisibility(View.GONE);
                    }
                    break;
            }

        }

        callHolder.sdrIcon.setVisibility(View.GONE);
    }
}
