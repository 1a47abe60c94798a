package unnamed;

public interface ResponseListener {
    void onEvent(Long id, Contact contact);
}
