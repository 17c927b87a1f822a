/*
 * Callback receiving each discovered service with one map per characteristic.
 */
package mc;

import java.util.List;
import java.util.Map;

public interface ServicesListener {
    void onServiceDiscovered(String address, String serviceUuid, List<Map<String, Object>> characteristics);
}
