/*
 * Keeps the object ids of nine ride states in the StatusCorrida class and builds an unfetched
 * Parse pointer for each with createWithoutData, so callers can set or compare a ride's status
 * without a query.
 */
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
    public static String PENDING_ID = "M2YecU8abR";
    /**
     * Each of these ids is used by exactly one getter below; they are mutable public statics, so
     * reassigning one changes what its getter points to from then on.
     */
    public static String FINISHED_ID = "49HuGlt2rr";
    public static String CANCELED_BY_CLIENT_ID = "aapmkArN20";
    public static String WAITING_PASSENGER_ID = "CCS09FHyJe";
    public static String ACCEPTED_ID = "sp1JBbkfjX";
    public static String CANCELED_BY_DRIVER_ID = "lEHKk0ancS";
    public static String ABORTED_ID = "EpPJexDAQe";
    public static String LOST_ID = "izYkuxbKPb";
    public static String IN_PROGRESS_ID = "vuPNvd4AHz";


    /**
     * Every call returns a new pointer object holding only the class name and id; fields other
     * than the object id stay unavailable until it is fetched.
     */
    public static ParseObject getPendingStatus() {
        return ParseObject.createWithoutData("StatusCorrida", PENDING_ID);
    }

    public static ParseObject getFinishedStatus() {
        return ParseObject.createWithoutData("StatusCorrida", FINISHED_ID);
    }

    public static ParseObject getCanceledByClientStatus() {
        return ParseObject.createWithoutData("StatusCorrida", CANCELED_BY_CLIENT_ID);
    }

    public static ParseObject getWaitingPassengerStatus() {
        return ParseObject.createWithoutData("StatusCorrida", WAITING_PASSENGER_ID);
    }

    public static ParseObject getAcceptedStatus() {
        return ParseObject.createWithoutData("StatusCorrida", ACCEPTED_ID);
    }

    public static ParseObject getCanceledByDriverStatus() {
        return ParseObject.createWithoutData("StatusCorrida", CANCELED_BY_DRIVER_ID);
    }

    public static ParseObject getAbortedStatus() {
        return ParseObject.createWithoutData("StatusCorrida", ABORTED_ID);
    }

    public static ParseObject getLostStatus() {
        return ParseObject.createWithoutData("StatusCorrida", LOST_ID);
    }

    public static ParseObject getInProgressStatus() {
        return ParseObject.createWithoutData("StatusCorrida", IN_PROGRESS_ID);
    }

}
