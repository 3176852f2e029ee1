/*
 * Shows up to 40 cryptocurrency listings from the CoinMarketCap listings API as a table of logo,
 * name, seven-day price graph, 24-hour change, price, market cap, volume and circulating supply.
 * onCreate sets up ads, the navigation drawer header from the "MyPref" preferences and an
 * analytics event, then starts the background task UserAgentPrivate, which is started again on
 * each swipe-to-refresh when a connection is detected. That task downloads and parses the JSON and
 * the images off the UI thread and fills marketCapArray. It signals the UI thread with progress
 * codes "0", "1" and "2", and code "1" rebuilds the table. Coin icons are cached as PNG files in
 * the private "imageDir" directory, where the profile image is also looked for.
 */
package com.vellevex.chauchatraderpro;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vellevex.Objects.MarketCap;
import com.vellevex.Objects.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinMarketCap extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private AdView mAdView;
    /**
     * Only looked up in onPostExecute, where the progress bar is hidden once a load finishes.
     */
    private ProgressBar spinner;
    private FirebaseAnalytics mFirebaseAnalytics;
    private DrawerLayout mDrawerlayout;
    /**
     * Links the drawer to the action bar's home button; onOptionsItemSelected passes menu taps to
     * it so the button opens and closes the drawer.
     */
    private ActionBarDrawerToggle mToggle;

    /**
     * Builds the screen and starts the first load; the analytics bundle gathers keys along the way
     * and is logged only at the end so the event carries all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_market_cap);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Keys put here ("WhereAmI", "Date", "Logged" and, when a profile image loads, "Gravatar")
        // are sent together in the "register_coinmarketcap" event at the end of onCreate.
        Bundle bundle = new Bundle();
        bundle.putString("WhereAmI", "CoinMarketCap");

        //Fecha
        SimpleDateFormat sdfHourDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Local time at creation, formatted as year/month/day followed by hour:minute:second with
        // 24-hour hours.
        String hourString = sdfHourDate.format(new Date());

        bundle.putString("Date", hourString);

        // Load ads.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mDrawerlayout =findViewById(R.id.drawer_layout);
        mToggle = new ActionBarDrawerToggle(this,mDrawerlayout,R.string.open,R.string.close);

        mDrawerlayout.addDrawerListener(mToggle);
        // syncState makes the toggle icon match the drawer's current open or closed state.
        mToggle.syncState();

        // Shows the home button that the toggle turns into the drawer opener.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //Cabezera del menu
        SharedPreferences prefs2 = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        // Either value may be null when no profile is stored; both are passed as they are to the
        // header.
        String nameProfile = prefs2.getString("Name", null);
        String eMail = prefs2.getString("Email", null);
        View headerView = navigationView.getHeaderView(0);

        // Two overloads of Utils.setValuesHeader fill the header: one with name and e-mail, the
        // other with the stored app version.
        Utils.setValuesHeader(headerView, nameProfile, eMail);

        //Version App
        Utils.setValuesHeader(headerView, prefs2.getString("versionChauchaTraderPro", null));

        //Botones sesion iniciada o no iniciada
        String variableSessionString = prefs2.getString("IniciaSesion", null);
        // Login state is only the presence of "IniciaSesion": with no value the logout item is
        // hidden, with any value the login item is hidden, so exactly one of the two is shown.
        if (variableSessionString == null) {
            bundle.putString("Logged", "No");
            NavigationView navigationView2 = findViewById(R.id.nav_view);
            Menu nav_Menu = navigationView2.getMenu();
            nav_Menu.findItem(R.id.nav_logout).setVisible(false);
        } else {
            bundle.putString("Logged", "Yes");
            NavigationView navigationView2 = findViewById(R.id.nav_view);
            Menu nav_Menu = navigationView2.getMenu();
            nav_Menu.findItem(R.id.nav_login).setVisible(false);
        }
        //Fin cabecera del menu

        //Imagen de usuario
        try {

            // profile.jpg is preferred; profileGravatar.jpg is tried only when profile.jpg is not
            // found in imageDir.
            String nombreArchivo = "profile.jpg";
            String directoryFound = checkIfThereIsAnImageByString("profile.jpg");
            if (directoryFound.equals("")) {
                nombreArchivo = "profileGravatar.jpg";
                directoryFound = checkIfThereIsAnImageByString("profileGravatar.jpg");
            }

            if (!directoryFound.equals("")) {

                // The file is opened in the directory stored under "ProfileImagePath", not in the
                // directory that the lookup returned; a missing file throws inside this try and is
                // caught below.
                String directory = prefs2.getString("ProfileImagePath", null);

                File f = new File(directory, nombreArchivo);
                Bitmap b;
                try (FileInputStream in = new FileInputStream(f)) {
                    b = BitmapFactory.decodeStream(in);
                }
                ImageView imgPicLabel = headerView.findViewById(R.id.imageViewGravatar);
                // Scaled to 150x150 whatever its stored size.
                imgPicLabel.setImageBitmap(Bitmap.createScaledBitmap(b, 150, 150, true));

                bundle.putString("Gravatar", "Yes");

            }
        } catch (Exception e) {
            // Exceptions are only printed; the screen still loads, keeping the header's default
            // image.
            e.printStackTrace();
        }

        // The first load starts right away; progressBar1 is hidden only in onPostExecute of a
        // task.
        new UserAgentPrivate().execute();

        SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.swiperefresh);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Each refresh asks a new Utils instance, given the ConnectivityManager, whether
                // the device is online.
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                Utils utils = new Utils();
                utils.NetworkDetect(connManager);
                boolean dispositivoConectado = utils.getStatusNet();

                // Online starts a new task, because an AsyncTask instance can run only once;
                // offline shows a toast and stops the refresh indicator here, since no task will
                // reach cleanClientEvents.
                if (dispositivoConectado) {
                    new UserAgentPrivate().execute();
                } else {
                    Toast.makeText(getBaseContext(), "No hay conexi\u00f3n", Toast.LENGTH_SHORT).show();
                    SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // Logged last so the bundle carries the login and profile image keys set above.
        mFirebaseAnalytics.logEvent("register_coinmarketcap", bundle);
    }

    //Al volver atras vamos a la pantalla principal
    @Override
    public void onBackPressed() {

        // Back does not return to the previous activity: DisplayValues is started as the root of a
        // fresh task, CLEAR_TASK with NEW_TASK drops the current task's activities, and this one
        // is finished.
        Intent nextScreen = new Intent();
        nextScreen.setClass(getApplicationContext(), DisplayValues.class);
        nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(nextScreen);
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The toggle consumes the home button tap to open or close the drawer; other items go to
        // the default handling.
        if (mToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Items that open a different screen finish this one, except login, which leaves it on the
        // back stack; home and logout also clear the task, and nav_coinmarketcap does nothing
        // because this screen is already shown.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            Intent nextScreen = new Intent();
            nextScreen.setClass(getApplicationContext(), DisplayValues.class);
            nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(nextScreen);
            finish();
        } else if (id == R.id.nav_configurations) {
            Intent nextScreen = new Intent();
            nextScreen.setClass(getApplicationContext(), Configuraciones.class);
            startActivity(nextScreen);
            finish();
        } else if (id == R.id.nav_coin360) {
            Intent nextScreen = new Intent();
            nextScreen.setClass(getApplicationContext(), Coin360.class);
            startActivity(nextScreen);
            finish();
        } else if (id == R.id.nav_proyectochaucha) {
            Intent nextScreen = new Intent();
            nextScreen.setClass(getApplicationContext(), ProyectoChaucha.class);
            startActivity(nextScreen);
            finish();
        } else if (id == R.id.nav_heart) {
            Intent nextScreen = new Intent();
            nextScreen.setClass(getApplicationContext(), Donate.class);
            startActivity(nextScreen);
            finish();
        } else if (id == R.id.nav_coinmarketcap) {
            // Ya estamos en esta pantalla
        } else if (id == R.id.nav_logout) {
            //Destruimos variables de sesión
            DestroySessionVariable();

            // Session data is cleared before DisplayValues starts, so the new screen reads the
            // logged-out preferences; the cleared task removes this activity without a finish
            // call.
            Intent nextScreen = new Intent();
            nextScreen.setClass(getApplicationContext(), DisplayValues.class);
            nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(nextScreen);
        } else if (id == R.id.nav_login) {
            Intent nextScreen = new Intent();
            nextScreen.setClass(getApplicationContext(), MainActivity.class);
            startActivity(nextScreen);
        }

        // The drawer closes after every choice, including the no-op one; returning false leaves
        // the tapped item unhighlighted.
        mDrawerlayout.closeDrawer(Gravity.LEFT);
        return false;
    }

    /**
     * Loads and shows the listings in one run: doInBackground fetches and parses on a worker
     * thread, onProgressUpdate turns its codes into toasts or the table on the UI thread, and
     * onPostExecute hides the progress bar and stops the refresh indicator. A new instance is
     * needed for each load.
     */
    private class UserAgentPrivate extends AsyncTask<String, String, Integer> {

        private String error = "";
        private String token = "";
        private String id = "";
        private String tokenExpires = "";
        private String messageError = "";
        /**
         * Filled only by parseCoinMarketCap after the whole "data" array has been read; code "1"
         * is published only after that, so the table never sees a half-built array.
         */
        private MarketCap[] marketCapArray;

        /**
         * Holds the latest bitmap decoded by either image loader and is overwritten on each
         * download.
         */
        private Bitmap lastBitmap = null;
        private String urlImage = "https://s3.coinmarketcap.com/generated/sparklines/web/7d/usd/1.png";

        // Get the MarketCap
        private String getCoinMarketCap() {

            // "-1" is the failure value that doInBackground checks for. Any exception, including
            // the ones thrown below for HTTP 400 and above, is printed and leaves "-1" in place.
            // Otherwise the body is read line by line and joined without line breaks, which JSON
            // parsing does not need. The URL asks for limit=40, so at most 40 entries come back.
            String response = "-1";
            HttpsURLConnection conn = null;

            try {
                URL obj = new URL("https://pro-api.coinmarketcap.com/v1/cryptocurrency/listings/latest?CMC_PRO_API_KEY=YOUR_CMC_PRO_API_KEY&limit=40");
                conn = (HttpsURLConnection) obj.openConnection();
                conn.setRequestMethod("GET");
                int responseCode = conn.getResponseCode();
                // Codes 400 and up are turned into exceptions so they end in the same catch as
                // network errors; 404 and 410 become FileNotFoundException and others IOException,
                // but both give "-1".
                if (responseCode >= 400) {

                    String errorString = "Server returned HTTP response code: " + responseCode + " for URL: " + "https://pro-api.coinmarketcap.com/v1/cryptocurrency/listings/latest?CMC_PRO_API_KEY=YOUR_CMC_PRO_API_KEY&limit=40";

                    if ((responseCode == HttpURLConnection.HTTP_NOT_FOUND) || (responseCode == HttpURLConnection.HTTP_GONE)) {
                        throw new FileNotFoundException("https://pro-api.coinmarketcap.com/v1/cryptocurrency/listings/latest?CMC_PRO_API_KEY=YOUR_CMC_PRO_API_KEY&limit=40");
                    } else {
                        throw new IOException(errorString);
                    }
                } else {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    String inputLine;
                    StringBuffer responseBuffer = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        responseBuffer.append(inputLine);
                    }
                    in.close();

                    response = responseBuffer.toString();

                }

            } catch (Exception exception) {
                System.out.println("Exception: " + exception);
            } finally {
                // disconnect runs on success and failure alike.
                if (conn != null) conn.disconnect();
            }
            return response;

        }

        // Parsea la string tipo JSON para Coin Market Cap
        private Integer parseCoinMarketCap(String jsonString) {

            // Returns 1 when every entry has been read and stored in marketCapArray. Returns 0
            // when the JSON has an "errors" key, is malformed, or any entry lacks a field read
            // below, because org.json get and getJSONObject throw JSONException on a missing key;
            // marketCapArray then keeps its earlier value.
            try {

                JSONObject jsonObject2 = new JSONObject(jsonString);
                // A body with an "errors" member counts as failure without reading "data".
                if (jsonObject2.has("errors")) {
                    return 0;

                } else {
                    JSONArray jsonArray = jsonObject2.getJSONArray("data");
                    MarketCap marketCapListArrayAux[] = new MarketCap[jsonArray.length()];

                    // count advances in step with i, so entries keep the response order.
                    int count = 0;

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject object = jsonArray.getJSONObject(i);

                        marketCapListArrayAux[count] = new MarketCap();

                        marketCapListArrayAux[count].setId(object.get("id").toString());

                        //Icono
                        String nombreArchivo = object.get("id").toString() + ".png";
                        // Icons are cached per id: for id "1" the file is "1.png" in imageDir. If
                        // it is absent, it is downloaded from the 32x32 icon URL and saved;
                        // otherwise it is decoded from disk. A failed download leaves the logo
                        // null and saves nothing, so the next load tries again.
                        Bitmap bitmapLogo = null;
                        String directoryFound = checkIfThereIsAnImageByStringIconCoin(nombreArchivo);
                        if (directoryFound.equals("")) {
                            bitmapLogo = loadImageGraphicCoinMarketCap("https://s2.coinmarketcap.com/static/img/coins/32x32/" + nombreArchivo);
                            if (bitmapLogo != null) {
                                saveToInternalStorage(bitmapLogo, nombreArchivo);
                            }

                        } else {
                            File fArchivo = new File(directoryFound, nombreArchivo);
                            try (FileInputStream in = new FileInputStream(fArchivo)) {
                                bitmapLogo = BitmapFactory.decodeStream(in);//decoding an image

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        marketCapListArrayAux[count].setImgBitmapLogo(bitmapLogo);

                        //Imagen
                        Bitmap bitmapGraph = loadImageGraphicCoinMarketCap("https://s3.coinmarketcap.com/generated/sparklines/web/7d/usd/" + object.get("id").toString() + ".png");
                        // The seven-day graph is not cached: it is downloaded on every load, one
                        // request per entry, and may be null.
                        marketCapListArrayAux[count].setImgBitmap(bitmapGraph);

                        // Fields are stored as the text from toString(); a JSON null comes through
                        // as "null". Numeric formatting happens later in onProgressUpdate.
                        marketCapListArrayAux[count].setName(object.get("name").toString());
                        marketCapListArrayAux[count].setSymbol(object.get("symbol").toString());
                        marketCapListArrayAux[count].setCirculating_supply(object.get("circulating_supply").toString());
                        marketCapListArrayAux[count].setTotal_supply(object.get("total_supply").toString());
                        marketCapListArrayAux[count].setMax_supply(object.get("max_supply").toString());
                        marketCapListArrayAux[count].setUSD_percent_change_24h(object.getJSONObject("quote").getJSONObject("USD").get("percent_change_24h").toString());
                        marketCapListArrayAux[count].setUSD_volume_24h(object.getJSONObject("quote").getJSONObject("USD").get("volume_24h").toString());
                        marketCapListArrayAux[count].setUSD_price(object.getJSONObject("quote").getJSONObject("USD").get("price").toString());
                        marketCapListArrayAux[count].setUSD_market_cap(object.getJSONObject("quote").getJSONObject("USD").get("market_cap").toString());

                        count++;

                    }
                    // Published only here, after the loop completes.
                    marketCapArray = marketCapListArrayAux;

                    return 1;

                }

            } catch (JSONException jsonException) {
                // Only printed; the caller sees 0 and shows the error toast.
                System.out.println("Exception: " + jsonException.getMessage());
                return 0;
            }

        }

        //Carga imagen Grafico Coin Market Cap
        private Bitmap loadImageGraphicCoinMarketCap(String urlImage) {

            // Returns the decoded image, or null when the URL, connection or read fails;
            // BitmapFactory.decodeStream also returns null for data it cannot decode. The stream
            // is closed by try-with-resources.
            Bitmap bitmap = null;

            try {

                URL url = new URL(urlImage);

                try (InputStream in = url.openStream()) {
                    lastBitmap = bitmap = BitmapFactory.decodeStream(in);
                }

            } catch (Exception e) {
                System.out.println("EXCEPTION " + e.getMessage());
            }
            return bitmap;
        }


        //Carga icono Coin Market Cap
        private Bitmap loadImageIconCoinMarketCap(String urlImage) {

            // Returns the decoded image or null on any failure, and records it in lastBitmap.
            Bitmap bitmap = null;

            try {

                URL url = new URL(urlImage);

                bitmap = BitmapFactory
                        .decodeStream(url.openStream());

                lastBitmap = bitmap;

            } catch (Exception e) {
                System.out.println("EXCEPTION " + e.getMessage());
            }
            return bitmap;
        }


        /**
         * Progress codes go out in order: "0" at start, then "1" after a good parse, or "2" after
         * a failed fetch or parse. The returned 1 means the steps ran without an exception, not
         * that data loaded. -1 comes only from an exception, which also publishes "2" with the
         * exception text as a second value that is never read.
         */
        @Override
        protected Integer doInBackground(String... strings) {

            Integer result = 0;

            try {

                publishProgress("0");

                String str = getCoinMarketCap();
                // "-1" is getCoinMarketCap's failure value, so parsing is skipped.
                if (!str.equals("-1")) {

                    if (parseCoinMarketCap(str) == 0) {
                        publishProgress("2");
                    } else {
                        publishProgress("1");
                    }

                } else {
                    publishProgress("2");

                }

                result = 1; // Successful


            } catch (Exception e) {
                publishProgress("2", e.toString());
                result = -1; // Failed
            }
            return result;

        }

        /**
         * Maps the code in values[0] to a state: "2" to 0 (error toast), "0" to 1 (loading toast),
         * "1" to 2 (build the table); any other code maps to -1 and does nothing. Extra values are
         * ignored.
         */
        @Override
        protected void onProgressUpdate(String... values) {

            super.onProgressUpdate(values);
            String mensaje = values[0];
            byte estado;

            switch (mensaje) {

                case "2":
                    estado = 0;
                    break;

                case "0":
                    estado = 1; // Inicio
                    break;

                case "1":
                    estado = 2;
                    break;

                default:
                    estado = -1;
                    break;

            }

            switch (estado) {

                // Mensaje de error
                case 0:
                    Toast.makeText(getBaseContext(), "Ha ocurrido un error. Vuelve a intentar nuevamente", Toast.LENGTH_SHORT).show();
                    break;

                case 1:
                    Toast.makeText(getBaseContext(), "Buscando informaci\u00f3n en Coinmarketcap", Toast.LENGTH_SHORT).show();
                    break;

                case 2:
                    /// Crea la tabla


                    TableLayout table = findViewById(R.id.coinmarketcapTable);
                    // The table is emptied first so a refresh replaces the rows instead of
                    // appending to them.
                    table.removeAllViews();

                    TableRow fila = new TableRow(getApplication());
                    //Name
                    TextView tv = new TextView(getApplication());

                    // Header row: seven titles over eight data columns, since "Name" spans two.
                    tv.setText("Name");
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                    tv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    tv.setGravity(Gravity.CENTER);
                    fila.addView(tv);

                    //Set span
                    TableRow.LayoutParams lp = (TableRow.LayoutParams) tv.getLayoutParams();
                    // The layout params are read back after addView, because by then the TableRow
                    // has given tv its own TableRow.LayoutParams; span 2 puts "Name" over both the
                    // logo and name cells of the data rows.
                    lp.span = 2;
                    tv.setLayoutParams(lp);

                    //Precio Grafico (7d)
                    TextView tv1 = new TextView(getApplication());
                    tv1.setText("Price Graph (7d)");
                    tv1.setTypeface(Typeface.DEFAULT_BOLD);
                    tv1.setTextColor(Color.parseColor("#FFFFFF"));
                    tv1.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    tv1.setGravity(Gravity.CENTER);
                    fila.addView(tv1);

                    //Cambio(24h)
                    TextView tv6 = new TextView(getApplication());
                    tv6.setText("Change (24h)");
                    tv6.setTypeface(Typeface.DEFAULT_BOLD);
                    tv6.setTextColor(Color.parseColor("#FFFFFF"));
                    tv6.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    tv6.setGravity(Gravity.CENTER);
                    fila.addView(tv6);

                    //Precio
                    TextView tv2 = new TextView(getApplication());
                    tv2.setText("Price");
                    tv2.setTypeface(Typeface.DEFAULT_BOLD);
                    tv2.setTextColor(Color.parseColor("#FFFFFF"));
                    tv2.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    tv2.setGravity(Gravity.CENTER);
                    fila.addView(tv2);

                    //Market Cap
                    TextView tv3 = new TextView(getApplication());
                    tv3.setText("Market Cap");
                    tv3.setTypeface(Typeface.DEFAULT_BOLD);
                    tv3.setTextColor(Color.parseColor("#FFFFFF"));
                    tv3.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    tv3.setGravity(Gravity.CENTER);
                    fila.addView(tv3);

                    //Volumen (24h)
                    TextView tv4 = new TextView(getApplication());
                    tv4.setText("Volumen (24h)");
                    tv4.setTypeface(Typeface.DEFAULT_BOLD);
                    tv4.setTextColor(Color.parseColor("#FFFFFF"));
                    tv4.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    tv4.setGravity(Gravity.CENTER);
                    fila.addView(tv4);

                    //Circular Supply
                    TextView tv5 = new TextView(getApplication());
                    tv5.setText("Circulating Supply");
                    tv5.setTypeface(Typeface.DEFAULT_BOLD);
                    tv5.setTextColor(Color.parseColor("#FFFFFF"));
                    tv5.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                    tv5.setGravity(Gravity.CENTER);
                    fila.addView(tv5);

                    TableLayout.LayoutParams lpx = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    // Header margins in pixels: 40 above, 60 below.
                    lpx.setMargins(0, 40, 0, 60);
                    fila.setLayoutParams(lpx);
                    table.addView(fila, lpx);

                    // With an empty array only the header and trailer rows are added.
                    if (marketCapArray.length > 0) {

                        for (int i = 0; i < marketCapArray.length; i++) {

                            fila = new TableRow(getApplication());

                            ImageView iv;

                            iv = new ImageView(getApplication());
                            // The logo is drawn at 70x70 and the sparkline below at 500x146,
                            // whatever the downloaded size.
                            // A logo or graph that could not be loaded leaves its cell empty.
                            if (marketCapArray[i].getImgBitmapLogo() != null)
                                iv.setImageBitmap(Bitmap.createScaledBitmap(marketCapArray[i].getImgBitmapLogo(), 70, 70, true));
                            fila.addView(iv);

                            tv = new TextView(getApplication());
                            tv.setTextColor(Color.parseColor("#FFFFFF"));
                            tv.setGravity(Gravity.CENTER);
                            // Spaces become line breaks, so "Alpha Beta" shows as "Alpha" over
                            // "Beta".
                            tv.setText(marketCapArray[i].getName().replace(" ", "\n"));
                            tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                            tv.setPadding(0, 0, 50, 0);
                            fila.addView(tv);

                            iv = new ImageView(getApplication());
                            if (marketCapArray[i].getImgBitmap() != null)
                                iv.setImageBitmap(Bitmap.createScaledBitmap(marketCapArray[i].getImgBitmap(), 500, 146, true));
                            fila.addView(iv);


                            tv6 = new TextView(getApplication());
                            tv6.setTextColor(Color.parseColor("#FFFFFF"));
                            tv6.setTypeface(Typeface.DEFAULT_BOLD);
                            tv6.setGravity(Gravity.CENTER);
                            try {

                                // Only a value above zero is green; "-1.5" and "0" are red. Text
                                // that is not a number, such as "null", throws and shows "?"
                                // instead.
                                if (Double.parseDouble(marketCapArray[i].getUSD_percent_change_24h()) > 0) {
                                    tv6.setTextColor(Color.parseColor("#008000"));
                                } else {
                                    tv6.setTextColor(Color.parseColor("#FF0000"));
                                }
                                // Shown as received, without rounding or a percent sign.
                                tv6.setText(marketCapArray[i].getUSD_percent_change_24h());

                            } catch (Exception e) {
                                tv6.setText("?");
                            }

                            tv6.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                            fila.addView(tv6);

                            tv = new TextView(getApplication());
                            tv.setTextColor(Color.parseColor("#FFFFFF"));
                            tv.setGravity(Gravity.CENTER);
                            tv.setText(toDollarFormat(marketCapArray[i].getUSD_price()));
                            tv.setPadding(0, 0, 50, 0);
                            tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                            fila.addView(tv);


                            tv = new TextView(getApplication());
                            tv.setTextColor(Color.parseColor("#FFFFFF"));
                            tv.setGravity(Gravity.CENTER);
                            BigDecimal usdMarketCap = new BigDecimal(marketCapArray[i].getUSD_market_cap());
                            tv.setText(toDollarFormat("" + usdMarketCap.toBigInteger()));
                            tv.setPadding(0, 0, 50, 0);
                            tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                            fila.addView(tv);


                            tv = new TextView(getApplication());
                            tv.setTextColor(Color.parseColor("#FFFFFF"));
                            tv.setGravity(Gravity.CENTER);
                            tv.setPadding(0, 0, 50, 0);
                            // Same truncation as the market cap, applied to the 24-hour volume.
                            BigDecimal usdVolume24h = new BigDecimal(marketCapArray[i].getUSD_volume_24h());
                            tv.setText(toDollarFormat("" + usdVolume24h.toBigInteger()));
                            tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                            fila.addView(tv);


                            tv = new TextView(getApplication());
                            tv.setTextColor(Color.parseColor("#FFFFFF"));
                            tv.setGravity(Gravity.CENTER);
                            tv.setPadding(0, 0, 50, 0);
                            // Supply is rounded to a whole number with grouping, then commas
                            // become dots: 1234567.8 formats as "1,234,568" under a comma-grouping
                            // locale and shows as "1.234.568".
                            DecimalFormat formater2 = new DecimalFormat("###,###");
                            BigDecimal bigDecimalCirculatingSupply = new BigDecimal(marketCapArray[i].getCirculating_supply());
                            tv.setText(formater2.format(bigDecimalCirculatingSupply).replace(",", "."));
                            tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                            fila.addView(tv);

                            //Spacion
                            TableLayout.LayoutParams lpSpacion = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                            // Each data row gets 30 px side margins and 50 px below.
                            lpSpacion.setMargins(30, 0, 30, 50);
                            fila.setLayoutParams(lpSpacion);
                            table.addView(fila, lpSpacion);

                        }

                    }

                    // A trailing row with an empty cell adds 30 px of space after the last coin.
                    fila = new TableRow(getApplication());

                    tv = new TextView(getApplication());
                    tv.setText("");
                    fila.addView(tv);

                    TableLayout.LayoutParams lpx2 = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    lpx2.setMargins(0, 0, 0, 30);
                    fila.setLayoutParams(lpx2);
                    table.addView(fila, lpx2);

                    break;

            }

        }


        @Override
        protected void onPostExecute(Integer result) {

            // Runs on the UI thread after doInBackground, whatever its result, so the progress bar
            // and refresh indicator stop after errors too.
            spinner = findViewById(R.id.progressBar1);
            spinner.setVisibility(View.GONE);

            cleanClientEvents();

        }

        //Formato de dolar; "?" si el valor no es numerico
        private String toDollarFormat(String valueStr) {
            // Returns "?" unless valueStr parses as a double, in which case
            // Utils.valueToDollarCurrencyFormat formats it; a null string also gives "?", since
            // parseDouble throws on null.
            Utils utils = new Utils();
            String stringFormat = "?";
            try {
                Double valueDouble = Double.parseDouble(valueStr);
                stringFormat = utils.valueToDollarCurrencyFormat(valueDouble);
            } catch (Exception exception) {
            }
            return stringFormat;
        }

        //Detiene la animacion de refresco
        private void cleanClientEvents() {

            // Ends the pull-to-refresh animation after a swipe-started load; the call also runs
            // after the first load, when no swipe started one.
            SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.swiperefresh);
            mSwipeRefreshLayout.setRefreshing(false);

        }

    }

    // Busca la imagen en el almacenamiento interno
    private String checkIfThereIsAnImageByString(String nombreImagen) {

        // Returns the absolute path of the private "imageDir" directory when nombreImagen exists
        // there, or "" when it does not. getDir creates the directory if needed, so on a fresh
        // install the first call returns "".
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // path to /data/data/yourapp/app_imageDir
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // Check if is imageDir
        File mypath = new File(directory, nombreImagen);

        if (mypath.exists()) {
            return directory.getAbsolutePath();
        } else {
            return "";
        }

    }

    // Busca el icono de la moneda en el almacenamiento interno
    private String checkIfThereIsAnImageByStringIconCoin(String nombreTicker) {

        // Same lookup as checkIfThereIsAnImageByString, used for coin icons named after the
        // listing id, such as "1.png".
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // path to /data/data/yourapp/app_imageDir
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, nombreTicker);

        if (mypath.exists()) {
            return directory.getAbsolutePath();
        } else {
            return "";
        }

    }

    // Save to STORAGE
    private String saveToInternalStorage(Bitmap bitmapImage, String name) {
        // Writes the bitmap as PNG to imageDir/name, replacing any earlier file, and returns the
        // directory path after a successful write. PNG is lossless, so the quality value 100 has
        // no effect; parseCoinMarketCap ignores the returned path.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // path to /data/data/yourapp/app_imageDir
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, name);

        FileOutputStream fos = null;
        String result = "";
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            result = directory.getAbsolutePath();
        } catch (Exception e) {
        } finally {
            try {
                fos.close();
                result = directory.getAbsolutePath();
            } catch (IOException e) {
            }
        }
        return result;

    }

    //Cleo las variables de sesions
    private void DestroySessionVariable() {

        //Borro todas las variables de session
        SharedPreferences prefs3 = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Edits take effect only at the commit at the end, which writes synchronously;
        // "ProfileImagePath" is read before that, so the image can still be found and deleted.
        SharedPreferences.Editor editor = prefs3.edit();
        editor.remove("IniciaSesion");
        editor.remove("apiKeyPublicOwne");
        editor.remove("apiKeyPrivateOwne");
        editor.remove("versionChauchaTraderPro");

        //Borro imagen de perfil
        deleteProfileImage(prefs3.getString("ProfileImagePath", null));
        editor.remove("ProfileImagePath");

        editor.remove("Name");
        editor.remove("Email");
        editor.commit();

    }

    //Borro imagen de perfil
    private void deleteProfileImage(String path) {

        // Only profile.jpg in the given directory is deleted; the outcome is printed, and nothing
        // happens when the file does not exist.
        String file = "profile.jpg";

        File f = new File(path, file);
        if (f.exists()) {
            boolean deleted = f.delete();
            if (deleted) {
                System.out.println("file Deleted :" + f);
            } else {
                System.out.println("file not Deleted :" + f);
            }

        }

    }

}
