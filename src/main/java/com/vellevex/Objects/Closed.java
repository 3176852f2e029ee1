package com.vellevex.Objects;

/**
 * Plain holder for one closed order. status reads "Cancelada" for a cancelled order, which is how
 * OrderClose and OrderCanceled split the list; type is "market" for market orders.
 */
public class Closed extends Order {
    private String status;
    private String type;

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
