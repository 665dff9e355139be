package com.quaderio.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Utilitário principal de máscaras para campos de input
 * Suporte para qualquer tipo de máscara através de um padrão:
 * Ex:
 * (##) ####-#### -> máscara para números de telefone
 * (###) ###-### -> máscara para números de telefone
 */
public abstract class MaskUtils {
    //remove os caracteres de máscara: . - / ( ) e espaço
    public static String stripMask(String mask) {
        // Each pattern removes every occurrence of one mask symbol, so "(12) 3456-7890" becomes
        // "1234567890".
        return mask.replaceAll("[.]", "").replaceAll("[-]", "").replaceAll("[/]", "").replaceAll("[(]", "").replaceAll("[)]", "").replaceAll("[ ]", "");
    }

    /**
     * cria um Localizador de Alterações para o campo EditText que prefixa o texto com
     * o mask informada
     *
     * @param mask exemplo: (##) #-####-####
     * @param tv   EditText onde devera ser aplicada a mascara
     * @return um TextWatcher para aplicar em addTextChangeListener ao seu EditText
     */
    public static TextWatcher createMaskWatcher(final String mask, final EditText tv) {
        return new TextWatcher() {
            // Stripped text from the previous callback; comparing lengths with it tells typing
            // apart from deleting.
            String old = "";
            boolean isUpdating;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = MaskUtils.stripMask(s.toString());
                String cleanEdit = "";
                // The setText below calls onTextChanged again. This branch only records that
                // formatted text and returns, so the watcher never reformats its own output.
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }
                int i = 0;
                for (char c : mask.toCharArray()) {
                    // Mask literals are added only while the text is growing. When it is not
                    // longer, every mask position, literal or '#', takes the next stripped
                    // character.
                    if (c != '#' && str.length() > old.length()) {
                        cleanEdit += c;
                        continue;
                    }
                    try {
                        // charAt throws once the input runs out, which ends formatting. Literals
                        // before the next '#' are already added, so "12" typed into "(##) ####"
                        // gives "(12) ".
                        cleanEdit += str.charAt(i);
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }

                isUpdating = true;
                tv.setText(cleanEdit);
                // The whole text was replaced, so the cursor is put back at the end.
                tv.setSelection(cleanEdit.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable editable) {}
        };
    }

}
