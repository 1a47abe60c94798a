/*
 * Presenter for the reset screen. It keeps the TimedLogout given to registerObserver and
 * subscribes itself to that model's changes, and it also keeps the command given to
 * setWipeCommand. When the view attaches, it copies both into the ResetActivity, so both must be
 * supplied before attachment or the activity receives nulls.
 */
package com.tellevel.astrachat.views.reset;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import app.account.TimedLogout;

import unnamed.ExecutableCommand;
import unnamed.Observer;

public class ResetActivityBinder extends BaseViewPresenter implements ResetActivityBinderContract {

    private TimedLogout model;
    private ExecutableCommand wipeCommand;

    @Override
	protected void onViewAttached() {
        final ResetActivity view = (ResetActivity) this.view;
        view.setModel(model);
        view.setWipeCommand(wipeCommand);
	}


	@Override
	public Class<? extends ViewContract> getViewClass() {
		return ResetActivity.class;
	}

    @Override
    public void registerObserver(Observer model) {
        // Only a TimedLogout is accepted; any other observer fails at once instead of leaving the
        // model unset.
        if (model instanceof TimedLogout) {
            this.model = (TimedLogout) model;
            this.model.onChanged(this);
        } else {
            throw new IllegalArgumentException("Model was of wrong type: " + model.getClass().getName());
        }
    }

    @Override
    public void setWipeCommand(ExecutableCommand wipeCommand) {
        this.wipeCommand = wipeCommand;
    }
}
