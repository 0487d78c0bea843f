/*
 * Adds the classpath file online-shop-consul.properties to Spring's property sources so its keys
 * resolve in placeholders.
 */
package su.obvaza.cashserveronlineshop.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(value = {"classpath:online-shop-consul.properties"})
public class ConsulConfig {

}
