/*
 * Runs the sign-in flow. A user who has already passed validation is sent straight to the main
 * screen; otherwise one text field and one button serve two steps in turn. First the phone number
 * goes to the server in a background task, and a successful reply is kept as the device key. The
 * same field then takes a code, sent with that key and number, either typed or taken from an
 * incoming SMS handed in through gotSms. Progress lives in Cookies flags so onResume can rebuild
 * the right step, and the ActivityActive flag stops finished tasks from touching a hidden screen.
 */
package es.pellelix.call2world;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsMessage;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.pellelix.call2world.widget.CustomDialogBuilder;
import es.pellelix.call2world.widget.ExpandableHeightGridView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class LoginActivity extends ActionBarActivity implements SmsUpdater {

    TextView tValidate1, tValidate2;
    EditText tValidatePhone;
    Button bValidatePhone;
    ConnectivityManager conMgr;
    LinearLayout linearL;
    ExpandableHeightGridView gridLogin;
    ProgressDialog pDialog;
    ArrayAdapter<String> arrayAdapter;
    /**
     * Boxed flag read by the button listener and by the two validation tasks' onPostExecute; init
     * and onResume set it true, and onPause, onStop and onDestroy set it false, so results
     * arriving while the activity is hidden are dropped.
     */
    Boolean ActivityActive;
    SMSParser sms;
    /**
     * Rebuilt on every setEnableReceiver call, so the value set in init is only a starting copy.
     */
    ComponentName component;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Passing 0 clears the window animation style, so the screen appears without the usual
        // window transition.
        getWindow().setWindowAnimations(0);

        // Runs before anything reads Values, so when Values is empty control goes to
        // Global.restart instead of building this screen.
        checkIsValuesNull();

        // A validated user never sees this screen, and finish drops it from the back stack. In
        // this branch the views and pDialog are never created, which is why the teardown callbacks
        // test pDialog for null.
        if (Cookies.getValidate()) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        } else {
            // Order matters: createGUI binds the views that setListeners attaches to, and init
            // registers this activity for SMS before any code can arrive.
            createGUI();

            init();

            setListeners();
        }
    }

    public void init() {
        component = new ComponentName(getApplicationContext(), SmsReceiver.class);

        // Makes this activity the SmsUpdater whose gotSms receives incoming messages.
        Values.setSmsUpdater(this);
        sms = new SMSParser(getApplicationContext());
        ActivityActive = true;
        try
        {
            // ViewConfiguration holds a private static sHasPermanentMenuKey; forcing it to false
            // makes the framework treat the device as having no hardware menu key, so the action
            // bar shows its overflow button. Any reflection failure is only printed, and the menu
            // keeps its default behaviour.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the shared views, starts on the phone step, fills the help grid and prepares the
     * single progress dialog that every later step reuses.
     */
    public void createGUI() {
        bValidatePhone = (Button) findViewById(R.id.bValidatePhone);
        tValidatePhone = (EditText) findViewById(R.id.editTextPhoneLogin);
        gridLogin = (ExpandableHeightGridView) findViewById(R.id.gridLogin);
        tValidate1 = (TextView) findViewById(R.id.tHeaderValidate1);
        tValidate2 = (TextView) findViewById(R.id.tFooterValidate2);
        linearL = (LinearLayout) findViewById(R.id.linearLayoutLogin);

        conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        createPhoneValidationForm();

        // Four cells: three actions chosen by position in the grid click listener, plus an empty
        // string in the last cell, which reaches the listener's default case and does nothing.
        ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.option1_grid_login));
        items.add(getString(R.string.option2_grid_login));
        items.add(getString(R.string.option3_grid_login));
        items.add("");

        arrayAdapter = new GridViewAdapter(this, R.layout.login_grid_item, items);

        gridLogin.setAdapter(arrayAdapter);
        gridLogin.setExpanded(true);

        // Created once and shared; listeners and tasks only call show, setContentView and hide on
        // it, so it must exist before any of them run.
        pDialog = new ProgressDialog(this);
        // Hidden at once; each step later shows it with the custom layout and its own message.
        pDialog.hide();
    }

    /**
     * Puts the shared views into the phone step: bold header, plain footer, slide-in animation.
     */
    public void createPhoneValidationForm() {
        //Change FirstTextView string text
        tValidate1.setText(Html.fromHtml(getString(R.string.header1_validate)+" <b>"+ getString(R.string.header2_validate)+"</b>"));
        tValidate2.setText(getString(R.string.footer1_validate));

        //Apply animation
        Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_layout);
        linearL.startAnimation(slide);

        // Turns off clicks on the footer; the listener left by createCodeValidationForm stays
        // attached but no longer fires, so the phone step has no active link.
        tValidate2.setClickable(false);
    }

    /**
     * Puts the same views into the code step: a new header, an underlined footer link, and the
     * slide-in animation again.
     */
    public void createCodeValidationForm() {
        //Change FirstTextView string text
        tValidate1.setText(Html.fromHtml(getString(R.string.header1_validate)+" <b>"+ getString(R.string.header4_validate)+"</b> "+getString(R.string.header5_validate)));
        tValidate2.setText(Html.fromHtml(getString(R.string.footer2_validate)+" <u>"+ getString(R.string.footer3_validate)+"</u>"));

        //Apply animation
        Animation slide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_layout);
        linearL.startAnimation(slide);

        tValidate2.setClickable(true);

        tValidate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the footer abandons the code step: with the phone flag cleared, the
                // button sends a phone number again and onResume rebuilds the phone form.
                Cookies.setPhoneValidate(false);
                createPhoneValidationForm();
            }
        });
    }

    public void setListeners() {
        bValidatePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the activity is not in front.
                if (ActivityActive) {
                    if (!Connection.isNetworkAvailable(getApplicationContext())){
                        Global.alert(LoginActivity.this.getString(R.string.error1_no_network), LoginActivity.this);
                    }
                    else {
                        // The phone flag decides what the shared field holds: a phone number when
                        // false, the received code when true.
                        if (!Cookies.getPhoneValidate()) {
                            if (Connection.isNetworkAvailable(getApplicationContext())) {
                                // show must come before setContentView, because the dialog builds
                                // its default content on its first show and would replace a view
                                // set earlier.
                                pDialog.show();
                                pDialog.setContentView(R.layout.custom_progressdialog);
                                TextView dText = (TextView) pDialog.findViewById(R.id.dialogText);
                                dText.setText(getString(R.string.message1_info_login));
                                // Stored as typed; only the copy sent here is trimmed, so later
                                // reads of the stored number, as in the code step, get the
                                // untrimmed text.
                                Cookies.setPhoneNum(tValidatePhone.getText().toString()); /* <---- Almacenar número de teléfono */
                                // From Honeycomb on, execute runs tasks one at a time on one
                                // thread; the thread pool executor lets this request run alongside
                                // other tasks such as an SMS check.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    new TaskPhoneValidate().executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, Cookies.getPhoneNum().trim());
                                else
                                    new TaskPhoneValidate().execute(Cookies.getPhoneNum().trim());
                            }
                        } else {
                            if (Connection.isNetworkAvailable(getApplicationContext())) {
                                pDialog.show();
                                pDialog.setContentView(R.layout.custom_progressdialog);
                                TextView dText = (TextView) pDialog.findViewById(R.id.dialogText);
                                dText.setText(getString(R.string.message3_info_login));
                                // Passes device key, stored phone number and typed code, the order
                                // in which TaskCodeValidate hands them to
                                // Connection.postValidateCode.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    new TaskCodeValidate().executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, Cookies.getDeviceKey(), Cookies.getPhoneNum(), tValidatePhone.getText().toString().trim());
                                else
                                    new TaskCodeValidate().execute(Cookies.getDeviceKey(), Cookies.getPhoneNum(), tValidatePhone.getText().toString().trim());
                            }
                        }
                    }
                }
            }
        });

        gridLogin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Positions follow the order of the items list built in createGUI; position 3 is
                // the empty cell.
                switch (position) {
                    case 0:
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is needed and the user still places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + "900000000"));
                        startActivity(intent);
                        break;
                    case 1:
                        Intent mailIntent = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type limits the chooser to apps that handle mail; if
                        // the launch throws ActivityNotFoundException, a toast is shown instead.
                        mailIntent.setType("message/rfc822");
                        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"app@mail.example"});
                        try {
                            startActivity(Intent.createChooser(mailIntent, LoginActivity.this.getString(R.string.message_mail_info_login)));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.error3_info_login), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.contact.example/contacto")));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void gotSms(SmsMessage[] message)
    {
        // Incoming messages are checked off the main thread by ExaminMessagesTask; the array is
        // passed as its varargs parameters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new ExaminMessagesTask().executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, message);
        else
            new ExaminMessagesTask().execute(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the validated check so tasks that finish after the user returns can update
        // the screen.
        ActivityActive = true;
        if (Cookies.getValidate()) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        } else {
            // createGUI always starts on the phone form, so the code form is rebuilt here when the
            // phone step was completed earlier.
            if (Cookies.getPhoneValidate()) {
                createCodeValidationForm();
            }
            // Clears any progress dialog still showing, such as the wait that follows a successful
            // phone step.
            pDialog.dismiss();
            // The SMS receiver is enabled only while this activity is in front; onPause, onStop
            // and onDestroy disable it again.
            setEnableReceiver(true);
        }
    }

    @SuppressLint("NewApi")
    void setEnableReceiver(Boolean state)
    {
        component = new ComponentName(getApplicationContext(), SmsReceiver.class);

        if (state)
        {
            // DONT_KILL_APP keeps the app process alive when the component state changes, which
            // matters because this activity lives in that process.
            getApplicationContext().getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        else
        {
            getApplicationContext().getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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

            default:
                break;
        }

        // Handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first so any task finishing after this point skips its screen updates;
        // dismissing keeps no dialog window attached to a hidden activity.
        ActivityActive = false;
        setEnableReceiver(false);
        if (pDialog!=null) pDialog.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Repeats the onPause steps in a different order; each is a plain state write, so running
        // them twice gives the same end state.
        ActivityActive = false;
        if (pDialog!=null) pDialog.dismiss();
        setEnableReceiver(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityActive = false;
        if (pDialog!=null) pDialog.dismiss();
        setEnableReceiver(false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Values may have been emptied while the activity was stopped, so the check from onCreate
        // runs again before it returns.
        checkIsValuesNull();
    }

    /**
     *
     * Compruebo si Values están vacias por algún casual
     *
     */
    public void checkIsValuesNull() {
        if (Values.isNull()) Global.restart(this);
    }

    /* Tareas asincronas */
    private class TaskCodeValidate extends AsyncTask<String, Integer, Double>
    {
        // Each task keeps its own reply, so a check started by the button and one started by an
        // SMS do not read each other's. It stays "Error:0", as when no response came, if an
        // exception is caught before the request is sent.
        String result_resp = "Error:0";

        @Override
        protected Double doInBackground(String... params)
        {
            try {
                // Arguments are device key, phone number and code, in that order. If either caught
                // exception occurs, result_resp keeps its default, and onPostExecute reports an
                // error with code 0.
                result_resp = Connection.postValidateCode(params[0], params[1], params[2]);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress)
        {

        }

        @Override
        protected void onPostExecute(Double result)
        {
            super.onPostExecute(result);
            if (ActivityActive) {
                // Any reply without the Error: prefix counts as success, and the reply text itself
                // appears in bold in the welcome message.
                if (!result_resp.contains("Error:")) {
                    CustomDialogBuilder adb = new CustomDialogBuilder(LoginActivity.this,R.layout.custom_dialog_layout_welcome);
                    adb.setTitle(" ");

                    adb.setMessage(Html.fromHtml("<br/>" + LoginActivity.this.getString(R.string.message4_info_login) + "<br/><b>" + result_resp + "</b>.<br/>" + LoginActivity.this.getString(R.string.message5_info_login) + "<br/>"));

                    // The validated flag is set before the button is pressed, so even if the
                    // dialog closes another way, the next onResume or onCreate goes straight to
                    // the main screen.
                    Cookies.setValidate(true);

                    adb.setPositiveButton(LoginActivity.this.getString(R.string.enter), new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogo1, int id) {
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            finish();
                        }
                    });

                    AlertDialog dialog = adb.create();
                    dialog.show();

                    // Buttons are looked up only after show, because the dialog creates them on
                    // its first show; looked up earlier they would not exist yet.
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                    positiveButton.setBackgroundResource(R.drawable.button_background);
                    positiveButton.setTextSize(18);
                    positiveButton.setTextColor(Color.WHITE);
                } else {
                    pDialog.hide();
                    CustomDialogBuilder adb = new CustomDialogBuilder(LoginActivity.this);
                    adb.setTitle(" ");
                    String mensaje_error;
                    // The text after the six-character Error: prefix must be a decimal integer:
                    // Error:503 gives 503 and the server-unavailable text, while the default
                    // Error:0 gives 0 and the general message.
                    switch (Integer.valueOf(result_resp.substring(6))) {
                        case 503:
                            mensaje_error = getString(R.string.error_server_unavaliable);
                            break;
                        default:
                            mensaje_error = LoginActivity.this.getString(R.string.error2_info_login);
                    }
                    adb.setMessage("\n" + mensaje_error + "\n");
                    // A null listener only closes the dialog, leaving the user on the code step to
                    // retype the code.
                    adb.setNegativeButton(LoginActivity.this.getString(R.string.try_again), null);

                    // Send again requests a new code for the stored number, here sent without
                    // trimming.
                    adb.setPositiveButton(LoginActivity.this.getString(R.string.send_again), new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogo1, int id) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                new TaskPhoneValidate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Cookies.getPhoneNum());
                            else
                                new TaskPhoneValidate().execute(Cookies.getPhoneNum());
                        }
                    });
                    AlertDialog dialog = adb.create();
                    dialog.show();

                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                    positiveButton.setBackgroundResource(R.drawable.button_background);
                    negativeButton.setBackgroundResource(R.drawable.button_background);

                    positiveButton.setTextSize(18);
                    positiveButton.setTextColor(Color.WHITE);
                    negativeButton.setTextSize(18);
                    negativeButton.setTextColor(Color.WHITE);
                }
            }
        }
    }

    private class TaskPhoneValidate extends AsyncTask<String, Integer, Double> {
        // Each task keeps its own reply.
        String result_resp;

        @Override
        protected Double doInBackground(String... params) {
            // The single argument is the trimmed phone number from the button listener or the
            // stored number from a retry.
            result_resp = Connection.postPhoneValidate(params[0]);
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Double result)
        {
            if (ActivityActive)
            {
                // On success the reply is the device key that later code requests send as their
                // first argument.
                if (!result_resp.contains("Error:"))
                {
                    // Clearing the field readies it for the code; the progress dialog then shows a
                    // waiting message and stays up until onResume, onPause or a later task
                    // dismisses or hides it.
                    tValidatePhone.setText("");
                    createCodeValidationForm();
                    TextView dText;
                    pDialog.show();
                    pDialog.setContentView(R.layout.custom_progressdialog);
                    dText = (TextView) pDialog.findViewById(R.id.dialogText);
                    dText.setText(getString(R.string.message2_info_login));
                    Cookies.setDeviceKey(result_resp);
                    Cookies.setPhoneValidate(true);
                    // Records when this step succeeded, in milliseconds since the epoch.
                    Cookies.setDateValidate(System.currentTimeMillis());
                } else {
                    pDialog.hide();
                    String mensaje_error;
                    // Same prefix parsing as in TaskCodeValidate: Error:503 picks the
                    // server-unavailable text, any other number the phone error text.
                    switch (Integer.valueOf(result_resp.substring(6)))
                    {
                        case 503:
                            mensaje_error = LoginActivity.this.getString(R.string.error_server_unavaliable);
                            break;
                        default:
                            mensaje_error = LoginActivity.this.getString(R.string.error1_info_login);
                    }

                    Global.alert(mensaje_error, LoginActivity.this);
                }
            }
        }
    }

    private class ExaminMessagesTask extends AsyncTask<SmsMessage, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(SmsMessage... smsMessage)
        {
            for (SmsMessage msg : smsMessage)
            {
                // compareTo returns 0 only for an identical string, so a code check starts only
                // for messages whose sender matches this text exactly, case included; all others
                // are skipped.
                if (msg.getOriginatingAddress().compareTo("BIZPHONE")==0)
                {
                    // The digits kept from the body go out as the code, with the stored key and
                    // number, just as if they had been typed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new TaskCodeValidate().executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, Cookies.getDeviceKey(), Cookies.getPhoneNum(), sms.stripNonDigits(msg.getMessageBody()));
                    else
                        new TaskCodeValidate().execute(Cookies.getDeviceKey(), Cookies.getPhoneNum(), sms.stripNonDigits(msg.getMessageBody()));
                }
                // Pauses 100 ms after each message, matched or not; an interrupt only ends the
                // pause early.
                try {Thread.sleep(100);} catch (InterruptedException e) {}
            }
            return true;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the main thread before the scan and shows the same message used when a code
            // is typed.
            LoginActivity.this.pDialog.show();
            LoginActivity.this.pDialog.setContentView(R.layout.custom_progressdialog);
            TextView dText;
            dText = (TextView) LoginActivity.this.pDialog.findViewById(R.id.dialogText);
            dText.setText(getString(R.string.message3_info_login));
        }

        @Override
        protected void onPostExecute(Boolean aVoid)
        {
            // Hides rather than dismisses, since pDialog is reused by the next step.
            pDialog.hide();
        }
    }
}
