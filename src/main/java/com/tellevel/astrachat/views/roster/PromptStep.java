/*
 * Base link of a chain of prompt steps: it holds the checkpoint store, the resources and the next
 * step. Its createPrompt returns null, so subclasses supply the prompt and delegate to next.
 */
package com.tellevel.astrachat.views.roster;

import android.content.res.Resources;

import unnamed.SyncCheckpoint;

public class PromptStep {
	protected SyncCheckpoint store;
	protected Resources resources;
	protected PromptStep next;	
	
	public void setStore(SyncCheckpoint store) {
		this.store = store;
	}
	
	/**
	 * All timestamp checks in subclasses go through this clock.
	 */
	protected long now() {
		return System.currentTimeMillis();
	}	
	
	public void setResources(Resources resources) {
		this.resources = resources;
	}
	
	public presenter.ChatOptions createPrompt() {
		return null;
	}
}
