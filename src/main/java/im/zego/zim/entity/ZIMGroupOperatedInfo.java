/*
 * Wraps the ZIMGroupMemberInfo of the user behind a group operation.
 */
package im.zego.zim.entity;

public class ZIMGroupOperatedInfo {
    public ZIMGroupMemberInfo operatedUserInfo;
}
