/*
 * Contract for creating a picture lock: naming it, entering and confirming points, resetting, and
 * finally producing the route that saves it.
 */
package unnamed;

import java.util.ArrayList;

public interface SaveRouteModel extends Observer {

   void setTitle(String title);

   boolean getFirstRoute();

   boolean isMatchingLock(ArrayList<FloatPoint> points);

   boolean isValidName(String name);

   boolean isPictureEntered(ArrayList<FloatPoint> points);

   void checkPictureLock(ArrayList<FloatPoint> points);

   boolean isComplete();

   RequestState getNextRoute();

   boolean isDone();

   void resetPictureLock();

   RequestState save();

   void setPictureLock(ArrayList<FloatPoint> points);
}
