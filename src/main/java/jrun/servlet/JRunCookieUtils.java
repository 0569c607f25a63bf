/*
 * Queues outgoing cookies and writes them as Set-Cookie and Set-Cookie2 header values, and parses
 * incoming Cookie header values into Cookie objects. An instance keeps the queued cookies, a GMT
 * calendar and a flag for cache headers. add queues a cookie, addHeadersTo writes the queue into a
 * header container, and clear empties the queue and resets the flag so the instance can be reused.
 * Version 1 cookies are written in both formats and every other version in the old format only.
 * getCookies is static and keeps no per-instance state.
 */
package jrun.servlet;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.Cookie;

import solberel.logger.Logger;
import solberel.util.MultiKeyContainer;
import solberel.util.RB;

final class JRunCookieUtils implements HttpConstants {

    /**
     * Shared by all instances; the pattern writes old-style expires dates with dashes between day,
     * month and year.
     */
    private static final HeaderDateFormat formatter = new HeaderDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z");
    private final Vector cookieList;

    // only send one cache-control!
    private boolean addedCacheControl = false;
    /**
     * Taken at construction and shifted by max-age and back again in addVers0, so every expires
     * date is relative to when this object was created, not to when the headers are written; clear
     * does not reset it.
     */
    private final Calendar cal;

    /**
     * Length of the session cookie name, used by the fast path in parseCookieString.
     */
    private static int jsessionidLength = "JSESSIONID".length();

    JRunCookieUtils() {
        cookieList = new Vector();
        cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    }

    public void clear() {
        cookieList.setSize(0);
        addedCacheControl = false;
    }

    /**
     * Appends ;attribute=value without a space and skips null values, e.g. ("path", "/app")
     * appends ;path=/app.
     */
    private StringBuffer AVPair(StringBuffer sb, String attribute, String value) {
        if (value != null) {
            sb.append(';').append(attribute).append('=').append(value);
        }
        return sb;
    }

    void add(Cookie cookie) {
        cookieList.addElement(cookie);
    }

