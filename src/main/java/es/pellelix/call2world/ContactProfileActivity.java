/*
 * Shows one contact, chosen by the idContact extra, and lets the user call its numbers or toggle
 * it as a favorite. onCreate checks Values and finds the views; init then loads the contact, fills
 * the phone grid, starts LoadImage for the photo and reads the favorite state from Database.
 * Tapping a number shows a progress dialog and runs TaskCall, which sends device key, own number
 * and target to Connection.postCall. A reply without "Error:" is stored as an outgoing historic
 * entry; otherwise an alert is shown if the screen is still active. ActivityActive, the dialog and
 * a company-update receiver follow the lifecycle callbacks.
 */
package es.pellelix.call2world;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import es.pellelix.call2world.widget.ExpandableHeightGridView;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

/**
 * ContactProfileActivity.
 * 
 * La actividad que se ejecuta cuando se selecciona un contacto de la lista. Muestra sus datos, permite llamar a sus
 * números (guardando la llamada en el histórico) y marcarlo como favorito.
 */

public class ContactProfileActivity extends ActionBarActivity {


	Button bKeyboard, bHistoric, bFavorite, bContacts;
	People p;
	ImageView contactImage, imgFavorite;
	TextView contactName, companyName;
	Bitmap b;


	Database db;
	ProgressDialog pDialog;
	BroadcastReceiver mReceiver;
	ExpandableHeightGridView gridPhones;
	PhoneGridAdapter pGridAdapter;

	String numPhone = "", typeNum ="";
	Integer positionContact,positionPhoneContact;

