/*
 * Runs the second step of sign-in by checking a verification code the user types against the
 * OrionX GraphQL API. onCreate reads the IniciaSesion state from "MyPref": "1" shows the code
 * form, "0" leaves the screen as laid out, and "2" or any other value, including none, sends the
 * user to DisplayValues. Submitting a code starts UserAgentPrivate, which posts the ValidaHash
 * query and reads the reply. It then either stores state "2" and opens DisplayValues, or, when the
 * reply carries errors, logs out, clears the token and returns to MainActivity.
 */
package com.vellevex.chauchatraderpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellevex.Objects.Queries;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayMessageActivity extends AppCompatActivity {
    /**
     * Hidden at start and shown while a verification request runs; onPostExecute hides it again
     * after a failure.
     */
    private ProgressBar spinner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_message);
        spinner = findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);
        //ACTIONS
        Context context = getApplicationContext();
        //Obtener el String guardado
        SharedPreferences sharedPrefs = context.getSharedPreferences("MyPref",MODE_PRIVATE);
        String password = sharedPrefs.getString("paso2",null);
        // The "-1" default makes a missing value fall to the default branch, which opens
        // DisplayValues.
        String IniciaSesion = sharedPrefs.getString("IniciaSesion","-1");
        Intent intent = new Intent();
        switch(IniciaSesion){
            case "0":
                break;
            case "1":
                final TextView t1 = findViewById(R.id.verificando);
                t1.setVisibility(View.GONE);
                Intent iMessage = getIntent();
                String message = iMessage.getStringExtra(MainActivity.EXTRA_MESSAGE);
                Button btnverificar = findViewById(R.id.button2);
                btnverificar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText objEditText = findViewById(R.id.textCodigoVerificacion);
                        String sEditText = objEditText.getText().toString();
                        // An empty code is ignored; otherwise the button is hidden so the same
                        // code is not sent again while a request is running.
                        if(!sEditText.equals("")){
                            Button b1 = findViewById(R.id.button2);
                            b1.setVisibility(View.GONE);
                            spinner.setVisibility(View.VISIBLE);
                            t1.setVisibility(View.VISIBLE);
                            //USERAGENT
                            new UserAgentPrivate().execute(sEditText);
                        }
                    }
                });

                TextView link = findViewById(R.id.VolverIntentar);
                link.setPaintFlags(link.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
                link.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref",Context.MODE_PRIVATE);
                        //Crear editor para el sharedPreferences
                        SharedPreferences.Editor editor=sharedPref.edit();
                        // Stores state "0" and opens MainActivity; this activity is not finished
                        // and stays on the back stack.
                        editor.putString("IniciaSesion","0");
                        //Ejecuta las variables
                        editor.commit();
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(),MainActivity.class);
                        startActivity(intent);
                    }
                });

                break;
            case "2":
                intent.setClass(getApplicationContext(),DisplayValues.class);
                startActivity(intent);
                break;
            default:
                intent.setClass(getApplicationContext(),DisplayValues.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        return;
    }

    private class UserAgentPrivate extends AsyncTask<String, String, Integer> {
        /**
         * Set to 1 when the reply carried errors and a logout was sent; onPostExecute reads it to
         * open MainActivity instead of DisplayValues.
         */
        private Integer Logout = 0;
        /**
         * Removes only paso1 and login-token; commit writes synchronously, here on the background
         * thread.
         */
        private void DestroySessionVariable(){
            //Obtener el String guardado
            SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("MyPref",Context.MODE_PRIVATE);
            //Crear editor para el sharedPreferences
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.remove("paso1");
            editor.remove("login-token");
            editor.commit();
        }

        /**
         * Returns 1 when the reply has an errors key, after logging out, or when
         * data.authorizeSession exists. getJSONObject throws JSONException for a missing key, so
         * any other shape, and any empty or non-JSON body, returns 0.
         */
        private Integer getValuesJson(String l_sResult) {
            try {
                JSONObject jObject = new JSONObject(l_sResult);
                if (jObject.has("errors")){ //Revisar si la key "errors" existe
                    // Logout
                    SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("MyPref",Context.MODE_PRIVATE);
                    String loginToken = sharedPrefs.getString("login-token",null);
                    Queries objQuery = new Queries();
                    // The Logout query is sent while login-token is still stored, so
                    // UserAgentHeader attaches it; the token is removed only afterwards by
                    // DestroySessionVariable. The logout reply is not checked.
                    objQuery.Logout(loginToken);
                    JSONObject loginQueryJson = objQuery.getJson();
                    UserAgentHeader(loginQueryJson);
                    Logout = 1;
                    DestroySessionVariable();
                    return 1;
                }else{
                    JSONObject jObject_1 = jObject.getJSONObject("data");
                    JSONObject jObject_2 = jObject_1.getJSONObject("authorizeSession");
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * Posts the query's JSON text as the request body and returns the reply with its line
         * breaks dropped, or an empty string on any exception, which getValuesJson then fails to
         * parse. The published status text appears in the verificando view.
         */
        private String UserAgentHeader(JSONObject sendQuery) {
            HttpsURLConnection urlConnection = null;
            try {
                // URL Address
                publishProgress("Enviando Información");
                URL url = new URL("https://api2.orionx.com/graphql");
                urlConnection = (HttpsURLConnection) url
                        .openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
                urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("MyPref",Context.MODE_PRIVATE);
                String loginToken = sharedPrefs.getString("login-token",null);
                // The login-token header is sent only when a token is stored.
                if (loginToken != null){
                    urlConnection.setRequestProperty("login-token", loginToken);
                }

                //Enviar informacion e init
                byte[] postData = sendQuery.toString().getBytes();
                urlConnection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(postData);
                wr.flush();
                wr.close();
                urlConnection.getResponseCode();
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                return response.toString();
            }
            catch (Exception e){
                if (urlConnection != null) urlConnection.disconnect();
                return "";
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            //Retorna 1 si todo ok, 0 si existe un error
            try {
                // An empty params array throws here and is caught, so it returns 0 like any other
                // failure.
                final String sCodeVerificacion = params[0];
                //Iniciosesion 2FA
                Queries objQuery = new Queries();
                objQuery.ValidaHash(sCodeVerificacion);
                JSONObject loginQueryJson = objQuery.getJson();
                String l_sResult = UserAgentHeader(loginQueryJson);
                //Baja la informacion de Json
                if (getValuesJson(l_sResult) == 0) {
                    return 0 ; //Muestra aviso
                }
                return 1; //Exito
            }catch(Exception e){
                return 0 ; //Muestra aviso
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            TextView t = findViewById(R.id.verificando);
            t.setText(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Result 1 covers both a validated code and a logout; Logout decides which activity
            // opens.
            if (result == 1){
                if(Logout == 1){
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(),MainActivity.class);
                    startActivity(intent);
                }else{
                    //OK -> Init Activity
                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPref",Context.MODE_PRIVATE);
                    //Crear editor para el sharedPreferences
                    SharedPreferences.Editor editor=sharedPref.edit();
                    // State "2" makes any later onCreate of this activity go straight to
                    // DisplayValues.
                    editor.putString("IniciaSesion","2");
                    //Ejecuta las variables
                    editor.commit();
                    //Go To Activity
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(),DisplayValues.class);
                    startActivity(intent);
                    }
            }else{
                // On failure the form is restored: the spinner is hidden and the verify button is
                // shown again so the user can retry.
                TextView t = findViewById(R.id.verificando);
                t.setText("Ha ocurrido un error con OrionX. Vuelva a intentarlo mas tarde");
                spinner = findViewById(R.id.progressBar);
                spinner.setVisibility(View.GONE);
                Button b1 = findViewById(R.id.button2);
                b1.setVisibility(View.VISIBLE);
            }
        }
    }
}
