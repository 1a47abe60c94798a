/*
 * Binds received voice messages with all of AudioItemBinder's logic, differing only by view type
 * 13 against 14 for sent ones.
 */
package unnamed;

import android.app.Activity;

import app.voice.VoiceMessagePlayer;

/**
 * voice received item binder
 */
public class AudioReceivedBinder
        extends AudioItemBinder {

    protected AudioReceivedBinder(Activity activity, VoiceMessageEntry msg, OneToOneChatViewModel model, VoiceMessagePlayer h) {
        super(activity, msg, model, h);
    }


    @Override
    public int getViewType() {
        return 13;
    }
}
