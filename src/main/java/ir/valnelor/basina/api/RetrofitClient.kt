package ir.valnelor.basina.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Retrofit requires each base URL to end with "/". The JVM system properties
     * basina.strapiBaseUrl and basina.coreBaseUrl point a run elsewhere, such as at the stand-in.
     */
    private val STRAPI_BASE_URL = System.getProperty("basina.strapiBaseUrl") ?: "https://api.app.example/"
    private val CORE_BASE_URL = System.getProperty("basina.coreBaseUrl") ?: "https://core.app.example/"

    /**
     * Built once on first access; lazy synchronizes that first access by default.
     */
    val strapiRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(STRAPI_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val coreRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(CORE_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val strapiApiService: ApiService by lazy {
        strapiRetrofit.create(ApiService::class.java)
    }

    val coreApiService: ApiService by lazy {
        coreRetrofit.create(ApiService::class.java)
    }

    /**
     * This alias always returns the strapi-based service, never coreApiService.
     */
    val apiService: ApiService
        get() = strapiApiService
}
