/*
 * Maps two charge status object ids to Parse pointers in the credit status class and to Portuguese
 * display labels; any other id gets the label "Nenhum".
 */
package com.quaderio.utils;

import com.parse.ParseObject;

/*
 * IDENTIFICADORES DE OBJETOS
*/

public class ChargeStatuses {
    public static String DEBITED_ID = "3bY7UgruZr";
    public static String REFUNDED_ID = "MIuODqt6CV";

    public static ParseObject getDebitedStatus() {
        return ParseObject.createWithoutData(AppConstants.creditStatusClass, DEBITED_ID);
    }

    public static ParseObject getRefundedStatus() {
        return ParseObject.createWithoutData(AppConstants.creditStatusClass, REFUNDED_ID);
    }

    /**
     * id must not be null, since equals is called on it.
     */
    public static String chargeStatusLabel(String id) {
        String label = "Nenhum";

        if (id.equals(DEBITED_ID)) {
            label = "Debitado";
        } else if (id.equals(REFUNDED_ID)) {
            label = "Estornado";
        }

        return label;
    }
}
