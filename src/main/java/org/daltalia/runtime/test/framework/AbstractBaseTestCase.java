package org.daltalia.runtime.test.framework;

import org.junit.ClassRule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the test cases: loggers, and the run of {@link BeforeAndAfterClassTestCase#beforeClass()} and
 * {@link BeforeAndAfterClassTestCase#afterClass()} once per test class.
 */
public abstract class AbstractBaseTestCase
{
    /** Logger for static code */
    protected static final Logger _staticLogger = LoggerFactory.getLogger(AbstractBaseTestCase.class);
    
    /**
     * Makes one instance of a {@link BeforeAndAfterClassTestCase} test class, and runs its beforeClass before the
     * tests of the class and its afterClass after them, even when beforeClass failed.
     */
    @ClassRule
    public static final TestRule BEFORE_AND_AFTER_CLASS = (base, description) -> new Statement()
    {
        @Override
        public void evaluate() throws Throwable
        {
            if (!BeforeAndAfterClassTestCase.class.isAssignableFrom(description.getTestClass()))
            {
                base.evaluate();
                return;
            }
            
            BeforeAndAfterClassTestCase instance = (BeforeAndAfterClassTestCase) description.getTestClass().getConstructor().newInstance();
            try
            {
                instance.beforeClass();
                base.evaluate();
            }
            finally
            {
                instance.afterClass();
            }
        }
    };
    
    /** Logger of the test class */
    protected final Logger _logger = LoggerFactory.getLogger(getClass());
}
