/*
 * Controls for playing, pausing and stopping a voice message in its list row; VoiceMessagePlayer
 * implements all three.
 */
package app.voice;

import android.app.Activity;

import sasl.Jid;

import app.chat.holders.VoiceMessageViewHolder;

import unnamed.AudioItemBinder;

public interface VoicePlaybackListener {
    void play(AudioItemBinder message, VoiceMessageViewHolder viewHolder, Activity activity, int ticks, Jid jid);

    void pause(AudioItemBinder message, VoiceMessageViewHolder viewHolder);

    void stop(AudioItemBinder message, VoiceMessageViewHolder viewHolder);
}
