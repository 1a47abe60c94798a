/*
 * Describes one file transfer and persists it through DataOutputStream and DataInputStream. write
 * emits type, name, id, size and the local flag, then hash and checksum only for non-local
 * entries. The stream constructor reads the same fields in the same order under the same
 * condition, so the two must change together. Thumbnails never go into the stream: when a local
 * entry with a pending thumbnail is written, the thumbnail is saved to the transfer manager's
 * cache instead and the pending flag is cleared.
 */
package unnamed;

import app.image.Bitmap2;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import net.jalvovia.Url;
import transfer.FileTransferManager;

public class FileTransfer
{
	// get hash algorithms to be calculated
	public Set<String> getHashAlgorithms()
	{
		return hashAlgorithms;
	}
	
	// serialise object to data output stream
	public void write(DataOutputStream stream) throws IOException
	{
		stream.writeUTF(transferType.toString());
		stream.writeUTF(name);
		stream.writeUTF(fileId);
		stream.writeLong(size);
		stream.writeBoolean(local);
		if (local)
		{
			// The flag is cleared after saving, so later writes of this same object skip the cache
			// save.
			if (thumbnailPending && null != thumbnail)
			{	
				// save transfered thumbnail to cache
				getTransferManager().getThumbnailCache().save(
					transferType.toString(), thumbnail);
				thumbnailPending = false;
				Log2.log(getClass().getName() + ".write - thumbnail width: " + thumbnail.getWidth());
			}
		}
		else
		{
			stream.writeUTF(hash);
			stream.writeUTF(checksum);
		}
	}
	
	public boolean isLocal()
	{
		return local;
	}
	
	public String getHash()
	{
		return hash;
	}
	
	public String getChecksum()
	{
		return checksum;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public boolean isThumbnailPending()
	{
		return thumbnailPending;
	}
	
	public FileTransfer(Url transferType, String name, String fileId, long size, Bitmap2 thumbnail,
		String path)
	{
		this.transferType = transferType;
		this.name = name;
		this.fileId = fileId;
		this.size = size;
		this.thumbnail = thumbnail;
		this.path = path;

		// A supplied thumbnail marks the entry as pending, so the next write of it caches the
		// image.
		if (null != this.thumbnail)
		{
			Log2.log(getClass().getName() + ".<init> - thumbnail width from Image: " + thumbnail.getWidth());
			this.thumbnailPending = true;
		}
		
		this.local = true;
		
		// hash algorithms to calculate for this file
		this.hashAlgorithms.add("sha-1");
		this.hashAlgorithms.add("md5");
	}
	
	public FileTransfer(String name, String path, int size, String fileId)
	{
		transferType = null;
		this.name = name;
		this.path = path;
		this.size = size;
		this.fileId = fileId;
		this.local = true;
	}

	/**
	 * Copies identity, thumbnail, hash data and flags from source, including the pending-thumbnail
	 * flag.
	 */
	public FileTransfer(FileTransfer source)
	{
		this.name = source.name;
		this.size = source.size;
		this.fileId = source.fileId;
		this.thumbnail = source.thumbnail;
		this.hash = source.hash;
		this.checksum = source.checksum;
		this.local = source.local;
		this.thumbnailPending = source.thumbnailPending;
		this.transferType = source.transferType;
	}
	
	/**
	 * Reads fields in the order write produced them. A restored entry never has a pending
	 * thumbnail because thumbnails are not serialised.
	 */
	public FileTransfer(DataInputStream stream) throws IOException
	{
		transferType = Url.parse(stream.readUTF());
		name = stream.readUTF();
		fileId = stream.readUTF();
		size = stream.readLong();
		local = stream.readBoolean();
		if (!local)
		{
			hash = stream.readUTF();
			checksum = stream.readUTF();
		}
		thumbnailPending = false;
	}
	
	// Utility Methods
	// Used to Access FileTransferManager.
	private FileTransferManager getTransferManager()
	{
		FileTransferManager manager = null;
		try
		{
			manager = (FileTransferManager) ServiceContainer.resolve(FileTransferManager.class);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw new Error("IFileTransferManager not registered.");
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw new Error("IFileTransferManager not registered.");
		}
		return manager;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Url transferType;
	public String name;
	public final String fileId;
	public final long size;
	private Bitmap2 thumbnail;
	private String path;
	private boolean thumbnailPending;
	private boolean local;
	private String hash;
	private String checksum;
	private Set<String> hashAlgorithms = new HashSet<String>();
}
