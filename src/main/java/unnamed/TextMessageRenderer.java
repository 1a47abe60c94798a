/*
 * Binds text chat messages: after the shared row binding it fills the message text and turns URLs
 * in it into links. In encrypted mode the text shown is a HashUtil.derivePassword value built from
 * the plain and HTML bodies, salted with message.getSize(), not the real body.
 */
package unnamed;

import android.app.Activity;
import android.text.util.Linkify;

import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.mangga.AndroidApplication;

import java.util.regex.Pattern;

public abstract class TextMessageRenderer extends MessageRenderer<ChatMessageModel> {
    TextMessageRenderer(Activity context, ChatMessageModel messageModel, OneToOneChatViewModel session) {
        super(context, messageModel, session);
    }

    @Override
    protected void bindView(MessageViewHolder viewHolder) {
        super.bindView(viewHolder);
        app.chat.holders.TextMessageViewHolder holder = (app.chat.holders.TextMessageViewHolder) viewHolder;
        Message entry = message.getEntry();
        if (AndroidApplication.isEncrypted()){
            String hashedBodyText = HashUtil.derivePassword(entry.getBodyText(), entry.getHtmlBody(), String.valueOf(message.getSize()));
            holder.messageText.setText(hashedBodyText);
        } else {
            holder.messageText.setText(entry.getBodyChars());
        }
        // Clears any compound drawables left on the recycled text view.
        holder.messageText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // The Linkify.ALL pass runs first because the mask form drops existing URL spans, which
        // would remove links added by the pattern pass below.
        Linkify.addLinks(holder.messageText, Linkify.ALL);
        Linkify.addLinks(holder.messageText, Pattern.compile("w{3}\\d?\\.[a-zA-Z0-9_/\\-\\.]+\\.([A-Za-z/]{2,5})[a-zA-Z0-9_/\\&\\?\\=\\-\\.\\~\\%]*"), "http://");
    }
}
