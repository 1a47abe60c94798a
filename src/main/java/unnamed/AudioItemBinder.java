/*
 * Renders a voice message row and drives its playback through a small command holder. bindView
 * fills the duration label and button state, then wires the play, pause and seek-bar listeners.
 * Each listener pushes a command and runs it, and each command forwards to the
 * VoicePlaybackListener it was built with (play, pause or stop). The top command doubles as
 * playback state: a SendAudioCommand on top means playing, and a SeekCommand means paused by a
 * drag. The progress field keeps the seek position across rebinds of recycled holders.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.tellevel.mangga.AndroidApplication;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import app.chat.holders.VoiceMessageViewHolder;
import app.voice.VoiceMessagePlayer;
import app.voice.VoicePlaybackListener;
import sasl.Jid;

/**
 * voice item renderer
 */
public abstract class AudioItemBinder
        extends MessageRenderer<VoiceMessageEntry> {

    /**
     * Player given by the constructor and passed to every command as its VoicePlaybackListener, so
     * it must implement that interface.
     */
    protected VoiceMessagePlayer actionFactory;


    /**
     * Last seek-bar position for this message, in the milliseconds scale of getRoundedDuration;
     * bindView restores it into the seek bar.
     */
    protected int progress;

    /**
     * Its top command tells bindView and the listeners whether playback is running; peek returns
     * null until the first push.
     */
    protected CommandStack commandQueue = new CommandStack();




    protected AudioItemBinder(Activity activity, VoiceMessageEntry msg, OneToOneChatViewModel model, VoiceMessagePlayer h) {
        super(activity, msg, model);
        actionFactory = h;
    }


    @Override
    protected void bindView(final MessageRenderer.MessageViewHolder h) {
        super.bindView(h);

        final VoiceMessageViewHolder holder = (VoiceMessageViewHolder) h;
        // The seek-bar listener compares against this id under the same lock, so a holder rebound
        // to another message stops writing into this binder's progress.
        synchronized (holder) {
            // will use this object to determine then handler have to be
            // executed and then view will not be recycled
            holder.messageId2 = id;
        }

        // Returns before any listener is attached, so in encrypted mode the row shows only a lock
        // and a masked time and the buttons do nothing.
        if (AndroidApplication.isEncrypted()) {
            holder.playButton.setVisibility(View.GONE);
            holder.pauseButton.setVisibility(View.GONE);
            holder.lockIcon.setVisibility(View.VISIBLE);
            holder.remainingTimeText.setText("??:??");
            return;
        }

        holder.lockIcon.setVisibility(View.GONE);
        // Rounds up to whole seconds before splitting: 125400 ms gives 125.4, ceiling 126, so 2
        // minutes 6 seconds and the label 02:06.
        int totalSecond = (int) Math.ceil(message.getRoundedDuration() / 1000.0);
        int sec = totalSecond % 60;
        int min = totalSecond % 3600 / 60;
        String elapsedTime = String.format("%02d:%02d", min, sec);
        holder.remainingTimeText.setText(elapsedTime);

        // This message is playing, so the pause button is shown and the player is asked to refresh
        // this holder.
        if (commandQueue.peek() != null && commandQueue.peek() instanceof SendAudioCommand) {
            holder.playButton.setVisibility(View.GONE);
            holder.pauseButton.setVisibility(View.VISIBLE);

            actionFactory.refreshHolder(holder);
        } else {
            holder.playButton.setVisibility(View.VISIBLE);
            holder.pauseButton.setVisibility(View.GONE);
        }

        // The listened icon is managed only when isValid is false; it stays visible until the
        // message is marked played.
        if (!message.isValid()) {
            if (!message.isPlayed()) {
                holder.listenedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.listenedIcon.setVisibility(View.GONE);
            }
        }

        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the first play of an unplayed message, a VoiceChatEntry marked played is
                // added to the session; the icon is then hidden whether or not that happened.
                if (!message.isValid()) {
                    if (!message.isPlayed()) {
                        holder.listenedIcon.setVisibility(View.VISIBLE);
                        VoiceChatEntry entry = new VoiceChatEntry(message);
                        entry.setPlayed(true);
                        session.addAttachment(entry);
                    }
                    holder.listenedIcon.setVisibility(View.GONE);
                }
                // Playback starts from the current seek-bar position, so a resumed message
                // continues where it was left.
                int progress = holder.seekBar.getProgress();
                commandQueue.push(new SendAudioCommand(actionFactory, AudioItemBinder.this, holder,
                        activity, progress, session.getContactKey()));
                commandQueue.execute();


            }
        });
        holder.pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // StartCommand calls pause on the player.
                commandQueue.push(new StartCommand(actionFactory, AudioItemBinder.this, holder));
                commandQueue.execute();


            }
        });

        holder.seekBar.setOnProgressChangeListener(new org.adw.library.widgets.discreteseekbar.DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int value, boolean fromUser) {
                synchronized (holder) {
                    // Ignores changes once the holder shows another message.
                    if (id == holder.messageId2) {
                        progress = value;
                    }
                }
            }

            // user started dragging: pause the playback
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {
                // Pauses only during playback; the SeekCommand left on top tells
                // onStopTrackingTouch to resume.
                if (commandQueue.peek() instanceof SendAudioCommand) {
                    commandQueue.push(new SeekCommand(actionFactory, AudioItemBinder.this, holder));
                    commandQueue.execute();
                }

            }

            // user released the seek bar: continue playback from the new position
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {


                // Resumes only when the drag began during playback; dragging a stopped message
                // just moves the position.
                if (!(commandQueue.peek() instanceof SeekCommand)){
                    return;
                }
                int progress = discreteSeekBar.getProgress();
                commandQueue.push(new SendAudioCommand(actionFactory, AudioItemBinder.this, holder,
                        activity, progress, session.getContactKey()));
                commandQueue.execute();
            }
        });

        // Max is the duration in milliseconds, the same unit as the stored progress.
        holder.seekBar.setMax((int) message.getRoundedDuration());
        holder.seekBar.setProgress(progress);
    }


    /**
     * The pushed command also becomes the state that bindView and the seek-bar listeners read.
     */
    public void executeCommand(Command command) {
        commandQueue.push(command);
        commandQueue.execute();
    }


    public Command getCurrentCommand() {
        return commandQueue.peek();
    }


    public Command getTopCommand() {
        return commandQueue.getTop();
    }

    public static interface Command {

        void execute();

    }




    /**
     * Keeps only the latest command and the one before it; push shifts top into previous. execute
     * runs top, so at least one push must come first because top starts null.
     */
    public static class CommandStack implements Command {



        private Command top;

        private Command previous;


        public void push(Command command) {
            previous = top;
            top = command;
        }


        public Command peek() {
            return top;
        }


        public Command getTop() {
            return top;
        }


        @Override
        public void execute() {
            top.execute();
        }


    }

    public static class SeekCommand
            implements Command {


        private AudioItemBinder binder;

        private VoiceMessageViewHolder holder;

        private VoicePlaybackListener handler;


        public SeekCommand(VoicePlaybackListener h, AudioItemBinder owner, VoiceMessageViewHolder viewHolder) {

            handler = h;
            binder = owner;

            holder = viewHolder;

        }


        @Override
        public void execute() {

            handler.pause(binder, holder);
        }

    }


    /**
     * Calls play with the position captured at creation and the contact's Jid.
     */
    public static class SendAudioCommand
            implements Command {

        private Jid session;

        private AudioItemBinder binder;

        private VoicePlaybackListener handler;

        private VoiceMessageViewHolder holder;

        private Activity activity;

        private int progress;


        public SendAudioCommand(VoicePlaybackListener h, AudioItemBinder owner, VoiceMessageViewHolder viewHolder, Activity activity, int progress, Jid session) {
            handler = h;
            binder = owner;

            holder = viewHolder;
            this.activity = activity;
            this.progress = progress;
            this.session = session;
        }


        @Override
        public void execute() {

            handler.play(binder, holder, activity, progress, session);
        }

    }




    public static class StartCommand
            implements Command {


        private AudioItemBinder binder;

        private VoiceMessageViewHolder holder;

        private VoicePlaybackListener handler;


        public StartCommand(VoicePlaybackListener h, AudioItemBinder owner, VoiceMessageViewHolder viewHolder) {

            handler = h;
            binder = owner;
            holder = viewHolder;

        }


        @Override
        public void execute() {

            handler.pause(binder, holder);
        }

    }

    public static class UpdateCommand
            implements Command {


        private AudioItemBinder binder;

        private VoiceMessageViewHolder holder;

        private VoicePlaybackListener handler;


        public UpdateCommand(VoicePlaybackListener h, AudioItemBinder owner, VoiceMessageViewHolder viewHolder) {

            handler = h;
            binder = owner;

            holder = viewHolder;

        }


        @Override
        public void execute() {

            handler.stop(binder, holder);
        }

    }

}
