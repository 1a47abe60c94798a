package tasks;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import app.chat.holders.VoiceMessageViewHolder;
import app.voice.VoicePlaybackListener;
import sasl.Jid;
import unnamed.AudioItemBinder;
import unnamed.AvatarStore;
import unnamed.ServiceContainer;
import unnamed.Log2;

/**
 * Plays a voice message: hands its audio bytes to the player (from a cache file), starts at the given position
 * and moves the holder's seek bar and remaining time along until it ends, is paused or cancelled.
 */
public class VoicePlaybackTask extends AsyncTask<Void, Integer, Boolean> {

    private final AudioItemBinder message;
    private final MediaPlayer player;
    private VoiceMessageViewHolder holder;
    private final Activity activity;
    private final int ticks;
    private final VoicePlaybackListener listener;
    private final boolean seek;
    private final Jid jid;
    private volatile boolean completed;

    public VoicePlaybackTask(AudioItemBinder message, MediaPlayer player, VoiceMessageViewHolder holder, Activity activity,
                             int ticks, VoicePlaybackListener listener, boolean seek, Jid jid) {
        this.message = message;
        this.player = player;
        this.holder = holder;
        this.activity = activity;
        this.ticks = ticks;
        this.listener = listener;
        this.seek = seek;
        this.jid = jid;
    }

    public synchronized void refreshHolder(VoiceMessageViewHolder holder) {
        this.holder = holder;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            if (seek) {
                File file = new File(activity.getCacheDir(), "voice_" + message.getId() + ".m4a");
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // the recording is kept in the voice store (ChatVoiceDatabase), by contact and message
                    out.write(((AvatarStore) ServiceContainer.resolve(AvatarStore.class)).loadAvatar(jid.toBareJid(),
                            message.getMessage().getEntry().getId()));
                } finally {
                    out.close();
                }
                player.reset();
                player.setDataSource(file.getAbsolutePath());
                player.prepare();
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    completed = true;
                }
            });
            if (ticks > 0) {
                player.seekTo(ticks);
            }
            player.start();
            while (!isCancelled() && !completed && player.isPlaying()) {
                publishProgress(player.getCurrentPosition());
                Thread.sleep(100);
            }
        } catch (IOException | IllegalStateException | ReflectiveOperationException e) {
            Log2.log("VoicePlaybackTask", "cannot play voice message " + e);
            return false;
        } catch (InterruptedException e) {
            return false;
        }
        return completed;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        VoiceMessageViewHolder holder;
        synchronized (this) {
            holder = this.holder;
        }
        if (holder == null || holder.messageId2 != message.getId())
            return;
        int position = values[0];
        holder.seekBar.setProgress(position);
        int remainingSec = (int) Math.ceil((message.getMessage().getRoundedDuration() - position) / 1000d);
        if (remainingSec < 0)
            remainingSec = 0;
        holder.remainingTimeText.setText(String.format(Locale.US, "%02d:%02d", remainingSec % 3600 / 60, remainingSec % 60));
    }

    @Override
    protected void onPostExecute(Boolean finished) {
        VoiceMessageViewHolder holder;
        synchronized (this) {
            holder = this.holder;
        }
        if (finished != null && finished && holder != null) {
            listener.stop(message, holder);
        }
    }
}
