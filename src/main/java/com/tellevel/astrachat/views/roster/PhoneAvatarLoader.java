/*
 * Loads a contact photo from the ContactsContract Data table on one shared worker thread, scales
 * it, caches it under the view holder's item id and shows it if that holder still displays the
 * same item. The constructor snapshots target.itemId as requestStamp. Each later phase compares
 * that snapshot to the live value to detect a recycled holder. Reads and writes of the holder and
 * the shared cache happen under their monitors, always locking target before avatarCache. A failed
 * load is cached as a Date 30 seconds ahead instead of a bitmap.
 */
package com.tellevel.astrachat.views.roster;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.support.v4.util.LruCache;

import com.tellevel.astrachat.views.ItemViewHolder;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PhoneAvatarLoader extends tasks.BackgroundTask<Void, Bitmap> {
	/**
	 * A weak reference so that a pending load does not keep the Context alive; loadAvatar gives up
	 * if it has been collected.
	 */
	private WeakReference<Context> contextRef;
	private LruCache<Long, Object> avatarCache;
	private String rawContactId;
	private int width;
	private int height;
	private ItemViewHolder target;
	/**
	 * The item id the holder showed when the task was created. It is both the cache key and the
	 * test for whether the holder was rebound since.
	 */
	private long requestStamp;
	
	static {
		// single worker thread for phone avatar loads
		executor = Executors.newFixedThreadPool(1, 
				tasks.BackgroundTask.createThreadFactory("phone-avatar-load"));
	}
	
	

	public PhoneAvatarLoader(Context context, LruCache<Long, Object> avatarCache, 
			String rawContactId, int width, int height, ItemViewHolder target) {
		this.contextRef = new WeakReference<Context>(context);
		this.avatarCache = avatarCache;
		this.rawContactId = rawContactId;
		this.width = width;
		this.height = height;
		// itemId is read under the holder's monitor, the same lock doInBackground and
		// onPostExecute take.
		synchronized (target) {
			this.target = target;
			this.requestStamp = target.itemId;	
		}
	}
	
	@Override
	public Bitmap doInBackground(Void... voids) {
		// A holder that has moved to another item ends the task with null. Only a Bitmap entry in
		// the cache skips the query; any other entry, such as a Date, falls through to a fresh
		// load.
		synchronized (target) {
			// check current view item id first
			if(target.itemId != requestStamp)
				return null;
			synchronized (avatarCache) {
				Object obj = avatarCache.get(requestStamp);
				if(obj instanceof Bitmap)
					return ((Bitmap)obj);
			}
		}				
		// The query runs outside both locks, so the database read does not hold them.
		Bitmap result = loadAvatar();
		return result;
	}

	private Bitmap loadAvatar() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return null;
		Context context = contextRef.get();
		if(context == null)
			return null;		
		long id;
		try {
			// A rawContactId that is not a number ends the load with no avatar.
			id = Long.parseLong(rawContactId);
		} catch(Exception e) {
			return null;
		}		
		// DATA15 is the column holding the photo blob for rows of the photo MIME type. Parsing the
		// id as a long first means only digits are spliced into the selection.
		String[] projection = new String[] { Data.DATA15 };
		String selection = ContactsContract.Data.RAW_CONTACT_ID + "=" + id + " AND " +
				Data.MIMETYPE + "='" + Photo.CONTENT_ITEM_TYPE + "'";			
		Cursor c = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, null, null);
		if(c == null)
			return null;
		try {
			if(!c.moveToFirst())
				return null;
			byte[] bytes = c.getBlob(0);
			if(bytes == null)
				return null;
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);					
			// The image is scaled to exactly width by height, without keeping its aspect ratio.
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		} finally {
			// The finally block closes the cursor on every path, including the early returns
			// inside the try.
			c.close();
		}		
	}

	@Override
	protected void onPostExecute(Bitmap avatar) {
		synchronized (target) {
			synchronized(avatarCache) {
				// Success caches the bitmap. Failure caches a Date 30 seconds in the future; for a
				// failure at time t the entry holds t + 30000 ms.
				if(avatar != null)
					avatarCache.put(requestStamp, avatar);
				else avatarCache.put(requestStamp, new Date(System.currentTimeMillis() + 30000));
			}			
			if(avatar == null)
				return;
			// If the holder was rebound while loading, the result stays in the cache but is not
			// shown in the wrong row.
			if(target.itemId != requestStamp)
				return;
			target.image.setImageBitmap(avatar);				
		}
	}
	
}
