/*
 * Drives creation of a picture lock as a state machine numbered 0 to 7. setTitle and
 * resetPictureLock move to 1, and setPictureLock stores the points and moves to 5.
 * checkPictureLock moves to 7 when a confirming attempt matches and to 6 when it does not. The
 * query methods test only the current state and point counts, and every state change notifies
 * observers. save packages the points, the title and the next route into the save route's options.
 */
package unnamed;

import app.image.Scalable;
import java.util.ArrayList;
import util.StringUtils;

public class SaveRouteState extends WeakObservable implements SaveRouteModel {

  private final int minState;

  private final int maxState;

  private RequestState saveRoute;

  private RequestState nextRouteOnFail;

  private RequestState nextRouteOnSave;

  private String fileName;

  private ArrayList<FloatPoint> pictureLock;

  private int tolerance;

  /**
   * Starts at 0 and changes only through setState, which rejects values outside 0 to 7.
   */
  private int state;

  public SaveRouteState() {

    this.pictureLock = new ArrayList<>();
    this.tolerance = 20;
    this.minState = 1;
    this.maxState = minState;
    try {
      // The same scaling as the unlock check: a base of 20 times a scale of 2 gives 40.
      this.tolerance = (int) (this.tolerance * ((Scalable) ServiceContainer.resolve(Scalable.class)).getScale());
      this.state = 0;
    } catch (IllegalAccessException | InstantiationException e) {
      e.printStackTrace();
    }
  }

  @Override
  public RequestState save() {
    // Precondition: setSaveRoute must have been called. The points are copied into an array, so
    // later edits to pictureLock do not alter the saved options.
    FloatPoint[] arr = new FloatPoint[this.pictureLock.size()];
    FloatPoint[] points = this.pictureLock.toArray(arr);
    this.saveRoute.getOptions().put("message", points);
    this.saveRoute.getOptions().put("file", this.fileName);
    this.saveRoute.getOptions().put("next route", this.nextRouteOnSave);

    return this.saveRoute;
  }

  @Override
  public boolean getFirstRoute() {
    // True only after checkPictureLock has matched (state 7).
    return state == 7;
  }

  @Override // unnamed.SaveRouteModel
  public void resetPictureLock() {
    this.pictureLock.clear();
    setState(1);
  }

  @Override
  public RequestState getNextRoute() {
    return this.nextRouteOnFail;
  }

  @Override
  public boolean isComplete() {
    // Complete once a fail route is set; getNextRoute returns that same route.
    return this.nextRouteOnFail != null;
  }

  @Override
  public boolean isMatchingLock(ArrayList<FloatPoint> points) {
    // Accepts exactly one point, and only in states 1 to 4. For example, one point in state 5
    // returns false.
    if (!(points.size() > 0 && points.size() >= 1
        && points.size() <= 1) || state < 1 || state > 4) {
      return false;
    }

    return true;
  }

  @Override
  public void setPictureLock(ArrayList<FloatPoint> points) {
    this.pictureLock.clear();
    this.pictureLock.addAll(points);
    setState(5);
  }

  @Override
  public boolean isPictureEntered(ArrayList<FloatPoint> points) {
    // True only for a non-empty attempt after a lock has been set (states 5 and 6).
    if (points.size() > 0 && (state == 5 || state == 6)) {
      return true;
    }
    return false;
  }

  @Override
  public void checkPictureLock(ArrayList<FloatPoint> points) {
    // A different point count fails at once. Otherwise each point must lie within tolerance of the
    // stored point at the same index, so the order matters too.
    if (points.size() != this.pictureLock.size()) {
      setState(6);
      return;
    }

    for (int i = 0; i < points.size(); i++) {
      double distance = Math.pow(points.get(i).x - this.pictureLock.get(i).x, 2.0) + Math.pow(points.get(i).y - this.pictureLock.get(i).y, 2.0);
      boolean outOfRange = distance > Math.pow(this.tolerance, 2.0d);
      if (outOfRange) {
        setState(6);
        return;
      }
    }
    setState(7);
  }

  @Override
  public void setTitle(String title) {
    this.fileName = title;
    setState(1);
  }

  public void setNextRouteOnSave(RequestState nextRoute) {
    this.nextRouteOnSave = nextRoute;
  }

  public void setNextRouteOnFail(RequestState nextRoute) {
    this.nextRouteOnFail = nextRoute;
  }

  public void setSaveRoute(RequestState saveRoute) {
    this.saveRoute = saveRoute;
  }

  public String getFileName() {
    return this.fileName;
  }

  @Override
  public boolean isValidName(String fileName) {
    // A name is valid only when it is non-empty and no lock has been set yet (states 0 to 4).
    return !StringUtils.isEmpty(fileName) && state >= 0 && state <= 4;
  }

  private void setState(int state) {
    if (state < 0 || state > 7) {
      throw new IllegalArgumentException(getClass().getName() + ".setState - invalid state " + state);
    }

    this.state = state;
    // Observers are notified even when the state is unchanged, for example when setTitle is called
    // twice.
    notifyObservers();
  }

  @Override
  public boolean isDone() {
    return true;
  }

  public int getState() {
    return state;
  }
}
