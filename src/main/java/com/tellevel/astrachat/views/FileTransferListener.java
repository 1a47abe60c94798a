/*
 * Adds per-file actions on a FileTransferModel (download, upload, cancel, accept, reject and open)
 * to the adapter item callbacks.
 */
package com.tellevel.astrachat.views;

import unnamed.FileTransferModel;

public interface FileTransferListener extends AdapterEventListener {
	void download(FileTransferModel file);
	void upload(FileTransferModel file);
	void cancelFile(FileTransferModel file);
	void acceptFile(FileTransferModel file);
	void rejectFile(FileTransferModel file);
	void open(FileTransferModel file);
}
