/*
 * Holds one transfer row as three strings (date, status, amount) that are already formatted for
 * display; TransferenciasActivity builds these from cloud results and hands lists of them to the
 * list adapter.
 */
package com.quaderio.ui;

public class TransferItem {

    private String date;
    private String status;
    private String amount;

    public TransferItem() {
    }

    public TransferItem(String date, String status, String amount) {
        this.date = date;
        this.status = status;
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
