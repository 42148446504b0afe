/*
 * Data attached to a map marker so that a tap can be traced back to a service call's index in a
 * list and its schedule and call ids, plus per-marker expansion state and a stored original
 * position.
 */
package com.melbeno.forza.util;

import com.google.android.gms.maps.model.LatLng;
import com.melbeno.forza.model.ServiceCall;

/**
 * Object used to tag the map markers
 */
public class MarkerTag {

    public final static int MARKER_TAG_MULTIPLE = -1;

    public int indexWithinList;
    public int scheduleId;
    public String callId;

    private boolean expanded = false;
    private LatLng originalLatLng;

    /**
     * For markers not tied to one call; the ids get -1 and "-1" as placeholders.
     */
    public MarkerTag(int _index) {
        indexWithinList = _index;
        scheduleId = -1;
        callId = "-1";
    }

    public MarkerTag(ServiceCall _call, int _index) {
        indexWithinList = _index;
        scheduleId = _call.scheduleID;
        callId = _call.callID;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean _expanded) {
        this.expanded = _expanded;
    }

    public LatLng getOriginalLatLng() {
        return originalLatLng;
    }

    public void setOriginalLatLng(LatLng _originalLatLng) {
        this.originalLatLng = _originalLatLng;
    }
}
