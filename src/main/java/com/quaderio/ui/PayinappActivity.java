/*
 * Shows the user's splitter balances and withdraw mode, lets the user switch between manual and
 * automatic withdraws, and opens the withdraw, transfer and future release screens. Each cloud
 * call is preceded by its own requestToken call: fetchTokenThen gets a token and then runs the
 * step picked by its constant. Loading runs balances first and then config. The balance layout
 * appears only when the config arrives, and a failure anywhere in that chain shows the retry
 * layout. Toggling the switch saves the new mode through the same token step and puts the switch
 * back if the save fails.
 */
package com.quaderio.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.utils.AppUtils;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.security.Security;
import java.text.DecimalFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class PayinappActivity extends MasterActivity {

    // What to do once the token has been received
    private static final int LOAD_BALANCES = 0;
    private static final int LOAD_CONFIG = 1;
    private static final int SAVE_CONFIG = 2;

    private TextView transferFeeText, currentBalanceText, availableBalanceText, futureBalanceText, withdrawTypeText;
    /**
     * Splitter id from the session, sent with the balance and config calls and passed on to
     * SaqueActivity.
     */
    private String splitterId;
    /**
     * Withdraw mode as the screen holds it. It is changed before each setChecked call so the
     * switch listener can tell screen updates from user taps.
     */
    private boolean automaticWithdraw = false;
    private LinearLayout balanceLayout, loadingLayout;
    private ProgressDialog progressDialog;
    private SwitchCompat withdrawTypeSwitch;
    private Button withdrawButton;
    private ImageView infoButton;
    /**
     * Available balance as a number, clamped to zero or more by showBalances. SaqueActivity uses
     * it as the upper limit for a withdraw.
     */
    private double availableAmountNumber;
    private CardView transferencesCard, futureReleasesCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithActivity(R.layout.activity_payinapp, this);
        setupToolbar();
        AppUtils.logEvent("open_activity",this);

        transferFeeText = (TextView) findViewById(R.id.transferFeeValue);
        currentBalanceText = (TextView) findViewById(R.id.currentBalanceValue);
        availableBalanceText = (TextView) findViewById(R.id.availableBalanceValue);
        futureBalanceText = (TextView) findViewById(R.id.futureBalanceValue);
        withdrawTypeText  = (TextView) findViewById(R.id.withdrawTypeText);
        balanceLayout = (LinearLayout) findViewById(R.id.infosBalance);
        loadingLayout = (LinearLayout) findViewById(R.id.graphLoading);
        withdrawTypeSwitch = (SwitchCompat) findViewById(R.id.switchWithdrawType);
        withdrawButton = (Button) findViewById(R.id.btWithdraw);
        infoButton = (ImageView) findViewById(R.id.infoButton);
        transferencesCard = (CardView) findViewById(R.id.openTransferences);
        futureReleasesCard = (CardView) findViewById(R.id.openFutureReleases);
        // Read once at creation and reused by every request this screen makes.
        splitterId = getApp().getSession().getSplitterId();

        transferencesCard.setOnClickListener(navigationListener);
        futureReleasesCard.setOnClickListener(navigationListener);
        withdrawButton.setOnClickListener(withdrawListener);
        withdrawTypeSwitch.setOnCheckedChangeListener(automaticSwitchListener);
        infoButton.setOnClickListener(infoListener);

        AppUtils.logEvent("open_balance",this);

        // A first creation, or a recreation before the balances had loaded, loads from the
        // network. Otherwise onRestoreInstanceState puts back the saved texts and shows the
        // balance layout without a new request.
        if(savedInstanceState == null || !savedInstanceState.getBoolean("loaded")) {
            // Starts the token, balances, config chain.
            fetchTokenThen(LOAD_BALANCES);
        }
    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the displayed texts rather than raw values, so a restore shows exactly what was on
        // screen without formatting again.
        outState.putString("transferFeeText", transferFeeText.getText().toString());
        outState.putString("currentBalanceText", currentBalanceText.getText().toString());
        outState.putString("availableBalanceText", availableBalanceText.getText().toString());
        outState.putDouble("availableAmountNumber", availableAmountNumber);
        outState.putString("futureBalanceText", futureBalanceText.getText().toString());
        outState.putBoolean("isAutomatic", automaticWithdraw);
        // The balance layout becomes visible only after a successful config load or a restore. A
        // recreation in the middle of loading therefore saves false and requests everything again.
        outState.putBoolean("loaded", balanceLayout.getVisibility() == View.VISIBLE);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        transferFeeText.setText(savedInstanceState.getString("transferFeeText"));
        currentBalanceText.setText(savedInstanceState.getString("currentBalanceText"));
        availableBalanceText.setText(savedInstanceState.getString("availableBalanceText"));
        availableAmountNumber = savedInstanceState.getDouble("availableAmountNumber");
        futureBalanceText.setText(savedInstanceState.getString("futureBalanceText"));
        // The flag is set before setChecked, so the switch listener sees an unchanged value and
        // does not save.
        automaticWithdraw = savedInstanceState.getBoolean("isAutomatic", false);
        withdrawTypeSwitch.setChecked(automaticWithdraw);

        if (savedInstanceState.getBoolean("loaded")) {
            loadingLayout.setVisibility(View.GONE);
            balanceLayout.setVisibility(View.VISIBLE);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the requestToken cloud function for a token for the current user, then hands it to the
     * step named by next.
     */
    private void fetchTokenThen(final int next) {
        String userId = ParseUser.getCurrentUser().getObjectId();
        // Security.addProvider returns -1 and changes nothing when a provider of the same name is
        // already installed, so repeated calls leave a single instance.
        Security.addProvider(new BouncyCastleProvider());

        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);

        ParseCloud.callFunctionInBackground("requestToken", params, new FunctionCallback() {
            @Override
            public void done(Object o, Throwable e) {
                // Both done overloads funnel into handleToken, so whichever one the SDK invokes
                // ends in the same branch.
                handleToken((String) o, (ParseException) e);
            }

            @Override
            public void done(Object o, ParseException e) {
                handleToken((String) o, e);
            }

            public void handleToken(String token, ParseException e) {
                if (e == null) {
                    // Example: with LOAD_BALANCES the token goes to loadBalances, whose success
                    // comes back here with LOAD_CONFIG.
                    switch (next) {
                        case LOAD_BALANCES:
                            loadBalances(token);
                            break;

                        case LOAD_CONFIG:
                            loadConfig(token);
                            break;

                        case SAVE_CONFIG:
                            saveConfig(token);
                            break;

                        default:
                            break;
                    }
                } else if (next == SAVE_CONFIG) {
                    // A save that gets no token fails as a refused save does: the switch goes back.
                    automaticWithdraw = !automaticWithdraw;
                    e.printStackTrace();
                    Toast.makeText(PayinappActivity.this, getString(R.string.cant_update_withdraw_type), Toast.LENGTH_SHORT).show();
                    // automaticWithdraw was flipped above, so this setChecked passes the
                    // listener's equality check and starts no new save.
                    withdrawTypeSwitch.setChecked(automaticWithdraw);
                    showWithdrawType();
                    // Hides the spinner that the switch listener showed.
                    findViewById(R.id.loadingConfig).setVisibility(View.GONE);
                } else {
                    // Retry restarts from LOAD_BALANCES, whichever loading step failed.
                    showRetryLayout();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Calls getSplittersBalance with the splitter id and token. On success it starts the config
     * load and fills the balance texts. On failure it shows the retry layout.
     */
    private void loadBalances(String token) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("splitters", splitterId);
        params.put("token", token);

        ParseCloud.callFunctionInBackground("getSplittersBalance", params, new FunctionCallback() {
            @Override
            public void done(Object o, Throwable e) {
                handleBalances((HashMap) o, (ParseException) e);
            }

            @Override
            public void done(Object o, ParseException e) {
                handleBalances((HashMap) o, e);
            }

            public void handleBalances(HashMap map, ParseException e) {
                if (e == null) {
                    // The config request starts before the texts are filled. The balance layout
                    // stays hidden until that second request succeeds.
                    fetchTokenThen(LOAD_CONFIG);
                    showBalances(map);

                } else {
                    showRetryLayout();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each value is read with toString and parseDouble, so it may arrive as a number or as a
     * numeric string. All four keys must be present.
     */
    private void showBalances(HashMap map) {
         availableAmountNumber = Double.parseDouble( map.get("availableBalance").toString());
        // Example: an availableBalance of -12.5 becomes 0.0 and is shown as 0.00, so a negative
        // balance never allows a withdraw.
        if(availableAmountNumber < 0.00){
            availableAmountNumber = 0.00;
        }

        // Always two decimals: 3.5 becomes 3.50 and 1234.567 becomes 1234.57. The separator
        // follows the default locale.
        DecimalFormat df = new DecimalFormat("0.00");
        // Each text is the currency symbol of the pt-BR locale, a space and the formatted amount.
        String transferFee = Currency.getInstance(new Locale("pt", "BR")).getSymbol()  + " " + df.format(Double.parseDouble(map.get("transferFee").toString()));
        String currentBalance = Currency.getInstance(new Locale("pt", "BR")).getSymbol() + " " + df.format(Double.parseDouble(map.get("currentBalance").toString()));
        String availableBalance = Currency.getInstance(new Locale("pt", "BR")).getSymbol() + " " + df.format(availableAmountNumber);
        String futureBalance = Currency.getInstance(new Locale("pt", "BR")).getSymbol() + " " + df.format(Double.parseDouble(map.get("futureBalance").toString()));

        transferFeeText.setText(transferFee);
        currentBalanceText.setText(currentBalance);
        availableBalanceText.setText(availableBalance);
        futureBalanceText.setText(futureBalance);
    }

    /**
     * Calls getSplitterConfig. The returned map must hold Boolean values for isMonday through
     * isFriday.
     */
    private void loadConfig(String token) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("splitter", splitterId);
        params.put("token", token);

        ParseCloud.callFunctionInBackground("getSplitterConfig", params, new FunctionCallback() {
            @Override
            public void done(Object o, Throwable e) {
                handleConfig((HashMap) o, (ParseException) e);
            }

            @Override
            public void done(Object o, ParseException e) {
                handleConfig((HashMap) o, e);
            }

            public void handleConfig(HashMap map, ParseException e) {
                if (e == null) {

                    // Automatic as soon as any weekday is enabled
                    if (!((Boolean) map.get("isMonday"))
                            && !((Boolean) map.get("isTuesday"))
                            && !((Boolean) map.get("isWednesday"))
                            && !((Boolean) map.get("isThursday"))
                            && !((Boolean) map.get("isFriday"))) {

                        automaticWithdraw = false;
                    } else {
                        automaticWithdraw = true;
                    }
                    // automaticWithdraw is set first, so this setChecked does not trigger a save.
                    withdrawTypeSwitch.setChecked(automaticWithdraw);
                    // This and a restore are the only places the balance layout becomes visible,
                    // which is what the saved loaded flag records.
                    balanceLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    showWithdrawType();

                } else {
                    showRetryLayout();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends setSplitterConfig with monday through friday all equal to automaticWithdraw. True
     * enables every weekday and false disables all of them, which fits how loadConfig reads any
     * enabled day as automatic.
     */
    private void saveConfig(String token) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("splitter", splitterId);
        params.put("monday", automaticWithdraw);
        params.put("tuesday", automaticWithdraw);
        params.put("wednesday", automaticWithdraw);
        params.put("thursday", automaticWithdraw);
        params.put("friday", automaticWithdraw);

        params.put("token", token);

        ParseCloud.callFunctionInBackground("setSplitterConfig", params, new FunctionCallback() {
            @Override
            public void done(Object o, Throwable e) {
                handleSaveResult((HashMap) o, (ParseException) e);
            }

            @Override
            public void done(Object o, ParseException e) {
                handleSaveResult((HashMap) o, e);
            }

            public void handleSaveResult(HashMap map, ParseException e) {
                if (e != null) {
                    // A failed save flips the flag back to its value before the tap. A successful
                    // save keeps the new value.
                    automaticWithdraw = !automaticWithdraw;
                    e.printStackTrace();
                    Toast.makeText(PayinappActivity.this, getString(R.string.cant_update_withdraw_type), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PayinappActivity.this, getString(R.string.updated_withdraw_type), Toast.LENGTH_SHORT).show();
                }
                // Runs on both outcomes. The flag already matches the intended state, so the
                // listener returns without saving.
                withdrawTypeSwitch.setChecked(automaticWithdraw);
                showWithdrawType();
                findViewById(R.id.loadingConfig).setVisibility(View.GONE);
            }

        });
    }

    /**
     * Automatic mode hides the withdraw button and manual mode shows it.
     */
    private void showWithdrawType() {
        if (automaticWithdraw) {
            withdrawTypeText.setText(getString(R.string.automatic_withdraw_type));
            withdrawButton.setVisibility(View.GONE);
        } else {
            withdrawTypeText.setText(getString(R.string.manual_withdraw_type));
            withdrawButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Swaps the loading layout for the retry layout. Each call sets a new click listener on the
     * retry button, which replaces the earlier one.
     */
    private void showRetryLayout() {
        final LinearLayout retryLayout = (LinearLayout) findViewById(R.id.retryLayout);
        Button retryButton = (Button) findViewById(R.id.btRetry);
        retryLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                fetchTokenThen(LOAD_BALANCES);
            }
        });
    }

    /**
     * Shared by both cards. The clicked view's id picks which event to log and which screen to
     * open.
     */
    private View.OnClickListener navigationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.openTransferences:
                    AppUtils.logEvent("open_historic",PayinappActivity.this);

                    startActivity(new Intent(PayinappActivity.this, TransferenciasActivity.class));
                    break;

                case R.id.openFutureReleases:
                    AppUtils.logEvent("open_pay_in_app",PayinappActivity.this);

                    startActivity(new Intent(PayinappActivity.this, LancamentosFuturosActivity.class));
                    break;
            }
        }
    };

    /**
     * Shows dialog_info_saldo in a dialog with no title, centered and full width, with a
     * transparent window background.
     */
    private View.OnClickListener infoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View v = View.inflate(PayinappActivity.this, R.layout.dialog_info_saldo, null);
            Dialog dialog = new Dialog(PayinappActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(v);
            dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.show();
        }
    };

    /**
     * Passes the formatted available text, its numeric value, the fee text and the splitter id.
     * SaqueActivity reads availableAmount, availableAmountNumber and splitterId.
     */
    private View.OnClickListener withdrawListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppUtils.logEvent("open_withdraw",PayinappActivity.this);

            Intent intent = new Intent(PayinappActivity.this, SaqueActivity.class);
            intent.putExtra("availableAmount", availableBalanceText.getText().toString());
            intent.putExtra("availableAmountNumber", availableAmountNumber);
            intent.putExtra("transferFee", transferFeeText.getText().toString());
            intent.putExtra("splitterId", splitterId);

            startActivity(intent);
        }
    };


    private CompoundButton.OnCheckedChangeListener automaticSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The screen's own setChecked (loaded, restored or reverted value) saves nothing.
            if (isChecked == automaticWithdraw) return;
            AppUtils.logEvent("set_config" + isChecked,PayinappActivity.this);

            // Set before the save because saveConfig sends this value for every weekday.
            automaticWithdraw = isChecked;
            // Hidden again by the save handler, or by the token handler when no token arrives.
            findViewById(R.id.loadingConfig).setVisibility(View.VISIBLE);
            // The button stays hidden while saving. showWithdrawType restores it according to the
            // final value.
            withdrawButton.setVisibility(View.GONE);
            fetchTokenThen(SAVE_CONFIG);
        }
    };
}
