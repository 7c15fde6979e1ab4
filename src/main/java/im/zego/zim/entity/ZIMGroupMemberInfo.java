/*
 * Group member: the ZIMUserInfo fields plus a nickname and an int role.
 */
package im.zego.zim.entity;

public class ZIMGroupMemberInfo extends ZIMUserInfo {
    public String memberNickname;
    public int memberRole;
}
