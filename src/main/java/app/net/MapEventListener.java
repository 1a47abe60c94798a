/*
 * Callback pair reporting a finished address mapping or its timeout.
 */
package app.net;

import java.util.Map;

public interface MapEventListener {

    void onMapped(Map<String,Object> map);
    void onMapTimeout(Map<String,Object> map);
}
