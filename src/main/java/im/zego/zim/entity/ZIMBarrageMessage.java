/*
 * Barrage message fixed to type BARRAGE, with a public string body.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMMessageType;

public class ZIMBarrageMessage extends ZIMMessage {
    public String message;

    public ZIMBarrageMessage() {
        super(ZIMMessageType.BARRAGE);
    }
}
