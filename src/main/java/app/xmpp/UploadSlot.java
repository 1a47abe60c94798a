/*
 * Packet for an upload slot request. newUploadSlot builds a GET with a null sender from a file
 * transfer, and the URLs and size limit can be replaced later; content has a setter only.
 */
package app.xmpp;

import sasl.Jid;
import unnamed.FileTransfer;

public final class UploadSlot extends ContactPacket {
    private String uploadUrl;
    private long maxSize;
    private String downloadUrl;
    private Content content;

    public UploadSlot(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }

    public static UploadSlot newUploadSlot(String id, Jid to, FileTransfer fileTransfer) {
        UploadSlot iq = new UploadSlot(null, id, to, StanzaKind.GET, true);
        // The upload URL starts as the transfer's name and the download URL as its file id, until
        // setUploadUrl or setDownloadUrl overwrites them.
        iq.uploadUrl = fileTransfer.name;
        iq.maxSize = fileTransfer.size;
        iq.downloadUrl = fileTransfer.fileId;
        return iq;
    }

    public String getUploadUrl() {
        return this.uploadUrl;
    }

    public void setUploadUrl(String slot) {
        this.uploadUrl = slot;
    }

    public long getMaxSize() {
        return this.maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public void setDownloadUrl(String url) {
        this.downloadUrl = url;
    }

    public void setContent(Content content) {
        this.content = content;
    }
}
