/*
 * Maps integer room event codes to constants; only code 0 is defined, so the lookup returns null
 * for every other code.
 */
package im.zego.zim.enums;

public enum ZIMRoomEvent {
    SUCCESS(0);

    private int value;

    ZIMRoomEvent(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMRoomEvent getZIMRoomEvent(int value) {
        for (ZIMRoomEvent item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
