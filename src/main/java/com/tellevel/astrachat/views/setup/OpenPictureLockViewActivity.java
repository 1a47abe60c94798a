/*
 * Picture unlock screen that shows an image decoded from Base64 text in the model and passes the
 * tapped point to an injected command. updateViewFromModel sets the image once and starts with
 * drawing off, then either keeps a tutorial overlay until its OK button is pressed or hides it at
 * once, and refreshes the fail counter on each call. Each point that PointedImageView reports
 * reaches onPointAdded, which runs nextCommand if canRun accepts the chosen point, and otherwise
 * toasts, shakes and clears the points.
 */
package com.tellevel.astrachat.views.setup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.melreno.astrachat.AppResources;
import app.ui.helpers.AvatarDrawables;
import com.tellevel.astrachat.views.PointedImageView;
import com.tellevel.astrachat.views.ViewActivityBase;

import unnamed.ExecutableCommand;
import unnamed.FloatPoint;
import unnamed.ParameterizedCommand;
import unnamed.PictureUnlockState;
import unnamed.ValueProvider;

public class OpenPictureLockViewActivity extends ViewActivityBase implements PointedImageView.OnPointAddedListener {
    private ParameterizedCommand nextCommand;
    private ExecutableCommand backCommand;
    private PictureUnlockState model;
    private boolean initialized = false;
    private PointedImageView pictureLock;
    private TextView numberAttempted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void updateViewFromModel() {
        if (!initialized) {
            pictureLock = (PointedImageView) findViewById(AppResources.Ids.picture_lock);
            numberAttempted = (TextView) findViewById(AppResources.Ids.numberAttempted);
            // The route name holds the image as Base64 text; decodeByteArray returns null if the
            // bytes are not a decodable image.
            byte[] decodedString = Base64.decode(model.getRouteName(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            pictureLock.setImageBitmap(decodedByte);
            // Drawing stays off until the tutorial is dismissed, so taps under the overlay add no
            // points.
            pictureLock.setDrawingEnabled(false);
            pictureLock.setListener(this);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setIcon(AppResources.DrawableIds.ic_launcher);
            getSupportActionBar().setTitle(getString(AppResources.StringIds.label_open_picture_lock));
            // An unfinished model keeps the overlay and waits for its OK button; otherwise the
            // overlay is hidden and drawing enabled now.
            if (model.isNotFinished()) {
                enableTutorial();
            } else {
                disableTutorial();
            }
            // setBackground exists from API 16; older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                findViewById(AppResources.Ids.btn_ok_tutorial).setBackground(AvatarDrawables.createTranslucentStateDrawable(this));
            } else {
                findViewById(AppResources.Ids.btn_ok_tutorial).setBackgroundDrawable(AvatarDrawables.createTranslucentStateDrawable(this));
            }
            initialized = true;
        }
        // For 1 fail out of 3 required this reads "(<label_attempted> 1/3)".
        String numberAttemptedStr = "(" + getResources().getString(AppResources.StringIds.label_attempted) + " " + model.getFailCount() + "/" + model.getRequiredFails() + ")";
        numberAttempted.setText(numberAttemptedStr);
    }

    private void enableTutorial() {
        findViewById(AppResources.Ids.btn_ok_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                disableTutorial();
            }

        });
    }

    /**
     * Both steps go together: hiding the overlay and turning drawing on.
     */
    private void disableTutorial() {
        findViewById(AppResources.Ids.tutorial_layout).setVisibility(View.GONE);
        pictureLock.setDrawingEnabled(true);
    }

    @Override
    public int getContentViewId() {
        return AppResources.Layouts.open_picture_lock;
    }

    public void setModel(PictureUnlockState model) {
        this.model = model;
    }

    public void setNextCommand(ParameterizedCommand nextCommand) {
        this.nextCommand = nextCommand;
    }

    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }

    @Override
    public void onBackPressed() {
        // Back first tries closeCustomMenu; the back command runs only when that returns false.
        if (!closeCustomMenu()) {
            backCommand.execute();
        }
    }

    @Override
    public void onPointAdded(FloatPoint point) {

        ValueProvider o = new ValueProvider() {
            @Override
            public Object getValue() {
                // Supplies the view's chosen point rather than the callback argument.
                return pictureLock.getChosenPoint();
            }
        };
        if (nextCommand.canRun(o)) {
            nextCommand.run(o);
        } else {
            Toast.makeText(this, getString(AppResources.StringIds.label_unlock_try_again), Toast.LENGTH_SHORT).show();
            Animation shake = AnimationUtils.loadAnimation(this, AppResources.AnimationIds.shake);
            pictureLock.startAnimation(shake);
            // Clearing the points makes the next try start from an empty image.
            pictureLock.clearPoints();
        }
    }


}
