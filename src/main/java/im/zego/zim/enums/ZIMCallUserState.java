/*
 * Maps ZIMCallUserState to an int code and back; the lookup scans values() in order and returns
 * null for an unknown code, so 0 gives OFFLINE and 1 gives null.
 */
package im.zego.zim.enums;

public enum ZIMCallUserState {
    OFFLINE(0);

    private int value;

    ZIMCallUserState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMCallUserState getZIMCallUserState(int value) {
        for (ZIMCallUserState item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
