/*
 * Maps session ids to logged-in principals in one Hashtable; the WebApplication arguments are not
 * used, so a session id holds at most one user however many applications share it.
 */
package jrun.servlet.security;

import java.security.Principal;
import java.util.Hashtable;

import jrun.servlet.WebApplication;

/**
 * The users logged in to web applications, by session id.
 */
public class ServletUsers
{
    protected final Hashtable users = new Hashtable();

    public Principal getUser(String sessionId, WebApplication webapp)
    {
        return (Principal) users.get(sessionId);
    }

    public void addUser(Principal user, String sessionId, WebApplication webapp)
    {
        // Replaces any user already stored under the id.
        users.put(sessionId, user);
    }

    public void removeUser(String sessionId)
    {
        users.remove(sessionId);
    }

    public void removeUser(String sessionId, WebApplication webapp)
    {
        removeUser(sessionId);
    }
}
