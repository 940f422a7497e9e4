/*
 * Holds one price entry, where the full price is unitCost times multiplier and discount is a
 * percentage taken off it. Example: unitCost 10, multiplier 3 and discount 20 give 30 without
 * discount, savings of 6 and 24 with discount. The string getters format these values through
 * TGlob as currency without a symbol.
 */
package com.velronia.commons.pricing;

import com.velronia.commons.util.TGlob;

public class PriceItem {
  protected float unitCost;
  protected int multiplier;
  protected String hint;
  protected String packageName;
  protected float discount;
  protected int id;

  public void setUnitCost(float unitCost) {
    this.unitCost = unitCost;
  }
  public String getHint() {
    return hint;
  }
  public void setMultiplier(int multiplier) {
    this.multiplier = multiplier;
  }

  public int getMultiplier() {
    return multiplier;
  }

  public float getPriceWithoutDiscount() {
    return unitCost * multiplier;
  }

  public int getId() {
    return id;
  }

  public void setDiscount(float discount) {
    this.discount = discount;
  }

  public String getPriceWithDiscountAsString() {
    return TGlob.formatCurrencyWithoutSymbol(getPriceWithDiscount());
  }

  public void setId(int id) {
    this.id = id;
  }

  /**
   * The discount is read as a percentage of the undiscounted price: 30 at 20 gives 30 × 0.2 = 6.
   */
  public float getSavings() {
    if (discount == 0)
      return 0;
    else
      return getPriceWithoutDiscount() * (discount / 100);
  }

  public float getUnitCost() {
    return unitCost;
  }

  public String getPriceWithoutDiscountAsString() {
    return TGlob.formatCurrencyWithoutSymbol(getPriceWithoutDiscount());
  }

  public void setHint(String hint) {
    this.hint = hint;
  }

  /**
   * A zero discount returns the plain product, the same as getPriceWithoutDiscount; otherwise the
   * savings are subtracted.
   */
  public float getPriceWithDiscount() {
    if (discount == 0)
      return unitCost * multiplier;
    else
      return getPriceWithoutDiscount() - getSavings();
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getSavingsAsString() {
    return TGlob.formatCurrencyWithoutSymbol(getSavings());
  }

  public float getDiscount() {
    return discount;
  }
}
