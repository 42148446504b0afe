package com.melbeno.forza.model;

/**
 * One expense line of a call close, written by CompleteSummary into the ExpenseEntries of the
 * close post. The close screens never add expenses, so that list is always empty.
 */
public class Expense {

    private String type;
    private double price;

    public String getType() {
        return type;
    }

    public double getPrice() {
        return price;
    }
}