	Boolean ActivityActive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_contact_profile);

		getSupportActionBar().setDisplayShowTitleEnabled(false);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getWindow().setWindowAnimations(0);

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.white)));

		// Runs before init because init reads the contact from Values.
		checkIsValuesNull();

		createGUI();

		init();

		setListeners();
	}

	/**
	 * Creación de la GUI
	 */

	public void createGUI(){
		contactImage	=	(ImageView) findViewById(R.id.profileImgContact);
		contactName	    =	(TextView)  findViewById(R.id.profileNameContact);
		companyName 	=	(TextView)  findViewById(R.id.profileCompanyContact);
		imgFavorite		=	(ImageView) findViewById(R.id.imgFavorite);
		gridPhones		=	(ExpandableHeightGridView) findViewById(R.id.gridView);
		gridPhones.setExpanded(true);
		bKeyboard		= 	(Button) findViewById(R.id.bKeyboard);
		bContacts		= 	(Button) findViewById(R.id.bContacts);
		bHistoric		= 	(Button) findViewById(R.id.bHistoric);
		bFavorite       = 	(Button) findViewById(R.id.bFavorite);


	}

	/**
	 * Inicialización de variables.
	 */

	public void init(){
		ActivityActive = true;
		pDialog = new ProgressDialog(this);
		// One dialog is created here and reused for every call tap; the teardown callbacks dismiss
		// it.
		pDialog.hide();


		// The origin extra must be present, since compareTo is called on it. "fav" highlights the
		// favorites tab, and any other value highlights contacts.
		if(getIntent().getStringExtra("origin").compareTo("fav") == 0){
			bFavorite.setBackgroundResource(R.drawable.button_activate);
			bContacts.setBackgroundResource(R.drawable.button_background);
		}
		else{
			bContacts.setBackgroundResource(R.drawable.button_activate);
			bFavorite.setBackgroundResource(R.drawable.button_background);

		}

		positionContact = getIntent().getIntExtra("positionContact", 1);

		// The contact is used without a null check, so the intent must carry the id of a contact
		// that Values holds.
		p = Values.getContact(getIntent().getIntExtra("idContact", -1));

		contactName.setText(p.getName());
		companyName.setText(p.getCompanyName());

		pGridAdapter = new PhoneGridAdapter(this,R.layout.telf_grid_item,p.numStruct);
		gridPhones.setAdapter(pGridAdapter);

		//Cargar la imagen del contacto en segundo plano
		new LoadImage().execute();

		db = new Database(this);
		// A result of 0 means not a favorite; any other value is shown as a favorite.
		if(db.isFavorite(p.getIdContact())==0){
			imgFavorite.setImageResource(R.drawable.favorito_off);
		}
		else{
			imgFavorite.setImageResource(R.drawable.favorito_on);
		}	
	}

	/**
	 * Creación de los listences.
	 */

	public void setListeners(){
		bKeyboard.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {		

				startActivity(new Intent(getApplicationContext(),MainActivity.class));
				// Each tab button opens its screen, sets RESULT_TAB_CHANGED for the caller and
				// then closes this activity.
				setResult(ContactsActivity.RESULT_TAB_CHANGED);
				finish();
			}
		});

		bHistoric.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {		

				startActivity(new Intent(getApplicationContext(),HistoricActivity.class));
				setResult(ContactsActivity.RESULT_TAB_CHANGED);
				finish();
			}
		});

		bContacts.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {		

				startActivity(new Intent(getApplicationContext(),ContactsActivity.class));
				setResult(ContactsActivity.RESULT_TAB_CHANGED);
				finish();
			}
		});

		bFavorite.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {		

				startActivity(new Intent(getApplicationContext(),FavoriteActivity.class));
				setResult(ContactsActivity.RESULT_TAB_CHANGED);
				finish();
			}
		});


		gridPhones.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView ad, View v, int position,
					long id) {


				// Only checks that a network is reported active, not that the server is reachable.
				if(Connection.isNetworkAvailable(getApplicationContext())){

					numPhone = p.numStruct.get(position).getNumber();
					typeNum = p.numStruct.get(position).getType();

					pDialog.show();
					// show() runs the progress dialog's own layout setup, so the custom layout is
					// installed afterwards to replace it.
					pDialog.setContentView(R.layout.custom_progressdialog);
					TextView dText = (TextView) pDialog.findViewById(R.id.dialogText);
					dText.setText(getString(R.string.message1_info_call));

					positionPhoneContact = position;

					// From Honeycomb on, plain execute runs tasks one at a time, so the pool
					// executor lets the call run alongside LoadImage. The argument order matches
					// postCall(id_device, connectTo, callTo).
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						new TaskCall().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Cookies.getDeviceKey(),Cookies.getPhoneNum(),numPhone);
					else 
						new TaskCall().execute(Cookies.getDeviceKey(),Cookies.getPhoneNum(),numPhone);

				}
				else{
					Global.alert(getString(R.string.error1_no_network), ContactProfileActivity.this);
				}

			}


		});

		imgFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// State is read from the database on each tap rather than cached, so the icon and
				// stored favorite stay in step.
				if(db.isFavorite(p.getIdContact())==0){				
					imgFavorite.setImageResource(R.drawable.favorito_on);
					db.addFavorite(p.getIdContact(),p.getName());
				}
				else{
					imgFavorite.setImageResource(R.drawable.favorito_off);
					db.deleteFavorite(p.getIdContact());
				}
			}
		});


	}


	/**
	 * addElementToDB.
	 * 
	 * Se añade el contacto al histórico.
	 */

	public void addElementToDB(){		

		// A local Database instance, separate from the db field.
		Database db = new Database(ContactProfileActivity.this);

		String nombre = p.getName();
		int idContacto = p.getIdContact();
		String company = p.getCompanyName();                        

		Time now = new Time();
		now.setToNow();


		// The pattern pads to at least two integer digits, so 5 becomes "05" and minute 9 becomes
		// "09". Larger values such as a four-digit year keep all their digits.
		DecimalFormat sdf = new DecimalFormat("#00.###");

		// Time.month counts from 0, hence the +1.
		String date = sdf.format(now.monthDay) + "/" + sdf.format(now.month+1) + "/" + sdf.format(now.year);
		String hour = sdf.format(now.hour)+":"+sdf.format(now.minute)+":"+sdf.format(now.second);

		// numPhone and typeNum are the values saved when the grid item was tapped.
		db.addHistoric(nombre, company,typeNum,getString(R.string.outgoing),numPhone,idContacto,-1,date,hour);		



	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		switch (id) {

		case android.R.id.home:

			// Home acts like the back key; control still falls through to the superclass handler
			// below.
			super.onBackPressed();
			break;

		case R.id.action_info:	
			startActivity(new Intent(getApplicationContext(),InfoActivity.class));
			break;
		case R.id.action_legal:
			startActivity(new Intent(getApplicationContext(),LegalActivity.class));
			break;
		case R.id.action_about:	
			Global.showAbout(this);
			break;	

		default:
			break;
		}


		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onResume() {

		// Marks the screen active before the superclass resume, so an alert from a finishing
		// TaskCall can appear as soon as the screen returns.
		ActivityActive =  true;
		super.onResume();

		IntentFilter intentFilter = new IntentFilter("es.pellelix.call2world.updatecompany");
		// A new receiver is built on each resume. It re-reads the contact from Values by the same
		// intent id to pick up a changed company name.
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {


				//updateui	
				p = Values.getContact(getIntent().getIntExtra("idContact",-1));
				companyName.setText(p.getCompanyName());

			}
		};

		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Values is checked again when returning from the stopped state, as it is in onCreate.
		checkIsValuesNull();		
	}


	@Override
	protected void onPause() {
		super.onPause();
		ActivityActive =  false;
		pDialog.dismiss();
		// Pairs with registerReceiver in onResume, so at most one receiver is registered at a
		// time.
		unregisterReceiver(mReceiver);
	}


	@Override
	protected void onStop() {
		super.onStop();
		ActivityActive =  false;
		pDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityActive =  false;
		pDialog.dismiss();
	}

	/**
	 * checkIsValuesNull.
	 * 
	 * Mira si existe el objeto Values.
	 */

	public void checkIsValuesNull(){
		if((Values.isNull())){			
			Global.restart(this);			
		}
	}

	/**
	 * 
	 * Tarea asíncrona que se ejecuta en paralelo con el resto de tareas.
	 *	
	 */

	private class TaskCall extends AsyncTask<String, Integer, Double>{
		// Each call keeps its own reply; it stays "Error:0", as when no response came, if an
		// exception is caught before the request is sent.
		String result_resp = "Error:0";

		@Override
		protected Double doInBackground(String... params) {
			try {
				// Encoding or hashing exceptions leave result_resp at "Error:0".
				result_resp=Connection.postCall(params[0],params[1],params[2]);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {}

		@Override
		protected void onPostExecute(Double result) {
			super.onPostExecute(result);
			pDialog.dismiss();

			// Any reply not containing "Error:" counts as a placed call and is logged to the
			// historic table.
			if(!result_resp.contains("Error:")){
				addElementToDB();
			}
			else{
				// The alert is shown only between onResume and onPause.
				if(ActivityActive){
					pDialog.hide();
					// substring(6) drops the six characters of "Error:", so "Error:503" picks the
					// server-unavailable text and "Error:0" or any other code picks the generic
					// call error.
					String mensaje_error ="";

					//Dependiendo del valor de result_resp muestro un mensaje u otro
					switch(Integer.valueOf(result_resp.substring(6,result_resp.length()))){

					case 503:
						mensaje_error = getString(R.string.error_server_unavaliable);
						break;
					default:
						mensaje_error = getString(R.string.error2_info_call);
						break;
					}	

					Global.alert(mensaje_error, ContactProfileActivity.this);
				}
			}
		}
	}

	/**
	 * 
	 * Clase LoadImage.
	 * 
	 * Se ejecuta en paralelo para no ralentizar el resto de tareas.
	 * Tarea que se encarga de cargar la imagen del contacto.
	 * 
	 */


	private class LoadImage extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... strings) {


			// Runs off the UI thread. The bitmap is kept in the shared field b, which
			// onPostExecute reads back on the UI thread.
			b = pContacts.loadContactPhoto(getContentResolver(), p.getIdContact());


			return null;
		}

		@Override
		protected void onPostExecute(String json) {

			// With no stored photo, the placeholder drawable is shown.
			if(b != null){
				contactImage.setImageBitmap(b);
			}
			else{
				contactImage.setImageResource(R.drawable.dummy);
			}
		}
	}




}
