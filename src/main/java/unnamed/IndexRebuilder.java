package unnamed;

import java.io.UnsupportedEncodingException;

// Re-fills the contact index from the stored contact pages; the last page seen becomes the page new contacts go to.
class IndexRebuilder implements ResponseListener {
    final RmsContactStore owner;

    IndexRebuilder(RmsContactStore owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent(Long id, Contact contact) {
        try {
            owner.btree.put(contact.getJid().toBareJid().getBytes("utf-8"), id);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
        owner.tailPage = (int) id.longValue();
    }
}
