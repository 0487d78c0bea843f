/*
 * Carries one payment status record of an online check, linked to it by documentid, for the cash
 * server's paystatus endpoints. Lombok generates the accessors, and the Swagger annotations only
 * add API documentation.
 */
package su.obvaza.cashserveronlineshop.client.cs.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiParam;

import java.util.Date;

import lombok.Data;

@ApiModel(value = "Статус оплаты онлайн-чека")
@Data
public class OnlineCheckPayStatus {

    @ApiParam(value = "Идентификатор статуса оплаты онлайн-чека")
    private String paymentstatusid;

    @ApiParam(value = "Идентификатор документа онлайн-чека")
    private String documentid;

    @ApiParam(value = "Cтатус оплаты")
    private OnlinePaymentStatus status;

    @ApiParam(value = "Ответ от vpos, пока не заполняется")
    private String fullstatus;

    @ApiParam(value = "Время обновления")
    private Date updateTime;

}
