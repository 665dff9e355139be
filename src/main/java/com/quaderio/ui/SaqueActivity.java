/*
 * Withdraw screen. It receives the available balance text, its numeric value and the splitter id
 * from PayinappActivity, and masks typed digits as a currency amount. A tap checks that the amount
 * is present, at least 30.00 and no more than the available balance, then gets a requestToken
 * token and calls requestSplitterWithdraw with it. The progress dialog field is shared by the tap
 * handler and both callbacks, which dismiss and clear it. Back and a successful withdraw both
 * start PayinappActivity.
 */
package com.quaderio.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.utils.AppUtils;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.math.BigDecimal;
import java.security.Security;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SaqueActivity extends MasterActivity {

    /**
     * amount holds the value parsed on the last tap. requestWithdraw reads it once the token
     * arrives.
     */
    private Double availableAmountNumber, amount;
    private String availableAmount, splitterId;
    private EditText amountInput;
    private TextView balanceText;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithActivity(R.layout.activity_saque, this);
        AppUtils.logEvent("open_activity",this);

        setupToolbar();

        balanceText = (TextView) findViewById(R.id.availableBalanceValue);
        amountInput = (EditText) findViewById(R.id.withdrawValue);

        // On recreation these fields are filled by onRestoreInstanceState instead, which runs
        // after onCreate.
        if(savedInstanceState == null) {
            splitterId = getIntent().getStringExtra("splitterId");
            availableAmount = getIntent().getStringExtra("availableAmount");
            availableAmountNumber = getIntent().getDoubleExtra("availableAmountNumber",0);
            balanceText.setText(availableAmount);
        }
        setupAmountMask();

        findViewById(R.id.btWithdraw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent("withdraw_amount",SaqueActivity.this);

                String strAmount = amountInput.getText().toString();
                if (!strAmount.isEmpty()) {
                    // Example: the masked text for 123.45 parses back to 123.45 through
                    // parseCurrency.
                    amount = parseCurrency(strAmount);
                    // Minimum of 30.00: 29.99 is refused with a toast and 30.00 passes.
                    if(amount >= 30.00) {
                        if(amount <= availableAmountNumber) {
                            // A dialog left from an earlier tap is reused rather than stacked.
                            if(progressDialog == null)
                                progressDialog = ProgressDialog.show(SaqueActivity.this,
                                        getResources().getString(R.string.verifying_data),
                                        getResources().getString(R.string.verifying_data), true);
                            requestTokenForWithdraw();
                        }else{
                            Toast.makeText(getBaseContext(), getString(R.string.withdraw_amount_more_than_available), Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(getBaseContext(), getString(R.string.withdraw_minimum_amount), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getBaseContext(), getString(R.string.please_insert_value), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }

    private void requestTokenForWithdraw(){
        String userId = ParseUser.getCurrentUser().getObjectId();
        Security.addProvider(new BouncyCastleProvider());

        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);

        ParseCloud.callFunctionInBackground("requestToken", params, new FunctionCallback() {
            @Override
            public void done(Object o, Throwable e) {
                handleToken((String) o, (ParseException) e);
            }

            @Override
            public void done(Object o, ParseException e) {
                handleToken((String) o,e);
            }

            public void handleToken(String token, ParseException e) {
                if (e == null) {
                    requestWithdraw(token);
                } else {
                    // Without a token the withdraw call is never made. The dialog is closed and
                    // cleared so the next tap creates a new one.
                    progressDialog.dismiss();
                    progressDialog = null;
                    Toast.makeText(getBaseContext(), getString(R.string.withdraw_error), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    private void requestWithdraw(String token) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("splitter", splitterId);
        // The Double from the last tap, for example 123.45.
        params.put("amount", amount);
        params.put("token", token);

        ParseCloud.callFunctionInBackground("requestSplitterWithdraw", params, new FunctionCallback() {
            @Override
            public void done(Object o, Throwable e) {
                handleWithdrawResult((HashMap) o, (ParseException) e);
            }

            @Override
            public void done(Object o, ParseException e) {
                handleWithdrawResult((HashMap) o, e);
            }

            public void handleWithdrawResult(HashMap map, ParseException e) {
                if (e == null) {
                    // A response without an exception can still carry an error key. Only
                    // AMOUNT_NOT_AVAILABLE gets its own toast, and other error values show no
                    // message.
                    if(map.containsKey("error")){
                        if(map.get("error").toString().equals("AMOUNT_NOT_AVAILABLE")) {
                            Toast.makeText(getBaseContext(), getString(R.string.withdraw_error_amount), Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(getBaseContext(), getString(R.string.withdraw_success), Toast.LENGTH_SHORT).show();
                        // Opens PayinappActivity, which loads the balances again.
                        startActivity(new Intent(SaqueActivity.this,PayinappActivity.class));
                    }
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.withdraw_error), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                // Runs on every outcome. The null and isShowing checks allow for a dialog that is
                // already gone.
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Restricts input to digits and reformats the text on every change, so the field always shows
     * a currency value built from the typed digits.
     */
    public void setupAmountMask() {

        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER );
        amountInput.addTextChangedListener(new TextWatcher() {
            private final Locale ptBrLocale = new Locale("pt", "BR");

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                //Do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                //Do nothing
            }

            @Override
            public void afterTextChanged(final Editable editable) {

                if (amountInput == null)
                    return;
                // The listener removes itself before setText and adds itself back afterwards.
                // Otherwise setText would fire afterTextChanged again without end.
                amountInput.removeTextChangedListener(this);
                String stringAmount = "";
                if (!editable.toString().equalsIgnoreCase("")) {
                    // Example: typing 1, 2 and 3 gives 0.01, then 0.12, then 1.23, because every
                    // digit of the current text is read as cents.
                    BigDecimal amount = parseAmount(editable.toString(), ptBrLocale);
                    stringAmount = NumberFormat.getCurrencyInstance(ptBrLocale).format(amount);
                }
                amountInput.setText(stringAmount);
                // Move o cursor para o final do numero
                amountInput.setSelection(stringAmount.length());

                amountInput.addTextChangedListener(this);
            }

            // Strips the currency symbol, commas, dots and whitespace to leave digits, then
            // divides by 100 rounding down at two decimals, so 12345 becomes 123.45.
            private BigDecimal parseAmount(final String s, final Locale locale) {

                final String currencySymbol = NumberFormat.getCurrencyInstance(locale)
                        .getCurrency().getSymbol();
                final String cleanString = s.replaceAll(
                        String.format("[%s,.\\s]",
                                currencySymbol), "");
                return new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR).divide(
                        new BigDecimal(100), BigDecimal.ROUND_FLOOR);
            }
        });
    }

    /**
     * Turns the masked text back into a Double. It drops the first R$ and the first run of
     * whitespace, then makes the comma the decimal point.
     */
    private Double parseCurrency(String currency) {
        String number = currency.replaceFirst("R\\$", "");
        number = number.replaceFirst("\\s+", "");

        // Eight or more characters means a thousands dot can be present: 1.234,56 becomes 1234,56
        // and then 1234.56. Shorter text such as 123,45 becomes 123.45.
        if(number.length() >= 8) {
            // Remove os separadores de milhar antes de trocar a virgula decimal
            number = number.replace(".", "");
            number = number.replaceAll(",", ".");
        }else{
            number = number.replaceAll(",", ".");
        }
        return Double.parseDouble(number);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the intent values across recreation, since onCreate reads the intent only when
        // there is no saved state.
        outState.putString("availableAmount", availableAmount);
        outState.putDouble("availableAmountNumber",availableAmountNumber);
        outState.putString("splitterId", splitterId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        availableAmount = savedInstanceState.getString("availableAmount");
        availableAmountNumber = savedInstanceState.getDouble("availableAmountNumber");
        splitterId = savedInstanceState.getString("splitterId");
        balanceText.setText(availableAmount);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Starts PayinappActivity before finishing, so back lands on a balance screen that loads
        // again.
        startActivity(new Intent(this,PayinappActivity.class));
        super.onBackPressed();
    }

}
