/*
 * A single payment: currency type, code and name, plus an exact BigDecimal amount. @Data generates
 * the accessors.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

import lombok.Data;

@Data
@ApiModel("Оплата")
public class Payments {

    @ApiModelProperty("Тип валюты")
    private int type;

    @ApiModelProperty("Сумма оплаты")
    private BigDecimal amount;

    @ApiModelProperty("Код валюты")
    private int valcode;

    @ApiModelProperty("Наименование валюты")
    private String valname;
}
