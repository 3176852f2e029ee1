package com.vellevex.Objects;

/**
 * Plain holder for one open order of the current market, as the home screen reads it. Amount and
 * limit price are kept as the Strings the exchange sent (smallest units).
 */
public class Order {
    private String _id;
    private boolean sell;
    private String limitPrice;
    private String amount;

    public String get_id() { return _id; }
    public void set_id(String _id) { this._id = _id; }

    public boolean isSell() { return sell; }
    public void setSell(boolean sell) { this.sell = sell; }

    public String getLimitPrice() { return limitPrice; }
    public void setLimitPrice(String limitPrice) { this.limitPrice = limitPrice; }

    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
}
