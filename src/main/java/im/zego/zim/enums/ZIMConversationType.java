/*
 * Maps conversation types to int codes and back; the lookup scans values() in order and returns
 * null on no match, so 2 gives GROUP and 3 gives null.
 */
package im.zego.zim.enums;

public enum ZIMConversationType {
    PEER(0), ROOM(1), GROUP(2);

    private int value;

    ZIMConversationType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMConversationType getZIMConversationType(int value) {
        for (ZIMConversationType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
