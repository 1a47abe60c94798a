/*
 * Command that runs RouteState.goBack only while canGoBack is true, checking again inside execute
 * so an untimely call does nothing.
 */
package unnamed;

class GoBackCommand extends ExecutableCommand
{
    final AccountRouteScreen owner;
    final RouteState route;

    GoBackCommand(AccountRouteScreen owner, RouteState route)
    {
        this.owner = owner;
        this.route = route;
    }

    @Override
    public void execute()
    {
        if (!canExecute()) return;
        route.goBack();
    }

    @Override
    public boolean canExecute()
    {
        return route.canGoBack();
    }
}
