package unnamed;

class ResetCommand extends ExecutableCommand
{
    final AccountRouteScreen owner;
    final RouteState route;

    ResetCommand(AccountRouteScreen owner, RouteState route)
    {
        this.owner = owner;
        this.route = route;
    }

    @Override
    public void execute()
    {
        if (!canExecute()) return;
        route.reset();
    }

    @Override
    public boolean canExecute()
    {
        return route.canReset();
    }
}
