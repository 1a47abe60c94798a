/*
 * Presents an add-contact screen. It accepts only a ContactModel observer and the two commands,
 * and holds them until the view attaches. Then it passes all three to the
 * AddXMPPContactViewActivity.
 */
package com.tellevel.astrachat.views.contact;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import unnamed.ExecutableCommand;
import unnamed.Observer;
import unnamed.ContactModel;

public class AndroidAddContactView extends BaseViewPresenter implements AddContactView {
    private ExecutableCommand addCommand;
    private ExecutableCommand backCommand;
    private ContactModel model;

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return AddXMPPContactViewActivity.class;
    }

    @Override
    public void registerObserver(Observer observer) {
        // Any observer other than a ContactModel is rejected with IllegalArgumentException. An
        // accepted one is notified once with this view and is then stored.
        if (observer instanceof ContactModel) {
            observer.onChanged(this);
            model = (ContactModel) observer;
        } else {
            throw new IllegalArgumentException("AndroidAddContactView.bind");
        }
    }

    @Override
    public void setAddCommand(ExecutableCommand addCommand) {
        this.addCommand = addCommand;
    }

    @Override
    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }

    @Override
    protected void onViewAttached() {
        // The cast assumes the attached view is the activity class returned by getViewClass.
        AddXMPPContactViewActivity activity = (AddXMPPContactViewActivity) view;
        activity.setAddCommand(addCommand);
        activity.setBackCommand(backCommand);
        activity.setModel(model);
    }
}
