/*
 * Request body for a sale, holding positions, cards, coupons, payments, a total and the cash and
 * shop codes. Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

@Data
@ApiModel("Чек")
public class Check {

    @NotEmpty
    @ApiModelProperty(value = "Уникальный идентификатор, формируется на стороне клиента", required = true)
    private String identifier;

    @ApiModelProperty("Позиции чека")
    private List<Position> positions;

    @ApiModelProperty("Карты")
    private List<Card> cards;

    @ApiModelProperty("Купоны")
    private List<Coupon> coupons;

    @ApiModelProperty("Признак возможности модифицировать чек на кассе")
    private Boolean dontChange;

    @ApiModelProperty("Код кассы (используется при расчете дисконта и бонусов)")
    private String cashCode;

    @ApiModelProperty("Код магазина (используется при расчете дисконта и бонусов)")
    private String shopCode;

    @ApiModelProperty("Оплаты")
    private List<Payments> payments;

    /**
     * BigDecimal keeps the monetary total exact.
     */
    @ApiModelProperty("Сумма")
    private BigDecimal sum;
}
