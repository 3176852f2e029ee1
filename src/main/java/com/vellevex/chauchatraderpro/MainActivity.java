/*
 * Drives a login screen where the user enters an API key and secret, which are checked against a
 * remote GraphQL service before being kept in the "MyPref" shared preferences. onCreate wires the
 * side drawer, fills the drawer header (including a stored profile image), hides the logout entry
 * until "IniciaSesion" is set and logs an analytics event. sendMessage reads the two fields and
 * starts UserAgentPrivate. Its doInBackground sends a signed market query on a worker thread and
 * saves the keys once a readable market reply arrives; onPostExecute either marks the session
 * started and opens DisplayValues, or restores the button with a message. Drawer entries and the
 * back key switch to other activities.
 */
package com.vellevex.chauchatraderpro;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.vellevex.Objects.Queries;
import com.vellevex.Objects.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {
    public final static String EXTRA_MESSAGE = "com.example.myfirstapp.MESSAGE";
    public final static String url="https://api.orionx.com/graphql";
    private Boolean IPValue;
    private String IPaddress;
    private DrawerLayout mDrawerlayout;
    private ActionBarDrawerToggle mToggle;
    /**
     * Progress indicator shown while the key check runs; each failure branch of onPostExecute
     * hides it again.
     */
    private ProgressBar spinner;
    /**
     * Shared with UserAgentPrivate, which logs the success event through it, so it is assigned in
     * onCreate before any login can start.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //Menu Lateral
        mDrawerlayout =findViewById(R.id.drawer_layout);
        // The toggle ties the action bar's home button to the drawer; syncState below sets its
        // indicator to match the drawer's current state.
        mToggle = new ActionBarDrawerToggle(this, mDrawerlayout,R.string.open, R.string.close);

        mDrawerlayout.addDrawerListener(mToggle);
        mToggle.syncState();
        // Shows the home button whose taps onOptionsItemSelected passes to the toggle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        spinner = findViewById(R.id.progressBar1);
        spinner.setVisibility(View.GONE);
        //Obtenemos una instancia de firebase para llevar estadisticas.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The bundle is filled now but only sent at the end of onCreate, so its Date is the time
        // the screen was created.
        Bundle bundle = new Bundle();
        bundle.putString("WhereAmI", "InicioSesion");//Esto es para indicar la pantalla en la que estamos.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        bundle.putString("Date", sdf.format(new Date()));
        //-------------------------Definicion de Variables para la cabecera --------------------------------------------------------
        View hView =  navigationView.getHeaderView(0);//Referenciamos el objeto para la cabecera.
        // The header is first set with no values and then set again below with the stored version
        // string, which is null when nothing has been saved.
        Utils.setValuesHeader(hView,null,null);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);//Obtenemos las preferencias
        String versionApp = sharedPreferences.getString("versionChauchaTraderPro", null);//Obtenemos la version almacenada.
        Utils.setValuesHeader(hView,versionApp);
        try {
            //-----------------Visualizar imagen gravatar
            String lastImagePath;
            String imageName="profile.jpg";
            // profile.jpg wins over profileGravatar.jpg; imageName must name whichever file was
            // found, because the File below is built from it.
            lastImagePath = checkIfThereIsAnImageByString("profile.jpg");
            // An empty path means the file is absent from the private imageDir directory.
            if (lastImagePath.equals("")) {
                imageName = "profileGravatar.jpg";
                lastImagePath = checkIfThereIsAnImageByString("profileGravatar.jpg");//vemos si tiene el gravatar.
            }
            if (!lastImagePath.equals("")) {
                // The folder actually opened comes from the ProfileImagePath preference; the
                // imageDir check above only decides whether to load and which file name to use.
                lastImagePath = sharedPreferences.getString("ProfileImagePath", null);
                File f = new File(lastImagePath, imageName);
                Bitmap b;
                // try-with-resources closes the stream even if decoding throws.
                try (FileInputStream in = new FileInputStream(f)) {
                    b = BitmapFactory.decodeStream(in);
                }
                ImageView img = hView.findViewById(R.id.imageViewGravatar);
                // Scaled to a fixed 150 by 150 pixels for the header image view.
                img.setImageBitmap(Bitmap.createScaledBitmap(b, 150, 150, true));
            }
        } catch (Exception ex) {
            // Any failure while loading the image, such as a missing preference or an unreadable
            // file, is printed and leaves the image view as it was.
            ex.printStackTrace();
        }
        String account=sharedPreferences.getString("paso1", null);//paso1
        String password=sharedPreferences.getString("paso2", null);//paso2
        String iniciaSesion = sharedPreferences.getString("IniciaSesion", null);
        // Logout is offered only once a successful login has stored IniciaSesion.
        if (iniciaSesion == null)
        {
            MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_logout);
            menuItem.setVisible(false);
        }
        mFirebaseAnalytics.logEvent("main_activity", bundle);//Envio la info para luego recibirla en firebase.
    }
    //-----Bton Regresar-------------------------------------------------------//
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), DisplayValues.class);
        // Back always goes to DisplayValues; the flags clear the task so that activity becomes its
        // new root, and finish closes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    //----Menu Lateral-----------------------------------------------------------//
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button taps to open or close the drawer; other items fall
        // through to the default handling.
        if(mToggle.onOptionsItemSelected(item)){
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }
    //Item Seleccionado del Menu Lateral.------------------------------//
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item){
        int id = item.getItemId();
        // Home opens DisplayValues with the task cleared but, unlike the other entries, does not
        // call finish.
        if(id == R.id.nav_home)
        {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), DisplayValues.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else if(id == R.id.nav_configurations){
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Configuraciones.class);
            startActivity(intent);
            finish();
        }
        else if (id == R.id.nav_heart){
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Donate.class);
            startActivity(intent);
            finish();
        }
        else if (id == R.id.nav_coinmarketcap){
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), CoinMarketCap.class);
            startActivity(intent);
            finish();
        }else if (id == R.id.nav_coin360){
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Coin360.class);
            startActivity(intent);
            finish();
        }
        else if (id == R.id.nav_login){
            //Ya estamos en la pantalla de inicio de sesion.
        }
        else if (id == R.id.nav_proyectochaucha){
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ProyectoChaucha.class);
            startActivity(intent);
            finish();
        }
        // Every selection closes the drawer; returning false leaves the tapped item not shown as
        // selected.
        mDrawerlayout.closeDrawer(Gravity.LEFT);
        return false;
    }

    //-----Fin Menu Lateral --------------------------------------------------//

    public void sendMessage(View view) {
        Intent intent = new Intent(this, DisplayMessageActivity.class);
        EditText editText = findViewById(R.id.editText);
        EditText editText2 = findViewById(R.id.editText2);
        String apikey = editText.getText().toString();
        String apisecret = editText2.getText().toString();
        // Nothing happens when either field is empty. Otherwise the button is hidden and the
        // spinner shown, so no second check can be started until onPostExecute restores them.
        if (!apikey.equals("") && !apisecret.equals(""))
        {
            Button button = findViewById(R.id.button);
            button.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            UserAgentPrivate userAgentPrivate = new UserAgentPrivate();
            // Arguments reach doInBackground as d[0] for the key and d[1] for the secret, so their
            // order matters.
            userAgentPrivate.execute(apikey,apisecret);
        }
    }
    /**
     * Returns the SHA-256 digest of value's bytes, encoded with the platform default charset, as
     * 64 lowercase hex characters; any digest failure is rethrown unchecked.
     */
    public static String getSha256(String value) {
        try{
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(value.getBytes());
            return bytesToHex(md.digest());
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        // Adding 0x100 forces three hex digits, and dropping the first keeps two with a leading
        // zero: byte 5 gives 261, "105", "05"; byte -1 gives 255+256=511, "1ff", "ff".
        for (byte byt : bytes) result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
        return result.toString();
    }
    /**
     * Returns the absolute path of the private imageDir directory when fileName exists in it,
     * otherwise an empty string; getDir creates the directory if it is absent.
     */
    private String checkIfThereIsAnImageByString(String fileName) {
        String filePath = "";
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File myImageFile = new File(directory, fileName);
        if (myImageFile.exists()) {
            filePath = directory.getAbsolutePath();
        }
        return filePath;
    }

    /**
     * Runs the key check off the main thread. The result codes are 1 when the keys are accepted
     * and saved, 0 when the reply holds errors or lacks the market data, and -1 for any exception
     * during the request.
     */
    private class UserAgentPrivate extends AsyncTask<String,String,Integer>
    {
        private String error="";
        private String token="";
        private String id="";
        private String tokenExpires="";
        private String messageError="";

        /**
         * Returns 1 only when the reply has no top-level errors key and contains
         * data.market.lastTrade.price. An errors key returns 0, and a missing field returns 0
         * after setting messageError.
         */
        private Integer getValuesJsonMarket(String leer)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(leer);
                if (jsonObject.has("errors")) {
                    return 0;
                }
                JSONObject jsonData = jsonObject.getJSONObject("data");
                JSONObject jsonMarket = jsonData.getJSONObject("market");
                JSONObject jsonLastTrade = jsonMarket.getJSONObject("lastTrade");
                String price = jsonLastTrade.getString("price");//Es el ultimo trade el price.
            }
            catch (JSONException ex)
            {
                messageError="Ha ocurrido un error al intentar obtener el valor de mercado";
                return 0;
            }
            return 1;
        }
        /**
         * For a reply with an errors array, error keeps the last entry's message, since each pass
         * overwrites it; otherwise id, token and tokenExpires come from data.loginWithPassword.
         * Returns 0 only when the JSON fails to parse, so an error reply still returns 1.
         */
        private Integer getValuesJson(String leer) {
            try {
                JSONObject jsonObject = new JSONObject(leer);
                if (jsonObject.has("errors")) {
                    JSONArray jsonErrors = jsonObject.getJSONArray("errors");
                    for (int i = 0; i < jsonErrors.length(); i++) {
                        JSONObject jsonData = jsonErrors.getJSONObject(i);
                        error = jsonData.get("message").toString();
                    }
                } else {
                    JSONObject jsonData = jsonObject.getJSONObject("data");//aqui obtengo los objetos de data.
                    JSONObject jsonToken = jsonData.getJSONObject("loginWithPassword");
                    id = jsonToken.getString("id");
                    token = jsonToken.getString("token");
                    tokenExpires = jsonToken.getString("tokenExpires");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
            return 1;
        }
        @Override
        protected Integer doInBackground(String... d) {
            HttpsURLConnection connection = null;
            try {
                // publishProgress hands this text to onProgressUpdate on the main thread.
                publishProgress("Enviando Informaci\u00f3n");
                URL urll = new URL("https://api2.orionx.com/graphql");
                connection = (HttpsURLConnection) urll.openConnection();
                connection.setRequestMethod("POST"); connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                String key = d[0];
                String secretkey = d[1];
                Queries queries = new Queries();
                // Builds the query for the CHACLP market; the JSON from getJson is both signed and
                // sent as the body.
                queries.Market("CHACLP");
                JSONObject jsonObj = queries.getJson();
                // Current time in milliseconds since the epoch; the same string goes into
                // X-ORIONX-TIMESTAMP and into the signature, so the two match.
                long expires = new Date().getTime();
                String strExpires = String.valueOf(expires);
                Utils utils = new Utils();
                // The signature from getHeaderApi2 is lowercased before it is put in the header.
                String firma = utils.getHeaderApi2(strExpires, jsonObj, secretkey).toLowerCase();
                connection.setRequestProperty("X-ORIONX-TIMESTAMP", strExpires);//agrego la llave al header
                connection.setRequestProperty("X-ORIONX-APIKEY", key);//agrego la llave al header
                connection.setRequestProperty("X-ORIONX-SIGNATURE", firma);//agrego la llave al header
                byte[] postDataBytes = queries.getJson().toString().getBytes();
                // Must be set before getOutputStream so that the connection accepts a request
                // body.
                connection.setDoOutput(true);
                publishProgress("Informaci\u00f3n Enviada");
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(postDataBytes);
                wr.flush();
                wr.close();
                int responseCode = connection.getResponseCode();
                // Status codes of 400 and above are turned into exceptions, which the catch maps
                // to -1; 404 and 410 raise FileNotFoundException instead of IOException.
                if (responseCode >= 400) {
                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_GONE)
                    {
                        throw new FileNotFoundException(urll.toExternalForm());
                    }
                    throw new IOException("Server returned HTTP response code: " + responseCode   + " for URL: " + urll.toExternalForm());
                }
                // Reply lines are joined without line breaks, which JSON parsing tolerates.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer response = new StringBuffer();
                String inputLine;
                while ((inputLine = in.readLine()) != null) response.append(inputLine);
                in.close();
                String leer = response.toString();
                // Keys are stored only after the market reply parses; a reply with errors returns
                // 0 and nothing is saved.
                if (getValuesJsonMarket(leer) ==0)
                {
                    return 0;
                }
                //Las llaves son validas, se guardan en las preferencias.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
                editor.putString("apiKeyPublicOwne", key);
                editor.putString("apiKeyPrivateOwne", secretkey);
                // commit writes synchronously on this worker thread, before the result reaches
                // onPostExecute.
                editor.commit();
            }
            catch (Exception e)
            {
                // Any exception, whether from connecting, the HTTP status or reading, disconnects
                // and returns -1.
                if (connection != null) connection.disconnect();
                return -1;
            }
            return 1;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the main thread, so the message view can be updated here; values[0] is the
            // text given to publishProgress.
            super.onProgressUpdate(values);
            ((TextView) findViewById(R.id.MensajeInicioSesion)).setText(values[0]);
        }

        @Override
        protected void onPostExecute(Integer b)
        {
            // -1 means the request failed, which the user sees as probably wrong keys; the spinner
            // and button are restored so the user can retry.
            if (b ==-1)
            {
                TextView textView = findViewById(R.id.MensajeInicioSesion);
                textView.setText("Al parecer las llaves no son correctas. Vuelve a intentarlo o vuelve a generarlas");
                spinner = findViewById(R.id.progressBar1);
                spinner.setVisibility(View.GONE);
                Button button = findViewById(R.id.button);
                button.setVisibility(View.VISIBLE);
            }
            else if (b ==0)
            {
                TextView textView = findViewById(R.id.MensajeInicioSesion);
                textView.setText("Ha ocurrido un error. Estamos trabajando para solucionarlo");
                spinner = findViewById(R.id.progressBar1);
                spinner.setVisibility(View.GONE);
                Button button = findViewById(R.id.button);
                button.setVisibility(View.VISIBLE);
            }
            else if (b ==1)
            {
                //Si es correcta la autenticacion..
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
                // Any non-null IniciaSesion makes onCreate show the logout entry.
                editor.putString("IniciaSesion", "0"); //Indico que inicie sesion.
                editor.commit();
                Bundle bundle = new Bundle();
                bundle.putString("WhereAmI", "InicioSesion_OK");//Esto es para indicar la pantalla en la que estamos.
                mFirebaseAnalytics.logEvent("main_activity", bundle);//Envio la info para luego recibirla en firebase.
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), DisplayValues.class);
                // CLEAR_TASK removes this activity from the task even though finish is not called
                // here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            else {
                TextView textView = findViewById(R.id.MensajeInicioSesion);
                textView.setText("Ha ocurrido un error. Estamos trabajando para solucionarlo [2]");
                spinner = findViewById(R.id.progressBar1);
                spinner.setVisibility(View.GONE);
                Button button = findViewById(R.id.button);
                button.setVisibility(View.VISIBLE);
            }
        }
    }
}
