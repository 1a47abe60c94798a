/*
 * View-model contract exposing back, home, add, edit and remove route states plus flags for
 * readiness, group or search mode, loading and enabled save and delete.
 */
package unnamed;

public interface ContactViewModel extends Observer
{
    RequestState getRouteBack();

    boolean isReady();

    RequestState getRouteHome();

    RequestState getRouteAdd();

    RequestState getRouteEdit();

    RequestState getRouteRemove();

    boolean isGroupMode();

    boolean isSearchMode();

    boolean isLoading();

    boolean isSaveEnabled();

    boolean isDeleteEnabled();
}
