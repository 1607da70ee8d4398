/*
 * Imports smoking records from a CSV file in the root of external storage into the tbl_smoke
 * table. The Import button checks read-storage permission on API 16 and above; if it is missing,
 * AccessAllowResultActivity is started for a result, and onActivityResult either starts the import
 * or shows a no-permission alert. ImportDatabaseCSVTask reads the file off the UI thread, skips
 * the header and invalid rows, and inserts rows whose date is not already stored, all inside one
 * transaction. The errorMsg field carries the outcome from the background work to onPostExecute
 * and onCreateDialog, which show a toast or the failure dialog and then close the screen.
 */
package velvotix.app.cigarettemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class TabImportActivity extends BaseActivity {
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int    IMPORTFAIL_DIALOG = 1;
	private static final String OUTPUT_FILE_NAME = "cigarette_analytics_stats.csv";
    /**
     * Request code that onActivityResult checks before acting.
     */
    private static final int    ALLOW_RESULT_REQUEST      = 17;
    private static final String     GA_SCREEN_LABEL = "IMPORT SCREEN";
    /**
     * Null after a full success; set with success still true after a partial import; read by
     * onCreateDialog to fill the failure text.
     */
    private String errorMsg = null;
    private File file = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tab_import);
		
		Button btnImport = (Button)findViewById(R.id.import_btnOk);		
    	btnImport.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
                // The permission check runs only on SDK 16 and above; older versions start the
                // import at once.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (ContextCompat.checkSelfPermission(TabImportActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    Log.d("CIGA TEST","Allow:"+ContextCompat.checkSelfPermission(TabImportActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE));
                    Intent showRules = new Intent(TabImportActivity.this, AccessAllowResultActivity.class);
                    startActivityForResult(showRules, ALLOW_RESULT_REQUEST);
                } else {
                    Log.d("CIGA TEST","Allow OK");

                    // A fresh task is built on each click because an AsyncTask instance can be
                    // executed only once.
                    ImportDatabaseCSVTask task = new ImportDatabaseCSVTask();
                    task.execute();
                }
            }
		});

        Button btnCancel = (Button) findViewById(R.id.import_btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                TabImportActivity.this.finish();
            }
        });

        // Setting the screen name here attributes the app view sent in each onStart to this
        // screen.
        BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
	}

    public void onStart() {
        super.onStart();
        BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ALLOW_RESULT_REQUEST) {

            // Any result other than RESULT_OK, including the default RESULT_CANCELED from a back
            // press, shows the alert instead of importing.
            if (resultCode == RESULT_OK){
                Log.d("CIGA TEST", "Start execute!");
                ImportDatabaseCSVTask task = new ImportDatabaseCSVTask();
                task.execute();
            } else {
                showAlert();
            }
        }
    }

    private void showAlert() {
        AlertDialog.Builder dBuilder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            dBuilder = new AlertDialog.Builder(this);
        }
        dBuilder
                .setTitle("No permission")
                .setMessage("You need to allow Cigarette Analytics to read device storage to import/export the statistic!")
                .setNegativeButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("CIGA TEST", "NegativeButton onClick");
                        // Acknowledging the alert closes this screen with RESULT_CANCELED for its
                        // caller.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * OK on the failure dialog closes the screen.
     */
    private DialogInterface.OnClickListener dialogImportFailOkClickListener = new DialogInterface.OnClickListener() {

    	public void onClick(DialogInterface dialog, int which) {
        	finish();
    	}
	};	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);		
		AlertDialog dialog;
		
		// Only IMPORTFAIL_DIALOG gets content; any other id yields an empty dialog.
		switch (id) {
			case IMPORTFAIL_DIALOG:
				View titleV = getLayoutInflater().inflate(R.layout.dialog_failimport_header, null);
				View contentV = getLayoutInflater().inflate(R.layout.dialog_content, null);
				
				TextView text = (TextView) contentV.findViewById(R.id.textView1);
				String txt = getResources().getString(R.string.ei_failimport_dialog_txt);
				// The framework builds this dialog on the first showDialog call for the id and
				// reuses it afterwards, so the text reflects errorMsg at that first call.
				String txtF = String.format(txt, errorMsg);
				text.setText(txtF);
				
				adb.setView(contentV);
				adb.setCustomTitle(titleV);
				
				adb.setPositiveButton(android.R.string.ok, dialogImportFailOkClickListener);
				
				// Dismissing the dialog with back also closes the screen.
				adb.setOnCancelListener(new OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				
				dialog = adb.create();
			break;
		default:
			dialog = adb.create();
		}
		return dialog;
	}

	/**
	 * The String parameters are not read; the Boolean result is true unless a failure branch sets
	 * it false.
	 */
	private class ImportDatabaseCSVTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute.
		 */
		private final ProgressDialog dialog = new ProgressDialog(TabImportActivity.this);
		
		@Override
	    protected void onPreExecute() {
	        String msg = getResources().getString(R.string.ei_import_progress);
			dialog.setMessage(msg);
			dialog.show();
	    }
	    @Override
	    protected Boolean doInBackground(final String... args){
	    	boolean result = true;

            // An empty child name makes this the external storage root itself.
            File exportDir = new File(Environment.getExternalStorageDirectory(), "");
	        if (!exportDir.exists()) {
	            exportDir.mkdirs();
	        }
	        file = new File(exportDir, OUTPUT_FILE_NAME);
	        
	        try {
	        	// A missing file makes FileReader throw FileNotFoundException, handled below with
	        	// error1.
	        	CSVReader reader = new CSVReader(new FileReader(file));
	        	// Counts every row read, including the header and skipped rows, so rowCnt - 1 is
	        	// the number of data rows.
	        	int rowCnt = 0;
	        	try {
	        		int insCnt = 0;
	        		String firstTime = null;
	        		String[] nextLine;
	        		
	        		// endTransaction in the finally commits only if setTransactionSuccessful was
	        		// reached; an exception mid-file rolls back every insert from this file.
	        		db.beginTransaction();
	        		try {
		        		while ((nextLine = reader.readNext()) != null) {
		        			// Row 0 is treated as the header and never imported.
		        			if (rowCnt > 0) {
		        				// Column 1 at most 128 characters, column 6 exactly 19 or 16
		        				// characters, column 7 "0" or "1", columns 2, 4 and 5 checked with
		        				// isNumericAndNotZero and column 3 with isNumeric. A row with
		        				// fewer than 8 columns throws ArrayIndexOutOfBoundsException,
		        				// which reaches the generic Exception handler.
		        				if ((nextLine[1].length() > 128) ||
		        					((nextLine[6].length() != 19) && (nextLine[6].length() != 16)) ||
		        					((!nextLine[7].equals("0")) && (!nextLine[7].equals("1"))) ||
		        					(!isNumericAndNotZero(nextLine[2])) ||
		        					(!isNumeric(nextLine[3])) ||
		        					(!isNumericAndNotZero(nextLine[4])) ||
		        					(!isNumericAndNotZero(nextLine[5]))
		        				){
		        					// Skipped rows are still counted, so they show up in the
		        					// not-inserted tally.
		        					rowCnt++;
		        					continue;
		        				}      				
		        				
		        				// Duplicates are detected by exact match on the date column; a
		        				// matching row is neither inserted nor counted in insCnt.
		        				Cursor c = db.query("tbl_smoke", new String[]{"date"}, "date = ?", new String[]{nextLine[6]}, null, null, null);
		        				if (!c.moveToFirst()) {					
			        				String sql = "INSERT INTO tbl_smoke (ciga, nicotine, tar, cage, price, date, manual) VALUES (?, ?, ?, ?, ?, ?, ?);";	
			        				db.execSQL(sql, new Object[]{nextLine[1], nextLine[2], nextLine[3], nextLine[4], nextLine[5], nextLine[6], nextLine[7]});			
			        				insCnt++;
		        				}
		        				// Set for every valid row, inserted or not, so after the loop it
		        				// holds the date of the last valid row.
		        				firstTime = nextLine[6];		        				
		        				c.close();
		        			}
		        			rowCnt++;
		        	    }
	        		
		        		db.setTransactionSuccessful();
	        		} finally {
	        			db.endTransaction();
	        		}
	        		
	        		// An empty file or a header-only file is a failure with error3.
	        		if (rowCnt <= 1) {
		        		errorMsg = getResources().getString(R.string.ei_failimport_dialog_error3);
	        			sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "File Not Data", 1L);
		        		result = false;
	        		} else if (insCnt < rowCnt - 1) {
	        			String eMsg = getResources().getString(R.string.ei_import_badResult);
	        			errorMsg = String.format(eMsg, insCnt, rowCnt-1, rowCnt-1 - insCnt);
	        			sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "Success Partly", 1L);
	        		}

	        		// The registration date is only adjusted when at least one row was inserted.
	        		if (insCnt > 0) {
	        			// Move the app registration date back if the imported data is older
	        			if (getDiffDate(getAppRegDate().substring(0, 10), firstTime) < 0) {
		        			setAppRegDate(firstTime);
	        			}
	        		}
	        	} catch (IOException e) {
	        		result = false;
	        		errorMsg = getResources().getString(R.string.ei_failimport_dialog_error2);
        			sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "File Bad Structure", 1L);
        			Log.d("CIGA TEST", "TabImportActivity. IOException e:"+ e);
	        	} finally {
	        		// The reader is closed on every path once it was opened.
	        		reader.close();
	        	}
	        } catch (FileNotFoundException e) {
	        	result = false;
	            errorMsg = getResources().getString(R.string.ei_failimport_dialog_error1);
	            sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "File Not Found", 1L);
        		Log.d("CIGA TEST", "TabImportActivity. FileNotFoundException e:"+ e);
	        } catch (Exception e) {
	        	result = false;
	        	errorMsg = getResources().getString(R.string.ei_failimport_dialog_error2);
        		Log.d("CIGA TEST", "TabImportActivity. Exception e:"+ e);
        		sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "File Bad Structure", 1L);
	        } 
	
	    	return result;
	    }
	    @Override
	    protected void onPostExecute(final Boolean success) {
	    	if (dialog.isShowing()) {
	    		dialog.dismiss();
	        }
	    	// Success with errorMsg set means a partial import; the counts are shown as a toast
	    	// before closing.
	    	if (success) {
	    		if (errorMsg == null) {
	            	String msg = getResources().getString(R.string.ei_import_succResult);
	                Toast.makeText(TabImportActivity.this, msg,  Toast.LENGTH_LONG).show();
        			sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Success", null, 1L);
					finish();
	        	} else {
	        		Toast.makeText(TabImportActivity.this, errorMsg, Toast.LENGTH_LONG).show();
	        		finish();
	        	}
	        } else {
	            // On failure the dialog is shown; its OK button or cancel closes the screen.
	            showDialog(IMPORTFAIL_DIALOG);
	        }
	    }
	}
}
