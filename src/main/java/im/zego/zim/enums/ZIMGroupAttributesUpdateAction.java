/*
 * Maps group attribute actions to int codes and back; the lookup scans values() in order and
 * returns null on no match, so 1 gives DELETE and 2 gives null.
 */
package im.zego.zim.enums;

public enum ZIMGroupAttributesUpdateAction {
    SET(0), DELETE(1);

    private int value;

    ZIMGroupAttributesUpdateAction(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMGroupAttributesUpdateAction getZIMGroupAttributesUpdateAction(int value) {
        for (ZIMGroupAttributesUpdateAction item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
