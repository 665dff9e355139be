/*
 * Checks sign-up input and shows the first problem to the user as a short Toast, returning false;
 * true means the input passed. validateFields looks for empty fields in a list. validateForm
 * chains email, CPF, password length and confirmation checks through the static isValidEmail and
 * isValidCpf helpers.
 */
package com.quaderio.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import com.mobapps.driver.flow.R;

import java.util.ArrayList;

public class FormValidator {

    private Context context;
    private ArrayList<EditText> fields;

    public FormValidator(ArrayList<EditText> mFields, Context c) {
        this.context = c;
        this.fields = mFields;
    }

    /**
     * Returns false for a null list and true for an empty one, and stops at the first empty field
     * with a single toast. matches("") is true only for zero-length text, so a field holding only
     * spaces passes.
     */
    public boolean validateFields() {
        if (fields != null) {
            for (EditText field : fields) {
                if (field.getText().toString().matches("")) {
                    Toast.makeText(context, context.getResources().getString(R.string.preencha_todos_campos), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The checks run in order and only the first failure is shown; a bad email together with a
     * short password reports just the email. Passwords need at least 6 characters, and the
     * confirmation must match exactly, letter case included.
     */
    public boolean validateForm(String email, String cpf, String password, String passwordConfirm) {
        String errorMessage;

        if (!isValidEmail(email)) {
            errorMessage = context.getResources().getString(R.string.emvail_valido);
        } else if (!isValidCpf(cpf)) {
            errorMessage = context.getResources().getString(R.string.cpf_valido);
        } else if (password.length() < 6) {
            errorMessage = context.getResources().getString(R.string.senha_fraca);
        } else if (!password.equals(passwordConfirm)) {
            errorMessage = context.getResources().getString(R.string.senha_nao_confere);
        } else {
            errorMessage = null;
        }

        if (errorMessage != null) {
            Toast.makeText(context, errorMessage.toString(), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return true;
        } else {
            // Non-empty text must fully match the platform EMAIL_ADDRESS pattern.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Checks an 11-digit CPF by its two check digits, reading positions 0 to 10 directly, so the
     * input must be bare digits. Every repeated-digit string also passes the checksum; for
     * example, 1 repeated gives 54 and 65, and both check digits come out as 1. That is why these
     * strings are rejected first.
     */
    public static boolean isValidCpf(String cpf) {
        Log.d("form", cpf);
        // considere-se erro todos números iguais
        if ((cpf.equals("00000000000")) ||
                (cpf.equals("11111111111")) ||
                (cpf.equals("22222222222")) || (cpf.equals("33333333333")) ||
                (cpf.equals("44444444444")) || (cpf.equals("55555555555")) ||
                (cpf.equals("66666666666")) || (cpf.equals("77777777777")) ||
                (cpf.equals("88888888888")) || (cpf.equals("99999999999"))) {
            return false;
        }
        char dig10, dig11;
        int sm, i, r, num, peso;

        // "try" encapsula erros de digitação
        try {
            // Calculo do 1o. Digito Verificador
            sm = 0;
            // First check digit: digits 0 to 8 are weighted 10 down to 2, and r = 11 - sum mod 11,
            // with r of 10 or 11 giving 0. For "11144477735", the sum is 162, 162 mod 11 = 8, so r
            // = 3.
            peso = 10;
            for (i = 0; i < 9; i++) {
                // converte o i-ésimo caractere do CPF em um número:
                // por exemplo, transforma o caractere '0' no inteiro 0
                // (48 eh a posição de '0' na tabela ASCII)
                num = (int) (cpf.charAt(i) - 48);
                sm = sm + (num * peso);
                peso = peso - 1;
            }

            r = 11 - (sm % 11);
            if ((r == 10) || (r == 11))
                dig10 = '0';
            else dig10 = (char) (r + 48); // converte no respectivo caractere numerico

            // Calculo do 2o. Digito Verificador
            sm = 0;
            // Second check digit: digits 0 to 9 are weighted 11 down to 2, including the first
            // check digit. For the same example, the sum is 204, 204 mod 11 = 6, so r = 5, and
            // both digits match the trailing "35".
            peso = 11;
            for (i = 0; i < 10; i++) {
                num = (int) (cpf.charAt(i) - 48);
                sm = sm + (num * peso);
                peso = peso - 1;
            }

            r = 11 - (sm % 11);
            if ((r == 10) || (r == 11))
                dig11 = '0';
            else dig11 = (char) (r + 48);

            // Verifica se os digitos calculados conferem com os digitos informados.
            if ((dig10 == cpf.charAt(9)) && (dig11 == cpf.charAt(10)))
                return true;
            else return false;
        } catch (Exception e) {
            // Input shorter than 11 characters throws from charAt and ends here as false;
            // characters after the 11th are never checked.
            return false;
        }
    }
}
