/*
 * Plays voice notes through one shared MediaPlayer, one message at a time, and keeps the play and
 * pause buttons of the matching row in step. play records the current message and holder, resets
 * the player when a different message starts, and hands the work to a background playback task.
 * pause and stop act on the player first and touch the row only if it still shows that message.
 * After release the player field is null, so play, pause and stop must not be called again.
 */
package app.voice;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;

import sasl.Jid;

import app.chat.holders.VoiceMessageViewHolder;

import tasks.ThreadPools;
import tasks.VoicePlaybackTask;

import unnamed.AudioItemBinder;

public class VoiceMessagePlayer implements VoicePlaybackListener {

    /**
     * Only the most recently started task is kept; release and refreshHolder act on it.
     */
    VoicePlaybackTask playbackTask;
    private MediaPlayer player = new MediaPlayer();
    private AudioItemBinder currentMessage;
    private VoiceMessageViewHolder currentHolder;

    @Override
    public synchronized void play(AudioItemBinder message, VoiceMessageViewHolder viewHolder, Activity activity, int ticks, Jid jid) {
        // The holder shows another message now, so nothing is played and no buttons change.
        if (viewHolder.messageId2 != message.getId())
            return;

        //some quick UI
        viewHolder.pauseButton.setVisibility(View.VISIBLE);
        viewHolder.playButton.setVisibility(View.GONE);
        // Passed to the task: true when a new message starts, false when the current message is
        // played again.
        boolean seek = true;
        //if we're switching voice notes, execute the state change for the current one, before starting the new one
        if (currentMessage == null || currentMessage.getId() != message.getId()) {

            // A previous note still in its send or start command is given an update command with
            // its own holder before the shared player is reset for the new note.
            if (currentMessage != null && (currentMessage.getCurrentCommand() instanceof AudioItemBinder.SendAudioCommand
                    || currentMessage.getCurrentCommand() instanceof AudioItemBinder.StartCommand)) {
                currentMessage.executeCommand(new AudioItemBinder.UpdateCommand(this, currentMessage, currentHolder));
            }

            // Returns the shared player to its idle state so the task can load the new note into
            // it.
            player.reset();
            currentHolder = viewHolder;
            currentMessage = message;

        } else {
            seek = false;
        }

        // A new task is built on every call, whether or not the message changed.
        playbackTask = new VoicePlaybackTask(message, player, viewHolder, activity, ticks, this, seek, jid);
        playbackTask.executeOnExecutor(ThreadPools.executor);
    }

    @Override
    public void pause(AudioItemBinder message, VoiceMessageViewHolder viewHolder) {
        // The player is paused even when the holder was recycled, so playback stops whichever row
        // asked.
        if (player.isPlaying())
            player.pause();

        if (viewHolder.messageId2 != message.getId())
            return;

        viewHolder.pauseButton.setVisibility(View.GONE);
        viewHolder.playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop(AudioItemBinder message, VoiceMessageViewHolder viewHolder) {
        if (player.isPlaying())
            player.stop();

        if (viewHolder.messageId2 != message.getId())
            return;

        viewHolder.pauseButton.setVisibility(View.GONE);
        viewHolder.playButton.setVisibility(View.VISIBLE);
        viewHolder.seekBar.setProgress(0);
        // Shows the full length as minutes and seconds: 65,200 ms rounds up to 66 s and prints
        // 01:06; whole hours are dropped by the % 3600.
        int totalSec = (int) Math.ceil(message.getMessage().getRoundedDuration() / 1000d);
        String remaining = String.format("%02d:%02d", totalSec % 3600 / 60, (totalSec % 60));
        viewHolder.remainingTimeText.setText(remaining);
    }

    /**
     * Cancels the task with interruption allowed, then frees the player; both fields end up null.
     */
    public void release() {
        if (playbackTask != null) {
            playbackTask.cancel(true);
            playbackTask = null;
        }
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * Passes a holder that now shows the current message to the running playback task,
     * unless the current holder still shows that message.
     */
    public void refreshHolder(VoiceMessageViewHolder voiceViewHolder) {
        if (currentMessage == null || currentHolder == null)
            return;
        // The current holder still shows the playing message, so the task already has the right
        // views.
        if(currentHolder.messageId2 == currentMessage.getId())
            return;
        if (voiceViewHolder.messageId2 == currentMessage.getId()) {
            if (playbackTask == null)
                return;
            playbackTask.refreshHolder(voiceViewHolder);
        }
    }
}
