/*
 * Shows the reset screen, whose page follows the state of a TimedLogout model. Each change of
 * model state switches a ViewFlipper between a wipe-in-progress page and a wipe-failed page, and
 * entering state 0 also runs the injected wipe command. The model and the command arrive through
 * setters and must be set before updateViewFromModel runs, because both are dereferenced there.
 */
package com.tellevel.astrachat.views.reset;

import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import com.tellevel.astrachat.views.ViewActivityBase;

import app.account.TimedLogout;

import com.melreno.astrachat.AppResources;

import app.share.ShareIntents;

import unnamed.ExecutableCommand;

public class ResetActivity extends ViewActivityBase {
    private TimedLogout model;
    private ViewFlipper viewFlipper;
    private boolean initialized;
    private ExecutableCommand wipeCommand;
    /**
     * Starts at -1, so the first update with any other model state runs handleState. After that,
     * handleState runs only on a change, so the wipe command fires once each time the model enters
     * state 0.
     */
    private int state = -1;

    private final int WIPING_IN_PROGRESS_VIEW = 0;
    private final int WIPING_FAILED_VIEW = 1;


    @Override
    protected void updateViewFromModel() {
        if (!initialized) {
            viewFlipper = (ViewFlipper) findViewById(AppResources.Ids.view_flipper);
            initialized = false;
        }


        if (state != model.getState()) {
            state = model.getState();
            handleState(state);
        }
    }

    private void handleState(int state) {
        // States other than 0, 1 and 2 leave the displayed page unchanged.
        switch (state) {
            case 0:
                // state 0 starts the wipe
                viewFlipper.setDisplayedChild(WIPING_IN_PROGRESS_VIEW);
                wipeCommand.execute();
                break;
            case 1:
                viewFlipper.setDisplayedChild(WIPING_IN_PROGRESS_VIEW);
                break;
            case 2:
                viewFlipper.setDisplayedChild(WIPING_FAILED_VIEW);
                break;
        }
    }

	@Override
	public int getContentViewId() {
		return AppResources.Layouts.reset;
	}

    public void setModel(TimedLogout model) {
        this.model = model;
    }

    public void setWipeCommand(ExecutableCommand wipeCommand) {
        this.wipeCommand = wipeCommand;
    }

    public void openApplicationSetting(View v){
        Intent intent = ShareIntents.createAppSettingsIntent(this);
        startActivity(intent);
    }

    /**
     * The empty body swallows the Back key, so this screen cannot be left with Back.
     */
    @Override
    public void onBackPressed() {

    }
}
