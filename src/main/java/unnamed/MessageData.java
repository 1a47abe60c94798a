/*
 * Wraps a Message with a name, both as a chat item and as a serializable Element2. The
 * ChatItemModel getters read straight from the wrapped message, while readPayload and writeTo
 * store the message followed by the name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import util.StringUtils;

public class MessageData extends Element2 implements ChatItemModel {

   protected Message data;

   protected String name;

   public MessageData(String name, Message data) {
      this.name = name;
      this.data = data;
   }

   /**
    * Leaves data and name null until readPayload fills them.
    */
   public MessageData() {
   }

   @Override // unnamed.ChatItemModel
   public boolean isValid() {
      return this.data.isNotified();
   }

   @Override // unnamed.ChatItemModel
   public long getSize() {
      // Reports the wrapped message's timestamp as the size.
      return this.data.getTimestamp();
   }

   @Override // unnamed.ChatItemModel
   public short getFlags() {
      return this.data.getFlags();
   }

   @Override // unnamed.ChatItemModel
   public Object getSource() {
      return this.name;
   }

   @Override // unnamed.ChatItemModel
   public Message getEntry() {
      return this.data;
   }

   @Override // unnamed.ChatItemModel
   public ChatMessageAction createView() {
      return new DraftMessage(this);
   }

   @Override
   public int hashCode() {
      return this.data.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof MessageData)) {
         return false;
      }
      MessageData other = (MessageData) obj;
      // Equality comes from the message id: two wrappers with the same non-empty id are equal.
      // When the id is empty, any two distinct instances are unequal.
      String id = this.data.getId();
      if (StringUtils.isEmpty(id)) {
         return false;
      }
      return id.equals(other.data.getId());
   }

   @Override // unnamed.Element2
   protected void readPayload(DataInputStream stream, short length) throws IOException {
      // Reads the fields in the order writeTo writes them after the superclass part: the message
      // first, then the name as modified UTF-8.
      this.data = new Message();
      this.data.readFrom(stream);
      this.name = stream.readUTF();
   }

   @Override // unnamed.Element2
   public void writeTo(DataOutputStream stream) throws IOException {
      // The superclass part is written ahead of the message and the name that readPayload reads
      // back.
      super.writeTo(stream);
      this.data.writeTo(stream);
      stream.writeUTF(this.name);
   }

   public String getName() {
      return this.name;
   }

   @Override // unnamed.ChatItemModel
   public String getDisplayText() {
      return "";
   }

   @Override // unnamed.ChatItemModel
   public boolean isFileTransfer() {
      return true;
   }

   @Override // unnamed.ChatItemModel
   public int getType() {
      return 4;
   }
}
