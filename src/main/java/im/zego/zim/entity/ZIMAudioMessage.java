/*
 * Audio media message: the constructor fixes the type to AUDIO, passes the local path up to
 * ZIMMediaMessage, and stores a duration that afterwards can only be read.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMMessageType;

public class ZIMAudioMessage extends ZIMMediaMessage {
    private long audioDuration;

    public ZIMAudioMessage(String fileLocalPath, long audioDuration) {
        super(ZIMMessageType.AUDIO, fileLocalPath);
        this.audioDuration = audioDuration;
    }

    public long getAudioDuration() {
        return audioDuration;
    }
}
