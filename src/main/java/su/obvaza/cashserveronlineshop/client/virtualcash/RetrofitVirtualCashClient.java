/*
 * Implements each virtual cash operation by building the matching Retrofit call and running it
 * synchronously through one helper, which returns the JSON body as a ModelMap. Any non-2xx status
 * or I/O failure becomes a VirtualCashError naming this client. Because that error fires on
 * ErrorBus when constructed, every failure is counted by the cluster that holds this client.
 */
package su.obvaza.cashserveronlineshop.client.virtualcash;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.tomcat.util.buf.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ui.ModelMap;

import retrofit2.Call;
import retrofit2.Response;

import su.obvaza.cashserveronlineshop.client.virtualcash.domain.Check;
import su.obvaza.cashserveronlineshop.client.virtualcash.domain.Document;

@RequiredArgsConstructor
public class RetrofitVirtualCashClient implements VirtualCashClient {

    private final static Logger log = LoggerFactory.getLogger(RetrofitVirtualCashClient.class);

    private final VirtualCashApi api;

    @Override
    public ModelMap calculateDiscount(Check check) {
        return execute(() -> api.calculateDiscount(check));
    }

    @Override
    public ModelMap spend(ModelMap check) {
        return execute(() -> api.spend(check));
    }

    @Override
    public ModelMap total(Document doc) {
        return execute(() -> api.total(doc));
    }

    @Override
    public ModelMap getDocumentsInfo(Map<String, List<String>> documentsId) {
        return execute(() -> api.getDocumentsInfo(documentsId));
    }

    /**
     * The lambda defers creating the call until inside the try, so all four operations share one
     * error path. A request refused a queue slot by SingleThreadInterceptor also arrives here as
     * an IOException.
     */
    private ModelMap execute(ApiMethod apiMethod) {
        try {
            Response<ModelMap> response = apiMethod.get().execute();
            if (response.isSuccessful()) {
                return response.body();
            } else {
                throw new VirtualCashError(this, extractErrorMessage(response));
            }
        } catch (IOException e) {
            log.error("", e);
            throw new VirtualCashError(this, e.getMessage());
        }
    }

    /**
     * Combines the status code and the error body text, for example 500 with the server's message.
     * If reading the body fails, only the HTTP reason phrase is returned.
     */
    private String extractErrorMessage(Response<?> response) {
        try {
            return StringUtils.join(new String[]{String.valueOf(response.code()), response.errorBody().string()});
        } catch (IOException e) {
            return response.message();
        }
    }

    @FunctionalInterface
    private interface ApiMethod{
        Call<ModelMap> get();
    }

}
