/*
 * Describes one receipt line item as a Lombok-generated bean, with Swagger annotations documenting
 * each field and Bean Validation constraints marking which fields a validated instance must carry.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

@ApiModel("Позиция чека")
@Data
public class Position {
    /**
     * Only posnum, code, barcode and quant carry constraints, and these are checked only when a
     * validator runs on the object, not on construction or by the generated setters.
     */
    @ApiModelProperty(value = "Номер позиции", required = true)
    @NotNull
    private Integer posnum;
    @ApiModelProperty(value = "Цена товара")
    private BigDecimal price;
    @ApiModelProperty(value = "Код товара", required = true)
    @NotEmpty
    private String code;
    @ApiModelProperty(value = "Штрихкод товара", required = true)
    @NotEmpty
    private String barcode;
    @ApiModelProperty(value = "Количество", required = true)
    @NotNull
    private BigDecimal quant;
    @ApiModelProperty(value = "Минимальная цена")
    private BigDecimal minprice;
    @ApiModelProperty(value = "Наименование товара")
    private String name;
    /**
     * The int fields dept, measure, paymentobject, taramode and vatcode default to 0 when unset,
     * while the boxed and BigDecimal fields stay null.
     */
    @ApiModelProperty(value = "Номер отдел")
    private int dept;
    @ApiModelProperty(value = "Код единицы измерения")
    private int measure;
    @ApiModelProperty(value = "Наименование единицы измерения")
    private String measurename;
    @ApiModelProperty(value = "Признак предмета расчета")
    private int paymentobject;
    @ApiModelProperty(value = "Режим использования тары")
    private int taramode;
    @ApiModelProperty(value = "Код налога")
    private int vatcode;
    @ApiModelProperty(value = "Ставка налога")
    private BigDecimal vatrate;
    @ApiModelProperty(value = "Сумма налога")
    private BigDecimal vatsum;
}
