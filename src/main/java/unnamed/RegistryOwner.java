package unnamed;

import androidx.lifecycle.LifecycleRegistry;

/** An activity that hands its lifecycle registry to LifecycleReportFragment. */
public interface RegistryOwner {
    LifecycleRegistry getRegistry();
}
