/*
 * Contract for looking up and storing file transfer records, keyed by contact address and file id.
 */
package unnamed;

import java.util.List;
import sasl.Jid;

public interface FileInfoStore{
    FileTransfer findFileInfo(String jid, String fileId);
    List<FileTransfer> findFileInfos(String fileName);
    void save(ChatItemModel item,String jid, String fileId);
    void removeFileInfos(Jid jid);

}
