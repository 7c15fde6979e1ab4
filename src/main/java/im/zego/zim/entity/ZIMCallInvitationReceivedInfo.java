/*
 * Plain data holder for a received invitation: inviter, int timeout and extended data.
 */
package im.zego.zim.entity;

public class ZIMCallInvitationReceivedInfo {
    public String inviter;
    public int timeout;
    public String extendedData;
}
