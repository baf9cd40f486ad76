package org.daltalia.runtime.plugin;

import java.util.Collection;
import java.util.Objects;

/**
 * The include policy of the plugins: only the included features start.
 */
public class IncludePolicyFeatureActivator
{
    private final Collection<IncludedFeature> _includedFeatures;
    
    /**
     * Creates the policy
     * @param includedFeatures the features to start
     */
    public IncludePolicyFeatureActivator(Collection<IncludedFeature> includedFeatures)
    {
        _includedFeatures = includedFeatures;
    }
    
    /**
     * Tells if a feature starts
     * @param featureId the feature's id
     * @return <code>true</code> when the feature is included
     */
    public boolean isIncluded(String featureId)
    {
        return _includedFeatures.contains(new IncludedFeature(featureId));
    }
    
    /**
     * A feature that the policy includes, named by its id
     */
    public static final class IncludedFeature
    {
        private final String _featureId;
        
        /**
         * Names an included feature
         * @param featureId the feature's id
         */
        public IncludedFeature(String featureId)
        {
            _featureId = featureId;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof IncludedFeature && Objects.equals(_featureId, ((IncludedFeature) obj)._featureId);
        }
        
        @Override
        public int hashCode()
        {
            return Objects.hashCode(_featureId);
        }
        
        @Override
        public String toString()
        {
            return _featureId;
        }
    }
}
