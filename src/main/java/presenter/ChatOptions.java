/*
 * Contract for a chat entry exposing its position and display strings, with select, refresh,
 * dismiss and close callbacks.
 */
package presenter;

public interface ChatOptions {
    int getPosition();

    String getTitle();

    String getSubtitle();

    String getAvatarUrl();

    String getStatusText();

    String getDisplayName();

    void onSelect();

    void onRefresh();

    void onDismiss();

    void onClose();
}
