package app.mapping;

import com.tellevel.astrachat.views.reset.ResetActivityBinder;
import com.tellevel.astrachat.views.reset.ResetActivityBinderContract;
import com.tellevel.astrachat.views.roster.RosterEventListener;
import com.tellevel.astrachat.views.roster.RosterRoute;
import com.tellevel.astrachat.views.setup.WelcomePresenter;
import com.tellevel.astrachat.views.setup.astrachatclient.AstraChatSetupView;
import com.tellevel.astrachat.views.setup.astrachatclient.SetupViewCommands;

import platform.AndroidPresenter;

import unnamed.CallPresenter;
import unnamed.CallView;
import unnamed.ChatEventListener;

/**
 * The AstraChat view registry: each view interface a presenter asks for, with the binder that opens its activity.
 */
public class ViewClassRegistry extends AndroidPresenter {

    @Override
    public void initView() {
        registerView(ChatEventListener.class, WelcomePresenter.class);
        registerView(RosterEventListener.class, RosterRoute.class);
        registerView(CallView.class, CallPresenter.class);
        registerView(ResetActivityBinderContract.class, ResetActivityBinder.class);
        registerView(SetupViewCommands.class, AstraChatSetupView.class);
        registerView(unnamed.ChatViewListener2.class, unnamed.ChatViewPresenter.class);
    }
}
