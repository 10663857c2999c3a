// Stand-in for android.arch.lifecycle.ViewModelProviders (lifecycle "extensions" artifact, not served
// by the registry): one ViewModel store per activity, so each activity and class share one instance.
package android.arch.lifecycle;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ViewModelProviders {
    /**
     * A recreated activity gets a new store here. The library keeps models across configuration
     * changes.
     */
    private static final Map<Activity, Map<String, ViewModel>> STORES = new WeakHashMap<>();

    public static ViewModelProvider of(FragmentActivity activity) {
        synchronized (STORES) {
            Map<String, ViewModel> store = STORES.get(activity);
            if (store == null) {
                store = new HashMap<>();
                STORES.put(activity, store);
            }
            return new ViewModelProvider(store);
        }
    }
}
