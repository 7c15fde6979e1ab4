/*
 * Maps group states to int codes and back; the lookup scans values() and returns null on no match,
 * so 1 gives ENTER and 2 gives null.
 */
package im.zego.zim.enums;

public enum ZIMGroupState {
    QUIT(0), ENTER(1);

    private int value;

    ZIMGroupState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMGroupState getZIMGroupState(int value) {
        for (ZIMGroupState item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
