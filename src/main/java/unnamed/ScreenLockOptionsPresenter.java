/*
 * Builds the screen lock options screen. The five route setters store RequestStates, and
 * createViewModel hands them to a new RouteHolder in fixed slots. configureView then wires five
 * view commands to those slots. Each command, when run, attaches its slot's RequestState to the
 * shared context, which moves the user on. The setters must run before the view model is created,
 * since the fields are read only once there.
 */
package unnamed;

import app.account.RouteHolder;
import app.account.RouteSet;
import com.tellevel.astrachat.views.options.ScreenLockView;

/**
 * Presenter for the screen lock options view.
 *
 */
public class ScreenLockOptionsPresenter extends ViewPresenter {

   private RequestState routeA;

   private RequestState routeB;

   private RequestState routeC;

   private RequestState routeD;

   private RequestState routeE;

   @Override // unnamed.ViewPresenter
   protected Observer createViewModel() {
      RouteHolder model = new RouteHolder();

      // The slot mapping is not in letter order: A is first (back), C second (passphrase), B third
      // (picture lock), D fourth (no lock) and E fifth (fingerprint). Changing a setter-to-slot
      // pair here changes which command opens which route.
      model.setFirstRoute(this.routeA);
      model.setSecondRoute(this.routeC);
      model.setThirdRoute(this.routeB);
      model.setFourthRoute(this.routeD);
      model.setFifthRoute(this.routeE);

      return model;
   }

   @Override  // unnamed.ViewPresenter
   protected Class getViewClass() {
      return ScreenLockView.class;
   }

   @Override  // unnamed.ViewPresenter
   protected void configureView() {
      ScreenLockView commands = (ScreenLockView) this.view;
      // Expects the view model built by createViewModel to be usable as a RouteSet, and the view
      // to be the ScreenLockView class named by getViewClass.
      RouteSet model = (RouteSet) this.viewModel;

      bindBack(commands, model);
      bindPictureLock(commands, model);
      bindPassphrase(commands, model);
      bindFingerprint(commands, model);
      bindNoLock(commands, model);
   }

   private void bindBack(ScreenLockView commands, RouteSet model) {
      commands.setBackCommand(new ExecutableCommand() {
         @Override
         public void execute() {
            // Back, passphrase and picture lock are each offered only when the model reports their
            // slot as present, and each skips a null route before attaching it.
            RequestState state = model.getFirstRoute();
            if (state != null) {
               context.attachRequestState(state);

            }
         }

         @Override
         public boolean canExecute() {
            return model.hasFirstRoute();
         }
      });
   }

   private void bindPassphrase(ScreenLockView commands, RouteSet model) {
      commands.setPassphraseLockCommand(new ExecutableCommand() {
         @Override
         public void execute() {
            RequestState state = model.getSecondRoute();
            if (state != null) {
               context.attachRequestState(state);
            }
         }

         @Override
         public boolean canExecute() {
            return model.hasSecondRoute();
         }
      });
   }

   private void bindPictureLock(ScreenLockView commands, RouteSet model) {
      commands.setPictureLockCommand(new ExecutableCommand() {
         @Override
         public void execute() {
            RequestState state = model.getThirdRoute();
            if (state != null) {
               context.attachRequestState(state);
            }
         }

         @Override
         public boolean canExecute() {
            return model.hasThirdRoute();
         }
      });
   }

   private void bindFingerprint(ScreenLockView commands, final RouteSet model) {
      commands.setFingerprintCommand(new ExecutableCommand() {
         @Override
         public boolean canExecute() {
            // Fingerprint is gated on the model's feature check rather than on the fifth slot
            // being set. execute repeats this check before attaching the fifth route.
            return model.isFeatureEnabled();
         }

         @Override
         public void execute() {
            if (!canExecute()) {
               return;
            }
            RequestState state = model.getFifthRoute();
            context.attachRequestState(state);
         }
      });
   }

   private void bindNoLock(ScreenLockView commands, final RouteSet model) {
      commands.setNoLockCommand(new ExecutableCommand() {
         @Override
         public boolean canExecute() {
            // No lock is offered only when the fourth slot holds a route, and execute repeats that
            // check before attaching it.
            return model.getFourthRoute() != null;
         }

         @Override
         public void execute() {
            if (!canExecute()) {
               return;
            }
            RequestState state = model.getFourthRoute();
            context.attachRequestState(state);
         }
      });
   }

   public void setRouteA(RequestState state) {
      this.routeA = state;
   }

   public void setRouteC(RequestState state) {
      this.routeC = state;
   }

   public void setRouteB(RequestState state) {
      this.routeB = state;
   }

   public void setRouteE(RequestState state) {
      this.routeE = state;
   }

   public void setRouteD(RequestState state) {
      this.routeD = state;
   }

   /**
    * The lifecycle hooks do nothing; all routing happens through the bound commands.
    */
   @Override
   protected void onPause() {
   }

   @Override
   protected void onResume() {
   }

   @Override
   protected void onStart() {
   }

   @Override
   protected void onStop() {
   }
}
