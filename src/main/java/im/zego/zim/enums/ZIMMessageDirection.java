/*
 * Maps message directions to int codes and back; the lookup scans values() in order and returns
 * null on no match, so 1 gives RECEIVE and 2 gives null.
 */
package im.zego.zim.enums;

public enum ZIMMessageDirection {
    SEND(0), RECEIVE(1);

    private int value;

    ZIMMessageDirection(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMMessageDirection getZIMMessageDirection(int value) {
        for (ZIMMessageDirection item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
