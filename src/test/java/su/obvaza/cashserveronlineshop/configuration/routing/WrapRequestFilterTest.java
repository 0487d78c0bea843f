/*
 * Checks that WrapRequestFilter moves a leading /online/shop from the servlet path into the
 * context path, and passes unprefixed requests through unchanged.
 */
package su.obvaza.cashserveronlineshop.configuration.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class WrapRequestFilterTest {

    /**
     * Runs the filter with the /online/shop prefix and returns the request it passed down the
     * chain, which may be a wrapper around the original.
     */
    static HttpServletRequest filter(String servletPath) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", servletPath);
        request.setServletPath(servletPath);
        MockFilterChain chain = new MockFilterChain();
        new WrapRequestFilter("/online/shop").doFilter(request, new MockHttpServletResponse(), chain);
        return (HttpServletRequest) chain.getRequest();
    }

    @Test
    void movesThePrefixIntoTheContextPath() throws Exception {
        HttpServletRequest prefixed = filter("/online/shop/receipt/total");
        assertEquals("/online/shop", prefixed.getContextPath());
        assertEquals("/receipt/total", prefixed.getServletPath());
        // A path equal to the prefix leaves / as the servlet path rather than an empty string.
        assertEquals("/", filter("/online/shop").getServletPath());

        HttpServletRequest plain = filter("/receipt/total");
        // An unprefixed request keeps an empty context path.
        assertEquals("", plain.getContextPath());
        assertEquals("/receipt/total", plain.getServletPath());
    }
}
