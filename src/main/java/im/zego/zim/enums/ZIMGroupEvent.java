/*
 * Maps group events to int codes and back; the lookup scans values() in order and returns null on
 * no match, so 3 gives KICKED_OUT and 4 gives null.
 */
package im.zego.zim.enums;

public enum ZIMGroupEvent {
    CREATED(0), DISMISSED(1), INVITED(2), KICKED_OUT(3);

    private int value;

    ZIMGroupEvent(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMGroupEvent getZIMGroupEvent(int value) {
        for (ZIMGroupEvent item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
