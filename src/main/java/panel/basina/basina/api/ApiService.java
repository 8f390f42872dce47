/*
 * Retrofit endpoint that posts a TokenRequest as JSON to api/twa with fixed source and service
 * headers; the response body is discarded as Void.
 */
package panel.basina.basina.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ApiService {
    @Headers({
            "Content-Type: application/json",
            "X-Source: twa",
            "X-Service-Name: panel.basina"
    })
    @POST("api/twa")
    Call<Void> sendToken(@Body TokenRequest tokenRequest);
}
