/*
 * Checks a drawn point sequence against a stored picture lock and picks the route that follows.
 * The constructor loads the stored points and the persisted lock settings. matchPoints compares an
 * attempt point by point within a scaled tolerance and records failures in the shared settings
 * object. next then uses that count to choose between the success route and the failure route. The
 * routes must be set through the setters before next or getFirstRoute is used.
 */
package unnamed;

import app.image.Scalable;
import java.util.ArrayList;
import app.services.ScreenLockProvider;

public class PictureUnlockState extends WeakObservable implements RouteSequence {
   private RequestState nextRoute;

   private RequestState failRoute;

   private RequestState lockRoute;

   private ArrayList<FloatPoint> checkPoints;

   private int tolerance;

   private int failCount;

   private int requiredFails;

   private String routeName;

   private ChatSettings routeState;

   public PictureUnlockState() {
      this.tolerance = 20;
      try {
         this.checkPoints = new ArrayList<>();
         ItemList points = AppConfig.getInstance().getRouteCache();
         for (int i = 0; i < points.size(); i++) {
            FloatPoint point = (FloatPoint) points.get(i);
            this.checkPoints.add(new FloatPoint(point.x, point.y));
         }
         // The tolerance is in scaled units: a base of 20 times a scale of 1.5 gives 30, and the
         // cast drops any fraction. If resolving Scalable throws, the exception is printed and the
         // lock settings below stay unset.
         this.tolerance = (int) (this.tolerance * ((Scalable) ServiceContainer.resolve(Scalable.class)).getScale());
         this.routeState = ScreenLockProvider.get();
         this.routeName = this.routeState.getName();
         this.failCount = this.routeState.getCount();
         // At least one more than the failures already recorded. A limit of 3 with 1 stored
         // failure gives 3; a limit of 0 with 2 stored failures gives 3.
         this.requiredFails = Math.max(this.routeState.getPriority(), this.failCount + 1);
      } catch (IllegalAccessException | InstantiationException e) {
         e.printStackTrace();
      }
   }

   @Override // unnamed.RouteSequence
   public RequestState getFirstRoute() {
      return this.lockRoute;
   }

   @Override // unnamed.RouteSequence
   public boolean hasLockRoute() {
      return this.lockRoute != null;
   }

   public String getRouteName() {
      return this.routeName;
   }

   @Override // unnamed.RouteSequence
   public boolean matchPoints(ArrayList<FloatPoint> points) {
      // Empty or wrong-length attempts return false without counting a failure.
      if (points.size() == 0) {
         return false;
      }
      if (points.size() != this.checkPoints.size()) {
         return false;
      }
      for (int i = 0; i < points.size(); i++) {
         // Comparing the squared distance with the squared tolerance avoids a square root. With a
         // tolerance of 30, an offset of 20 and 25 gives 400 + 625 = 1025 > 900, so that point
         // fails.
         double distance = Math.pow(points.get(i).x - this.checkPoints.get(i).x, 2.0) + Math.pow(points.get(i).y - this.checkPoints.get(i).y, 2.0);
         boolean outOfRange = distance > Math.pow(this.tolerance, 2.0d);
         if (outOfRange) {
            incrementFailCount();
            notifyObservers();
            // Also returns true when this failure reaches the stored limit. Callers must read
            // failCount or call next to tell a lockout from a match.
            return this.failCount >= this.routeState.getPriority();
         }
      }
      // A full match clears the persisted count and timestamp and marks the lock settings enabled,
      // which isNotFinished then reports.
      this.failCount = 0;
      this.routeState.setTimestamp(0L);
      this.routeState.setCount(0);
      this.routeState.setEnabled(true);
      return true;
   }

   private void incrementFailCount() {
      this.failCount++;
      this.routeState.setCount(this.failCount);
   }

   public int getFailCount() {
      return this.failCount;
   }

   public int getRequiredFails() {
      return this.requiredFails;
   }

   @Override // unnamed.RouteSequence
   public RequestState next() {
      // Below the limit, the application host's encrypted flag is cleared and the success route is
      // returned, even if resolving ApplicationHost fails. At or above the limit, the failure
      // route gets the lock route stored under "routeBack".
      if (this.failCount < this.routeState.getPriority()) {
         try {
            ((ApplicationHost) ServiceContainer.resolve(ApplicationHost.class)).setEncrypted(false);
            return this.nextRoute;
         } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
            return this.nextRoute;
         }
      } else {
         this.failRoute.getOptions().put("routeBack", this.lockRoute);
         return this.failRoute;
      }
   }

   public void setLockRoute(RequestState lockRoute) {
      this.lockRoute = lockRoute;
   }

   public void setNextRoute(RequestState nextRoute) {
      this.nextRoute = nextRoute;
   }

   public void setFailRoute(RequestState failRoute) {
      this.failRoute = failRoute;
   }

   public boolean isNotFinished() {
      return !this.routeState.isEnabled();
   }
}
