/*
 * Servlet filter that rewrites paths so a request arriving at the server root under a fixed prefix
 * looks as if that prefix were the context path.
 */
package su.obvaza.cashserveronlineshop.configuration.routing;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

public class WrapRequestFilter extends OncePerRequestFilter {

    private final String context;

    // Moves the configured context prefix from the servlet path into the context path.
    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain) throws ServletException, IOException {

        ServletContextFacadeRequestWrapper wrapper = new ServletContextFacadeRequestWrapper(request);

        // The prefix is appended to the existing context path. With an empty context path, context
        // /online/shop and servlet path /online/shop/receipt give context path /online/shop and
        // servlet path /receipt; an exact match leaves an empty remainder, which is replaced by /.
        if (request.getServletPath().startsWith(context)) {
            wrapper.setContextPath(request.getContextPath() + context);

            String newPath = request.getServletPath().substring(context.length());
            if (newPath.isEmpty()) {
                newPath = "/";
            }
            wrapper.setServletPath(newPath);
        }

        filterChain.doFilter(wrapper, response);
    }

    public WrapRequestFilter(final String context) {
        this.context = context;
    }
}
