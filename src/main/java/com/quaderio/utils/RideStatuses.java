package com.quaderio.utils;

import com.parse.ParseObject;

/**
 * IDENTIFICADORES DE OBJETOS
 * NA CLASSE StatusCorrida
 */
public class RideStatuses {

    //---------------------------------------------------
    // STATUS DA CORRIDA
    //---------------------------------------------------
    public static String RIDE_ID_A = "M2YecU8abR";
    /**
     * objectIds of rows in the StatusCorrida class. The getters read these fields on every call,
     * so reassigning one changes later results.
     */
    public static String RIDE_ID_B = "49HuGlt2rr";
    public static String RIDE_ID_C = "aapmkArN20";
    public static String RIDE_ID_D = "CCS09FHyJe";
    public static String RIDE_ID_E = "sp1JBbkfjX";
    public static String RIDE_ID_F = "lEHKk0ancS";
    public static String RIDE_ID_G = "EpPJexDAQe";
    public static String RIDE_ID_H = "izYkuxbKPb";
    public static String RIDE_ID_I = "vuPNvd4AHz";


    /**
     * Each getter gives an unfetched pointer that holds only the class and objectId, suited to
     * setting references or building query constraints without a network call.
     */
    public static ParseObject getRideStatusA() {
        return ParseObject.createWithoutData("StatusCorrida", RIDE_ID_A);
    }

    public static ParseObject getRideStatusB() {
        return ParseObject.createWithoutData("StatusCorrida", RIDE_ID_B);
    }

    public static ParseObject getRideStatusC() {
        return ParseObject.createWithoutData("StatusCorrida", RIDE_ID_C);
    }

    public static ParseObject getRideStatusD() {
        return ParseObject.createWithoutData("StatusCorrida", RIDE_ID_D);
    }

    public static ParseObject getRideStatusE() {
        return ParseObject.createWithoutData("StatusCorrida", RIDE_ID_E);
    }

    public static ParseObject getRideStatusF() {
        return ParseObject.createWithoutData("StatusCorrida", RIDE_ID_F);
    }

    public static ParseObject getRideStatusG() {
        return ParseObject.createWithoutData("StatusCorrida", RIDE_ID_G);
    }

    public static ParseObject getRideStatusH() {
        return ParseObject.createWithoutData("StatusCorrida", RIDE_ID_H);
    }

    public static ParseObject getRideStatusI() {
        return ParseObject.createWithoutData("StatusCorrida", RIDE_ID_I);
    }

}
