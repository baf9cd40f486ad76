package org.daltalia.runtime.test.framework;

import java.util.Set;

/**
 * A test case that names the runtime features it needs.
 */
public interface WithRuntimeFeaturesTestCase
{
    /**
     * The ids of the runtime features that the test needs
     * @return the feature ids, none by default
     */
    default Set<String> getRuntimeFeatures()
    {
        return Set.of();
    }
}