    /**
     * Writes each queued cookie, then adds cache headers at most once until clear is called, after
     * the first cookie; later cookies and later calls skip that step.
     */
    void addHeadersTo(MultiKeyContainer headers) {
        int n = cookieList.size();
        cookies:
        for (int e = 0; e < n; e++) {
            Cookie cookie = (Cookie) cookieList.elementAt(e);
            if (cookie.getVersion() == 1) {
                addVers1(cookie, headers);
                addVers0(cookie, headers);
            } else {
                addVers0(cookie, headers);
            }

            if (addedCacheControl == true) {
                continue;
            } else {
                addedCacheControl = true;
            }

            // If a Cache-Control value is already exactly no-cache="set-cookie", the loop moves to
            // the next cookie with the flag already set, so neither header is added.
            String cacheControls[] = headers.getAll("Cache-Control");
            if (cacheControls != null) {
                for (int i = 0; i < cacheControls.length; i++) {
                    if (cacheControls[i].equals("no-cache=\"set-cookie\"")) {
                        continue cookies;
                    }
                }
            }

            // Added only when there is no Cache-Control header at all; an existing different value
            // is kept.
            if (!headers.containsKey("Cache-Control")) {
                headers.add("Cache-Control", "no-cache=\"set-cookie,set-cookie2\"");
            }

            // A fixed date in the past, set only if the response has no Expires yet.
            if (!headers.containsKey("Expires")) {
                headers.put("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
            }
        }
    }

    /**
     * Writes name=value;domain;Secure;expires;path. A negative max-age writes no expires
     * attribute. Zero writes a date one year before the calendar's time. A positive value adds
     * that many seconds, e.g. 3600 gives the construction time plus one hour.
     */
    private void addVers0(Cookie cookie, MultiKeyContainer headers) {
        StringBuffer cookieAVs = new StringBuffer(100);
        String expires = null;
        int maxAge;
        cookieAVs.append(cookie.getName()).append('=').append(cookie.getValue());
        AVPair(cookieAVs, "domain", cookie.getDomain());
        if (cookie.getSecure())
            cookieAVs.append(";Secure");

        //old style expired header.
        maxAge = cookie.getMaxAge();
        if (maxAge >= 0) {
            // a max age of 0 expires the cookie one year in the past
            if (maxAge == 0) {
                cal.add(Calendar.YEAR, -1);
                expires = formatter.formatDate(cal.getTime().getTime());
                // Undoes the shift so the shared calendar returns to its base time for the next
                // cookie.
                cal.add(Calendar.YEAR, 1);
            } else {
                cal.add(Calendar.SECOND, maxAge);
                expires = formatter.formatDate(cal.getTime().getTime());
                cal.add(Calendar.SECOND, -1 * maxAge);
            }
            AVPair(cookieAVs, "expires", expires);
        }
        AVPair(cookieAVs, "path", cookie.getPath());
        headers.add("Set-Cookie", cookieAVs.toString());
    }

    /**
     * Attributes are written in the order version, comment, path, domain; "; secure" and ";
     * discard" carry a space, unlike AVPair output.
     */
    private void addVers1(Cookie cookie, MultiKeyContainer headers) {
        StringBuffer cookieAVs = new StringBuffer(100);

        cookieAVs.append(cookie.getName()).append('=').append(cookie.getValue());
        AVPair(cookieAVs, "version", "1");
        AVPair(cookieAVs, "comment", cookie.getComment());
        AVPair(cookieAVs, "path", cookie.getPath());
        AVPair(cookieAVs, "domain", cookie.getDomain());
        if (cookie.getSecure())
            cookieAVs.append("; secure");

        // A negative max age writes discard instead of Max-Age.
        int maxAge = cookie.getMaxAge();
        if (maxAge < 0)
            cookieAVs.append("; discard");
        else
            AVPair(cookieAVs, "Max-Age", "" + maxAge);

        headers.add("Set-Cookie2", cookieAVs.toString());
    }

    /**
     * Returns null rather than an empty array when headers is null or nothing was parsed;
     * otherwise the cookies come in header order.
     */
    static Cookie[] getCookies(Enumeration headers, Logger logger) {
        Cookie[] cookieList = null;
        if (headers != null) {
            String cookieString;
            Vector cookieJar = new Vector();
            for (; headers.hasMoreElements();) {
                cookieString = (String) headers.nextElement();
                parseCookieString(cookieString, cookieJar, logger);
            }
            if (cookieJar.size() > 0) {
                cookieList = new Cookie[cookieJar.size()];
                for (int i = 0; i < cookieJar.size(); i++)
                    cookieList[i] = (Cookie) cookieJar.elementAt(i);
                return (cookieList);
            } else {
                return (cookieList);
            }
        } else {
            return (cookieList);
        }
    }

    private static void parseCookieString(String cookieString, Vector cookieJar, Logger logger) {
        // Fast path for a lone session cookie: it needs '=' right after the name, no second '='
        // and no '$'. The value runs to the first ';' or the end and is not trimmed, so
        // JSESSIONID=abc;secure gives abc.
        if (cookieString.startsWith("JSESSIONID") && cookieString.length() > jsessionidLength
                && cookieString.charAt(jsessionidLength) == '='
                && cookieString.indexOf('=', jsessionidLength+1) == -1
                && cookieString.indexOf('$') == -1) {
            // parse out the session id
            int pos = cookieString.indexOf(";");
            if (pos < 0)
                pos = cookieString.length();
            String value = cookieString
                    .substring("JSESSIONID".length() + 1, pos);
            try {
                Cookie c = new Cookie("JSESSIONID", value);
                c.setVersion(0);
                cookieJar.addElement(c);
            } catch (IllegalArgumentException ie) {
                if (logger != null)
                    logger.logError(RB.getString(JRunCookieUtils.class,
                            "JRunCookieUtils.CannotCreate", "JSESSIONID", value));
                else
                    ie.printStackTrace(System.err);
            }
            return;
        }
        // normal case.
        int begin = 0;
        int end = 0;

        String part, pair, name, value;
        int begin2, end2;
        int eqPos, version = 0;
        Cookie currentCookie = null;

        // Commas split the header into cookies and semicolons split each part into pairs; the
        // version and the current cookie are reset for each comma part.
        while (end != -1) {
            end = cookieString.indexOf(",", begin);
            if (end == -1)
                part = cookieString.substring(begin);
            else
                part = cookieString.substring(begin, end);

            begin2 = 0;
            end2 = 0;
            currentCookie = null;
            version = 0;

            while (end2 != -1) {

                end2 = part.indexOf(";", begin2);
                if (end2 == -1)
                    pair = part.substring(begin2);
                else
                    pair = part.substring(begin2, end2);
                eqPos = pair.indexOf("=");
                // A pair without '=' creates a cookie whose value is null.
                if (eqPos == -1) {
                    name = pair.trim();
                    value = null;
                } else {
                    name = pair.substring(0, eqPos).trim();
                    value = pair.substring(eqPos + 1).trim();
                }

                // $Version sets the version for the cookies that follow in this part and also
                // updates the cookie just before it.
                if (name.equalsIgnoreCase("$version")) {
                    version = getIntCookieValue(value);
                    if (currentCookie != null) {
                        currentCookie.setVersion(version);
                    }
                }

                // Every name without '$' starts a new cookie, and the $Path and $Domain pairs
                // after it apply to that cookie.
                if (!name.startsWith("$")) {
                    try {
                        currentCookie = new Cookie(name, value);
                        currentCookie.setVersion(version);
                        cookieJar.addElement(currentCookie);
                    } catch (IllegalArgumentException ie) {
                        // After a rejected name, $Path and $Domain are ignored until the next
                        // valid cookie.
                        currentCookie = null;
                        if (logger != null)
                            logger.logError(RB.getString(JRunCookieUtils.class,
                                    "JRunCookieUtils.CannotCreate", name, value));
                        else
                            ie.printStackTrace(System.err);
                    }

                } else {
                    if (name.equalsIgnoreCase("$path") && currentCookie != null) {
                        currentCookie.setPath(value);
                    } else if (name.equalsIgnoreCase("$domain")
                            && currentCookie != null) {
                        currentCookie.setDomain(value);
                    }
                }

                begin2 = end2 + 1;
            }
            begin = end + 1;
        }
    }

    /**
     * Strips one pair of surrounding quotes, so "1" in quotes gives 1; a null or non-numeric value
     * gives 0 because every exception is swallowed.
     */
    private static int getIntCookieValue(String value) {
        int n = 0;
        try {
            if (value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);

            n = Integer.parseInt(value);
        } catch (Exception ex) {
        }

        return (n);
    }
}
