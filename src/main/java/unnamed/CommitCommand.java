/*
 * Command that is always executable and, when run, calls save on its RouteState.
 */
package unnamed;

class CommitCommand extends ExecutableCommand
{
    final AccountRouteScreen owner;
    final RouteState route;

    CommitCommand(AccountRouteScreen owner, RouteState route)
    {
        this.owner = owner;
        this.route = route;
    }

    @Override
    public void execute()
    {
        route.save();
    }

    @Override
    public boolean canExecute()
    {
        return true;
    }
}
