package unnamed;

import android.app.Activity;

public class ChatViewTypeFour extends FileTransferItemRenderer {
    public ChatViewTypeFour(Activity context, OneToOneChatViewModel viewModel, FileTransferModel itemModel, int transferProgress) {
        super(context, viewModel, itemModel, transferProgress);
    }

    @Override
    protected void bindView(MessageRenderer.MessageViewHolder holder) {
        super.bindView(holder);
    }

    @Override
    public int getViewType() {
        return 4;
    }
}
