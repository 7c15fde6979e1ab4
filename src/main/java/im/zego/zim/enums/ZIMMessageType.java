/*
 * Message kinds with int codes 0 to 7, looked up by a linear scan of values(); for example 4 gives
 * IMAGE and 9 gives UNKNOWN.
 */
package im.zego.zim.enums;

public enum ZIMMessageType {
    UNKNOWN(0), TEXT(1), COMMAND(2), BARRAGE(3), IMAGE(4), FILE(5), AUDIO(6), VIDEO(7);

    private int value;

    ZIMMessageType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMMessageType getZIMMessageType(int value) {
        for (ZIMMessageType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        // Unlike the other enum lookups, an unmatched code falls back to UNKNOWN rather than null.
        return UNKNOWN;
    }
}
