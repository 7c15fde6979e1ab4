/*
 * Video media message: the constructor fixes the type to VIDEO, passes the local path up and
 * stores the duration. The first-frame local path and download URL have getters only and start
 * null.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMMessageType;

public class ZIMVideoMessage extends ZIMMediaMessage {
    private long videoDuration;
    private String videoFirstFrameLocalPath;
    private String videoFirstFrameDownloadUrl;

    public ZIMVideoMessage(String fileLocalPath, long videoDuration) {
        super(ZIMMessageType.VIDEO, fileLocalPath);
        this.videoDuration = videoDuration;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public String getVideoFirstFrameLocalPath() {
        return videoFirstFrameLocalPath;
    }

    public String getVideoFirstFrameDownloadUrl() {
        return videoFirstFrameDownloadUrl;
    }
}
