package jrun.servlet.security;

/**
 * A web application's security could not be set up.
 */
public class SecurityInitException extends Exception
{
    public SecurityInitException(String message)
    {
        super(message);
    }
}
