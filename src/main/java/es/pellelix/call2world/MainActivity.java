/*
 * Dial screen. The user types a number on a custom keyboard and presses call; a background task
 * then posts the device key, the stored phone number and the dialed number through
 * Connection.postCall while a spinner dialog is shown. A reply without "Error:" logs the call into
 * the history database, matched against the loaded contacts, and clears the field. An error reply
 * shows an alert chosen by its HTTP code, but only while ActivityActive is true. onCreate must run
 * createGUI before init and setListeners, because both use the views it looks up.
 */
package es.pellelix.call2world;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

public class MainActivity extends ActionBarActivity{
	
	LinearLayout linearLayoutButtons;
	LinearLayout mainTextLayout;
	EditText editTextPhone;
	CustomKeyboard keyboard;
	ImageButton bCall;
	
	ProgressDialog pDialog;
	
	
	Button	bKeyboard;
	Button	bContacts;
	Button	bHistoric;
	Button	bFavorite;
	
	/**
	 * Set true by init and onResume, false by onPause, onStop and onDestroy; TaskCall reads it to
	 * drop error alerts when the screen is not in front.
	 */
	Boolean ActivityActive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.white)));
		
		// Runs before any view is built; when Values reports null, Global.restart is called with
		// this activity.
		checkIsValuesNull();
	
		createGUI();
		init();
		setListeners();

	}
	
	public void init(){
		
		Values.instanceMainActivity = this;
		ActivityActive = true;
		
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Forcing this ViewConfiguration flag to false makes the action bar act as if there is
			// no hardware menu key, so it shows its overflow menu. When the field is missing,
			// getDeclaredField throws and the catch only logs it.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void createGUI(){
		
		//Assign the buttons schedules
		bKeyboard = (Button)findViewById(R.id.bKeyboard);
		bContacts = (Button)findViewById(R.id.bContacts);
		bHistoric = (Button)findViewById(R.id.bHistoric);
		bFavorite = (Button)findViewById(R.id.bFavorite);
		
		//Active the keyboard screen
		bKeyboard.setBackgroundResource(R.drawable.button_activate);
		
		editTextPhone = (EditText)findViewById(R.id.editTextPhone);
		bCall = (ImageButton)findViewById(R.id.bCall);
		
		getWindow().setWindowAnimations(0);
		
		//Creamos nuestro objeto ProgressDialog
		pDialog = new ProgressDialog(this);
		// The dialog starts hidden; only the call button shows it, and TaskCall and the lifecycle
		// callbacks hide or dismiss it.
		pDialog.setIcon(R.drawable.logo_bp);
		pDialog.setTitle(" ");    //Configuramos el título del diálogo.
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.hide();
		
		// Create the Keyboard
		keyboard= new CustomKeyboard(this,R.id.keyboardview);
		// Hook up the EditText 
		editTextPhone.setInputType(InputType.TYPE_NULL);
		
	}
	
	/**
	 * Each tab button starts its screen and finishes this one, so the dial screen is not kept on
	 * the back stack.
	 */
	public void setListeners(){
		
		bContacts.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ContactsActivity.class));
				finish();
			}
			
		});
		
		bHistoric.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), HistoricActivity.class));
				finish();
			}
			
		});
	
		bFavorite.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), FavoriteActivity.class));
				finish();
			}
			
		});
		
		bCall.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
								
				// Network is checked first, then length: 3 to 15 characters inclusive pass, so a
				// 2-digit or 16-digit entry gets the length alert.
				if(Connection.isNetworkAvailable(getApplicationContext())){
					
					//Check phone number length _>3 < 15
					if(editTextPhone.getText().toString().length()>=3 && editTextPhone.getText().toString().length()<=15){
						pDialog.show();
						
						// The custom layout is set after show(), replacing the spinner content the
						// dialog builds when shown; dialogText exists only inside that layout.
						pDialog.setContentView(R.layout.custom_progressdialog);
						TextView dText=(TextView)pDialog.findViewById(R.id.dialogText);
						dText.setText(getString(R.string.message1_info_call));
						
						// From Honeycomb on, execute() uses one serial executor, so the thread
						// pool lets the call start without queuing behind other tasks. The
						// parameter order (device key, own number, dialed number) matches
						// postCall.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new TaskCall()
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
											Cookies.getDeviceKey(),
											Cookies.getPhoneNum(),
											editTextPhone.getText().toString());
						}else{
							new TaskCall().execute(Cookies.getDeviceKey(),
									Cookies.getPhoneNum(),
									editTextPhone.getText().toString());
						}
					}else{
						Global.alert(getString(R.string.error1_info_call), MainActivity.this);
					}
				}else{
					Global.alert(getString(R.string.error1_no_network), MainActivity.this);
				}
			}
			
		});
	}
	
	/**
	 * Compares the dialed text with every number of every loaded contact, after removing its
	 * spaces, so "123456" matches "123 456". It adds one outgoing history row per match, with the
	 * contact's name, company, type and id. If nothing matched, one row is added with the number
	 * as name, id -1 and empty company and type.
	 */
	public void addElementToDB(String _num){
	
		Boolean added = false;
		Database db = new Database(this);
		
		for(int i=0;i<Values.getArrayContactList().size();i++){
			String nombre = Values.getArrayContactList().get(i).name;
			int idContacto = Values.getArrayContactList().get(i).idContact;
			String company = Values.getArrayContactList().get(i).companyName;
			
			for(int j=0;j<Values.getArrayContactList().get(i).numStruct.size();j++){
				String type = Values.getArrayContactList().get(i).numStruct.get(j).type;
				String numPhone = Values.getArrayContactList().get(i).numStruct.get(j).number;
		    	String numPhoneTemp = numPhone.replace(" ", "");
				if(_num.compareTo(numPhoneTemp)==0){
					
					Time now = new Time();
					now.setToNow();
					DecimalFormat sdf = new DecimalFormat("#00.###");
					// Time.month is zero-based, hence the +1. The pattern pads to two digits, so
					// day 5 of month 3 at 9:07:02 gives "05/03/" and "09:07:02".
					String date = sdf.format(now.monthDay)+"/"+sdf.format(now.month+1)+"/"+sdf.format(now.year);
					String hour = sdf.format(now.hour)+":"+sdf.format(now.minute)+":"+sdf.format(now.second);
					
					// The -1 after the contact id fills the incoming-call id slot, which
					// SplashActivity fills from getHistoricIDIncomingCall.
					db.addHistoric(	nombre, 
								company, 
								type, 
								getString(R.string.outgoing), 
								numPhone, 
								idContacto, 
								-1, 
								date, 
								hour);
					
					added = true;
				}
			}
		}
		
		if(!added){
			String nombre = _num;
			int idContacto = -1;
			String company = "";
			String type = "";
			String numPhone = _num;
			
			Time now = new Time();
			now.setToNow();
			DecimalFormat sdf = new DecimalFormat("#00.###");
			String date = sdf.format(now.monthDay)+"/"+sdf.format(now.month+1)+"/"+sdf.format(now.year);
			String hour = sdf.format(now.hour)+":"+sdf.format(now.minute)+":"+sdf.format(now.second);
			
			db.addHistoric(	nombre, 
						company, 
						type, 
						getString(R.string.outgoing), 
						numPhone, 
						idContacto, 
						-1, 
						date, 
						hour);
		}
	}
	
	/**
	 * Height left for the number field: screen minus status bar, then minus status bar, action
	 * bar, top buttons, a keyboard area of 44% of the screen, and the call button. Example with
	 * screen 1000, status 50, action bar 100, buttons 80, call 120: 950 − (50+100+80+440+120) =
	 * 160.
	 */
	private int getHeightTextLayout(){
		
		int actionBarHeight = getSupportActionBar().getHeight();
		
		 TypedValue tv = new TypedValue();
		 
		 // When the theme's actionBarSize resolves, it replaces the live action bar height read
		 // above.
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		 {
			 actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		 }
		
		int statusBarHeight = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the dimen is not found, and the status bar then counts as
		// 0.
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
				
		linearLayoutButtons = (LinearLayout)findViewById(R.id.linearLayoutButtons);
		// measure(0, 0) passes an UNSPECIFIED spec, giving the view's natural height whatever the
		// current layout.
		linearLayoutButtons.measure(0, 0);
		int buttonTopHeight = linearLayoutButtons.getMeasuredHeight();

		bCall.measure(0, 0);
		int buttonBotHeight = bCall.getMeasuredHeight();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		int globalHeight = displaymetrics.heightPixels - statusBarHeight;

		int keyboardHeight = (int) (displaymetrics.heightPixels * 0.44);
		
		int result = globalHeight - (statusBarHeight + actionBarHeight + buttonTopHeight + keyboardHeight + buttonBotHeight);

		return result;
	}
	

	
    /**
     * doInBackground returns null, so the Double result is unused; the outcome reaches
     * onPostExecute through result_resp.
     */
    private class TaskCall extends AsyncTask<String, Integer, Double>{
		// Each call keeps its own reply; it stays "Error:0", as when no response came, if an
		// exception is caught before the request is sent.
		String result_resp = "Error:0";

		@Override
		protected Double doInBackground(String... params) {
			try {
				result_resp = Connection.postCall(params[0], params[1], params[2]);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Double result) {
			
			if (!result_resp.contains("Error:")) {
				pDialog.hide();
				// Reads the field as it is when the reply arrives, then clears it.
				addElementToDB(editTextPhone.getText().toString());
				editTextPhone.setText("");
			} else{
				if (ActivityActive) {
					// Skips the six characters of "Error:". "Error:503" gives 503 and the
					// server-unavailable message; "Error:0" or any other code gets the generic
					// call error.
					int codigo_error_http = Integer.valueOf(result_resp.substring(6));
					String mensaje_error;
					pDialog.hide();
					switch (codigo_error_http){
					case 503:
						mensaje_error = getString(R.string.error_server_unavaliable);
						break;
					default:
						mensaje_error = getString(R.string.error2_info_call);
						break;
					}
					Global.alert(mensaje_error, MainActivity.this);
				}
			}
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		switch (id) {
		case R.id.action_info:
			startActivity(new Intent(getApplicationContext(), InfoActivity.class));
			break;
		case R.id.action_legal:
			startActivity(new Intent(getApplicationContext(), LegalActivity.class));
			break;
		case R.id.action_about:
			Global.showAbout(this);
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		ActivityActive = true;
		// pDialog is dismissed on resume, pause, stop and destroy, so a spinner left from a
		// previous visit is closed.
		pDialog.dismiss();
	}	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		checkIsValuesNull();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ActivityActive = false;
		pDialog.dismiss();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ActivityActive = false;
		pDialog.dismiss();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityActive = false;
		pDialog.dismiss();
	}
	
	/**
	 * Runs once the window has focus and the action bar has a size, so the text area is sized from
	 * real measurements; it repeats on every focus change.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		mainTextLayout = (LinearLayout)findViewById(R.id.linearLayoutTextField);
		
		ViewGroup.LayoutParams params = mainTextLayout.getLayoutParams();
		params.height = getHeightTextLayout();
		mainTextLayout.setLayoutParams(params);
	}
	
	public void checkIsValuesNull(){
		if(Values.isNull())
			Global.restart(this);
	}
	
}
