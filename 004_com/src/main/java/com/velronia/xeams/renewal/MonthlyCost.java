package com.velronia.xeams.renewal;

import com.velronia.commons.util.CommonUtils;

import unnamed.StringDecoder;

public class MonthlyCost {
	float annualCostBase;
	float annualCostTotal;

	/**
	 * Returns the monthly share of the base cost as text
	 */
	public String formatBaseMonthly() {
		return StringDecoder.decode("") + CommonUtils.formatCurrencyWithoutSymbol(annualCostBase/12f) + StringDecoder.decode("");
	}

	/**
	 * Returns the monthly share of the total cost as text
	 */
	public String formatTotalMonthly() {
		return StringDecoder.decode("") + CommonUtils.formatCurrencyWithoutSymbol(annualCostTotal/12f) + StringDecoder.decode("");
	}
}
