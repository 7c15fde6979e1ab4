/*
 * Maps message sent statuses to int codes and back; the lookup scans values() in order and returns
 * null on no match, so 2 gives FAILED and 3 gives null.
 */
package im.zego.zim.enums;

public enum ZIMMessageSentStatus {
    SENDING(0), SUCCESS(1), FAILED(2);

    private int value;

    ZIMMessageSentStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMMessageSentStatus getZIMMessageSentStatus(int value) {
        for (ZIMMessageSentStatus item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
