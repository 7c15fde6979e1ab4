/*
 * Two-method callback for a media send: one receives the finished message with a ZIMError, the
 * other reports upload progress as current and total file sizes plus the media message.
 */
package im.zego.zim.callback;

import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMMediaMessage;
import im.zego.zim.entity.ZIMMessage;

public interface ZIMMediaMessageSentCallback {
    void onMessageSent(ZIMMessage message, ZIMError errorInfo);

    void onMediaUploadingProgress(ZIMMessage message, long currentFileSize, long totalFileSize, ZIMMediaMessage mediaMessage);
}
