/*
 * Pairs a user ID with an int reason code for a failure on that user.
 */
package im.zego.zim.entity;

public class ZIMErrorUserInfo {
    public String userID;
    public int reason;
}
