/*
 * Bottom-anchored popup menu that lays out options menu items, leaving out those in the action_bar
 * group, as a grid of icon-and-caption cells. populate rebuilds the grid from a Menu, choosing the
 * column count by orientation, and show toggles the popup. Clicking a cell reports its MenuItem to
 * the listener and then hides the popup. The activity and listener are held weakly, and populate
 * and show do nothing once the activity has been collected.
 */
package com.tellevel.astrachat.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import com.melreno.astrachat.AppResources;

public class CustomMenu {

	public interface MenuItemListener{
		void MenuItemSelectedEvent(MenuItem item);
	}

	/**
	 * Held weakly so the popup does not keep the listener or activity alive; each use reads the
	 * reference and stops if it has been cleared.
	 */
	private WeakReference<MenuItemListener> listenerRef = null;
	private WeakReference<Activity> activityRef = null;
	private LayoutInflater inflater = null;
	private PopupWindow popup = null;
	private TableLayout table;
	private boolean landscape;
	private boolean closeAfterSelect = true;
	private int rowCount = 0;
	private int columns = 3;
	/**
	 * Column counts default to 3 in portrait and 6 in landscape until the setters change them.
	 */
	private int landscapeColumns = 6;

	public CustomMenu(Activity activity, MenuItemListener listener, LayoutInflater inflater){
		activityRef = new WeakReference<>(activity);
		listenerRef = new WeakReference<>(listener);
		this.inflater = inflater;
		Display display = ((WindowManager) activity.getApplicationContext().getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
		View view = inflater.inflate(AppResources.Layouts.custom_menu, null);

		popup = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);
		// A background drawable is set so the popup can be dismissed by touches outside it.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setAnimationStyle(android.R.style.Animation_InputMethod);
		popup.setWidth(display.getWidth());
		popup.setTouchable(true);
		popup.setFocusable(false);
		popup.setOutsideTouchable(true);
		table = (TableLayout)view.findViewById(AppResources.Ids.custom_menu_table);
	}

	public boolean isShowing(){
		return popup.isShowing();
	}

	public void setColumns(int value){
		columns = value;
	}

	public void setLandscapeColumns(int value){
		landscapeColumns = value;
	}

	/**
	 * Toggles the popup: a call while it is showing dismisses it. Before showing, the soft
	 * keyboard of the focused view is hidden so it does not cover the popup at the bottom.
	 */
	public synchronized void show(View parent){
		final Activity activity = activityRef.get();
		if(activity==null){ return; }
		if(!isShowing()){
			if (activity.getCurrentFocus() != null) {
				InputMethodManager in = (InputMethodManager)activity.getApplicationContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}
			popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}
		else{
			popup.dismiss();
		}
	}

	public synchronized void hide(){
		if(popup.isShowing()){
			popup.dismiss();
		}
	}

	public void populate(Menu menu){

		final Activity activity = activityRef.get();
		if(activity==null){ return; }

		Context context = activity.getApplicationContext();

		Display display = ((WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
		// A display wider than it is tall is treated as landscape.
		if(display.getWidth() > display.getHeight() ){
			landscape = true;
		}

		int menuSize = menu.size();
		int totalVisibleItems = menuSize;

		// Don't count items that are part of the action bar.
		for( int i = 0 ; i < menu.size() ; i++ ){
			if(menu.getItem(i).getGroupId() == AppResources.Ids.action_bar){
				totalVisibleItems--;
			}
		}

		// Nothing is rebuilt for an empty menu, while the popup is showing, or when every item
		// belongs to the action bar group.
		if (menuSize < 1) {
			return;
		}
		if(isShowing()){
			return;
		}
		if(totalVisibleItems < 1){
			return;
		}
		int thresholdColumns = columns;
		if(landscape){
			thresholdColumns = landscapeColumns;
		}
		// Rows are the ceiling of visible items over columns: 10 items at 4 columns gives 10 / 4 =
		// 2 with remainder 2, so 3 rows; 3 items at 4 columns gives 1 row.
		if( totalVisibleItems < thresholdColumns ){
			rowCount = 1;
		}
		else{
			rowCount = totalVisibleItems / thresholdColumns;
			if(totalVisibleItems % thresholdColumns != 0){
				rowCount++;
			}
		}

		// Clears earlier rows so each call rebuilds the grid instead of appending to it.
		table.removeAllViews();
		int i = 0;
		for (int r = 0; r < rowCount; r++) {
			TableRow row = new TableRow(context);
			row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			// i walks every menu item across all rows while c counts only the cells placed;
			// skipped action-bar items advance i but not c, so each row still gets up to
			// thresholdColumns cells.
			for (int c = 0; c < thresholdColumns && i < menuSize; i++) {
				final MenuItem item = menu.getItem(i);
				if(item.getGroupId() == AppResources.Ids.action_bar) {
					continue;
				}

				View view = inflater.inflate(AppResources.Layouts.custom_menu_item, null);
				TextView caption = (TextView) view.findViewById(AppResources.Ids.custom_menu_item_caption);
				caption.setText(item.getTitle().toString());

				AppCompatImageView icon = (AppCompatImageView) view.findViewById(AppResources.Ids.custom_menu_item_icon);
				Drawable drawable = item.getIcon();
				icon.setImageDrawable(drawable);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is looked up at click time; if it has been collected, the
						// click does nothing and the popup stays open.
						final MenuItemListener listener = listenerRef.get();
						if (listener == null) {
							return;
						}
						listener.MenuItemSelectedEvent(item);
						if (closeAfterSelect) {
							hide();
						}
					}
				});

				row.addView(view);
				c++;
			}
			table.addView(row);
		}
	}
}
