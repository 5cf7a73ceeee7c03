/*
 * A headless fragment that turns the framework's fragment callbacks into androidx Lifecycle events
 * for its activity. injectIfNeededIn adds the fragment only if none with the fixed tag exists yet.
 * Each callback passes its event to dispatch after calling super, and dispatch chooses the
 * registry from the activity's type. ON_CREATE comes from onActivityCreated, so it is sent after
 * the activity's onCreate has run.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LifecycleRegistryOwner;

/**
 * Listens for lifecycle callbacks of its activity and forwards them
 * to the activity's lifecycle registry.
 */
public final class LifecycleReportFragment extends Fragment {
    /**
     * Fixed tag used to find a fragment that was already added, so repeated injection does not add
     * a second one.
     */
    static final String REPORT_FRAGMENT_TAG =
            "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag";

    private Marker registry;

    public static void injectIfNeededIn(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        if (manager.findFragmentByTag(REPORT_FRAGMENT_TAG) == null) {
            manager.beginTransaction().add(new LifecycleReportFragment(), REPORT_FRAGMENT_TAG)
                    .commit();
            // Running the commit now lets an injectIfNeededIn call made right after find the
            // fragment by tag instead of adding another.
            manager.executePendingTransactions();
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dispatch(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public final void onStart() {
        super.onStart();
        dispatch(Lifecycle.Event.ON_START);
    }

    @Override
    public final void onResume() {
        super.onResume();
        dispatch(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public final void onPause() {
        super.onPause();
        dispatch(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public final void onStop() {
        super.onStop();
        dispatch(Lifecycle.Event.ON_STOP);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        dispatch(Lifecycle.Event.ON_DESTROY);
        registry = null;
    }

    /**
     * Looks up the activity on every call, so the fragment keeps no reference of its own to it.
     */
    private void dispatch(Lifecycle.Event event) {
        Activity activity = getActivity();
        // LifecycleRegistryOwner takes priority; otherwise only a LifecycleOwner whose lifecycle is
        // a LifecycleRegistry receives the event, and any other activity is ignored.
        if (activity instanceof LifecycleRegistryOwner) {
            ((LifecycleRegistryOwner) activity).getLifecycle().handleLifecycleEvent(event);
            // Returning here stops a LifecycleRegistryOwner, which is also a LifecycleOwner, from
            // handling the same event twice.
            return;
        }

        if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
            }
        }
    }

    interface Marker {
    }

}
