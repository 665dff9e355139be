/*
 * Builds a Retrofit client for the banks endpoint. The base URL is the third entry of the server
 * configuration with "/parse" removed, and Gson maps the JSON onto BanksResponse. Each call to
 * createBanksApi builds a new Retrofit and overwrites the shared static field.
 */
package com.quaderio.services;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.quaderio.data.Banco;
import com.quaderio.utils.AppConstants;

import java.util.List;

import okhttp3.OkHttpClient;

public class BanksApiClient {

    private static Retrofit retrofit;
    private static String baseUrl = "https://account.paggcerto.com.br/api/v2/";

    public static class BanksResponse {
        public List<Banco> banks;
    }

    public static BanksApi createBanksApi() {

        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();

        String[] serverConfig = AppConstants.getServerConfig();
        String serverUrl = serverConfig[2];
        // String.replace removes every occurrence of "/parse" in the URL, not only a trailing one.
        serverUrl = serverUrl.replace("/parse", "");

        retrofit = new Retrofit.Builder()
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okClientBuilder.build())
                .build();

        return retrofit.create(BanksApi.class);
    }

}
