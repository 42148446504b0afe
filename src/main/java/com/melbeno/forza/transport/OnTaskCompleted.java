/*
 * Receives the boolean returned by a finished request's response processing.
 */
package com.melbeno.forza.transport;

public interface OnTaskCompleted {
    void onTaskCompleted(boolean status);
}
