/*
 * Chooses which action codes a call's menu offers from its status code and whether there is an
 * active call; the list keeps the order in which codes were added.
 */
package com.melbeno.forza.util;

import java.util.ArrayList;

/**
 * Helper class to assist with menus.
 */
public class MenuHelper {



    /**
     * Returns a list of possible call actions based on current status.
     * @param _status
     * @return
     */
    public static ArrayList<Integer> getCallActions(int _status, boolean _hasActiveCall) {
        ArrayList<Integer> callActions = new ArrayList<>();

        switch (_status) {
            case 3:
            case 100:
            case 101:
                callActions.add(4);
                callActions.add(-3);
                callActions.add(200);
                break;

            case -1:
            case 4:
            case 102:
            case 103:
                callActions.add(-3);
                callActions.add(5);
                break;

            case 8:
                callActions.add(8);
                callActions.add(3);
                break;

            default:
                callActions.add(3);
                break;
        }

        // With an active call, 201 and 202 are always appended; without one, only statuses -3,
        // 104, 105, 108, 111 and 113 get them, plus 3 if absent. Example: status 3 with an active
        // call gives [4, -3, 200, 201, 202], and 104 without one gives [3, 201, 202].
        if (!_hasActiveCall) {
            if (_status == -3 || _status == 108 ||
                    _status == 111 ||
                    _status == 113 ||
                    _status == 104 || _status == 105) {
                if (!callActions.contains(3)) {
                    callActions.add(3);
                }
                callActions.add(201);
                callActions.add(202);
            }
        }
        else {
            callActions.add(201);
            callActions.add(202);
        }

        return callActions;
    }

}
