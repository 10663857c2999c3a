// Stand-in for android.arch.lifecycle.ViewModel (lifecycle "viewmodel" artifact, not served by the
// registry): a state holder that one activity keeps for its lifetime. Written from the app's calls.
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
