/*
 * Holds the object ids of five records in the StatusCondutor class and hands out Parse pointers to
 * them, built with createWithoutData so that nothing is fetched from the server.
 */
package com.quaderio.utils;

import com.parse.ParseObject;

/***********************************************
 * IDENTIFICADORES DE OBJETOS
 * NA CLASSE StatusCondutor
*/
public class DriverStatuses {

    //---------------------------------------------------
    // STATUS DO TAXISTA
    //---------------------------------------------------
    public static String AVAILABLE_ID = "cqrjLFdxxo";
    public static String BUSY_ID = "6i2101yPwy";
    public static String IN_RACE_ID = "qhSq1H8XCc";
    public static String STATUS_ID_D = "HMwb7xKK49";
    public static String STATUS_ID_E = "GhrjUdf9M8";

    /**
     * Each getter returns a new, unfetched pointer on every call; only the class name and object
     * id are set, which is enough to assign it to a pointer field or compare ids.
     */
    public static ParseObject getAvailableStatus() {
        return ParseObject.createWithoutData("StatusCondutor", AVAILABLE_ID);
    }

    public static ParseObject getBusyStatus() {
        return ParseObject.createWithoutData("StatusCondutor", BUSY_ID);
    }

    public static ParseObject getInRaceStatus() {
        return ParseObject.createWithoutData("StatusCondutor", IN_RACE_ID);
    }

    public static ParseObject getStatusD() {
        return ParseObject.createWithoutData("StatusCondutor", STATUS_ID_D);
    }

    public static ParseObject getStatusE() {
        return ParseObject.createWithoutData("StatusCondutor", STATUS_ID_E);
    }

}
