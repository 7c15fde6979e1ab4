/*
 * Error value holding a ZIMErrorCode and a message; both fields are public, and the setters only
 * assign them.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMErrorCode;

public class ZIMError {
    public ZIMErrorCode code;
    public String message;

    public void setCode(ZIMErrorCode code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
