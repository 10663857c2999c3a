// Stand-in for android.arch.lifecycle.ViewModelProvider (not served by the registry): hands out one
// instance per ViewModel class from the store of the activity it was made for.
package android.arch.lifecycle;

import java.util.Map;

public class ViewModelProvider {
    private final Map<String, ViewModel> store;

    ViewModelProvider(Map<String, ViewModel> store) {
        this.store = store;
    }

    public <T extends ViewModel> T get(Class<T> modelClass) {
        ViewModel viewModel = store.get(modelClass.getName());
        if (!modelClass.isInstance(viewModel)) {
            try {
                // Only classes with a no-argument constructor can be made here. The library also
                // builds AndroidViewModel subclasses.
                viewModel = modelClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }
            store.put(modelClass.getName(), viewModel);
        }
        return modelClass.cast(viewModel);
    }
}
