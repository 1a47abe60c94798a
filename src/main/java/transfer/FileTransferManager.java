package transfer;

import unnamed.SettingsSaver;

/**
 * File transfer services resolved through the ServiceContainer: the cache of received file thumbnails.
 */
public interface FileTransferManager {

    SettingsSaver getThumbnailCache();
}
