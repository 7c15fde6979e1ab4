/*
 * Base for messages that carry a file: the constructor forwards the type to ZIMMessage and stores
 * the local path. The file UID, name, size and download URL start as null or zero; only the
 * download URL has a setter here, and the rest can only be read through getters.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMMessageType;

public class ZIMMediaMessage extends ZIMMessage {
    private String fileLocalPath;
    private String fileUID;
    private String fileName;
    private long fileSize;
    private String fileDownloadUrl;

    public ZIMMediaMessage(ZIMMessageType type, String fileLocalPath) {
        super(type);
        this.fileLocalPath = fileLocalPath;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public String getFileUID() {
        return fileUID;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileDownloadUrl() {
        return fileDownloadUrl;
    }

    public void setFileDownloadUrl(String fileDownloadUrl) {
        this.fileDownloadUrl = fileDownloadUrl;
    }
}
