/*
 * Maps a call status code to the drawable that represents it on screen through one static lookup;
 * several codes share an icon, and any unlisted code falls back to the open-call icon.
 */
package com.melbeno.forza.util;

import com.melbeno.forza.R;

public class ImageHelper {

    /**
     * Codes 5 and 26 share one icon, as do 104, 108 and 114, and also 105 and 109; a new status
     * needs its own case here, or it shows the default icon.
     */
    public static int getStatusIcon(int _status) {
        switch (_status) {
            case -1:
                return R.drawable.close_call_upload_failed;

            case 20:
                return R.drawable.pending_status_icon;

            case 5:
            case 26:
                return R.drawable.close_call;

            case 3:
                return R.drawable.dispatched_call;
            case 100:
                return R.drawable.dispatched_call_uploading;
            case 101:
                return R.drawable.dispatched_call_upload_failed;

            case 4:
                return R.drawable.arrived_call;
            case 102:
                return R.drawable.arrived_call_uploading;
            case 103:
                return R.drawable.arrived_call_upload_failed;

            case 104:
            case 108:
            case 114:
                return R.drawable.open_call_open;

            case 105:
            case 109:
                return R.drawable.open_call_upload_failed;

            case 106:
                return R.drawable.close_call_uploading;

            case 7:
                return R.drawable.parts_hold_red;

            case 8:
                return R.drawable.parts_release_purple;

            case 110:
                return R.drawable.forwarded_call_uploading;

            case 111:
                return R.drawable.forwarded_call_upload_failed;

            case 112:
                return R.drawable.canceling;

            case 113:
                return R.drawable.cancel_failed;

            // Same icon as 104, 108 and 114, so an unknown code looks like those.
            default:
                return R.drawable.open_call_open;
        }
    }


}
