/*
 * Checks an HTTP Digest Authorization header by recomputing the MD5 response from the password
 * AuthUtil holds for the named user, then logs the user in and hands the role check to
 * AuthUtil.authorize. A missing or non-Digest header, an unknown user, a mismatched digest or a
 * failed login all fall through to one path that sends a new challenge with a 401 and returns
 * false. Any exception on the way is logged and also gives false.
 */
package jrun.servlet.security;

import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP digest authentication (MD5, with or without qop "auth"): the client proves that it knows
 * the user's password by a digest of it with the nonce of the challenge, the method and the URI.
 */
public class DigestAuthentication
{
    /**
     * Splits the header into name=value pairs: group 3 holds a quoted value without its quotes,
     * group 2 a bare token up to a comma or blank, so qop=auth, uri="/a" gives qop→auth and
     * uri→/a.
     */
    private static final Pattern PARAMETER = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)");

    public static boolean authenticate(WebAppSecurity appSecurity,
                                       HttpServletRequest request,
                                       HttpServletResponse response,
                                       Collection roles)
    {
        String realm = AuthUtil.getRealm(appSecurity);
        try {
            String header = request.getHeader("Authorization");
            if (header != null && header.regionMatches(true, 0, "Digest ", 0, 7)) {
                Map params = new HashMap();
                Matcher m = PARAMETER.matcher(header.substring(7));
                while (m.find())
                    params.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
                String username = (String) params.get("username");
                String password = username == null ? null : AuthUtil.getPassword(username);
                if (password != null) {
                    String qop = (String) params.get("qop");
                    // The expected response is md5(HA1:nonce:HA2), or
                    // md5(HA1:nonce:nc:cnonce:qop:HA2) when qop was sent, where HA1 =
                    // md5(username:realm:password) and HA2 = md5(method:uri).
                    String digest = md5(md5(username + ":" + realm + ":" + password) + ":" + params.get("nonce") + ":"
                                        + (qop == null ? "" : params.get("nc") + ":" + params.get("cnonce") + ":" + qop + ":")
                                        + md5(request.getMethod() + ":" + params.get("uri")));
                    AuthenticatedPrincipal user = !digest.equals(params.get("response")) ? null :
                        AuthUtil.login(appSecurity, username, password, request.getSession());
                    if (user != null)
                        return AuthUtil.authorize(appSecurity, user, roles, response);
                }
            }
            String nonce = md5(System.currentTimeMillis() + ":" + System.identityHashCode(request));
            response.setHeader("WWW-Authenticate", "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + nonce + "\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (Exception e) {
            appSecurity.getLogger().logError(e);
        }
        return false;
    }

    private static String md5(String s) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"));
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < digest.length; i++)
            hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
        return hex.toString();
    }
}
