package com.quaderio.services;

import c.b.f;

/**
 * Bank list endpoint. The response body maps to BanksApiClient.BanksResponse.
 */
public interface BanksApi {

    @f(a = "/public/banks.json")
    c.c_2<BanksApiClient.BanksResponse> getBanks();

}
