/*
 * Contract for one step of a multi-step wizard. Hooks run when a step is entered or left, with a
 * flag for backward moves, and return a boolean. Further methods give the back and next button
 * titles and their enabled state, and shared constants hold the default button labels.
 */
package com.velronia.xeams.contract;

public interface WizardStep {
	
	public final static String FINISH_LABEL = "Finish";
	public final static String NEXT_LABEL = "Next";
	public final static String CANCEL_LABEL = "Cancel";
	public final static String BACK_LABEL = "Back";

	public abstract boolean leaving(boolean isBack);
	public abstract boolean entering(boolean isBack);
	public abstract String backTitle();
	public abstract String nextTitle();
	public abstract boolean enableBack();
	public abstract boolean enableNext();
}
