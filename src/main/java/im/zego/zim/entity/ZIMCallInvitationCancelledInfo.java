/*
 * Plain data holder for a cancellation: the inviter and an extended data string.
 */
package im.zego.zim.entity;

public class ZIMCallInvitationCancelledInfo {
    public String inviter;
    public String extendedData;
}
