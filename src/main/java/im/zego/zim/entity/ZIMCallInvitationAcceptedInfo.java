/*
 * Plain data holder for an acceptance: the invitee and an extended data string.
 */
package im.zego.zim.entity;

public class ZIMCallInvitationAcceptedInfo {
    public String invitee;
    public String extendedData;
}
