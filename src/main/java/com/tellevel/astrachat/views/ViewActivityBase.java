/*
 * Base screen activity that inflates the subclass layout, sets up a custom toolbar and attaches
 * itself to the view presenter registered under its class name. If no such presenter exists, it
 * finishes and launches AppConfig.lastActivityClass. Lifecycle callbacks keep paused, stopped and
 * destroyed flags and report to the application presenter and the analytics tracker. update
 * redraws from the model on the main thread and folds calls from other threads into one posted
 * redraw. The menu key opens a CustomMenu and back closes it first. A long press while the app is
 * encrypted routes to the screen lock and consumes that touch.
 */
package com.tellevel.astrachat.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.helpers.AvatarDrawables;

import com.tellevel.mangga.AndroidApplication;

import java.lang.reflect.Field;

import platform.AndroidPresenter;
import com.melreno.astrachat.AppResources;
import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.CommandBase;
import unnamed.ExecutableCommand;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import unnamed.ServiceContainer;
import unnamed.ServiceRegistry;
import util.ArgsBundle;

public abstract class ViewActivityBase
		     extends AppCompatActivity
		     implements ViewContract, CustomMenu.MenuItemListener {

	protected Toolbar toolbar;
	protected ImageView ab_icon, ab_presence;
	protected TextView ab_title, ab_subtitle;
	protected LinearLayout ab_middle_item;
	private Menu menu;
	private CustomMenu customMenu;
	protected Handler handler = new Handler();
	/**
	 * True from the moment a background call posts a redraw until that redraw runs; read and
	 * written only while holding the handler's monitor.
	 */
	private boolean updateRequested;
	/**
	 * Both start true until onStart and onResume clear them; destroyed answers isDestroyed on
	 * platforms that lack the framework method.
	 */
	private boolean paused = true;
	private boolean stopped = true;
	private boolean destroyed = false;
	/**
	 * The single dialog this activity owns; setDialog dismisses it before replacing it.
	 */
	private Dialog dialog;
	/**
	 * Set by the long-press callback, then read and reset by dispatchTouchEvent, which consumes
	 * the event that completed the long press.
	 */
	private boolean longPressHandled = false;
	/**
	 * Fling limits: vertical drift above MAX_SWIPE_DISTANCE rules a fling out; a rightward move
	 * over MIN_SWIPE_DISTANCE that is faster than MAX_SWIPE_VELOCITY counts as a right swipe.
	 */
	private static final int MIN_SWIPE_DISTANCE = 120;
	private static final int MAX_SWIPE_DISTANCE = 250;
	private static final int MAX_SWIPE_VELOCITY = 200;
	private GestureDetector gestureDetector;
	/**
	 * Layout set in onCreate; it must contain the toolbar and ab_middle_item ids looked up there.
	 */
	public abstract int getContentViewId();
	/**
	 * Redraws from the current model; update and onResume both call it only on the main thread.
	 */
	protected abstract void updateViewFromModel();
	/**
	 * Returning true allows routing to the screen lock from this screen and makes setDialog refuse
	 * dialogs while the app is encrypted.
	 */
	protected boolean canUnlockFromThisActivity(){
		return false;
	}

	/**
	 * Handed to the presenter on every onStop.
	 */
	public boolean preventEncrypt = false;

	/**
	 * Menu resource to inflate; 0 means no menu is inflated.
	 */
	protected int getMenuRes(){
		return 0;
	}

	protected void goBackFromSwiping(){ }

	/**
	 * Does nothing unless this screen allows unlocking; otherwise it builds an open-screen-lock
	 * request, records the current route under routeBack and attaches the request to the
	 * application.
	 */
	protected void routeToOpenScreenLock(){
		if(!canUnlockFromThisActivity()){
			return;
		}
		RequestState requestState = new RequestState(Routes.routeSetup, RouteIds.openScreenLockRoute, new ArgsBundle());
		requestState.getOptions().put("routeBack", ((AndroidApplication)getApplication()).getCurrentRoute());
		((AndroidApplication)getApplication()).attachRequestState(requestState);
	}

	/**
	 * Of these gesture callbacks, only the long press has an effect.
	 */
	private GestureDetector.OnGestureListener listener = new GestureDetector.OnGestureListener() {

		@Override public boolean onDown(MotionEvent e) { return false; }
		@Override public void onShowPress(MotionEvent e) { }
		@Override public boolean onSingleTapUp(MotionEvent e) { return false; }
		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

		@Override
		public void onLongPress(MotionEvent e) {
			if(AndroidApplication.isEncrypted()){
				routeToOpenScreenLock();
				longPressHandled = true;
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Every branch returns false, so flings are never consumed; too much vertical movement
			// simply ends the check early.
			if (Math.abs(e1.getY() - e2.getY()) > MAX_SWIPE_DISTANCE) {
				return false;
			}
			else if(e2.getX()-e1.getX()>MIN_SWIPE_DISTANCE && Math.abs(velocityX)>MAX_SWIPE_VELOCITY) {
				// right swipe is detected but not acted upon
			}
			return false;
		}
	};

	/**
	 * Inflates the subclass menu, if any, and keeps it for the menu key. A new CustomMenu with 4
	 * portrait and 6 landscape columns is built each time the options menu is created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		int res = getMenuRes();
		if(res!=0) {
			inflater.inflate(res, menu);
		}
		updateMenu(menu);
		customMenu = new CustomMenu(this, this, getLayoutInflater());
		customMenu.setLandscapeColumns(6);
		customMenu.setColumns(4);
		return true;
	};

	public boolean isPaused(){
		return paused;
	}

	@Override
	public boolean isStopped(){
		return stopped;
	}

	/**
	 * Below API 17 the framework has no isDestroyed, so the flag set in onDestroy answers instead.
	 */
	@Override
	public boolean isDestroyed(){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			return destroyed;
		return super.isDestroyed();
	}

	protected void updateMenu(Menu menu){
		this.menu = menu;
	}

	@Override
	@SuppressLint("NewApi")
	public void update(){
		boolean canDraw = true;
		// For sdk's underneath JELLY_BEAN_MR1 we use a custom destroyed member
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			canDraw = !destroyed;
		else canDraw = !isDestroyed();
		if( Looper.getMainLooper().getThread()==Thread.currentThread() ){
			if (canDraw){
				synchronized(handler){
					// Cleared before redrawing, so a background call that arrives during
					// updateViewFromModel schedules a fresh pass.
					updateRequested = false;
				}
				updateViewFromModel();
			}
		}
		else{
			synchronized(handler){
				if(updateRequested){
					return;
				}
				updateRequested = true;
			}
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// The posted runnable skips the redraw once the activity is finishing or
					// destroyed.
					if(!ViewActivityBase.this.isFinishing() && !destroyed){
						update();
					}
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Must run before the findViewById calls below, which read the inflated layout.
		setContentView(getContentViewId());
		toolbar = (Toolbar)findViewById(AppResources.Ids.toolbar);
		ab_middle_item = (LinearLayout)findViewById(AppResources.Ids.ab_middle_item);

		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ab_middle_item.setBackground(AvatarDrawables.createFocusStateDrawable(this));
		}
		else{
			ab_middle_item.setBackgroundDrawable(AvatarDrawables.createFocusStateDrawable(this));
		}
		ab_icon = (ImageView)toolbar.findViewById(AppResources.Ids.ab_icon);
		ab_presence = (ImageView)toolbar.findViewById(AppResources.Ids.ab_presence);
		ab_title = (TextView)toolbar.findViewById(AppResources.Ids.ab_title);
		ab_subtitle = (TextView)toolbar.findViewById(AppResources.Ids.ab_subtitle);
		setSupportActionBar(toolbar);
		// The built-in title is hidden; ab_title and ab_subtitle, when the layout has them, are
		// single-line and ellipsized at the end.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		if(ab_title!=null){
			ab_title.setEllipsize(TextUtils.TruncateAt.END);
			ab_title.setSingleLine();
		}
		if(ab_subtitle!=null){
			ab_subtitle.setEllipsize(TextUtils.TruncateAt.END);
			ab_subtitle.setSingleLine();
		}

		// The view presenter is looked up by this activity's class name.
		AndroidPresenter presenter = getPresenter();
		final BaseViewPresenter p = getView();
		// no view presenter registered for this activity: restart from the configured activity
		if(p==null){
			this.finish();
			startActivity(new Intent(this, AppConfig.lastActivityClass));
			return;
		}
		// attachView runs the presenter's onViewAttached hook before the activity is registered
		// with the application presenter and made its host context.
		p.attachView(this);
		presenter.addActivity(this);
		presenter.setHostContext(this);
		gestureDetector = new GestureDetector(this, listener);
	}

	/**
	 * Resolves the presenter from the service container on every call; either resolution failure
	 * is rethrown as an Error.
	 */
	protected AndroidPresenter getPresenter(){
		AndroidPresenter presenter = null;
		try{
			presenter = (AndroidPresenter) ServiceContainer.resolve(ServiceRegistry.class);
		}
		catch(IllegalAccessException ex){
			ex.printStackTrace();
			throw new Error("IPresenter not regisered");
		}
		catch(InstantiationException ex){
			ex.printStackTrace();
			throw new Error("IPresenter not regisered");
		}
		return presenter;
	}

	protected BaseViewPresenter getView(){
		return getPresenter().getViewByName(getClass().getName());
	}

	protected com.google.analytics.tracking.android.EasyTracker getEasyTracker(){
		return com.google.analytics.tracking.android.EasyTracker.getInstance(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getPresenter().onActivityStarted(this);
		stopped = false;
		getEasyTracker().activityStart(this);
	}

	/**
	 * Each resume redraws from the model directly instead of going through update.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		paused = false;
		getPresenter().onActivityCreated(this);
		updateViewFromModel();
	}

	@Override
	public void onPause(){
		super.onPause();
		paused = true;
		getPresenter().onActivityPaused(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
		// The preventEncrypt setting is handed to the presenter before it is told the activity
		// stopped.
		getPresenter().setEncrypted2(preventEncrypt);
		getPresenter().onActivityStopped(this);
		getEasyTracker().activityStop(this);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		destroyed = true;
		getPresenter().onActivityDestroyed(this);
		// Dismisses and drops any owned dialog after the activity is marked destroyed.
		setDialog(null);
	}

	@Override
	public void onCommandUpdated(CommandBase cmd){
		// Rebuilding the options menu also creates a fresh CustomMenu in onCreateOptionsMenu.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onBackPressed(){
		// Back first closes an open custom menu and navigates only when none was showing.
		if( !closeCustomMenu() ){
			super.onBackPressed();
		}
	}

	protected boolean closeCustomMenu(){
		if( customMenu!=null && customMenu.isShowing() ){
			customMenu.hide();
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Request code 0 ends the whole process whatever the result code; other codes get the
		// default handling.
		switch(requestCode) {
			case 0: {
				System.exit(0);
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	/**
	 * While the app is encrypted on a screen that allows unlocking, the new dialog is dismissed
	 * and treated as null. Otherwise, the previous dialog is dismissed and the new one is shown if
	 * not already visible; null just clears it.
	 */
	public void setDialog(Dialog d){
		if (AndroidApplication.isEncrypted() && canUnlockFromThisActivity()) {
			if (d != null) {
				if (d.isShowing()) {
					d.dismiss();
				}
			}
			d = null;
		}
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		dialog = d;
		if (dialog != null) {
			if (!dialog.isShowing()) {
				dialog.show();
			}
		}
	}

	protected Dialog getDialog(){
		return dialog;
	}

	protected Analytics getTracker(){
		// Resolved lazily and cached; if resolution fails, it stays null and the next call tries
		// again.
		if(tracker==null){
			try{
				tracker = (Analytics)ServiceContainer.resolve(Analytics.class);
			}
			catch(IllegalAccessException ex){
				ex.printStackTrace();
			}
			catch(InstantiationException ex){
				ex.printStackTrace();
			}
		}
		return tracker;
	}
	private Analytics tracker;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// The menu key opens the custom menu once an options menu exists and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_MENU && menu!=null) {
			showMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onUserInteraction(){
		// Any user interaction restarts the application's last-touch timer.
		resetTimer();
		super.onUserInteraction();
	}

	public void encrypt(){
		setDialog(null);
	}

	public void decrypt(){}

	private void showMenu(){
		if (customMenu!=null){
			// populate returns early while the popup is showing, and show then dismisses it, so a
			// second menu key press closes the menu.
			customMenu.populate(menu);
			customMenu.show(findViewById(android.R.id.content));
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event reaches the gesture detector first; if it handled a long press, this event
		// is consumed and the flag reset so later events pass through.
		gestureDetector.onTouchEvent(ev);
		if(longPressHandled){
			longPressHandled = false;
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Resets the application's last-touch timer.
	 */
	public void resetTimer(){ ((AndroidApplication)getApplication()).resetLastTouch(); }

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Hack to have a marquee toolbar title
	 */
	protected void activateToolbarTitleMarquee() {
		try {
			// Reads the toolbar's private title view by field name; if the field is absent or not
			// accessible, nothing changes.
			Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
			f.setAccessible(true);
			TextView titleTextView = (TextView) f.get(toolbar);

			titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			titleTextView.setFocusable(true);
			titleTextView.setFocusableInTouchMode(true);
			titleTextView.requestFocus();
			titleTextView.setSingleLine(true);
			// Marquee scrolling runs only while the view is selected; a repeat limit of -1 loops
			// indefinitely.
			titleTextView.setSelected(true);
			titleTextView.setMarqueeRepeatLimit(-1);
		}
		catch (NoSuchFieldException ex) {}
		catch (IllegalAccessException ex) {}
	}

	@Override
	public Object saveState(){
		// No state is kept, and resumeState ignores its argument.
		return null;
	}

	@Override
	public void resumeState(Object state){
	}

	/**
	 * Callback invoked when a menu item was selected from the
	 * custom menu.
	 *
	 * @param item the menu item that triggered the event.
	 */
	@Override
	public void MenuItemSelectedEvent(MenuItem item) {
		// empty
	}

    /** Enables the button as the command allows and runs the command when it is tapped. */
    protected void bind(int buttonId, final ExecutableCommand command) {
        View button = findViewById(buttonId);
        // A null command leaves the button disabled.
        button.setEnabled(command != null && command.canExecute());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canExecute is checked again on tap, since the enabled state is set only once,
                // here.
                if (command != null && command.canExecute()) {
                    command.execute();
                }
            }
        });
    }
}
