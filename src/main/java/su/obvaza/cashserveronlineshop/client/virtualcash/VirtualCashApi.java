/*
 * Declares the four POST endpoints of a virtual cash as Retrofit calls. Each sends its argument as
 * a Jackson-serialised JSON body and returns the JSON reply as a ModelMap.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import java.util.List;
import java.util.Map;

import org.springframework.ui.ModelMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import su.obvaza.cashserveronlineshop.client.virtualcash.domain.Check;
import su.obvaza.cashserveronlineshop.client.virtualcash.domain.Document;

public interface VirtualCashApi {


    /**
     * The leading slash makes each path resolve against the host root of the base URL, dropping
     * any path the base URL has.
     */
    @POST("/calculateDiscount")
    Call<ModelMap> calculateDiscount(@Body Check check);

    @POST("/spendBonus")
    Call<ModelMap> spend(@Body ModelMap check);

    @POST("/total")
    Call<ModelMap> total(@Body Document doc);

    @POST("/getDocumentsInfo")
    Call<ModelMap> getDocumentsInfo(@Body Map<String, List<String>> documentsId);


}
