/*
 * Holds connection details for one virtual cash instance; Jackson skips unknown JSON properties
 * when deserializing it.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualCash {
    private String ip;
    private String cashVersion;
    private String containerId;
    private Integer loadWeight;
    private String id;
    private Integer restPort;
    private String hostName;

    public String getAddress(){
        if (StringUtils.isEmpty(hostName)) {
            return ip + ":" + restPort;
        }
        return hostName;
    }
}
