/*
 * Makes the embedded server serve from the root and registers WrapRequestFilter, which recognises
 * the configured context prefix itself. The filter is registered under the name wrapRequestFilter
 * with a strongly negative order, so it runs ahead of filters with higher order values.
 */
package su.obvaza.cashserveronlineshop.configuration.routing;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.filter.OncePerRequestFilter;

@Configuration
public class RoutingConfiguration {

    public static final int ROUTING_FILTER_ORDER = -1000001;

    @Bean
    public WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> webServerFactoryCustomizer() {
        return factory -> factory.setContextPath("");
    }

    @Bean
    public WrapRequestFilter wrapRequestFilter(@Value("${server.servlet.context-path:/online/shop}") String springContextPath) {
        return new WrapRequestFilter(springContextPath);
    }

    @Bean
    public FilterRegistrationBean<OncePerRequestFilter> wrapRequestFilterRegistrationBean(WrapRequestFilter filter) {
        FilterRegistrationBean<OncePerRequestFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setFilter(filter);
        registrationBean.setName("wrapRequestFilter");
        registrationBean.setOrder(ROUTING_FILTER_ORDER);
        return registrationBean;
    }

}
