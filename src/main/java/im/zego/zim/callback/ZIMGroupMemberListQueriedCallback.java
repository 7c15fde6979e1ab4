/*
 * One-method callback receiving a group ID, a member list, an int nextFlag and a ZIMError; the
 * room member query passes nextFlag as a String instead.
 */
package im.zego.zim.callback;

import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMGroupMemberInfo;

import java.util.ArrayList;

public interface ZIMGroupMemberListQueriedCallback {
    void onGroupMemberListQueried(String groupID, ArrayList<ZIMGroupMemberInfo> userList, int nextFlag, ZIMError errorInfo);
}
