/*
 * Route provider that checks a point sequence and exposes its first and next routes.
 */
package unnamed;

import java.util.ArrayList;

public interface RouteSequence {
    RequestState getFirstRoute();

    boolean matchPoints(ArrayList<FloatPoint> pointSequence);

    boolean hasLockRoute();

    RequestState next();
}
