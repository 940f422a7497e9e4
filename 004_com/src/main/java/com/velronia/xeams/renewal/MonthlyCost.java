package com.velronia.xeams.renewal;

import com.velronia.commons.util.TGlob;

import unnamed.StringDecoder;

public class MonthlyCost {
	float annualCostBase;
	float annualCostTotal;

	/**
	 * Returns the monthly share of the base cost as text
	 */
	public String formatBaseMonthly() {
		return StringDecoder.decode("") + TGlob.formatCurrencyWithoutSymbol(annualCostBase/12f) + StringDecoder.decode("");
	}

	/**
	 * Returns the monthly share of the total cost as text
	 */
	public String formatTotalMonthly() {
		return StringDecoder.decode("") + TGlob.formatCurrencyWithoutSymbol(annualCostTotal/12f) + StringDecoder.decode("");
	}
}
