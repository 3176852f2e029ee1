/*
 * Settings screen that stores three choices in the "MyPref" shared preferences: the chart
 * interval, the base market and the default coin, each saved as the selected spinner position in
 * string form. onCreate builds the Exchange market data first, because the market and coin
 * spinners take their lists from it, then restores each spinner from the stored positions. The
 * update button runs a background task that downloads a JSON config file and stores its version
 * fields and full text in activity fields, which onPostExecute then compares against the installed
 * app version and the current Exchange's JSON version. Accepting a market update saves that text
 * as "UpdateJson" and restarts this activity so the next onCreate builds the Exchange from it.
 */
package com.vellevex.chauchatraderpro;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vellevex.Objects.Exchange;
import com.vellevex.Objects.User;
import com.vellevex.Objects.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the drawer's item listener, so every navigation-menu tap arrives in
 * onNavigationItemSelected.
 */
public class Configuraciones extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout mDrawerlayout;
    private ActionBarDrawerToggle mToggle;
    /**
     * The chart-interval, base-market and default-coin spinners; each is the same view that
     * onCreate first fills through a local variable looked up by the same id.
     */
    private Spinner spinner1,spinner2,spinner3;
    /**
     * Set in onCreate before any spinner is filled; the spinner handlers and onPostExecute read it
     * through getExchange.
     */
    private Exchange exchange;

    public Exchange getExchange() {
        return exchange;
    }

    public void setExchange(Exchange exchange) {
        this.exchange = exchange;
    }

    /**
     * Each flag swallows the first onItemSelected call of its spinner, which Android delivers for
     * the initial selection when the screen is laid out, so merely opening the screen neither
     * rewrites a preference nor logs an analytics event.
     */
    private Boolean primeraCargaSpinner1=true;
    private Boolean primeraCargaSpinner2=true;
    private Boolean primeraCargaSpinner3=true;
    /**
     * Written on the background thread by parseConfigFile and read on the UI thread in
     * onPostExecute; an empty string skips the matching version check.
     */
    private String jsonAppVersion="",jsonVersion="";
    private int hayNuevaVersionChauchaTrader=0;//El 1 general es porque existe una versión nueva de la app
    private int hayNuevaVersionJsonChauchaTrader=0;//El 1 general es porque existe una datos nuevos no-críticos para actualizar
    /**
     * Whole body of the downloaded config, stored verbatim under "UpdateJson" when the user
     * accepts the market update.
     */
    private String FullJsonUpdate="";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Stored version, or the installed package's versionName when none is stored; onPostExecute
     * compares it with the remote appVersion.
     */
    private String versionChauchaTraderPro;
    /**
     * A progress bar, not a Spinner widget; it is visible only while the update task runs, and the
     * update button is hidden for that time so it cannot be tapped again.
     */
    private ProgressBar spinner;
    private Button button;
    private AdView mAdView;

    /**
     * Sets up the drawer, ad and analytics, restores the saved choices into the three spinners and
     * wires their listeners and the two buttons. Analytics values collected along the way go into
     * one bundle that is logged only at the very end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuraciones);

        // Hidden until the update button starts a check.
        spinner = findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);
        mDrawerlayout = findViewById(R.id.drawer_layout);
        mToggle= new ActionBarDrawerToggle(
                this,mDrawerlayout,R.string.open,R.string.close
        );

        mDrawerlayout.addDrawerListener(mToggle);
        mToggle.syncState();
        // The up arrow is served by the drawer toggle through onOptionsItemSelected, so it opens
        // the drawer instead of navigating up.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);



        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Filled throughout onCreate and logged once at its end as the "configuraciones_activity"
        // event.
        Bundle bundle = new Bundle();
        bundle.putString("WhereAmI", "Configurations");
        SimpleDateFormat formato = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        bundle.putString("Date",formato.format(new Date()));
        /*End analitics*/

        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Each value is a spinner position in string form, or null if that choice was never saved;
        // the User methods turn these strings into array indexes or map keys.
        String valueTimeGraph  = pref.getString("TimeGraph", null);
        String valueBaseCoin  = pref.getString("BaseCoin", null);
        String valueDefaultCoin  = pref.getString("DefaultCoin", null);
        String valueUpdateJson  =  pref.getString("UpdateJson", null);
        // Without a saved "UpdateJson" the default market data is used; the defaults dialog
        // removes that key, and accepting a market update writes it.
        if(valueUpdateJson==null)
        {
            this.setExchange(new Exchange());
        }
        else{
            this.setExchange(new Exchange(valueUpdateJson));
        }
        User user =  new User();
        if(valueBaseCoin!=null){
            bundle.putString("BaseCoin", user.getBaseCoinGlosa(valueBaseCoin));
        }
        // With both values stored, the logged coin is the entry at the stored index in the market
        // list for the base key; with only the base stored, the first entry of that list is
        // logged.
        if(valueBaseCoin!=null && valueDefaultCoin!=null){
            String BaseCoin = user.getBaseCoinGlosa(valueBaseCoin);
            Integer indexBaseCoin= user.getDefaultCoin(valueDefaultCoin);
            bundle.putString("DefaultCoin", this.getExchange().getExchangeMarkets().get(BaseCoin).get(indexBaseCoin).toString());
        }
        else if(valueBaseCoin!=null && valueDefaultCoin==null){
            bundle.putString("DefaultCoin", this.getExchange().getExchangeMarkets().get(user.getBaseCoinGlosa(valueBaseCoin)).get(0).toString());
        }
        String Name=pref.getString("Name", null);
        String Email=pref.getString("Email", null);

        // The header shows name, email and version; for a logged-out user the stored values are
        // null.
        View headerView = navigationView.getHeaderView(0);
        Utils.setValuesHeader(headerView,Name,Email);
        versionChauchaTraderPro = pref.getString("versionChauchaTraderPro",null);
        Utils.setValuesHeader(headerView,versionChauchaTraderPro);
        // Logged out, no version is stored: the update check then reads the installed one.
        try {
            if(versionChauchaTraderPro==null)
                versionChauchaTraderPro = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "IniciaSesion" being present marks a logged-in user; exactly one of the login and logout
        // menu items stays visible.
        String varCheck = pref.getString("IniciaSesion", null);
        if(varCheck==null){
            bundle.putString("Logged", "No");
            navigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);
        }
        else{
            bundle.putString("Logged", "Yes");
            navigationView.getMenu().findItem(R.id.nav_login).setVisible(false);
        }
        // Looks for profile.jpg first and falls back to profileGravatar.jpg;
        // checkIfThereIsAnImageByString only reports whether the file exists in the app's
        // "imageDir", while the bitmap is read from the directory stored under "ProfileImagePath".
        // Any failure here is caught, and the header keeps its layout image.
        try{
            //Imagen de perfil

            String imageName="profile.jpg";
            String imgExists=checkIfThereIsAnImageByString("profile.jpg");
            if(imgExists.equals("")){
                imageName="profileGravatar.jpg";
                imgExists=checkIfThereIsAnImageByString("profileGravatar.jpg");
            }
            if(!imgExists.equals("")){
                String pathImage=pref.getString("ProfileImagePath",null);
                File f=new File(pathImage, imageName);
                Bitmap b;
                try (FileInputStream in = new FileInputStream(f)) {
                    // decodeStream returns null for a file it cannot decode; the scaling call
                    // below then throws and the outer catch handles it.
                    b = BitmapFactory.decodeStream(in);
                }
                ImageView img=headerView.findViewById(R.id.imageViewGravatar);
                // The header image is always scaled to 150 by 150 pixels.
                img.setImageBitmap(Bitmap.createScaledBitmap(b, 150, 150, true));
            }

        }
        catch(Exception exc){
            exc.printStackTrace();
        }


        // The stored "TimeGraph" value is an index into this array, so its order must not change:
        // the defaults dialog writes "3", which selects "1h".
        final String[] itemsTimeMarket = {"5m", "15m", "30m", "1h", "4h", "6h", "1d", "1w"};

        ///Combo Box Time Graph inicio
            Spinner s1 = findViewById(R.id.spinner1);
            // getTimeGraph's result is used as the array index for the label logged to analytics.
            bundle.putString("TimeGraph",itemsTimeMarket[ user.getTimeGraph(valueTimeGraph)]);
            ArrayAdapter<String> adp1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, itemsTimeMarket);
            s1.setAdapter(adp1);

            this.spinner1 = findViewById(R.id.spinner1);
            // The selection is set before the listener is attached, but the first callback still
            // arrives once the view is laid out, which is why the primeraCargaSpinner1 flag
            // exists.
            this.spinner1.setSelection(user.getTimeGraph(valueTimeGraph));
            this.spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parentName, View view, int position, long id) {
                    if(primeraCargaSpinner1)
                    {
                        primeraCargaSpinner1 = false;
                    }
                    else
                    {
                        // commit writes synchronously, so the new interval is on disk before any
                        // other screen reads it.
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
                        editor.putString("TimeGraph", String.valueOf(position));
                        editor.commit();
                        User dataUser = new User();
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("WhereAmI", "Configurations_onChangeGraph");
                        // The position is passed back through getTimeGraph to get the label that
                        // is logged, e.g. position 0 is logged as "5m".
                        bundle2.putString("TimeGraph", itemsTimeMarket[ dataUser.getTimeGraph(String.valueOf(position))]);
                        mFirebaseAnalytics.logEvent("configuraciones_activity", bundle2);

                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });


        /// Combo Box Time Graph fin


            //Market
            Spinner s2 = findViewById(R.id.market);
            // The spinner position chosen here is saved as "BaseCoin"; the listener below maps
            // position 0 to the "BTC" market list and every other position to "CLP".
            ArrayList itemsBaseCoin = this.getExchange().getMarketCouples();
            ArrayAdapter<String> adp2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, itemsBaseCoin);
            s2.setAdapter(adp2);

        //Prepare selected
            this.spinner2 = findViewById(R.id.market);
            // getBaseCoin turns the stored string into the starting position.
            this.spinner2.setSelection(user.getBaseCoin(valueBaseCoin));

            this.spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parentName, View view, int position, long id) {
                    // The first callback, for the initial selection, changes nothing.
                    if(primeraCargaSpinner2)
                    {
                        primeraCargaSpinner2 = false;
                    }
                    else
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
                        // The old default-coin index pointed into the previous base's list, so it
                        // is dropped along with the base change.
                        editor.remove("DefaultCoin");
                        editor.putString("BaseCoin", String.valueOf(position));
                        editor.commit();
                        // The coin spinner is refilled with the new base's list, e.g. choosing
                        // position 1 loads the "CLP" list.
                        Spinner s3 = findViewById(R.id.coin);
                        User dataUser = new User();
                        ArrayList itemsDefaultCoin=null;
                        Bundle bundle2 = new Bundle();
                        // Only two bases are handled: position 0 uses the "BTC" list and any other
                        // position uses "CLP".
                        if(position==0)//0 : BTC | 1: FIAT
                        {

                            itemsDefaultCoin = getExchange().getExchangeMarkets().get("BTC");
                            bundle2.putString("BaseCoin", "BTC");

                        }
                        else{
                            itemsDefaultCoin = getExchange().getExchangeMarkets().get("CLP");
                            bundle2.putString("BaseCoin", "CLP");
                        }
                        bundle2.putString("WhereAmI", "Configurations_onChangeBaseCoin");
                        mFirebaseAnalytics.logEvent("configuraciones_activity", bundle2);
                        ArrayAdapter<String> adp3 = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, itemsDefaultCoin);

                        adp3.notifyDataSetChanged();
                        s3.setAdapter(adp3);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                    System.out.println("Nada ha cambiado");
                }

            });

        //Coins
            Spinner s3 = findViewById(R.id.coin);
            // Starting coin list comes from the market map under the key derived from the stored
            // base.
            ArrayList itemsMonedaPorDefecto = this.getExchange().getExchangeMarkets().get(user.getBaseCoinGlosa(valueBaseCoin));
            ArrayAdapter<String> adp3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, itemsMonedaPorDefecto);
            s3.setAdapter(adp3);

            //Prepare selected
            this.spinner3 = findViewById(R.id.coin);
            // getDefaultCoin turns the stored string into the starting position in that list.
            this.spinner3.setSelection(user.getDefaultCoin(valueDefaultCoin));



        this.spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentview, View view, int position, long id) {
                // BaseCoin is read fresh from the preferences rather than taken from onCreate,
                // because the market spinner may have changed it since then.
                SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                String valueBaseCoin  = pref.getString("BaseCoin", null);
                if(primeraCargaSpinner3)
                {
                    primeraCargaSpinner3 = false;
                }
                else
                {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("DefaultCoin", String.valueOf(position));
                    editor.commit();
                    User dataUser = new User();
                    Bundle bundle = new Bundle();

                    String BaseCoin = dataUser.getBaseCoinGlosa(valueBaseCoin);

                    // The logged label is the entry at the chosen position in the current base's
                    // market list.
                    bundle.putString("DefaultCoin", getExchange().getExchangeMarkets().get(BaseCoin).get(position).toString());
                    bundle.putString("WhereAmI", "Configurations_onChangeDefaultCoin");
                    mFirebaseAnalytics.logEvent("configuraciones_activity", bundle);
                }

            }
            @Override public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Runs the remote config check when a connection is detected; otherwise only shows a "no
        // connection" toast.
        Button button3 = findViewById(R.id.updateConfiguration);
        button3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                Utils ut =new Utils();
                // NetworkDetect must run before getStatusNet is read, because the status comes
                // from that detection.
                ut.NetworkDetect(cm);
                if(ut.getStatusNet())
                {
                    spinner = findViewById(R.id.progressBar);
                    spinner.setVisibility(View.VISIBLE);
                    button = findViewById(R.id.updateConfiguration);
                    button.setVisibility(View.GONE);
                    // A new task object is created on each tap, because an AsyncTask instance can
                    // be executed only once.
                    new UserAgentPrivate().execute();
                }
                else
                {
                    Toast toast1 = Toast.makeText(getBaseContext(), "No hay conexión", Toast.LENGTH_SHORT);
                    toast1.show();
                }





            }
        });


        Button button2 = findViewById(R.id.defaultConfiguration);
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is reset until the user confirms in the dialog.
                showModalConfiguracionDefault("Confirme que desea volver a la configuración por defecto","Valores por defecto");

            }
        });



        // Logs every value gathered during onCreate as one event.
        mFirebaseAnalytics.logEvent("configuraciones_activity", bundle);
    }

    /**
     * Gives the drawer toggle the first chance to handle the tap, so the up arrow opens the
     * drawer.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(mToggle.onOptionsItemSelected(item))
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Most targets finish this screen after starting theirs; logout and login leave it on the
        // back stack, and choosing Configurations again does nothing. The drawer is closed in
        // every case, and returning false means the tapped item is not shown as selected.
        int id = item.getItemId();


        if (id == R.id.nav_home) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), DisplayValues.class);
            // CLEAR_TOP returns to an existing DisplayValues instance and removes the activities
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
        } else if (id == R.id.nav_configurations) {
        } else if (id == R.id.nav_coin360) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Coin360.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_proyectochaucha) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ProyectoChaucha.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_heart) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Donate.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_coinmarketcap) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), CoinMarketCap.class);
            startActivity(intent);
            finish();
        }else if (id == R.id.nav_logout) {
            // The session is cleared before DisplayValues starts, so that screen already sees the
            // logged-out state.
            DestroySessionVariable();
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), DisplayValues.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        }else if (id == R.id.nav_login) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }

        mDrawerlayout.closeDrawer(Gravity.LEFT);
        return false;
    }

    /**
     * Returns the absolute path of the app-private "imageDir" when the named file exists there, or
     * an empty string, which callers treat as "not found".
     */
    private String checkIfThereIsAnImageByString(String profileImageName){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File file=new File(directory,profileImageName);
        if(file.exists()){
            return directory.getAbsolutePath();
        }
        else{
            return "";
        }
    }
    /**
     * Removes the session and profile keys in one commit; the profile image path is read before
     * the commit removes it, and the image file is deleted right away.
     */
    private void DestroySessionVariable() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("IniciaSesion");
        editor.remove("apiKeyPublicOwne");
        editor.remove("apiKeyPrivateOwne");
        editor.remove("versionChauchaTraderPro");
        //Imagen
        String ProfileImagePath = pref.getString("ProfileImagePath",null);
        deleteProfileImage(ProfileImagePath);
        editor.remove("ProfileImagePath");
        editor.remove("versionChauchaTraderPro");
        editor.remove("Name");
        editor.remove("Email");
        editor.commit(); // commit changes

    }
    /**
     * Deletes only profile.jpg in the given directory; the result is printed, not returned.
     */
    private void deleteProfileImage(String path) {
        File f = new File(path, "profile.jpg");
        if (f.exists()) {
            if (f.delete()) {
                System.out.println("file Deleted :" + f);
            } else {
                System.out.println("file not Deleted :" + f);
            }
        }
    }
    /**
     * Information-only dialog; its Ok button just closes it.
     */
    private void showModalOK(String Mensaje,String title){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Add the buttons
        builder.setTitle(title);
        builder.setMessage(Mensaje);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.show();

    }
    /**
     * On Ok, removes the saved market JSON and default coin, sets the base to position 0 and the
     * interval to "3", which is "1h", then restarts this screen so every spinner is rebuilt from
     * the reset values. Cancel changes nothing.
     */
    private void showModalConfiguracionDefault(String Mensaje, String title) {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(title);
        builder.setMessage(Mensaje);

        // Add the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
                editor.remove("UpdateJson");
                editor.remove("DefaultCoin");
                editor.putString("BaseCoin", "0");
                editor.putString("TimeGraph", "3");
                editor.commit();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), Configuraciones.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.show();
    }
    /**
     * Back always leads to DisplayValues and finishes this screen instead of popping to the
     * previous activity.
     */
    @Override
    public void onBackPressed() {

            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), DisplayValues.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();


    }
    /**
     * On Ok, saves the downloaded config as "UpdateJson" and restarts this screen, so onCreate
     * builds the Exchange from the new data. Cancel keeps the current market data.
     */
    private void showModalOperacionChangeJson(String Mensaje,String title) {


        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(title);
        builder.setMessage(Mensaje);

        // Add the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
                editor.putString("UpdateJson", FullJsonUpdate);
                editor.commit();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), Configuraciones.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();

            }


        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.show();
    }
    /**
     * Ok opens the app's store page through ACTION_VIEW. Cancel chains to the market-update dialog
     * when a new market file was also found, which is the only way that dialog appears when an app
     * update exists.
     */
    private void showModalOperacionGoDownloadNewVersion(String Mensaje,String title) {


        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(title);
        builder.setMessage(Mensaje);

        // Add the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.vellevex.chauchatraderpro&hl=es"));
                startActivity(intent);
            }


        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The flag is set in onPostExecute right after this dialog is shown; because the
                // dialog does not block, the flag is already set by the time Cancel can be tapped.
                if(hayNuevaVersionJsonChauchaTrader==1)
                    showModalOperacionChangeJson("Existe una actualización de mercado.\n¿Cargar el nuevo mercado?\nLe recomendamos actualizar la app primero","Chaucha Trader Pro");
            }
        });

        builder.show();


    }
    /**
     * Compares dotted versions part by part, so "4.0.10" is newer than "4.0.9": negative when a is
     * older than b, 0 when equal, positive when newer. A missing part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        // Trace: "2.3" against "2.3.1" pads the shorter one with 0, compares 2=2, 3=3, then 0<1
        // and returns -1. A non-numeric part makes parseInt throw NumberFormatException.
        String[] partsA = a.split("\\."), partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int partA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
            int partB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
            if (partA != partB) return partA < partB ? -1 : 1;
        }
        return 0;
    }

    /**
     * doInBackground downloads and parses the config on a worker thread, writing the outer
     * activity's fields; onPostExecute reads them on the UI thread. The task result is 1 on
     * success and -1 on any failure.
     */
    private class UserAgentPrivate extends AsyncTask<String, String, Integer> {
        /**
         * Returns the response body, or the sentinel "-1" when the request or the read fails; the
         * connection is disconnected in every case.
         */
        private String getConfigFile()
        {
            HttpsURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL("https://config.example/conf/data-1.json");
                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                int responseCode = connection.getResponseCode();
                // 404 and 410 raise FileNotFoundException and any other code of 400 or above
                // raises IOException; both end in the catch and return "-1".
                if (responseCode >= 400){
                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_GONE )
                        throw new FileNotFoundException(url.toString());
                    else throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
                }
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                // readLine drops the line breaks, so the lines are joined with nothing between
                // them, which still parses as JSON.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                return  buffer.toString();

            } catch (Exception e) {
                System.out.println("Exception: "+e);
                return "-1";
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        /**
         * Returns 1 once both "appVersion" and "jsonVersion" are read, or 0 if the body is not
         * JSON or either key is missing. FullJsonUpdate is only set after both keys are read,
         * although jsonAppVersion may already have been written when jsonVersion is missing.
         */
        private Integer parseConfigFile(String configFile){
            try {

                JSONObject jsonObj = new JSONObject(configFile);
                jsonAppVersion=jsonObj.get("appVersion").toString();
                jsonVersion=jsonObj.get("jsonVersion").toString();
                FullJsonUpdate=configFile;


            } catch (JSONException ex) {
                System.out.println("Exception: "+ex.getMessage());
                return 0;
            }
            return 1;
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {

                // "0" shows the "searching" toast before the download starts.
                publishProgress("0");
                String configFile=this.getConfigFile();

                if(configFile.equals("-1"))
                {
                    return -1;
                }
                // A body that fails to parse is a failure too.
                if(this.parseConfigFile(configFile)==0)
                {
                    return -1;
                }
                // "1" is published only after a successful parse.
                publishProgress("1");
            }
            catch(Exception ex) {
                // No case in onProgressUpdate matches "2", so this value shows nothing.
                publishProgress("2",ex.toString());
                return -1;
            }
            return 1;

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Only the first value is used; any value other than "0" or "1" shows no toast.
            switch (values[0]) {
                case "0"://Conectando
                    Toast toast1 = Toast.makeText(getBaseContext(), "Buscando información de configuración", Toast.LENGTH_SHORT);
                    toast1.show();
                    break;
                case "1"://Conectado y mostrando data

                    Toast toast2 = Toast.makeText(getBaseContext(), "Información Actualizada", Toast.LENGTH_SHORT);
                    toast2.show();
                    break;
            }


        }
        @Override
        protected void onPostExecute(Integer result) {

            // The progress bar and button are restored in every outcome, so another check can be
            // started.
            spinner = findViewById(R.id.progressBar);
            spinner.setVisibility(View.GONE);
            button = findViewById(R.id.updateConfiguration);
            button.setVisibility(View.VISIBLE);
            if(result==-1){
                Toast toast3 = Toast.makeText(getBaseContext(), "No se ha podido cargar la información solicitada.\nIntente más tarde", Toast.LENGTH_SHORT);
                toast3.show();
            }
            else{
                     // 1) Existe una nueva versión de la app 2) Existe una modificación del archivo json de configuración

                //Nueva versión de la app
                    if(!jsonAppVersion.equals(""))
                    {
                        // versionChauchaTraderPro is the value read in onCreate.
                        if(compareVersions(versionChauchaTraderPro, jsonAppVersion)<0)
                        {
                            // Trace: installed "1.2.0" against remote "1.3" compares 2<3, returns
                            // -1 and shows this dialog.
                            showModalOperacionGoDownloadNewVersion("Existe una nueva versión de Chaucha Trader pro (v"+jsonAppVersion+").\n¿Desea descargar la nueva versión?","Chaucha Trader Pro");
                            hayNuevaVersionChauchaTrader=1;
                        }
                    }
                //Nuevas versión del archivo json
                    if(!jsonVersion.equals(""))
                    {
                        // A remote jsonVersion newer than the version of the current market data
                        // marks a market update.
                        if(compareVersions(getExchange().getJsonVersion(), jsonVersion)<0)
                        {
                            // When an app update was already offered, the market update is not
                            // shown here; it is offered from that dialog's Cancel button instead.
                            if(hayNuevaVersionChauchaTrader==0)
                                showModalOperacionChangeJson("Existe una actualización de mercado.\n¿Cargar el nuevo mercado?","Chaucha Trader Pro");
                            hayNuevaVersionJsonChauchaTrader=1;
                        }

                    }
                // Only when neither check found anything newer is the "up to date" message shown.
                if(hayNuevaVersionChauchaTrader==0 && hayNuevaVersionJsonChauchaTrader==0){
                    showModalOK("Tu app se encuentra actualizada :)","Chaucha Trader Pro");
                }


            }

        }
    }




}
