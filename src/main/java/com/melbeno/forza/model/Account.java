/*
 * Holds one saved login made of a server and user name, plus an int flag for whether it was the
 * last one selected and an int index, all readable and replaceable through plain getters and
 * setters.
 */
package com.melbeno.forza.model;

public class Account {
    /**
     * SELECTED_TRUE is 1 and SELECTED_FALSE has no initializer, so it is 0; neither is final.
     */
    public static int SELECTED_TRUE = 1, SELECTED_FALSE;

    private String      server, username;
    private int         selectedLast, index;

    public Account(String server, String username, int selectedLast, int index)
    {   this.server         = server;
        this.username       = username;
        this.selectedLast   = selectedLast;
        this.index          = index;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getSelectedLast() {
        return selectedLast;
    }

    public void setSelectedLast(int selectedLast) {
        this.selectedLast = selectedLast;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
