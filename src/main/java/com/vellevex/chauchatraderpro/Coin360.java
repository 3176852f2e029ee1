/*
 * Shows a Coin360 market map image inside a zoomable view, with a navigation drawer, an ad banner
 * and an analytics event around it. onCreate sets up the drawer, fills the drawer header from the
 * "MyPref" preferences, measures the screen and starts the first UserAgentPrivate task.
 * Pull-to-refresh and the three filter buttons start further tasks. Each task asks the Coin360
 * share API for an image link sized to the screen, downloads the bitmap and reports numbered
 * status codes through publishProgress, which onProgressUpdate turns into toasts or into showing
 * the image and buttons. onPostExecute hides the spinner and ends the refresh indicator whatever
 * the outcome.
 */
package com.vellevex.chauchatraderpro;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jsibbold.zoomage.ZoomageView;
import com.vellevex.Objects.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Coin360 extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Screen height and width in pixels, kept as strings because they are only concatenated into
     * the share API query built in doInBackground.
     */
    private String height;
    private String width;
    private AdView mAdView; //ADVIEW
    private FirebaseAnalytics mFirebaseAnalytics; //ANALYTICS
    /**
     * Progress spinner; the filter buttons and onPostExecute look it up again before using it, so
     * it stays null until one of them runs.
     */
    private ProgressBar spinner;
    //NAVIGATIONDRAWER ///////////////////////////////////////
    private DrawerLayout mDrawerlayout;
    /**
     * Links the drawer to the action bar's home button; onOptionsItemSelected passes taps to it
     * first.
     */
    private ActionBarDrawerToggle mToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_360);

        ////////////////////////////////////////
        //NAV BAR
        mDrawerlayout = findViewById(R.id.drawer_layout);
        mToggle = new ActionBarDrawerToggle(this, mDrawerlayout, R.string.open,R.string.close);
        mDrawerlayout.addDrawerListener(mToggle);
        mToggle.syncState();
        // Shows the home button, which mToggle handles in onOptionsItemSelected to open and close
        // the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        ////////////////////////////////////////////////////////////////////////
        //ADS
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        ////////////////////////////////////////////////////////////////////////
        //ANALYTICS
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Collects the fields for the single coin360_activity event logged at the end of onCreate;
        // later steps add Logged and, when a picture loads, Gravatar.
        Bundle bundle = new Bundle();
        bundle.putString("WhereAmI", "ProyectoChaucha"); //Nombre de l activity , opcional
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String currentDateandTime = sdf.format(new Date());
        bundle.putString("Date",currentDateandTime);

        //Define sharedPrefs
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("MyPref",Context.MODE_PRIVATE);
        //Obtiene Nombre e email
        // Both values are null when nobody has signed in; they are passed to the header unchanged.
        String name = sharedPreferences.getString("Name",null);
        String email = sharedPreferences.getString("Email",null);

        //Setea el nombre e email en HEADER
        View hView =  navigationView.getHeaderView(0);
        Utils.setValuesHeader(hView,name,email);
        // The stored app version goes into the same header through a second overload of
        // setValuesHeader.
        String version = sharedPreferences.getString("versionChauchaTraderPro",null);
        Utils.setValuesHeader(hView,version);
        //Sesion Iniciada? En caso contrario muestra el item "Iniciar Sesion"
        String Logged = sharedPreferences.getString("IniciaSesion",null);
        // A missing IniciaSesion value counts as signed out and hides the logout item; any stored
        // value, whatever it is, hides the login item instead.
        if(Logged==null){
            bundle.putString("Logged","No");
            NavigationView navigationView2 = findViewById(R.id.nav_view);
            Menu nav_Menu = navigationView2.getMenu();
            nav_Menu.findItem(R.id.nav_logout).setVisible(false);
        }else{
            bundle.putString("Logged","Yes");
            NavigationView navigationView3 = findViewById(R.id.nav_view);
            Menu nav_Menu = navigationView3.getMenu();
            nav_Menu.findItem(R.id.nav_login).setVisible(false);
        }

        //Obtener imagen de profile
        try{
            // profile.jpg is preferred, and profileGravatar.jpg is tried only when the first is
            // not in imageDir; an empty string from checkIfThereIsAnImageByString means not found.
            String imageName = "profile.jpg";
            String myPath = checkIfThereIsAnImageByString(imageName);
            if(myPath.equals("")){
                imageName = "profileGravatar.jpg";
                myPath = checkIfThereIsAnImageByString(imageName);
            }
            if(!myPath.equals("")){
                SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("MyPref",Context.MODE_PRIVATE);
                String profileImagePath = sharedPrefs.getString("ProfileImagePath",null);
                // The file is opened under the directory saved in ProfileImagePath, not under the
                // path just found; any exception from here on is caught below, which leaves the
                // header picture unchanged and Gravatar unset.
                File f=new File(profileImagePath, imageName);
                Bitmap bmp;
                try (FileInputStream in = new FileInputStream(f)) {
                    bmp = BitmapFactory.decodeStream(in);
                }
                // Scales to a fixed 150 by 150 pixels whatever the source aspect ratio, with
                // filtering on.
                bmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
                ImageView imageGravatar = hView.findViewById(R.id.imageViewGravatar);
                imageGravatar.setImageBitmap(bmp);
                bundle.putString("Gravatar","Yes");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        ////////////////////////////////////////////
        //DIMENSIONE LA VENTANA PARA LA CORRECTA VISUALIZACION
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x + "";
        height = size.y + "";
        ////////////////////////////////////////////////
        new UserAgentPrivate().execute();
        final SwipeRefreshLayout pullToRefresh = findViewById(R.id.swiperefresh);
        // A refresh first checks connectivity through Utils and hides the filter buttons either
        // way; they come back only when a task publishes "1".
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ConnectivityManager cm = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                Utils myNetWorkDetect = new Utils();
                myNetWorkDetect.NetworkDetect(cm);
                Button b1 = findViewById(R.id.winners);
                b1.setVisibility(View.GONE);
                Button b3 = findViewById(R.id.loosing);
                b3.setVisibility(View.GONE);
                Button b2 = findViewById(R.id.todos);
                b2.setVisibility(View.GONE);
                boolean statusNet = myNetWorkDetect.getStatusNet(); //Network Status
                // With a connection, the current image is hidden and a fresh default-map task
                // runs; that task's onPostExecute stops the refresh indicator.
                if(statusNet){
                    ZoomageView myZoomageView = findViewById(R.id.myZoomageView);
                    myZoomageView.setVisibility(View.GONE);
                    new UserAgentPrivate().execute();
                    }else {
                    // Without a connection no task runs, so the indicator has to be stopped here
                    // or it would keep spinning.
                    Toast.makeText(getBaseContext(), "No hay conexión", Toast.LENGTH_SHORT).show();
                    final SwipeRefreshLayout mySwipeRefreshLayout = findViewById(R.id.swiperefresh);
                    mySwipeRefreshLayout.setRefreshing(false);
                    }
                }
        });

        //BOTON TODOS
        final Button boton2 = findViewById(R.id.todos);
        boton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UserAgentPrivate().execute();
                v.setVisibility(View.GONE);
                Button b1 = findViewById(R.id.winners);
                b1.setVisibility(View.GONE);
                Button b3 = findViewById(R.id.loosing);
                b3.setVisibility(View.GONE);
                spinner = findViewById(R.id.progressBar1);
                spinner.setVisibility(View.VISIBLE);
                ZoomageView myZoomageView = findViewById(R.id.myZoomageView);
                myZoomageView.setVisibility(View.GONE);
            }
        });
        // All three buttons start hidden and appear only after an image has been shown.
        boton2.setVisibility(View.GONE);

        //BOTON WINNERS
        final Button boton = findViewById(R.id.winners);
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The "gainers" argument makes the task publish "3" and put the gainers search
                // segment into the request.
                new UserAgentPrivate().execute("gainers");
                v.setVisibility(View.GONE);
                Button b1 = findViewById(R.id.todos);
                b1.setVisibility(View.GONE);
                Button b3 = findViewById(R.id.loosing);
                b3.setVisibility(View.GONE);
                spinner = findViewById(R.id.progressBar1);
                spinner.setVisibility(View.VISIBLE);
                ZoomageView myZoomageView = findViewById(R.id.myZoomageView);
                myZoomageView.setVisibility(View.GONE);
            }
        });
        boton.setVisibility(View.GONE);
        //BOTON LOOSING
        final Button boton3 = findViewById(R.id.loosing);
        boton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "losers" argument makes the task publish "4" and put the losers search
                // segment into the request.
                new UserAgentPrivate().execute("losers");

                v.setVisibility(View.GONE);
                Button b1 = findViewById(R.id.winners);
                b1.setVisibility(View.GONE);
                Button b2 = findViewById(R.id.todos);
                b2.setVisibility(View.GONE);
                spinner = findViewById(R.id.progressBar1);
                spinner.setVisibility(View.VISIBLE);
                ZoomageView myZoomageView = findViewById(R.id.myZoomageView);
                myZoomageView.setVisibility(View.GONE);
            }
        });
        boton3.setVisibility(View.GONE);
        // Logged once per creation, after the login state and any picture field have been added to
        // the bundle.
        mFirebaseAnalytics.logEvent("coin360_activity",bundle);

    }

    @Override
    public void onBackPressed() {
        // Back returns to DisplayValues in a new task with the existing task cleared, then
        // finishes this activity.
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(),DisplayValues.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Does one Coin360 request per execute call, so a new instance is created for each load, since
     * an AsyncTask runs only once. Progress strings are status codes: "0", "3" and "4" announce a
     * request, "1" means the image is ready in lastBitmap, and "2" means failure.
     */
    private class UserAgentPrivate extends AsyncTask<String, String, Integer> {
        /**
         * This initial value is replaced in doInBackground before any request is sent.
         */
        public String coin360URL = "https://coin360.com/shareback?width=1000&height=1500&url=/&search=getScreen1ask1zoom={%22x%22:0,%22y%22:0,%22k%22:1}";
        public static final String REQUEST_METHOD = "GET";
        public static final int READ_TIMEOUT = 150000;
        public static final int CONNECTION_TIMEOUT = 150000;
        /**
         * Written on the background thread by loadImage and read on the UI thread by
         * onProgressUpdate for status "1"; "1" is published only after it is set.
         */
        private Bitmap lastBitmap = null;

        /**
         * Returns null on any failure. It also stores the result in lastBitmap, which is the
         * bitmap onProgressUpdate displays.
         */
        private Bitmap loadImage(String urlImage) {
            Bitmap bitmap = null;
            // Try-with-resources closes the stream whether or not decoding succeeds; any exception
            // leaves bitmap null.
            try (InputStream in = new URL(urlImage).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
                lastBitmap = bitmap;
            } catch (Exception e) {
            }
            return bitmap;
        }

        /**
         * Returns the whole response body or null on any exception, including an error status, for
         * which getInputStream throws. readLine strips line breaks and lines are appended
         * directly, so the body comes back with no line breaks. The connection is disconnected in
         * finally.
         */
        private String sendGet(String url) {
            HttpURLConnection con = null;
            try {
                URL obj = new URL(url);
                con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod(REQUEST_METHOD);
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                // getResponseCode sends the request and waits for the status before the body is
                // read.
                con.getResponseCode();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                return response.toString();
            }catch (Exception e){
                return null;
            }finally {
                if (con != null) con.disconnect();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Picks the search segment and announces the request: no argument publishes "0",
            // "gainers" publishes "3" and "losers" publishes "4", while any other argument uses
            // the default segment without announcing anything.
            String TOP_ID = null;
            if(params.length>0) {
                if (params[0]=="gainers") {
                    publishProgress("3");
                    TOP_ID = "%26top%3Dgainers200";
                }else if(params[0]=="losers"){
                    publishProgress("4");
                    TOP_ID = "%26top%3Dlosers200";
                }else {
                    TOP_ID = "getScreen1ask1zoom";
                }
            }else{
                publishProgress("0");
                TOP_ID = "getScreen1ask1zoom";
            }

            coin360URL = "https://coin360.com/api/share?width="+width+"&height="+height+
                    "&path=/&search=" + TOP_ID + "={%22x%22:0}";
            String l_sResult = sendGet(coin360URL);
            // A null response, or an image that did not download, publishes the error code "2".
            if(l_sResult!=null) {
                try{
                    // The JSON reply must hold a string url, which is appended to the shareimg
                    // base to form the image address; a parse error or a missing key publishes "2"
                    // with the exception text, which onProgressUpdate ignores because it reads
                    // only the first value.
                    JSONObject JSON_Response = new JSONObject(l_sResult);
                    String urlValue = JSON_Response.getString("url");
                    String urlToDownload = "https://coin360.com/shareimg/"+urlValue;
                    // lastBitmap holds the bitmap that "1" shows.
                    publishProgress(loadImage(urlToDownload) != null ? "1" : "2");
                }catch(Exception ex){
                    publishProgress("2", ex.toString());
                }
            }else{
                publishProgress("2");
            }
            // Always 1; success or failure has already been reported through the progress codes.
            return 1;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            ZoomageView myZoomageView = findViewById(R.id.myZoomageView);
            TextView t1 = findViewById(R.id.glosaCoin360);

            String sStatus = progress[0];
            int iCode = -1;
            switch (sStatus){
                case "0": iCode = 1; break;
                case "1": iCode = 4; break;
                case "2": iCode = 0; break;
                case "3": iCode = 2; break;
                case "4": iCode = 3; break;
            }

            switch (iCode){
                case 0:
                    Toast toast0 = Toast.makeText(getBaseContext(),"Ha ocurrido un error. Vuelve a intentar nuevamente",
                            Toast.LENGTH_SHORT);
                    toast0.show();
                    // The status text stays visible for the error case and the three searching
                    // cases; it is hidden only when an image is shown.
                    t1.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    Toast toast1 = Toast.makeText(getBaseContext(),"Buscando información en Coin360",
                            Toast.LENGTH_SHORT);
                    toast1.show();
                    t1.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    Toast toast2 = Toast.makeText(getBaseContext(),"Buscando información 200 ganadores en Coin360",
                            Toast.LENGTH_SHORT);
                    toast2.show();
                    t1.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    Toast toast3 = Toast.makeText(getBaseContext(),"Buscando información 200 perdedores en Coin360",
                            Toast.LENGTH_SHORT);
                    toast3.show();
                    t1.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    try {
                        // Clears the previous bitmap, image resource and background before setting
                        // lastBitmap, so nothing from an earlier load stays behind the new image.
                        myZoomageView.setImageBitmap(null);
                        myZoomageView.setImageResource(0);
                        myZoomageView.setBackgroundResource(0);
                        myZoomageView.setImageBitmap(lastBitmap);
                        myZoomageView.setVisibility(View.VISIBLE);
                        t1.setVisibility(View.GONE);
                        Button b1 = findViewById(R.id.winners);
                        // The filter buttons reappear only here, after an image is shown; after an
                        // error they stay hidden and only pull-to-refresh can start a new load.
                        b1.setVisibility(View.VISIBLE);
                        Button b2 = findViewById(R.id.loosing);
                        b2.setVisibility(View.VISIBLE);
                        Button b3 = findViewById(R.id.todos);
                        b3.setVisibility(View.VISIBLE);
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast toast4 = Toast.makeText(getBaseContext(),"Ha ocurrido un error inesperado. Vuelve a intentar nuevamente",
                                Toast.LENGTH_SHORT);
                        toast4.show();
                        t1.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            spinner = findViewById(R.id.progressBar1);
            spinner.setVisibility(View.GONE);
            cleanClientEvents();
        }

        private void cleanClientEvents(){
            final SwipeRefreshLayout mySwipeRefreshLayout = findViewById(R.id.swiperefresh);
            mySwipeRefreshLayout.setRefreshing(false);
        }
    }

    //Nav Bar Functions
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Lets the drawer toggle handle the home button tap before the default handling.
        if(mToggle.onOptionsItemSelected(item)){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Home and logout restart DisplayValues in a cleared task; configurations, donate and
        // CoinMarketCap finish this activity after starting theirs; Proyecto Chaucha and login
        // keep it on the back stack.
        if (id == R.id.nav_home) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(),DisplayValues.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_configurations) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(),Configuraciones.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_proyectochaucha) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(),ProyectoChaucha.class);
            startActivity(intent);
        }else if(id == R.id.nav_heart){
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(),Donate.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_coinmarketcap) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(),CoinMarketCap.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_logout){
            DestroySessionVariable();
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), DisplayValues.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }else if(id== R.id.nav_login) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
        // Returning false leaves the tapped item unselected in the drawer.
        mDrawerlayout.closeDrawer(Gravity.LEFT);
        return false;
    }

    /**
     * Removes the session, API key, version, name and email entries and the stored picture path in
     * one synchronous commit; the path is read before its key is removed because
     * deleteProfileImage needs it.
     */
    private void DestroySessionVariable(){
        //Obtener el String guardado
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("MyPref",Context.MODE_PRIVATE);
        //Crear editor para el sharedPreferences
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.remove("IniciaSesion");
        editor.remove("apiKeyPublicOwne");
        editor.remove("apiKeyPrivateOwne");
        editor.remove("versionChauchaTraderPro");
        String path = sharedPrefs.getString("ProfileImagePath",null);
        deleteProfileImage(path);
        editor.remove("ProfileImagePath");
        editor.remove("Name");
        editor.remove("Email");
        editor.commit();
    }
    private void deleteProfileImage(String path) {

        // Deletes only profile.jpg under the given directory and prints the outcome to standard
        // output.
        File mypath=new File(path,"profile.jpg");

        if (mypath.exists()) {
            if (mypath.delete()) System.out.println("file Deleted :" + mypath);
            else System.out.println("file not Deleted :" + mypath);

        }
    }

    /**
     * Looks in the app-private imageDir directory, which getDir creates if needed. Returns the
     * directory's absolute path when the named file exists there, otherwise an empty string, which
     * the caller tests with equals.
     */
    private String checkIfThereIsAnImageByString(String imageName){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // path to /data/data/yourapp/app_data/imageDir
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        String myPathReturn = "";
        File mypath=new File(directory,imageName);
        if (mypath.exists()) {
            myPathReturn = directory.getAbsolutePath();
            return myPathReturn;
        }else{
            return myPathReturn;
        }
    }
}
