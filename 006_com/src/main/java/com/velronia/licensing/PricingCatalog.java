/*
 * Groups a set of pricing tiers under a title and subtitle, with two independent boolean flags.
 * Tiers go in one at a time through addPlan and come back through getSortedPlans, and both methods
 * are visible only inside the package.
 */
package com.velronia.licensing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PricingCatalog {
	private boolean enabled;
	private String title;
	private boolean active;
	private String subtitle;
	
	/**
	 * List of pricing tiers, each with its own count, code and price
	 */
	private List<PricingTier> plans = new ArrayList<PricingTier>();
	
	public PricingCatalog() {
		super();
	}
	
	public void setActive( boolean active ) {
		this.active = active;
	}
	public void setTitle( String title ) {
		this.title = title;
	}
	public void setSubtitle( String subtitle ) {
		this.subtitle = subtitle;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled( boolean enabled ) {
		this.enabled = enabled;
	}
	void addPlan( PricingTier planRecord ) {
		this.plans.add( planRecord );
	}

	public String getTitle() {
		return title;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Returns the pricing tiers sorted by descending priority
	 */
	List<PricingTier> getSortedPlans() {
		if ( plans != null ) {
			// Sorts the catalog's own list in place with PricingTier.compareTo, so the caller gets
			// that list rather than a copy. Collections.sort is stable, so tiers with equal
			// priority keep the order they were added.
			Collections.sort( plans );
		}
		return plans;
	}
	public String getSubtitle() {
		return subtitle;
	}
}
