/*
 * Binds a file-transfer chat item into a FileViewHolder. It first hides every transfer control,
 * then turns some back on according to the message's numeric state, or according to the progress
 * reporter while that reporter is in state 2. It finishes with the file name, size and type line.
 * When the application is encrypted, that line is masked and the thumbnail is an encrypted-file
 * icon. The private show helpers set the visible controls and the final-state text for each case.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import com.tellevel.mangga.AndroidApplication;
import com.melreno.astrachat.AppResources;
import tasks.ThreadPools;
import tasks.ThumbnailTask;
import progress.ProgressReporter;
import util.StringUtils;

public abstract class FileTransferItemRenderer extends MessageRenderer<FileTransferModel> {

    /**
     * Default thumbnail image, set on every bind before any state-specific icon or video thumbnail
     * replaces it.
     */
    private int iconResId;
    /**
     * Null when no transfer is being tracked; bindView also clears it once the reporter's state is
     * no longer 2.
     */
    private ProgressReporter progress;

    FileTransferItemRenderer(Activity activity, OneToOneChatViewModel context, FileTransferModel message, int iconResId) {
        super(activity, message, context);
        this.iconResId = iconResId;
    }

    public void setProgressInfo(ProgressReporter p) {
        this.progress = p;
    }

    @Override
    protected void bindView(MessageRenderer.MessageViewHolder holder) {
        super.bindView(holder);

        // The holder must be a FileViewHolder, or this cast throws ClassCastException.
        ChatViewAdapter.FileViewHolder fileHolder = (ChatViewAdapter.FileViewHolder) holder;
        fileHolder.thumbnailView.setImageResource(this.iconResId);

        // The item id is written under the holder's lock, so code that synchronizes on the same
        // holder reads the id of the item it now shows.
        synchronized (fileHolder) {
            fileHolder.itemId = this.id;
        }
        // Every optional control is hidden first, so nothing left from an earlier binding stays on
        // screen. Each branch below turns on only the controls it needs.
        fileHolder.cancelButton.setVisibility(View.GONE);
        fileHolder.progressBar.setVisibility(View.GONE);
        fileHolder.openButton.setVisibility(View.GONE);
        fileHolder.acceptButton.setVisibility(View.GONE);
        fileHolder.rejectButton.setVisibility(View.GONE);
        fileHolder.indeterminateProgress.setVisibility(View.GONE);
        fileHolder.statusView.setVisibility(View.GONE);
        fileHolder.progressContainer.setVisibility(View.GONE);
        fileHolder.terminateStateView.setVisibility(View.GONE);

        // With no active progress, the message state alone picks the controls; state codes that
        // match no branch leave everything hidden.
        if (this.progress == null || this.progress.getState() != 2) {
            if (this.message.getState() == 17) {
                this.showWaiting(fileHolder);
                fileHolder.statusView.setText(this.activity.getString(AppResources.StringIds.waiting_accept));
            } else if (this.message.getState() == 18) {
                this.showWaiting(fileHolder);
                fileHolder.statusView.setText(this.activity.getString(AppResources.StringIds.label_connecting));
            } else if (this.message.getState() == 12) {
                this.showWaiting(fileHolder);
                fileHolder.statusView.setText(this.activity.getString(AppResources.StringIds.label_connecting));
            } else if (message.getState() == 23 || message.getState() == 22) {
                showCanceled(fileHolder);
            } else if (message.getState() == 11) {
                showReceivedButtons(fileHolder);
            } else if (message.getState() == 14 || message.getState() == 20) {
                showCompleted(fileHolder);
            } else if (message.getState() == 21) {
                showFailed(fileHolder);
            } else if (message.getState() == 15) {
                showFailed(fileHolder);
            } else if (message.getState() != 7 && message.getState() <= 10 && !message.getEntry().isNotified()) {
                if (message.getContact() != null) {
                    fileHolder.openButton.setText(AppResources.StringIds.button_download);
                    fileHolder.openButton.setVisibility(View.VISIBLE);
                }
            } else if ((message.getState() == 7) || (message.getState() == 2)) {
                showCompleted(fileHolder);
            } else if (message.getState() == 4 || message.getState() == 3) {
                fileHolder.openButton.setVisibility(View.VISIBLE);
                fileHolder.openButton.setText(AppResources.StringIds.button_upload);
            }
        } else {
            if (progress.getState() == 2) {
                if (message.getState() == 19) {
                    fileHolder.statusView.setText(this.activity.getString(AppResources.StringIds.sending));
                } else if (message.getState() == 13) {
                    fileHolder.statusView.setText(this.activity.getString(AppResources.StringIds.receiving));
                }

                // In this active-transfer branch the determinate bar replaces the spinner, and the
                // cancel button is offered.
                fileHolder.progressBar.setVisibility(View.VISIBLE);
                fileHolder.indeterminateProgress.setVisibility(View.GONE);
                fileHolder.progressBar.invalidate();
                // The percentage is transferred * 100 / size, kept in long arithmetic by 100L. For
                // example, 512 of 2048 bytes gives 25; a size of zero gives 0 instead of dividing
                // by zero.
                int percent = this.message.getContact().size == 0 ? 0 : (int) (this.progress.getTransferred() * 100L / this.message.getContact().size);
                fileHolder.progressBar.setProgress(percent);
                fileHolder.cancelButton.setVisibility(View.VISIBLE);
                fileHolder.progressContainer.setVisibility(View.VISIBLE);
            } else {
                fileHolder.progressContainer.setVisibility(View.GONE);
                fileHolder.progressBar.setVisibility(View.GONE);
                this.progress = null;
            }
        }

        FileTransfer info = this.message.getContact();
        // In encrypted mode the name is shown only as encoded bytes and size and type as
        // placeholders, and the icon depends on isValid rather than on the file.
        if (AndroidApplication.isEncrypted()) {
            if (info != null) {
                fileHolder.fileNameView.setText(StringUtils.encodeBytes(info.name.getBytes()));
                fileHolder.fileSizeView.setText("???");
                fileHolder.fileTypeView.setText("???");
            } else {
                fileHolder.fileNameView.setVisibility(View.GONE);
                fileHolder.fileSizeView.setVisibility(View.GONE);
                fileHolder.fileTypeView.setVisibility(View.GONE);
            }

            if (this.message.isValid()) {
                fileHolder.thumbnailView.setImageResource(AppResources.DrawableIds.ic_send_file_encrypted);
            } else {
                fileHolder.thumbnailView.setImageResource(AppResources.DrawableIds.ic_received_file_encrypted);
            }
        } else {
            if (info != null) {
                String fileName = info.name;
                fileHolder.fileNameView.setText(String.format(this.activity.getString(AppResources.StringIds.label_filename), fileName));
                fileHolder.fileNameView.setVisibility(View.VISIBLE);
                fileHolder.fileSizeView.setText(StringUtils.formatFileSize(info.size));
                fileHolder.fileSizeView.setVisibility(View.VISIBLE);
                // The type label is the text after the last dot, so "report.final.pdf" shows
                // "pdf". With no dot the label is INVISIBLE, which keeps its space in the layout,
                // unlike GONE.
                if (fileName.lastIndexOf(".") > -1) {
                    String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
                    fileHolder.fileTypeView.setText(extension);
                    fileHolder.fileTypeView.setVisibility(View.VISIBLE);
                } else {
                    fileHolder.fileTypeView.setVisibility(View.INVISIBLE);
                }
            } else {
                fileHolder.fileNameView.setVisibility(View.GONE);
                fileHolder.fileSizeView.setVisibility(View.GONE);
                fileHolder.fileTypeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Spinner, cancel button and status text for states still waiting on the peer or the
     * connection; the caller sets the status text after this.
     */
    private void showWaiting(ChatViewAdapter.FileViewHolder fileHolder) {
        fileHolder.progressContainer.setVisibility(View.VISIBLE);
        fileHolder.indeterminateProgress.setVisibility(View.VISIBLE);
        fileHolder.cancelButton.setVisibility(View.VISIBLE);
        fileHolder.statusView.setVisibility(View.VISIBLE);
    }

    /**
     * While a transfer was being tracked, the thumbnail fades to full opacity over 200 ms;
     * otherwise it is set opaque at once.
     */
    private void showCompleted(ChatViewAdapter.FileViewHolder fileHolder) {
        if (this.progress != null) {
            View thumbnail = fileHolder.thumbnailView;
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(thumbnail);
            long duration = 200L;
            ViewPropertyAnimatorCompat timedAnimator = animator.setDuration(duration);
            float alpha = 1.0F;
            timedAnimator.alpha(alpha);
        } else {
            View thumbnail = fileHolder.thumbnailView;
            float alpha = 1.0F;
            ViewCompat.setAlpha(thumbnail, alpha);
        }

        FileTransfer info = message.getContact();
        // Video is detected only by the file id containing "video". info is read here without a
        // null check, so every state that reaches this method needs transfer info.
        boolean notVideo = info.fileId == null || !info.fileId.contains("video");
        if (!notVideo) {
            if (!AndroidApplication.isEncrypted()) {
                String path = info.transferType.getPath();
                ChatViewAdapter.FileViewHolder targetHolder = fileHolder;
                long itemId = id;
                // The video thumbnail is loaded off the UI thread on the shared executor. It gets
                // the item id and the holder, and is skipped in encrypted mode.
                new ThumbnailTask(path, itemId, targetHolder).executeOnExecutor(ThreadPools.executor, new Void[0]);
            }

            fileHolder.openButton.setText(AppResources.StringIds.play);
        } else {
            fileHolder.openButton.setText(AppResources.StringIds.button_open);
        }

        fileHolder.openButton.setVisibility(View.VISIBLE);
        fileHolder.progressContainer.setVisibility(View.GONE);
        fileHolder.notInProgressContainer.setVisibility(View.VISIBLE);
        fileHolder.terminateStateView.setText(AppResources.StringIds.file_transfer_success);
        fileHolder.terminateStateView.setVisibility(View.VISIBLE);
    }

    /**
     * An incoming offer shows accept and reject. The open button stays hidden, but its text is set
     * ready for later.
     */
    private void showReceivedButtons(ChatViewAdapter.FileViewHolder fileHolder) {
        fileHolder.openButton.setVisibility(View.GONE);
        fileHolder.openButton.setText(AppResources.StringIds.button_open);
        fileHolder.acceptButton.setVisibility(View.VISIBLE);
        fileHolder.rejectButton.setVisibility(View.VISIBLE);
        fileHolder.progressContainer.setVisibility(View.GONE);
        fileHolder.notInProgressContainer.setVisibility(View.VISIBLE);
    }

    private void showFailed(ChatViewAdapter.FileViewHolder fileHolder) {
        fileHolder.terminateStateView.setText(AppResources.StringIds.file_transfer_failed);
        fileHolder.terminateStateView.setVisibility(View.VISIBLE);
        fileHolder.progressContainer.setVisibility(View.GONE);
        fileHolder.notInProgressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the failed and completed helpers, this one leaves notInProgressContainer as it was.
     */
    private void showCanceled(ChatViewAdapter.FileViewHolder fileHolder) {
        fileHolder.terminateStateView.setText(AppResources.StringIds.file_transfer_has_been_canceled);
        fileHolder.terminateStateView.setVisibility(View.VISIBLE);
        fileHolder.progressContainer.setVisibility(View.GONE);
        fileHolder.progressBar.setVisibility(View.GONE);
    }
}
