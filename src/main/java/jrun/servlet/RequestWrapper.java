package jrun.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request wrapper that keeps one ForwardRequest for the forwards and includes made through it.
 * The connection answers getContentType and getCharacterEncoding for its response; a wrapper
 * answers them for the request.
 */
public class RequestWrapper extends HttpServletRequestWrapper {

	private ForwardRequest forward;

	public RequestWrapper(HttpServletRequest request) {
		super(request);
		setRequest(request);
	}

	protected void setRequest(HttpServletRequest request) {
		super.setRequest(request);
	}

	public HttpServletRequest getHttpRequest() {
		return (HttpServletRequest) getRequest();
	}

	ForwardRequest getForwardRequest() {
		return forward;
	}

	void setForwardRequest(ForwardRequest forward) {
		this.forward = forward;
	}

	private ServletConnection connection() {
		return getRequest() instanceof ServletConnection ? (ServletConnection) getRequest() : null;
	}

	public String getContentType() {
		return connection() != null ? getHeader(HttpConstants.CONTENT_TYPE) : super.getContentType();
	}

	public String getCharacterEncoding() {
		return connection() != null ? connection().requestEncoding : super.getCharacterEncoding();
	}

	public void setCharacterEncoding(String enc) throws java.io.UnsupportedEncodingException {
		if (connection() != null)
			connection().setRequestEncoding(enc);
		else
			super.setCharacterEncoding(enc);
	}
}
