/*
 * Presenter for the account setup screen. It holds an AccountSetupModel and five commands received
 * through the SetupViewCommands setters, and hands all of them to the AstraChatSetupViewActivity
 * when the view attaches. A model is bound through registerObserver, which rejects null or
 * non-AccountSetupModel values and passes this presenter to the model's onChanged. setValue and
 * getState let the bound model be stored and restored as opaque state. Setters only change this
 * presenter's fields, so calls made after onViewAttached reach the activity only if onViewAttached
 * runs again.
 */
package com.tellevel.astrachat.views.setup.astrachatclient;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewContract;

import app.xmpp.account.AccountSetupModel;

import unnamed.ExecutableCommand;
import unnamed.Observer;
import unnamed.ParameterizedCommand;

public class AstraChatSetupView extends BaseViewPresenter implements SetupViewCommands {

    /**
     * Bound model, shared with the activity in onViewAttached and returned as this presenter's
     * state.
     */
    private AccountSetupModel model;

    /**
     * Commands stored by the SetupViewCommands setters and copied to the activity on attach; any
     * not yet set are passed on as null.
     */
    private ExecutableCommand backCommand;
    private ExecutableCommand saveCommand;
    private ExecutableCommand loginCommand;
    private ExecutableCommand acceptCertificateCommand;
    private ParameterizedCommand startArchiveDateCommand;

    @Override
    public void registerObserver(Observer model) {
        // Null gets its own exception here; any other observer that is not an AccountSetupModel
        // fails the instanceof check below with IllegalArgumentException.
        if (model == null) {
            throw new NullPointerException("model null in AndroidManggaSetupView.bind");
        }

        if (!(model instanceof AccountSetupModel)) {
            throw new IllegalArgumentException();
        }

        this.model = (AccountSetupModel) model;
        // Passes this presenter to the model's onChanged, linking the model's change notifications
        // to this presenter.
        this.model.onChanged(this);
    }

    @Override
    public Object getState() {
        // Returns the bound model itself, so setValue can later rebind it through
        // registerObserver.
        return model;
    }

    @Override
    public void setValue(Object value) {
        // The saved value must be an Observer that is also an AccountSetupModel: a non-Observer
        // fails this cast with ClassCastException, and null or a wrong Observer type is rejected
        // by registerObserver.
        registerObserver((Observer) value);
    }

    @Override
    protected void onViewAttached() {

        // The cast assumes the attached view is the activity named by getViewClass; the model and
        // every command are copied into it in one pass.
        AstraChatSetupViewActivity astraChatSetupView = (AstraChatSetupViewActivity) view;
        astraChatSetupView.setModel(model);
        astraChatSetupView.setBackCommand(backCommand);
        astraChatSetupView.setSaveCommand(saveCommand);
        astraChatSetupView.setLoginCommand(loginCommand);
        astraChatSetupView.setStartArchiveDateCommand(startArchiveDateCommand);
        astraChatSetupView.setAcceptCertificateCommand(acceptCertificateCommand);
    }

    @Override
    public Class<? extends ViewContract> getViewClass() {
        return AstraChatSetupViewActivity.class;
    }

    @Override
    public void setLoginCommand(ExecutableCommand loginCommand) {
        this.loginCommand = loginCommand;
    }

    @Override
    public void setStartArchiveDateCommand(ParameterizedCommand startArchiveDateCommand) {
        this.startArchiveDateCommand = startArchiveDateCommand;
    }

    @Override
    public void setBackCommand(ExecutableCommand backCommand) {
        this.backCommand = backCommand;
    }

    @Override
    public void setSaveCommand(ExecutableCommand saveCommand) {
        this.saveCommand = saveCommand;
    }

    @Override
    public void setAcceptCertificateCommand(ExecutableCommand acceptCertificateCommand) {
        this.acceptCertificateCommand = acceptCertificateCommand;
    }
}
