/*
 * Holds an online check as sent to and read from the cash server's onlinechecks endpoints; Lombok
 * @Data generates getters, setters, equals, hashCode and toString.
 */
package su.obvaza.cashserveronlineshop.client.cs.domain;

import java.util.Date;

import lombok.Data;

@Data
public class OnlineCheck {
    private Long id;
    private String documentid;
    private String document;
    private OnlineCheckStatus state;
    private String shopcode;
    private String cashcode;
    private Date changeDate;
    private Date updateTime;
    private Boolean lastState;
    private OnlinePaymentStatus onlinePaymentStatus;
    private String sourcedocumentid;

}
