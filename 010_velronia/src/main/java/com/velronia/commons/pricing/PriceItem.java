package com.velronia.commons.pricing;

import com.velronia.commons.util.ByteCodec;

/**
 * Maintains price for a specific item
 * 
 * 
 */
public class PriceItem {

    protected float unitCost;

    protected float discount;

    protected int id;

    protected int multiplier;

    protected String hint;

    protected String packageName;

    public String getHint() {
        return hint;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public String getPackageName() {
        return packageName;
    }

    public float getPriceWithDiscount() {
        if (discount == 0) {
            return unitCost * multiplier;
        } else {
            return getPriceWithoutDiscount()
                    - getSavings();
        }
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    public String getPriceWithoutDiscountAsString() {
        return ByteCodec.formatAmount(getPriceWithoutDiscount());
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getPriceWithoutDiscount() {
        return unitCost * multiplier;
    }

    public String getPriceWithDiscountAsString() {
        return ByteCodec.formatAmount( getPriceWithDiscount() );
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Returns the amount saved if purchased with discount, instead of buying it
     * without discount
     */
    public float getSavings() {
        if (discount == 0) {
            return 0;
        } else {
            return getPriceWithoutDiscount() * (discount / 100);
        }
    }

    /**
     * Sets the cost of one unit
     * 
     * @param unitCost
     */
    public void setUnitCost(float unitCost) {
        this.unitCost = unitCost;
    }

    /**
     * Returns the single unit cost. This is the base cost
     * of a unit.
     */
    public float getUnitCost() {
        return this.unitCost;
    }

    /**
     * Returns the amount saved, number formatted
     */
    public String getSavingsAsString() {
        return ByteCodec.formatAmount(getSavings());
    }

    /**
     * Returns the id assigned to this package.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the count
     */
    public int getMultiplier() {
        return multiplier;

    }

    /**
     * Returns the discount associated with this package
     */
    public float getDiscount() {
        return discount;
    }
}
