/*
 * Startup screen. It initializes Values and Cookies, then starts two background chains. Contacts
 * load first; on completion they are backed up, flagged as loaded and broadcast, and only then are
 * companies read and attached. Call-log entries load, are compared with the database history, and
 * any returned entries are written, after which Values.updateDB runs; each step broadcasts a
 * history update. The delayed Runnable picks the next screen after one second, whether or not
 * these chains have finished.
 */
package es.pellelix.call2world;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;

import java.util.ArrayList;

/**
 * Splash activity to load and init Contacts, Historic, Db and all the SharedPreferences and Cookies
 *
 */
public class SplashActivity extends ActionBarActivity {	
	
	Database db;
	
	pContacts contacts;
	ArrayList<Historic> arrayHistoric;
	
	/**
	 * Delay in milliseconds before the Runnable chooses the next screen.
	 */
	int SPLASH_TIME_OUT = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		
		//Values init
		Values.init(this);
		
		//Cookies init
		Cookies.init(getApplicationContext());
		
		//contacts init
		contacts = new pContacts(getApplicationContext());
		//db init
		db = new Database(getApplicationContext());
		arrayHistoric = new ArrayList<Historic>();
		
		/* Load Contacts */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		       new LoadContacts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LoadContacts().execute();
		
		/* Load Historics */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		       new LoadCalls().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new LoadCalls().execute();
				
		//Check if Call2World Phone contact is created
		if(!contacts.isContact("Call2World Phone")){
			// Runs only when the named contact is missing, so it is created once.
			contacts.createContact();
		}
				
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {

				// A validated cookie goes straight to the dial screen; otherwise the user goes to
				// login.
				if (Cookies.getValidate()) {
					// Start Main Activity
					Intent i = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(i);
					finish();
				} else {
					// Start Login Activity
					Intent i = new Intent(SplashActivity.this, LoginActivity.class);
					startActivity(i);
					finish();
				}
			}
		}, SPLASH_TIME_OUT);
	}
	
	public void fillDB(){
		Historic h;
		// Walks the list from last to first, so rows are inserted in reverse list order, then one
		// history broadcast follows.
		for(int i=arrayHistoric.size()-1;i>=0;i--){
			h = arrayHistoric.get(i);
			db.addHistoric(h.getHistoricName(),
						h.getHistoricCompany(),
						h.getHistoricTypePhone(),
						h.getHistoricTypeCall(),
						h.getHistoricNumPhone(),
						h.getHistoricIdContact(),
						h.getHistoricIDIncomingCall(),
						h.getHistoricDate(),
						h.getHistoricHour());
		}
		UpdateHistoric();
	}
	
    public void UpdateList(){
    	Intent i= new Intent("es.pellelix.call2world.updatecontacts");
        sendBroadcast(i);
    }
    
    public void UpdateListCompany(){
    	Intent i= new Intent("es.pellelix.call2world.updatecompany");
        sendBroadcast(i);
    }
    
    public void UpdateHistoric(){
    	Intent i= new Intent("es.pellelix.call2world.updatehistoric");
        sendBroadcast(i);
    }
    
	private class UpdateDB extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			
			Values.updateDB();

			return null;
		}

		
		protected void onPostExecute(String result) {
			UpdateHistoric();
		}
	}
	
	private class CompareHistorics extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			
			// Replaces arrayHistoric with what compareHistorics returns from the device call log
			// and the stored history; only those entries are written by fillDB.
			arrayHistoric = Values.compareHistorics(Values.getArrayCallHistoric(), db.getAllHistoric());

			return null;
		}

		
		protected void onPostExecute(String result) {
			if(arrayHistoric.size()>0){
				fillDB();
			}
			// Values.updateDB runs after any insertion, whether or not there was anything to add.
			new UpdateDB().execute();
		}
	}
	
	/**
	 * Load all the Historics
	 *
	 */
	private class LoadCalls extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			
			Values.setArrayCallHistoric(contacts.getCalls());
			// Started from the background thread with plain execute(), so the comparison queues on
			// the serial executor.
			new CompareHistorics().execute();
			return null;
		}

		
		protected void onPostExecute(String result) {
		
		}
	}
	
	/**
	 * Load All the Companys
	 *
	 */
	private class LoadCompany extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			
			Values.setArrayCompanyContacts(contacts.readCompany());
		
			return null;
		}

		
		protected void onPostExecute(String result) {
			Values.setCompanyToContact();
			Values.setCompanyLoaded(true);
			UpdateListCompany();
		}
	}
	
	/**
	 * Load All the Contacts
	 *
	 */
	private class LoadContacts extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			
			Values.setArrayContactList(contacts.readContacts());
		
			return null;
		}

		
		protected void onPostExecute(String result) {
			// The backup is set only after the contacts load finishes, and the company load starts
			// only after this broadcast.
			Values.setArrayContactListBackup(Values.getArrayContactList());
			Values.setContactsLoaded(true);
			UpdateList();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			       new LoadCompany().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new LoadCompany().execute();
		}
	}
}
