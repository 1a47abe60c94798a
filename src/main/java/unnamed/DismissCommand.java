package unnamed;

// leaves the wizard by its back route
class DismissCommand extends ExecutableCommand
{
    final AccountRouteScreen owner;
    final RouteState route;

    DismissCommand(AccountRouteScreen owner, RouteState route)
    {
        this.owner = owner;
        this.route = route;
    }

    @Override
    public void execute()
    {
        if (!canExecute()) return;
        owner.context.attachRequestState(route.getRouteBack());
    }

    @Override
    public boolean canExecute()
    {
        return route.getRouteBack() != null;
    }
}
