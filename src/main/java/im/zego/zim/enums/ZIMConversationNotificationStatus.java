/*
 * Maps conversation notification statuses to int codes and back; the lookup scans values() in
 * order and returns null on no match, so 1 gives DO_NOT_DISTURB and 2 gives null.
 */
package im.zego.zim.enums;

public enum ZIMConversationNotificationStatus {
    NOTIFY(0), DO_NOT_DISTURB(1);

    private int value;

    ZIMConversationNotificationStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMConversationNotificationStatus getZIMConversationNotificationStatus(int value) {
        for (ZIMConversationNotificationStatus item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
