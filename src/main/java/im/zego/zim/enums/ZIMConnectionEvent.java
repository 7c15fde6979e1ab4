/*
 * Maps ZIMConnectionEvent to an int code and back; the lookup scans values() and returns null when
 * no constant matches, so 0 gives SUCCESS and 1 gives null.
 */
package im.zego.zim.enums;

public enum ZIMConnectionEvent {
    SUCCESS(0);

    private int value;

    ZIMConnectionEvent(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMConnectionEvent getZIMConnectionEvent(int value) {
        for (ZIMConnectionEvent item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
