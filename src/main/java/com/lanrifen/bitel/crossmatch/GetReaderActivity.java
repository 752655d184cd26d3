/*
 * Loads the attached fingerprint readers through FingerprintUtil and returns a device name to the
 * caller in a "device_name" extra with RESULT_OK. With two or more readers, it lists their names
 * in a ListView so the user can choose one. With zero or one reader, it finishes at once. The
 * starting name comes from the launching intent's "device_name" extra, and that name is returned
 * on Back or when reading the list fails.
 */
package com.lanrifen.bitel.crossmatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.lanrifen.bitel.R;

/*
 ##### Lets the user pick a reader when several are attached      #####
 ##### to the mobile device                                        #####
 */
public class GetReaderActivity extends Activity  {
    ReaderCollection readers;
    private Button backButton;
    private ListView deviceList;
    private String selectedDevice = "";
    private Bundle savedState = null;
    /**
     * Always returns RESULT_OK with whatever selectedDevice holds, so the caller gets the incoming
     * name back unless the field has changed.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("device_name",selectedDevice);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Reruns onCreate to rebuild the layout and reader list for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        onCreate(savedState);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        setContentView(R.layout.activity_get_list);
        backButton = (Button) findViewById(R.id.back);
        Bundle bundle = getIntent().getExtras();
        selectedDevice = bundle.getString("device_name");
        backButton.setOnClickListener(new BackButtonListener(this));
        try {
        	Context applContext = getApplicationContext();
        	readers = FingerprintUtil.getInstance().getReaders(applContext);
            }
            catch (UareUException ex)
            {
            	// On failure, the screen closes at once with the incoming name, and return skips
            	// the list setup.
            	onBackPressed();
            	return;
            }
            int count = readers.size();
            if (count>1) {
            	String[] readerNames = new String[count];
            	for (int i=0; i<count; i++) {
            		readerNames[i] = readers.get(i).GetDescription().name;
            	}
            	
	            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, readerNames);
	  
	            deviceList = (ListView) findViewById(R.id.list);
	            deviceList.setAdapter(adapter);
	            deviceList.setOnItemClickListener(new ReaderItemClickListener(this));
            }
            else {
            	Intent returnIntent = new Intent();
            	// Zero readers gives an empty name and one reader gives its own name, so a single
            	// attached reader is returned without showing the list.
            	returnIntent.putExtra("device_name", (count == 0) ? "": readers.get(0).GetDescription().name);
            	setResult(Activity.RESULT_OK, returnIntent);
            	finish();
            }
    }
}
