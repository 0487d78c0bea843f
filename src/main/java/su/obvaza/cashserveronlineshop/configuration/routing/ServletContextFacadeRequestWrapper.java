/*
 * Wraps a servlet request so its context and servlet paths can be overridden: the constructor
 * copies both, the getters return the copies, and all other calls pass to the wrapped request.
 */
package su.obvaza.cashserveronlineshop.configuration.routing;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ServletContextFacadeRequestWrapper extends HttpServletRequestWrapper {

    private String contextPath;

    private String servletPath;

    public ServletContextFacadeRequestWrapper(final HttpServletRequest request) {
        super(request);
        this.contextPath = request.getContextPath();
        this.servletPath = request.getServletPath();
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    /**
     * Only this wrapper's value changes; the wrapped request still reports its own path.
     */
    public void setContextPath(final String contextPath) {
        this.contextPath = contextPath;
    }

    @Override
    public String getServletPath() {
        return servletPath;
    }

    public void setServletPath(final String servletPath) {
        this.servletPath = servletPath;
    }
}
