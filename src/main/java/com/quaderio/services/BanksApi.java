/*
 * Retrofit declaration of one GET call returning the bank list response.
 */
package com.quaderio.services;

import retrofit2.Call;
import retrofit2.http.GET;

public interface BanksApi {

    @GET("/public/banks.json")
    Call<BanksApiClient.BanksResponse> getBanks();

}
