/*
 * Start screen that writes a fixed block of release and legal notice text into a text view and
 * inflates the principal options menu. onCreate fills the text once, the inflated menu is kept in
 * a field, and every item selection is accepted without any action.
 */
package com.lanrifen.bitel;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class BioClientMobile extends Activity {
    Menu optionsMenu;
    TextView statusView;
    boolean active=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("BioMatchClientMobile", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);
        // textView2 of activity_principal is the view that receives the notice text built below.
        statusView = ((TextView) findViewById(R.id.textView2));

        StringBuffer buf = new StringBuffer();
        buf.append(" \n");
        buf.append("BioClientMobileV 1.0.4 - Release: 1.2 \n");
        buf.append("Build: 30052019\n");
        buf.append("Fecha Release: 30-05-2019\n");
        buf.append("API de Captura de huellas digitales con autenticaci\u00f3n \n");
        buf.append("Advertencia: Este software est\u00e1 protegido  por las ");
        buf.append("Leyes de protecci\u00f3n intelectual \n");
        buf.append("@Copyrigth 2019 - Example Corp S.A.\n");
        buf.append(" \n");
        statusView.setText(buf.toString());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i("BioMatchClientMobile", "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.principal, menu);
        // Keeps the inflated menu so later code can reach its items.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is read but not acted on; returning true marks every selection as handled.
        item.getItemId();
        return true;
    }
}
