package org.daltalia.runtime.test.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * The variables of a test, which replace ${name} in its config files and database scripts.
 */
class VariableHandler
{
    private final Map<String, String> _variableValues = new HashMap<>();
    
    /**
     * Computes the variables of a test: <code>db.type</code> and <code>db.driver|url|user|password</code> of its
     * database type, if any
     * @param test the test
     * @param dbProperties the database settings
     */
    VariableHandler(Object test, DatabaseProperties dbProperties)
    {
        String dbType = DatabaseProperties.getDBType(test);
        if (dbType != null)
        {
            _variableValues.put("db.type", dbType);
            for (String key : new String[] {"driver", "url", "user", "password"})
            {
                _variableValues.put("db." + key, dbProperties.get(dbType, key));
            }
        }
    }
    
    /**
     * Retrieves the variables
     * @return the values by name
     */
    Map<String, String> variableValues()
    {
        return _variableValues;
    }
    
    /**
     * Retrieves the variables for a log, with each password masked
     * @return the values by name
     */
    Map<String, String> variableValuesWithHiddenPasswords()
    {
        Map<String, String> values = new HashMap<>(_variableValues);
        values.replaceAll((name, value) -> name.endsWith("password") ? "********" : value);
        return values;
    }
}
