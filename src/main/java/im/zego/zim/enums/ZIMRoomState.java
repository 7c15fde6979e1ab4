/*
 * Maps room connection states to the integer codes 0 and 1 and back, with the lookup returning
 * null for any unmatched code.
 */
package im.zego.zim.enums;

public enum ZIMRoomState {
    DISCONNECTED(0), CONNECTED(1);

    private int value;

    ZIMRoomState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMRoomState getZIMRoomState(int value) {
        for (ZIMRoomState item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
