package unnamed;

import android.app.Activity;

public class SimpleChatView extends TextMessageRenderer {
    protected SimpleChatView(Activity context, ChatMessageModel itemModel, OneToOneChatViewModel viewmodel) {
        super(context, itemModel, viewmodel);
    }

    @Override
    public int getViewType() {
        return 0;
    }
}
