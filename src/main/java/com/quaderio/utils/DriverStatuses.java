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
    public static String STATUS_ID_A = "cqrjLFdxxo";
    /**
     * objectIds of rows in the StatusCondutor class. The fields are public and not final, so
     * reassigning one changes what the getters below return.
     */
    public static String STATUS_ID_B = "6i2101yPwy";
    public static String STATUS_ID_C = "qhSq1H8XCc";
    public static String STATUS_ID_D = "HMwb7xKK49";
    public static String STATUS_ID_E = "GhrjUdf9M8";

    /**
     * createWithoutData gives an unfetched pointer that holds only the class name and objectId. It
     * is enough for setting or comparing references, but other fields need a fetch.
     */
    public static ParseObject getStatusA() {
        return ParseObject.createWithoutData("StatusCondutor", STATUS_ID_A);
    }

    public static ParseObject getStatusB() {
        return ParseObject.createWithoutData("StatusCondutor", STATUS_ID_B);
    }

    public static ParseObject getStatusC() {
        return ParseObject.createWithoutData("StatusCondutor", STATUS_ID_C);
    }

    public static ParseObject getStatusD() {
        return ParseObject.createWithoutData("StatusCondutor", STATUS_ID_D);
    }

    public static ParseObject getStatusE() {
        return ParseObject.createWithoutData("StatusCondutor", STATUS_ID_E);
    }

}
