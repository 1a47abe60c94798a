/*
 * Base for presenters that drive one ViewContract. attachView stores the view and runs the
 * subclass hook onViewAttached only when the view is non-null, and update forwards to the view
 * only while one is attached. The ObservableState members do nothing, and getState always returns
 * 0.
 */
package com.tellevel.astrachat.views;

import unnamed.ObservableState;
import unnamed.Observer;

public abstract class BaseViewPresenter implements ObservableState {

	protected ViewContract view;

	public abstract Class<? extends ViewContract> getViewClass();

	@Override
	public Object getState() { return 0; }

	@Override
	public void setValue(Object p) {}
	@Override
	public void clear() {}
	@Override
	public void addObserver(Observer obs) {}

	public void attachView(ViewContract view){
		this.view = view;
		if(view==null){ return; }
		onViewAttached();
	}

	protected abstract void onViewAttached();

	@Override
	public void refresh(){}

	@Override
	public void update(){
		if(view!=null) { view.update(); }
	}
}
