package com.ibm.ram.repository.web.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * JavascriptSecurityFilter starts off any requests to RAM
 * to wrap & sanitize requests to prevent XSS cross site 
 * scripting.
 * 
 *
 */
public class JavascriptSecurityFilter implements Filter {
	
	private FilterConfig fc = null;
	
	/**
	 * See {@link Filter#destroy()}
	 */
	public void destroy() {
		fc = null;
	}
	
	/**
	 * See {@link Filter#doFilter(ServletRequest, ServletResponse, FilterChain)}
	 */
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		// Every request goes down the chain wrapped. The cast means a non-HTTP request fails with
		// ClassCastException.
		chain.doFilter(new JavascriptSecurityRequestWrapper((HttpServletRequest)req), resp);
	}

	/**
	 * See {@link Filter#init(FilterConfig)}
	 */
	public void init(FilterConfig config) throws ServletException {
		// The config is only kept here and is cleared again in destroy.
		fc = config;
	}
}
