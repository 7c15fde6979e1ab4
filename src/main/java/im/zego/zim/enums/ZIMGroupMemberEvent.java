/*
 * Maps group member events to int codes and back; the lookup scans values() in order and returns
 * null on no match, so 2 gives INVITED and 4 gives null.
 */
package im.zego.zim.enums;

public enum ZIMGroupMemberEvent {
    JOINED(0), LEFT(1), INVITED(2), KICKED_OUT(3);

    private int value;

    ZIMGroupMemberEvent(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMGroupMemberEvent getZIMGroupMemberEvent(int value) {
        for (ZIMGroupMemberEvent item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
