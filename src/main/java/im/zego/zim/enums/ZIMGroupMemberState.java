/*
 * Maps group member states to int codes and back; the lookup scans values() in order and returns
 * null on no match, so 0 gives QUIT and 2 gives null.
 */
package im.zego.zim.enums;

public enum ZIMGroupMemberState {
    QUIT(0), ENTER(1);

    private int value;

    ZIMGroupMemberState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMGroupMemberState getZIMGroupMemberState(int value) {
        for (ZIMGroupMemberState item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
