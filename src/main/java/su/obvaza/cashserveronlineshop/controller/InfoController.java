/*
 * Answers GET version with the fixed JSON object {"version":"v1"}, wrapped in a Mono.
 */
package su.obvaza.cashserveronlineshop.controller;

import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
public class InfoController {

    @GetMapping("version")
    public Mono<ModelMap> version() {
        return Mono.just(new ModelMap("version", "v1"));
    }

}
