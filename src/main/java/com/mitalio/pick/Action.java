/*
 * Intent action strings for single and multiple pick requests.
 */
package com.mitalio.pick;

public class Action {

    public static final String ACTION_MULTIPLE_PICK = "com.alrelio.weMission.ACTION_MULTIPLE_PICK";

    public static final String ACTION_PICK = "com.alrelio.weMission.ACTION_PICK";

}
