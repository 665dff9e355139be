/*
 * Shows the account menu as a plain list built from the menu_account string array, and opens the
 * screen or runs the action that matches the tapped entry. Session and helper flags trim the list:
 * the bank account entry can be dropped or renamed, and the rates entry can be removed. A tap is
 * matched by comparing the entry's text with the untrimmed menuTitles array, not by its position,
 * so removing entries does not change what each remaining entry opens.
 */
package com.quaderio.ui.account;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContaActivity extends MasterActivity {

    private ListView optionsList;
    /**
     * Entries actually shown; this list can be shorter than menuTitles.
     */
    List<String> menuItems;
    /**
     * Full title array that the click handler reads at indexes 0 to 6; only its last title is ever
     * rewritten.
     */
    String[] menuTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithActivity(R.layout.activity_conta, this);

        AppUtils.logEvent("open_activity", this);

        optionsList = (ListView) findViewById(R.id.listOptionsAccount);
        menuItems = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.menu_account)));
        menuTitles = getResources().getStringArray(R.array.menu_account);

        // Checks if it needs to show add bank account option
        if (!app.getSession().canCreatePayAppAccount()) {
            // Drops the last entry of the array from the shown list only; menuTitles keeps it.
            menuItems.remove(menuItems.size() - 1);
        }

        // Checks if it needs to change bank account option name
        if(app.getSession().canCreatePayAppAccount() && app.getSession().isPayAccountCreated()) {
            // Renamed in both arrays so the text comparison in itemClickListener still matches the
            // last title.
            menuItems.set(menuItems.size() - 1, "Editar conta bancária");
            menuTitles[menuTitles.length - 1] = "Editar conta bancária";
        }

        // Removes rates option when it is not available
        if(app.getAppHelper().isRatesHidden()) {
            // The earlier removal only took the last entry, so index 3 still holds the array's
            // fourth entry here.
            menuItems.remove(3);
        }

        // Create adapter for account menu
        String[] myStrs = new String[menuItems.size()];
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, menuItems.toArray(myStrs));
        optionsList.setAdapter(arrayAdapter);
        optionsList.setOnItemClickListener(itemClickListener);

        setupToolbar();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions refer to menuItems, which may have lost entries, so the text is compared
            // with menuTitles to pick the target.
            String item = menuItems.get(position);
            Intent intent = null;

            if (item.equals(menuTitles[0])) {
                AppUtils.logEvent("open_profile", ContaActivity.this);
                intent = new Intent(ContaActivity.this, PerfilActivity.class);

            } else if (item.equals(menuTitles[1])) {
                AppUtils.logEvent("open_optionals", ContaActivity.this);
                intent = new Intent(ContaActivity.this, OpcionaisActivity.class);

            } else if (item.equals(menuTitles[2])) {
                AppUtils.logEvent("open_config", ContaActivity.this);
                intent = new Intent(ContaActivity.this, ConfigActivity.class);

            } else if (item.equals(menuTitles[3])) {
                AppUtils.logEvent("open_rates", ContaActivity.this);
                intent = new Intent(ContaActivity.this, TarifasActivity.class);

            } else if (item.equals(menuTitles[4])) {
                // Tries the store app's market: URI first and falls back to the web store page
                // when no activity can handle it.
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            } else if (item.equals(menuTitles[5])) {
                showAboutDialog();

            } else if (item.equals(menuTitles[6])) {
                AppUtils.logEvent("open_bank_account", ContaActivity.this);
                intent = new Intent(ContaActivity.this, CadastroBancoActivity.class);
            }

            // The store and about entries start their own action, so intent stays null for them
            // and for any text that matches no title.
            if (intent != null) {
                startActivity(intent);
            }
        }
    };

    /**
     * Shows the installed version name from PackageManager; any exception, such as the package not
     * being found, is printed and no dialog appears.
     */
    private void showAboutDialog() {
        try{
            new AlertDialog.Builder(this).setTitle("Sobre o app")
                    .setMessage("Versão do aplicativo " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    public int getCurrentNavId() {
        // Returns the btConta id, while the other screens in this package return 0.
        return R.id.btConta;
    }
}
