package com.quaderio.services;

import c.t;

import com.quaderio.data.Banco;
import com.quaderio.utils.AppConstants;

import java.util.List;

import okhttp3.r;

public class BanksApiClient {

    private static t retrofit;
    private static String baseUrl = "https://account.paggcerto.com.br/api/v2/";

    public static class BanksResponse {
        public List<Banco> a;
    }

    public static BanksApi createBanksApi() {

        r.a_2 okClientBuilder = new r.a_2();

        String[] serverConfig = AppConstants.getServerConfig();
        String serverUrl = serverConfig[2];
        serverUrl = serverUrl.replace("/parse", "");

        // Rebuilt on every call, overwriting the static instance.
        retrofit = new t.a_2()
                .a(serverUrl)
                .a(c.a.a.a_2.a())
                .a(okClientBuilder.c())
                .c();

        return retrofit.a(BanksApi.class);
    }

}
