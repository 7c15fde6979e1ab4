/*
 * Pairs a user ID with a ZIMCallUserState; both fields are public and mutable.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMCallUserState;

public class ZIMCallUserInfo {
    public String userID;
    public ZIMCallUserState state;
}
