/*
 * Holds one position's symbol, note, unit price, quantity, discount percentage and position
 * number, and derives the gross, discount and net amounts from them on every call rather than
 * storing them. The text getters pass those amounts through FileUtil.formatNumber, so they always
 * reflect the current field values.
 */
package com.velronia.commons.holdings;

import com.velronia.commons.util.FileUtil;

public class Holding {
    protected String symbol;
    protected String note;
    protected float unitPrice;
    protected int quantity;
    protected float discountPercent;
    protected int position;

    public void setNote(String note) {
        this.note = note;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getDiscountText() {
        return FileUtil.formatNumber(getDiscount());
    }
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
    public int getPosition() {
        return position;
    }
    public String getSymbol() {
        return symbol;
    }
    public void setUnitPrice(float unitPrice) {
        this.unitPrice = unitPrice;
    }
    public float getDiscountPercent() {
        return discountPercent;
    }
    /**
     * Discount is the gross value times discountPercent divided by 100; for example, price 10,
     * quantity 3 and 5 percent give 30 * 0.05 = 1.5.
     */
    public float getDiscount() {
        if (discountPercent == 0)
            return 0; 
        return getTotalValue() * (discountPercent / 100);
    }

    public float getTotalValue() {
        return unitPrice * quantity;
    }

    public void setDiscountPercent(float discountPercent) {
        this.discountPercent = discountPercent;
    }
    public String getNote() {
        return note;
    }
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
    
    public String getNetValueText() {
        return FileUtil.formatNumber(getNetValue());
    }
    public int getQuantity() {
        return quantity;
    }
    
    /**
     * Net is gross minus discount, so the example above yields 28.5; with a zero percentage both
     * branches give unitPrice times quantity.
     */
    public float getNetValue() {
        if (discountPercent == 0)
            return unitPrice * quantity;
        return getTotalValue() - getDiscount();
    }

    public float getUnitPrice() {
        return unitPrice;
    }
    
    public String getTotalValueText() {
        return FileUtil.formatNumber(getTotalValue());
    }

}
