/*
 * Binds sent voice messages with AudioItemBinder's shared logic, reporting view type 14 against 13
 * for received ones.
 */
package unnamed;

import android.app.Activity;

import app.voice.VoiceMessagePlayer;

/**
 * voice sent item binder
 */
public class AudioSentBinder
        extends AudioItemBinder {

    protected AudioSentBinder(Activity activity, VoiceMessageEntry msg, OneToOneChatViewModel model, VoiceMessagePlayer h) {
        super(activity, msg, model, h);
    }


    @Override
    public int getViewType() {
        return 14;
    }

}
