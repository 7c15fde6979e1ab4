/*
 * Maps connection states to int codes and back; the lookup scans values() in order and returns
 * null on no match, so 1 gives CONNECTED and 2 gives null.
 */
package im.zego.zim.enums;

public enum ZIMConnectionState {
    DISCONNECTED(0), CONNECTED(1);

    private int value;

    ZIMConnectionState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMConnectionState getZIMConnectionState(int value) {
        for (ZIMConnectionState item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
