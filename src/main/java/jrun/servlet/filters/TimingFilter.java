package jrun.servlet.filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jrun.servlet.JRunResponse;

public class TimingFilter implements Filter {

	protected List mimeTypes = new ArrayList();
	protected String statsPage;
	protected FilterConfig filterConfig;

	public static final String ELAPSED_TIME_ATTRIBUTE = "jrun.servlet.filters.TimingFilter.elapsed";

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		String list = filterConfig.getInitParameter("mimeTypes");
		if(list == null) {
			list = "text/*";
		}
		StringTokenizer st = new StringTokenizer(list, ",");
		while(st.hasMoreElements()) {
			String s = ((String) st.nextElement()).trim();
			mimeTypes.add(s);
		}
		statsPage = filterConfig.getInitParameter("statsPage");
		if(statsPage == null) {
			statsPage = "/JRunStatistics";
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		long startTime = System.currentTimeMillis();
		chain.doFilter(request, response);
		// The attribute is set just before the include below, so its presence means a stats page
		// was already included for this request; returning here keeps it to one.
		if(request.getAttribute(ELAPSED_TIME_ATTRIBUTE) != null) {
			return;
		}
		// Only JRunResponse objects are timed, because the content type is read through that type.
		if(response instanceof JRunResponse) {
			JRunResponse jresponse = (JRunResponse) response;
			String contentType = jresponse.getContentType();
			if(contentType != null) {
				// Parameters are cut off before matching, so "text/html; charset=ISO-8859-1" is
				// tested as "text/html"; a response with no content type gets no stats page.
				int pos = contentType.indexOf(";");
				if(pos >= 0) {
					contentType = contentType.substring(0, pos).trim();
				}
				if(match(contentType, mimeTypes)) {
					long elapsed = System.currentTimeMillis() - startTime;
					request.setAttribute(ELAPSED_TIME_ATTRIBUTE, new Long(elapsed));
					try {
						RequestDispatcher rd = request.getRequestDispatcher(statsPage);
						rd.include(request, response);
					} catch(Exception ex) {
						// A failing include is logged by its message only and does not fail the
						// response already produced.
						filterConfig.getServletContext().log(ex.getMessage());
					}
				}
			}
		}
	}

	protected boolean match(String s, List list) {
		boolean rc = false;
		if(s != null) {
			Iterator iterator = list.iterator();
			while((!rc) && iterator.hasNext()) {
				String entry = (String) iterator.next();
				rc = s.equals(entry);
				if(!rc) {
					if(entry.equals("*")) {
						rc = true;
					} else if(entry.endsWith("*")) {
						rc = s.startsWith(entry.substring(0, entry.length() - 1));
					}
				}
			}
		}
		return rc;
	}

	public void destroy() {}
}
