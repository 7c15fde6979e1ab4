/*
 * Data holder with an int timeout and a list of error invitees as ZIMCallUserInfo.
 */
package im.zego.zim.entity;

import java.util.ArrayList;

public class ZIMCallInvitationSentInfo {
    public int timeout;
    public ArrayList<ZIMCallUserInfo> errorInvitees;
}
