/*
 * Wraps a check with its own payment list and the buyer's address for closing on the fiscal
 * register. @Data generates the accessors.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

@Data
@ApiModel("Документ для закрытия на ФР")
public class Document {

    @ApiModelProperty("Чек")
    private Check check;

    @ApiModelProperty("Оплаты")
    private List<Payments> payments;

    @ApiModelProperty("Адрес покупателя")
    private String customerAddress;
}
