/*
 * Loads, deletes and saves images per Jid, from a bitmap or raw bytes.
 */
package unnamed;

import app.image.Bitmap2;
import sasl.Jid;

public interface ImageStore {
   BotAvatar load(Jid jid);

   boolean delete(Jid jid);

   void save(Jid jid, Bitmap2 bitmap);

   void save(Jid jid, byte[] bytes);
}
