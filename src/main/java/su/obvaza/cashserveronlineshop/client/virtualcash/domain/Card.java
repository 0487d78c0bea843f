/*
 * Holds a card number; Lombok generates accessors, equality and toString, and Swagger documents
 * the model.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
@ApiModel("Карта")
public class Card {

    @ApiModelProperty("Номер карты")
    private String number;
}
