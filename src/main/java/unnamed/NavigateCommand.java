/*
 * Command that, while the RouteState allows navigation, passes that state's current route to the
 * owner screen's context to be attached.
 */
package unnamed;

class NavigateCommand extends ExecutableCommand
{
    final AccountRouteScreen owner;
    final RouteState route;

    NavigateCommand(AccountRouteScreen owner, RouteState route)
    {
        this.owner = owner;
        this.route = route;
    }

    @Override
    public void execute()
    {
        if (!canExecute()) return;
        owner.context.attachRequestState(route.getRoute());
    }

    @Override
    public boolean canExecute()
    {
        return route.canNavigate();
    }
}
