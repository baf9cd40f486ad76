package org.daltalia.runtime.test.framework;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.daltalia.runtime.plugin.IncludePolicyFeatureActivator.IncludedFeature;

/**
 * The runtime features that a test needs, for the include policy.
 */
class NeededFeatures
{
    private final WithRuntimeFeaturesTestCase _test;
    private final boolean _optimized;
    
    /**
     * Creates the needed features of a test
     * @param test the test
     * @param optimized <code>true</code> when the platform is started once for the test class
     */
    NeededFeatures(WithRuntimeFeaturesTestCase test, boolean optimized)
    {
        _test = test;
        _optimized = optimized;
    }
    
    /**
     * Computes the needed features: the test's, plus <code>datasource</code> when a database type is given
     * @param dbType the database type
     * @return the needed features
     */
    Collection<IncludedFeature> compute(Optional<String> dbType)
    {
        Set<IncludedFeature> features = _test.getRuntimeFeatures().stream().map(IncludedFeature::new).collect(Collectors.toSet());
        dbType.ifPresent(type -> features.add(new IncludedFeature("datasource")));
        AbstractBaseTestCase._staticLogger.info("Features needed by {} ({}): {}", _test.getClass().getName(), _optimized ? "optimized" : "unoptimized", features);
        return features;
    }
}
