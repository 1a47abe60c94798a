/*
 * Route binding whose view class is AstraChatRosterViewActivity.
 */
package com.tellevel.astrachat.views.roster;

import com.tellevel.astrachat.views.ViewContract;

public class RosterRoute extends RosterBinder {	

	@Override
	public Class<? extends ViewContract> getViewClass() {
		
		return AstraChatRosterViewActivity.class;
	}		

}
