/*
 * Shows the app's call history from the local database and lets the user call back a listed number
 * through the app's server. updateList reloads every record, relabels today's and yesterday's
 * dates, and binds a new adapter. Tapping a row asks for confirmation, then TaskCall posts the
 * call; only a reply without "Error:" makes addElementToDB store a new outgoing row and reload.
 * Pull-to-refresh runs LoadCalls, CompareHistorics and UpdateDB in turn: it copies phone calls
 * missing from the database, reloads the list and stops the spinner. The bottom buttons open
 * another screen and finish this one.
 */
package es.pellelix.call2world;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import es.pellelix.call2world.widget.CustomDialogBuilder;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class HistoricActivity extends ActionBarActivity {

    Button bKeyboard;
    Button bContacts;
    Button bHistoric;
	Button bFavorite;
    Database db;
    pContacts contacts;
    PullToRefreshListView historicList;
	ArrayList<Historic> listHistoric;
	/**
	 * Calls found in the phone log but not in the database; written by CompareHistorics in the
	 * background and read by fillDB on the UI thread.
	 */
	ArrayList<Historic> arrayHistoric;
	HistoricListAdapter historicAdapter;
    ProgressDialog pDialog;
	/**
	 * Index into listHistoric of the tapped row, kept from the tap until addElementToDB reads it
	 * after a successful call; -1 before any tap.
	 */
	int positionContactCalled = -1;
    BroadcastReceiver mReceiver;
	/**
	 * True from init or onResume until onPause; TaskCall reads it so an error dialog is only shown
	 * while this screen is in front.
	 */
	Boolean ActivityActive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historic);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getWindow().setWindowAnimations(0);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				android.R.color.white)));

        // init must run after createGUI, because updateList sets the adapter on the historicList
        // view that createGUI looks up.
        checkIsValuesNull();
		createGUI();
		init();
		setListeners();
	}

	public void createGUI() {
        historicList = (PullToRefreshListView)this.findViewById(R.id.historic_list);
		getWindow().setWindowAnimations(0);

        bKeyboard = (Button)findViewById(R.id.bKeyboard);
        bContacts = (Button)findViewById(R.id.bContacts);
        bHistoric = (Button)findViewById(R.id.bHistoric);
		bFavorite = (Button)findViewById(R.id.bFavorite);

		bHistoric.setBackgroundResource(R.drawable.button_activate);
		// Created once and kept hidden; the call confirmation shows it and every lifecycle exit
		// dismisses it.
		pDialog = new ProgressDialog(this);
		pDialog.hide();
	}

	public void init(){
		ActivityActive = true;
        db = new Database(getBaseContext());
        contacts = new pContacts(getApplicationContext());
		updateList();
	}

	/**
	 * Stored dates are "day/month/year" strings, and Time.month counts from 0, hence the +1.
	 * Example: a record with day 4 is labelled yesterday when now.monthDay is 5 in the same month
	 * and year. The yesterday test only works within one month, and records matching neither case
	 * are not touched.
	 */
	public void setTodayYesterday(){
		Time now = new Time();
		now.setToNow();
		String[] segments;

		for(int i=0; i<listHistoric.size(); i++){
			segments = listHistoric.get(i).getHistoricDate().split("/");
			String _date = segments[0];
			String _month = segments[1];
			String _year = segments[2];

			if(Integer.parseInt(_date) == now.monthDay && Integer.parseInt(_month) == now.month + 1 && Integer.parseInt(_year) == now.year)
				listHistoric.get(i).setHistoricDateTemp(getString(R.string.today));
			else if(Integer.parseInt(_date) + 1 == now.monthDay && Integer.parseInt(_month) == now.month + 1 && Integer.parseInt(_year) == now.year)
				listHistoric.get(i).setHistoricDateTemp(getString(R.string.yesterday));
		}
	}

    /**
     * Each reload builds a new adapter over a fresh list from the database, so earlier Historic
     * objects and adapters are discarded.
     */
    public void updateList(){
    	listHistoric = db.getAllHistoric(); //Obtiene todo el historico de la BD
		setTodayYesterday();

		historicAdapter = new HistoricListAdapter(this, R.layout.historic_list_item, listHistoric);
        historicList.setAdapter(historicAdapter);
		historicAdapter.notifyDataSetChanged();
    }
    
    public void setListeners(){
    	bKeyboard.setOnClickListener(new View.OnClickListener() {            
            public void onClick(View v){
            	Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            	startActivity(intent);
				finish();
            }
        });
        
        bContacts.setOnClickListener(new View.OnClickListener() {            
            public void onClick(View v){
            	Intent intent = new Intent(getApplicationContext(),ContactsActivity.class);
            	startActivity(intent);
				finish();
            }
        });

		bFavorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				Intent intent = new Intent(getApplicationContext(),FavoriteActivity.class);
				startActivity(intent);
				finish();
			}
		});

        //Cuando se pulsa sobre algun contacto del Historial
		historicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView ad, View v,	int position, long id) {
				//Comprobamos si hay red
                if(Connection.isNetworkAvailable(getApplicationContext())) {
					// The pull-to-refresh list counts its header row as position 0, so tapped
					// position n is index n-1 in listHistoric.
					positionContactCalled = position - 1;
					alertToCall(getString(R.string.message2_info_call), listHistoric.get(positionContactCalled).getHistoricNumPhone());
				}
                else Global.alert(getString(R.string.error1_no_network), HistoricActivity.this);
			}
		});

        // Cuando se realiza el 'gesto' PullToRefresh.
        historicList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The time of this pull becomes the "last updated" label of the refresh header.
                String sLable = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(sLable);

                //Si existe al menos una llamada, tanto en el historial de la aplicacion como en el del telefono;
                //entonces se comparan
                if(db.getAllHistoric().size() > 0 && Values.getArrayCallHistoric().size() > 0)
                    new LoadCalls().execute();
                else historicList.onRefreshComplete(); //para el 'spinner'
            }

        });
    }

	//Aniado la nueva llamada hecha a la BD
	public void addElementToDB(){
		// A local Database object that hides the field; the row is written through this instance.
		Database db = new Database(HistoricActivity.this);

		// All fields of the new record are copied from the row that was tapped, so
		// positionContactCalled must still match the list shown when the call was placed.
		String nombre = listHistoric.get(positionContactCalled).getHistoricName();
		int idContacto = listHistoric.get(positionContactCalled).getHistoricIdContact();
		String company = listHistoric.get(positionContactCalled).getHistoricCompany();
		String type = listHistoric.get(positionContactCalled).getHistoricTypePhone();
		String numPhone = listHistoric.get(positionContactCalled).getHistoricNumPhone();
		Time now = new Time();
		now.setToNow();

		// The pattern pads to two digits, so hour 9, minute 7 and second 3 give "09:07:03". The
		// date uses the same "day/month/year" form that setTodayYesterday splits.
		DecimalFormat sdf = new java.text.DecimalFormat("#00.###");
		String date = sdf.format(now.monthDay) + "/" + sdf.format(now.month + 1) + "/" + sdf.format(now.year);
		String hour = sdf.format(now.hour) + ":" + sdf.format(now.minute) + ":" + sdf.format(now.second);

		// The call is stored as outgoing, with -1 in the incoming-call id position.
		db.addHistoric(nombre,company,type,getString(R.string.outgoing), numPhone, idContacto, -1, date, hour);

		//Limpiamos el 'Adapter' y recargamos la lista
		historicAdapter.clear();
		// Clearing first empties the old adapter; updateList then rebinds a new one that includes
		// the new row.
		updateList();
	}

    public void fillDB(){
        // Rellena la base de datos con las no registradas
        for (int i = arrayHistoric.size()-1; i >= 0; i--) {
            Historic h = arrayHistoric.get(i);

            db.addHistoric(h.getHistoricName(), h.getHistoricCompany(), h.getHistoricTypePhone(),h.getHistoricTypeCall(),
                    h.getHistoricNumPhone(), h.getHistoricIdContact(), h.getHistoricIDIncomingCall(), h.getHistoricDate(), h.getHistoricHour());
        }
    }

	/**
	 * Dialogo de llamada
	 * @param message
	 * @param _numberPhone
	 */
	@SuppressWarnings("deprecation")
	void alertToCall(String message,final String _numberPhone) {
		CustomDialogBuilder adb = new CustomDialogBuilder(this);
		adb.setTitle(" ");
		adb.setMessage("\n" + message + "\n");

		adb.setNegativeButton(getString(R.string.cancel), null);
		adb.setPositiveButton(getString(R.string.call), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialogo1, int id) {
				// The custom layout is set after show(), because a ProgressDialog builds its own
				// content the first time it is shown and that would replace an earlier view.
				pDialog.show();
				pDialog.setContentView(R.layout.custom_progressdialog);
				TextView dText = (TextView)pDialog.findViewById(R.id.dialogText);
				dText.setText(getString(R.string.message1_info_call));

				// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool
				// keeps the call from waiting behind refresh tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					new TaskCall().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Cookies.getDeviceKey(), Cookies.getPhoneNum(), _numberPhone);
				}else{
					new TaskCall().execute(Cookies.getDeviceKey(), Cookies.getPhoneNum(), _numberPhone);
				}
			}});

		AlertDialog a = adb.create();
		a.show();
		//Para hacer mas grandes los botones
		Button bq = a.getButton(AlertDialog.BUTTON2);
		Button bq2 = a.getButton(AlertDialog.BUTTON1);
		bq.setBackgroundResource(R.drawable.button_background);
		bq2.setBackgroundResource(R.drawable.button_background);
		bq.setTextSize(18);
		bq.setTextColor(Color.WHITE);
		bq2.setTextSize(18);
		bq2.setTextColor(Color.WHITE);
	}

	//OPCIONES DEL MENU
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {		
		case R.id.action_info:
			Intent infoScreen=new Intent(getApplicationContext(), InfoActivity.class);
			startActivity(infoScreen);			
			break;
		case R.id.action_legal:
			Intent legalScreen=new Intent(getApplicationContext(), LegalActivity.class);
			startActivity(legalScreen);			
			break;
		case R.id.action_about:
			Global.showAbout(HistoricActivity.this);
			break;		
		default:
			break;
		}
		// Each handled item still falls through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityActive = true;

        // The receiver is created and registered on every resume and unregistered in onPause, so
        // exactly one is active while the screen is in front. It only tells the adapter to redraw
        // and does not reload the database.
        IntentFilter intentFilter = new IntentFilter("es.pellelix.call2world.updatehistoric");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                historicAdapter.notifyDataSetChanged();
            }
        };

        registerReceiver(mReceiver, intentFilter);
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
		// The progress dialog is dismissed on every exit from the foreground so it does not
		// outlive the window.
		pDialog.dismiss();

        unregisterReceiver(mReceiver);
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

    public void checkIsValuesNull(){
        if(Values.isNull()){
            Global.restart(this); //reiniciamos la aplicacion
        }
    }

	/*
     * Actualiza la BD y refresca la lista.
     */
	private class UpdateDB extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
            // Runs the shared database update away from the UI thread; onPostExecute then reloads
            // the list and stops the spinner, ending the refresh chain.
            Values.updateDB();
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {			
			updateList();
			//para el 'spinner'
			historicList.onRefreshComplete();
		}		
	}

	/**
	 * Compara las llamadas del historial del telefono con las que hay en nuestro 
	 * historial de llamadas.
	 * En caso de ser diferentes, se actualizan. 
	 */
	private class CompareHistorics extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			//Obtenemos las llamadas que faltan en nuestro historial
			arrayHistoric = Values.compareHistorics(Values.getArrayCallHistoric(), db.getAllHistoric());
			return null;
		}
		
		 protected void onPostExecute(String result) {
			//Si arrayHistoric.size()>0 esque hay que actualziar la BD. 
			//En caso contrario, no se actualiza y mostramos la BD actual
			if(arrayHistoric.size()>0)fillDB();
            new UpdateDB().execute();
	     }	
	}   
	
	/**
	 * Carga las llamadas hechas por el usuario desde el telefono.
	 */
	private class LoadCalls extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			//Si hay una llamada diferente a la ultima comprobamos el historial de llamadas
			if(contacts.getLastCall().getHistoricIDIncomingCall() != db.getLastHistoricIncomingCall())
				Values.setArrayCallHistoric(contacts.getCalls()); //obtenemos el historial de llamadas

            // The rest of the refresh continues in CompareHistorics, so this task's onPostExecute
            // has nothing to do.
            new CompareHistorics().execute();

			return null;		
		}
		
		 @Override
		protected void onPostExecute(String result) {			
			
		}		
	}
	
	private class TaskCall extends AsyncTask<String, Integer, Double> {
		// Each call keeps its own reply; it stays "Error:0", as when no response came, if an
		// exception is caught before the request is sent.
		String result_resp = "Error:0";
       
        protected Double doInBackground(String... parametro) {  
        	try {
        		// The three arguments are the device key, the user's own number and the number to
        		// call, in the order alertToCall passes them.
        		result_resp = Connection.postCall(parametro[0], parametro[1], parametro[2]);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} 
            // The returned value is unused; onPostExecute decides only from result_resp.
            return null;
        }
    
		 protected void onPostExecute(Double result) {  
	         super.onPostExecute(result);

	         pDialog.dismiss();
	         
	         //Comprobamos posibles errores de la petición
	 		 if(!result_resp.contains("Error:")){
	 			addElementToDB();
	 		 }else {
	 			if (ActivityActive) {
	 				pDialog.hide();
	 				String mensaje_error = "";
	 				// "Error:" is 6 characters, so the text after it is the code: "Error:503"
	 				// gives 503 and the server-unavailable message, and "Error:0" gives the
	 				// generic message.
	 				switch (Integer.valueOf(result_resp.substring(6))) {
					case 503:
						mensaje_error = getString(R.string.error_server_unavaliable);
						break;
						default:
							mensaje_error = getString(R.string.error2_info_call);
							break;
					}
	 				Global.alert(mensaje_error, HistoricActivity.this);
	 			}
	 		 }
	     }
	
	     protected void onProgressUpdate(Integer... progress) {  
	         super.onProgressUpdate(progress);  
	         pDialog.dismiss();
	     }		
	}   
}
