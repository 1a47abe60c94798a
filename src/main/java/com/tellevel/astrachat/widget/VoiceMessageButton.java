/*
 * Turns an image view into a hold-to-record voice message control driven by a small state machine.
 * initRecording must run first: it creates the machine in idle, resolves the Recorder and finds
 * the overlay views. A long press moves to start recording, which begins a 60-second countdown and
 * then passes straight to slide-to-cancel. Finger movement flips between slide-to-cancel and
 * release-to-cancel, and lifting the finger enters release. Release stops the recorder, reports
 * the file to the RecordingListener or discards it according to the state it came from, hides the
 * overlay and returns to idle.
 */
package com.tellevel.astrachat.widget;

import com.melreno.astrachat.AppResources;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import android.animation.ObjectAnimator;

import java.io.File;
import java.util.Locale;

import unnamed.ServiceContainer;
import unnamed.Recorder;

public class VoiceMessageButton extends AppCompatImageView implements View.OnLongClickListener {

    public interface RecordingListener {
        void onRecordingFinished(File outputFile, Long fileSize);
    }

    public RecordingListener recordingListener;

    private Recorder recorder;
    private FrameLayout recordingView;
    private TextView timerTextView;
    private TextView infoTextView;
    private Handler handler;
    private Runnable timerRunnable;
    /**
     * Recording length as measured at the last timer tick; ReleaseState compares it with 1000 ms,
     * so it can lag the real length by about one 100 ms tick.
     */
    private long elapsedMillis;
    private long recordStartTime;
    private StateMachine stateMachine;
    /**
     * Each state is a single instance, so the machine compares states by reference.
     */
    private final RecordingState idleState = new IdleState();
    private final RecordingState startRecordingState = new StartRecordingState();
    private final RecordingState releaseState = new ReleaseState();
    private final RecordingState slideToCancelState = new SlideToCancelState();
    private final RecordingState releaseToCancelState = new ReleaseToCancelState();

    public VoiceMessageButton(Context context) {
        super(context);
    }

    public VoiceMessageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceMessageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initRecording(RecordingListener listener) {

        stateMachine = new StateMachine();
        stateMachine.transitionTo(idleState);

        try {
            // A failure to create the Recorder is only printed, leaving recorder null.
            recorder = (Recorder) ServiceContainer.resolve(Recorder.class);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }


        this.recordingListener = listener;
        // Views are found through the root view, so the button must already sit in the hierarchy
        // that holds vm_recording_view when this runs.
        this.recordingView = getRootView().findViewById(AppResources.Ids.vm_recording_view);
        this.timerTextView = recordingView.findViewById(AppResources.Ids.vm_timer_and_status);
        this.infoTextView = recordingView.findViewById(AppResources.Ids.vm_information);


    }


