package unnamed;

import java.util.ArrayList;

public interface RouteSequence {
    RequestState getStartRoute();

    boolean validate(ArrayList<FloatPoint> pointSequence);

    boolean isComplete();

    RequestState next();
}
