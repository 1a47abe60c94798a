package unnamed;

// "done" on the number: sends it for verification
class SaveCommand extends ExecutableCommand
{
    final AccountRouteScreen owner;
    final RouteState route;

    SaveCommand(AccountRouteScreen owner, RouteState route)
    {
        this.owner = owner;
        this.route = route;
    }

    @Override
    public void execute()
    {
        if (!canExecute()) return;
        route.start();
    }

    @Override
    public boolean canExecute()
    {
        return route.canStart();
    }
}
