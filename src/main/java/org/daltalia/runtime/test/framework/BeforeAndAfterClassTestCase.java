package org.daltalia.runtime.test.framework;

/**
 * A test case with work to do once before and once after all the tests of its class.
 */
public interface BeforeAndAfterClassTestCase
{
    /**
     * Runs once before the tests of the class
     * @throws Exception if the work fails
     */
    void beforeClass() throws Exception;
    
    /**
     * Runs once after the tests of the class
     * @throws Exception if the work fails
     */
    void afterClass() throws Exception;
}