    @Override
    public void setOnLongClickListener(final OnLongClickListener l) {

        super.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A missing listener counts as approval; a listener returning false blocks
                // recording and the press is reported as not handled.
                boolean parentResult = l != null ? l.onLongClick(v) : true;

                if (parentResult) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 a denied RECORD_AUDIO permission throws instead of starting
                        // a recording, so the permission must be granted before a long press.
                        if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                            throw new RuntimeException("required permission record audio");
                        }
                    }

                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate(150);
                    }

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    }

                    // Allowed only from idle; the state machine ignores this while a recording is
                    // under way.
                    stateMachine.transitionTo(startRecordingState);
                    return true;
                }

                return false;

            }
        });

    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // Movement and release are handled only while recording, that is in either cancel-related
        // state; the event still reaches the base view in every case.
        if (stateMachine != null && (stateMachine.enter() == slideToCancelState || stateMachine.enter() == releaseToCancelState)) {

            switch (action) {

                case MotionEvent.ACTION_UP:
                    // Lifting the finger always ends the recording; whether it is kept depends on
                    // which of the two states came before.
                    stateMachine.transitionTo(releaseState);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isCancelGesture(event.getY())) {
                        stateMachine.transitionTo(releaseToCancelState);
                    } else {
                        stateMachine.transitionTo(slideToCancelState);
                    }
                    break;
                default:
                    break;
            }
        }

        return super.onTouchEvent(event);
    }

    public void setRecordingVisible(boolean visible) {
        if (visible) {
            recordingView.setClickable(true);
            // With a single value the animator starts from the current alpha, so a fade begun
            // midway continues from there; both directions take 1000 ms.
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(recordingView, "alpha", new float[]{1f});
            fadeAnim.setDuration(1000);
            fadeAnim.start();
        } else {
            recordingView.setClickable(false);

            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(recordingView, "alpha", new float[]{0f});
            fadeAnim.setDuration(1000);
            fadeAnim.start();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forcing release-to-cancel first makes the following release take the discard branch, so
        // a configuration change throws away any recording in progress.
        stateMachine.transitionTo(releaseToCancelState);
        stateMachine.transitionTo(releaseState);
    }

    public boolean isCancelGesture(float originY) {
        // Y is relative to the view's top, so only a finger more than 30 px above the button
        // cancels: y = -45 gives true, y = -10 gives false.
        return originY < -30;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }


    private interface RecordingState {
        void enter();
    }


    private class StateMachine {
        /**
         * Read by ReleaseState to tell a kept recording from a cancelled one.
         */
        private RecordingState previousState;
        private RecordingState currentState = null;

        public void transitionTo(RecordingState state) {

            // Already in the requested state
            if (currentState == state) {
                return;
            }

            // The lock is the class object, shared by every button instance, and the check is
            // repeated inside it. Monitors are reentrant, so enter() may call transitionTo again,
            // as StartRecordingState and ReleaseState do.
            synchronized (VoiceMessageButton.class) {

                if (currentState == state) {
                    return;
                }

                // Start recording is allowed only from idle, and release never from idle, so a
                // second long press or a stray release does nothing.
                if (state == startRecordingState && currentState != idleState) {
                    return;
                }

                if (state == releaseState && currentState == idleState) {
                    return;
                }

                // previousState is set before enter() runs, so a nested transition made inside
                // enter() overwrites it; ReleaseState must therefore read it before moving to
                // idle.
                previousState = currentState;
                currentState = state;

                currentState.enter();
            }

        }

        /**
         * Despite its name, this only returns the current state.
         */
        RecordingState enter() {
            return this.currentState;
        }


        public RecordingState getPreviousState() {
            return previousState;
        }

    }


    private class IdleState implements RecordingState {
        @Override
        public void enter() {
            // Clearing the handler makes the next recording create a fresh one; zero marks that no
            // recording has started.
            handler = null;
            recordStartTime = 0;
        }
    }

    private class StartRecordingState implements RecordingState {

        @Override
        public void enter() {
            final TextView timerText = getRootView().findViewById(AppResources.Ids.vm_timer_and_status);
            // The timer text starts at 60.0 in yellow; ReleaseState turns it white.
            timerText.setTextColor(Color.parseColor("#FFEB3B"));
            timerText.setText(String.format(Locale.US, "%.1f", 60.0f));

            recordingView.setVisibility(VISIBLE);
            setRecordingVisible(true);


            if (handler == null) {
                handler = new Handler();
            }

            timerRunnable = new Runnable() {
                @Override
                public void run() {

                    elapsedMillis = System.currentTimeMillis() - recordStartTime;

                    // Counts down from the 60 000 ms limit: after 12 345 ms elapsed, 47 655 ms
                    // remain and the text shows 47.7.
                    long remaining = 60000L;
                    remaining -= elapsedMillis;

                    float remainingInSeconds = ((float) remaining) / 1000;

                    if (remainingInSeconds <= 0) {
                        // At zero the tick is not reposted and the recording ends through release,
                        // kept or discarded according to the current cancel state.
                        stateMachine.transitionTo(releaseState);
                    } else {
                        timerText.setText(String.format(Locale.US, "%.1f", remainingInSeconds));
                        // Reposting every 100 ms keeps the display updating; ReleaseState stops
                        // the loop by removing this runnable.
                        handler.postDelayed(this, 100);
                    }


                }
            };

            recorder.setMaxDuration(60000L);
            recorder.prepare();
            // The start time is taken just before start(), so the countdown tracks the recorder's
            // run; the first tick comes 100 ms later.
            recordStartTime = System.currentTimeMillis();
            recorder.start();
            handler.postDelayed(timerRunnable, 100);

            // Leaves start recording at once, so the touch handler sees slide-to-cancel as the
            // active state.
            stateMachine.transitionTo(slideToCancelState);
        }
    }

    private class ReleaseState implements RecordingState {

        @Override
        public void enter() {
            recorder.stop();

            if (handler != null) {
                handler.removeCallbacks(timerRunnable);
            }

            timerTextView.setTextColor(Color.WHITE);

            // A recording is kept only if release came from slide-to-cancel, at least 1000 ms was
            // measured and the recorder has an output file. Coming from release-to-cancel it is
            // discarded, and a shorter one is neither reported nor discarded here.
            if (stateMachine.getPreviousState() == slideToCancelState && elapsedMillis >= 1000 && recorder.getOutputFile() != null) {
                timerTextView.setText(getResources().getString(AppResources.StringIds.message_success));
                recordingListener.onRecordingFinished(recorder.getOutputFile(), (long) recorder.getFileSize());
            } else if (stateMachine.getPreviousState() == releaseToCancelState) {
                timerTextView.setText(getResources().getString(AppResources.StringIds.message_cancel));
                recorder.discard();
            }

            setRecordingVisible(false);
            // Returning to idle reopens the machine for the next long press.
            stateMachine.transitionTo(idleState);
        }
    }


    private class SlideToCancelState implements RecordingState {

        @Override
        public void enter() {
            infoTextView.setText(getContext().getResources().getString(AppResources.StringIds.label_slide_cancel_vm));
        }
    }

    private class ReleaseToCancelState implements RecordingState {

        @Override
        public void enter() {
            infoTextView.setText(getContext().getResources().getString(AppResources.StringIds.label_release_cancel_vm));
        }
    }
}
