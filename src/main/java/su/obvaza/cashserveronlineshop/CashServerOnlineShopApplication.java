/*
 * Starts the Spring Boot application, which scans and auto-configures components and receives the
 * command-line arguments.
 */
package su.obvaza.cashserveronlineshop;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CashServerOnlineShopApplication {

    public static void main(String[] args) {
        SpringApplication.run(CashServerOnlineShopApplication.class, args);
    }

}
