/*
 * Declares the Retrofit HTTP calls to a cash server for online checks, their payment statuses and
 * active virtual cashes. Each method returns a Call that does nothing until the caller executes or
 * enqueues it. The relative paths resolve against the base URL the Retrofit instance is built
 * with. Every method except the virtual-cash lookup sends a clusterId query parameter.
 */
package su.obvaza.cashserveronlineshop.client.cs;

import java.util.List;

import org.springframework.ui.ModelMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import su.obvaza.cashserveronlineshop.client.cs.domain.OnlineCheck;
import su.obvaza.cashserveronlineshop.client.cs.domain.OnlineCheckPayStatus;
import su.obvaza.cashserveronlineshop.client.virtualcash.domain.VirtualCash;

public interface CashServerClient {
    @GET("dictionaries/onlinechecks/{id}")
    Call<OnlineCheck> getOnlineCheck(@Path("id") String id, @Query("clusterId") String clusterId);

    /**
     * The response body is read into a ModelMap, so the caller gets untyped keys and values rather
     * than an OnlineCheck.
     */
    @POST("dictionaries/onlinechecks")
    Call<ModelMap> setOnlineCheck(@Query("clusterId") String clusterId, @Body OnlineCheck object);

    @POST("onlinecheck/paystatus")
    Call<ModelMap> setPayStatus(@Query("clusterId") String clusterId, @Body OnlineCheckPayStatus object);

    @GET("onlinecheck/paystatus/{id}")
    Call<List<OnlineCheckPayStatus>> getOnlineCheckPayStatus(@Path("id") String id, @Query("clusterId") String clusterId);

    /**
     * With Void the response body is discarded, so success must be checked on the Response itself.
     */
    @PUT("dictionaries/onlinechecks/{id}")
    Call<Void> updateOnlineCheck(
            @Path("id") String id,
            @Query("clusterId") String clusterId,
            @Body OnlineCheck object
    );

    @PUT("onlinecheck/paystatus/{id}")
    Call<Void> updateOnlineCheckPayStatus(
            @Path("id") String id,
            @Query("clusterId") String clusterId,
            @Body OnlineCheckPayStatus object
    );

    @GET("onlinecheck/paystatus/isExist/{id}")
    Call<Boolean> isExistOnlineCheckPay(@Path("id") String id, @Query("clusterId") String clusterId);

    @GET("v2/virtualCashes/find/active")
    Call<List<VirtualCash>> findActiveVirtualCashes();
}
