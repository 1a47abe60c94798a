package unnamed;

// opens the country-code picker
class OpenDetailCommand extends ExecutableCommand
{
    final AccountRouteScreen owner;
    final RouteState route;

    OpenDetailCommand(AccountRouteScreen owner, RouteState route)
    {
        this.owner = owner;
        this.route = route;
    }

    @Override
    public void execute()
    {
        if (!canExecute()) return;
        owner.context.attachRequestState(route.getCountryCodeRoute());
    }

    @Override
    public boolean canExecute()
    {
        return route.getState() == 0;
    }
}
