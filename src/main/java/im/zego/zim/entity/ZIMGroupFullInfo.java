/*
 * Full group record of base info, notice, notification status and attribute map; unlike ZIMGroup,
 * baseInfo starts null here and must be assigned before use.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMGroupMessageNotificationStatus;

import java.util.HashMap;

public class ZIMGroupFullInfo {
    public ZIMGroupInfo baseInfo;
    public String groupNotice;
    public ZIMGroupMessageNotificationStatus notificationStatus;
    public HashMap<String, String> groupAttributes;
}
