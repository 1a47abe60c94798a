/*
 * Command that can always execute. When run, it attaches to the presenter's context a new request
 * state for the country-code-selected route, carrying the presenter's country store.
 */
package unnamed;

class SendRequestTask extends ExecutableCommand {
    final CountryCodePickerPresenter session;

    SendRequestTask(CountryCodePickerPresenter s) {
        this.session = s;
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        session.context.attachRequestState(new RequestState(Routes.routeSetup, RouteIds.countryCodeSelectedRoute, session.countryStore));
    }
}
