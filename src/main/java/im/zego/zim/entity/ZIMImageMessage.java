/*
 * Image media message: the constructor fixes the type to IMAGE and hands the local path to
 * ZIMMediaMessage. Beyond the inherited file fields it keeps two download URLs, one for a
 * thumbnail and one for a large image, each with a getter and a setter; both start null.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMMessageType;

public class ZIMImageMessage extends ZIMMediaMessage {
    private String thumbnailDownloadUrl;
    private String largeImageDownloadUrl;

    public ZIMImageMessage(String fileLocalPath) {
        super(ZIMMessageType.IMAGE, fileLocalPath);
    }

    public String getThumbnailDownloadUrl() {
        return thumbnailDownloadUrl;
    }

    public void setThumbnailDownloadUrl(String thumbnailDownloadUrl) {
        this.thumbnailDownloadUrl = thumbnailDownloadUrl;
    }

    public String getLargeImageDownloadUrl() {
        return largeImageDownloadUrl;
    }

    public void setLargeImageDownloadUrl(String largeImageDownloadUrl) {
        this.largeImageDownloadUrl = largeImageDownloadUrl;
    }
}
