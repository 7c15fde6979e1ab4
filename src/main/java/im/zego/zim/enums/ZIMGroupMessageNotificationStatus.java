/*
 * Maps group message notification statuses to int codes and back; the lookup scans values() in
 * order and returns null on no match, so 0 gives NOTIFY and 2 gives null.
 */
package im.zego.zim.enums;

public enum ZIMGroupMessageNotificationStatus {
    NOTIFY(0), DO_NOT_DISTURB(1);

    private int value;

    ZIMGroupMessageNotificationStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMGroupMessageNotificationStatus getZIMGroupMessageNotificationStatus(int value) {
        for (ZIMGroupMessageNotificationStatus item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
