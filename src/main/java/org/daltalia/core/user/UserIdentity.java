package org.daltalia.core.user;

import java.util.Objects;

/**
 * A user, named by its login in a population.
 */
public class UserIdentity
{
    private final String _login;
    private final String _populationId;
    
    /**
     * Names a user
     * @param login the login
     * @param populationId the population's id
     */
    public UserIdentity(String login, String populationId)
    {
        _login = login;
        _populationId = populationId;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof UserIdentity && _login.equals(((UserIdentity) obj)._login) && _populationId.equals(((UserIdentity) obj)._populationId);
    }
    
    @Override
    public int hashCode()
    {
        return Objects.hash(_login, _populationId);
    }
}
