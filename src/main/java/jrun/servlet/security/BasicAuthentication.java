/*
 * Checks one request against HTTP basic authentication. The header's credentials are logged in
 * through AuthUtil.login, then AuthUtil.authorize checks the resource's roles and sends a 403 when
 * they are lacking. Every other outcome sends a 401 challenge naming the realm; the method returns
 * true only for a logged-in, authorized user.
 */
package jrun.servlet.security;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP basic authentication: the user name and password in the Authorization header, else a 401
 * that asks for them for the realm.
 */
public class BasicAuthentication
{
    public static boolean authenticate(WebAppSecurity appSecurity,
                                       HttpServletRequest request,
                                       HttpServletResponse response,
                                       WebResourceCollection resource)
    {
        try {
            String header = request.getHeader("Authorization");
            if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                String credentials;
                try {
                    credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), "ISO-8859-1");
                } catch (IllegalArgumentException e) {
                    // Undecodable Base64 becomes an empty string, which has no colon, so it ends
                    // in the same 401 as a missing header.
                    credentials = "";
                }
                // The first colon splits name from password, so "user:a:b" gives the name "user"
                // and the password "a:b".
                int colon = credentials.indexOf(':');
                AuthenticatedPrincipal user = colon < 0 ? null :
                    AuthUtil.login(appSecurity, credentials.substring(0, colon),
                                   credentials.substring(colon + 1), request.getSession());
                if (user != null)
                    return AuthUtil.authorize(appSecurity, user, resource.getRoles(), response);
            }
            response.setHeader("WWW-Authenticate", "Basic realm=\"" + AuthUtil.getRealm(appSecurity) + "\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (IOException e) {
            appSecurity.getLogger().logError(e);
        }
        return false;
    }
}
