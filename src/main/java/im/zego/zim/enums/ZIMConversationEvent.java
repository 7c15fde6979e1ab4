/*
 * Maps conversation events to int codes and back; the lookup scans values() in order and returns
 * null on no match, so 1 gives UPDATED and 2 gives null.
 */
package im.zego.zim.enums;

public enum ZIMConversationEvent {
    ADDED(0), UPDATED(1);

    private int value;

    ZIMConversationEvent(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMConversationEvent getZIMConversationEvent(int value) {
        for (ZIMConversationEvent item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
