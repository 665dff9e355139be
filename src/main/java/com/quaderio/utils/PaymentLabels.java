/*
 * Turns a payment method object id into its Portuguese display label; the five known ids are
 * public fields that other code can compare against.
 */
package com.quaderio.utils;

public class PaymentLabels {
    public static String payCash = "KKmNHsKvow";
    public static String payDebitCard = "QPwr0Un2Qr";
    public static String payCreditCard = "Au76Z7CsIT";
    public static String payInApp = "VD5cfPDBvE";
    public static String payVoucher = "qJ6dyVVMcC";

    public static String paymentLabel(String id) {
        // Unknown ids yield an empty label, and a null id throws because equals is called on it.
        String label = "";

        if (id.equals(payCash)) {
            label = "Dinheiro";
        } else if (id.equals(payDebitCard)) {
            label = "Cartão de Débito (Máquina)";
        } else if (id.equals(payCreditCard)) {
            label = "Cartão de Crédito (Máquina)";
        } else if (id.equals(payInApp)) {
            label = "Pagamento no App";
        } else if (id.equals(payVoucher)) {
            label = "Voucher (Corporativo)";
        }

        return label;
    }
}
