/*
 * Holds the controls of a voice message row: play, pause and lock buttons, a seek bar, a remaining
 * time label and a listened icon. VoiceMessagePlayer reads these views and the message id to drive
 * playback on this row.
 */
package app.chat.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import com.melreno.astrachat.AppResources;

import com.tellevel.astrachat.views.AdapterEventListener;

import unnamed.MessageRenderer;

/**
 * Represents a voice message in message list
 */
public class VoiceMessageViewHolder extends MessageRenderer.MessageViewHolder {

    /**
     * VoiceMessagePlayer compares this with the message id before touching the views, so it must
     * be updated each time the holder is bound to another message.
     */
    public long messageId2;
    public DiscreteSeekBar seekBar;
    public TextView remainingTimeText;
    public ImageView playButton;
    public ImageView listenedIcon;
    public ImageView pauseButton;
    public ImageView lockIcon;

    public VoiceMessageViewHolder(View itemView, AdapterEventListener listener) {
        super(itemView, listener);
        playButton = itemView.findViewById(AppResources.Ids.play_voice_btn);
        seekBar = itemView.findViewById(AppResources.Ids.seekBar);
        remainingTimeText = itemView.findViewById(AppResources.Ids.remaining_time);
        listenedIcon = itemView.findViewById(AppResources.Ids.voice_listened);
        pauseButton = itemView.findViewById(AppResources.Ids.pause_voice_btn);
        lockIcon = itemView.findViewById(AppResources.Ids.lock_voice_btn);
    }
}
