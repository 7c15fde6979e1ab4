/*
 * Maps the two room attribute update actions to integer codes and back; the lookup returns null
 * for any code other than 0 or 1.
 */
package im.zego.zim.enums;

public enum ZIMRoomAttributesUpdateAction {
    SET(0), DELETE(1);

    private int value;

    ZIMRoomAttributesUpdateAction(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMRoomAttributesUpdateAction getZIMRoomAttributesUpdateAction(int value) {
        for (ZIMRoomAttributesUpdateAction item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
