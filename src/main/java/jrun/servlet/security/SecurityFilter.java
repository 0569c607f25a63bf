package jrun.servlet.security;

import javax.servlet.Filter;

/**
 * A filter that WebAppSecurityService puts in front of a web application's own filters.
 */
public interface SecurityFilter extends Filter
{
    /**
     * The url pattern of the requests this filter checks.
     */
    public String getMapping();
}
