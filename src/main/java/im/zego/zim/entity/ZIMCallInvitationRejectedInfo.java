/*
 * Plain data holder for a rejection: the invitee and an extended data string.
 */
package im.zego.zim.entity;

public class ZIMCallInvitationRejectedInfo {
    public String invitee;
    public String extendedData;
}
