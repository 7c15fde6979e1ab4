/*
 * One-method callback receiving the sent message and a ZIMError.
 */
package im.zego.zim.callback;

import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMMessage;

public interface ZIMMessageSentCallback {
    void onMessageSent(ZIMMessage message, ZIMError errorInfo);
}
