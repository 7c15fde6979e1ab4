/*
 * Command message fixed to type COMMAND, whose body is a raw byte array.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMMessageType;

public class ZIMCommandMessage extends ZIMMessage {
    public byte[] message;

    public ZIMCommandMessage() {
        super(ZIMMessageType.COMMAND);
    }
}
