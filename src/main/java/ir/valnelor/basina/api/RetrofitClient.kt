package ir.valnelor.basina.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Retrofit requires each base URL to end with "/".
     */
    private const val STRAPI_BASE_URL = "https://api.app.example/"
    private const val CORE_BASE_URL = "https://core.app.example/"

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
