/*
 * Error codes 0 to 12 mapped to constants from SUCCESS to CALL_DOES_NOT_EXIST; the lookup scans
 * every value and returns null when none matches, so 12 yields CALL_DOES_NOT_EXIST and 13 yields
 * null, which callers must handle.
 */
package im.zego.zim.enums;

public enum ZIMErrorCode {
    SUCCESS(0), PARAM_INVALID(1), NOT_LOGGED_IN(2), USER_DOES_NOT_EXIST(3), ROOM_ALREADY_EXISTS(4), ROOM_DOES_NOT_EXIST(5), GROUP_ALREADY_EXISTS(6), GROUP_DOES_NOT_EXIST(7), NOT_A_MEMBER(8), NO_PERMISSION(9), FILE_DOES_NOT_EXIST(10), CONVERSATION_DOES_NOT_EXIST(11), CALL_DOES_NOT_EXIST(12);

    private int value;

    ZIMErrorCode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMErrorCode getZIMErrorCode(int value) {
        for (ZIMErrorCode item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
