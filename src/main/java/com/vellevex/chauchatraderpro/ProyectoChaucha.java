/*
 * Shows a project information page from a bundled HTML asset, on a drawer-navigation screen with a
 * banner ad. onCreate fills the drawer header from the MyPref preferences and shows either Login
 * or Logout depending on whether a session key is stored. It also loads a saved profile picture if
 * one exists. Flags gathered along the way go into one analytics bundle logged at the end. Drawer
 * items open other activities, logout first wipes session preferences and profile.jpg, and the
 * back button returns to DisplayValues with the task cleared.
 */
package com.vellevex.chauchatraderpro;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vellevex.Objects.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProyectoChaucha extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout mDrawerlayout;
    private ActionBarDrawerToggle mToggle;
    private AdView mAdView;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proyecto_chaucha);

        mDrawerlayout = findViewById(R.id.drawer_layout);
        // The toggle ties the action bar home button to the drawer; syncState sets its icon to the
        // drawer's current open or closed state.
        mToggle = new ActionBarDrawerToggle(this, mDrawerlayout,R.string.open,R.string.close);
        mDrawerlayout.addDrawerListener(mToggle);
        mToggle.syncState();

        // Shows the home button, whose taps mToggle consumes in onOptionsItemSelected to open or
        // close the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // This bundle collects analytics parameters throughout onCreate and is logged only at the
        // end, so every flag set below is included.
        Bundle bundle = new Bundle();
        bundle.putString("WhereAmI", "ProyectoChaucha");
        bundle.putString("Date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));

        // The same MyPref file that DestroySessionVariable clears on logout.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        String name = prefs.getString("Name", null);
        String email = prefs.getString("Email", null);
        View headerView = navigationView.getHeaderView(0);
        Utils.setValuesHeader(headerView,name,email);
        Utils.setValuesHeader(headerView,prefs.getString("versionChauchaTraderPro", null));

        //Si no tiene sesión iniciada , no mostrar Cerrar Sesion
        if (prefs.getString("IniciaSesion", null) == null) {
            // Logged-out users see only Login and logged-in users see only Logout, based solely on
            // whether IniciaSesion is stored.
            bundle.putString("Logged","No");
            Menu nav_Menu = ((NavigationView) findViewById(R.id.nav_view)).getMenu();
            nav_Menu.findItem(R.id.nav_logout).setVisible(false);
        }else{
            bundle.putString("Logged","Yes");
            Menu nav_Menu = ((NavigationView) findViewById(R.id.nav_view)).getMenu();
            nav_Menu.findItem(R.id.nav_login).setVisible(false);
        }

        //Si contiene gravatar. mostrar gravatar .
        try{
            // profile.jpg takes precedence; profileGravatar.jpg is tried only when profile.jpg is
            // absent. An empty string from the lookup means not found.
            String imageName = "profile.jpg";
            String directory = checkIfThereIsAnImageByString(imageName);
            if(directory.equals("")) {
                imageName = "profileGravatar.jpg";
                directory = checkIfThereIsAnImageByString(imageName);
            }

            if (!directory.equals("")) {
                // Existence is checked in the private imageDir, but the bitmap itself is opened
                // under the directory stored as ProfileImagePath.
                String pathImage = prefs.getString("ProfileImagePath",null);
                File f = new File(pathImage, imageName);
                Bitmap b;
                // try-with-resources closes the stream whether or not decoding succeeds.
                try (FileInputStream in = new FileInputStream(f)) {
                    b = BitmapFactory.decodeStream(in);
                }
                ImageView img=headerView.findViewById(R.id.imageViewGravatar);
                // The bitmap is scaled to 150 by 150 pixels for the header avatar. Any exception
                // while loading is caught below, leaving Gravatar unset in the bundle.
                img.setImageBitmap(Bitmap.createScaledBitmap(b, 150, 150, true));
                bundle.putString("Gravatar","Yes");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        WebView webview = findViewById(R.id.webview1);
        try {
            webview.loadUrl("file:///android_asset/proyectochaucha.html");
        } catch (Exception e) {
            webview.loadUrl("file:///android_asset/proyectochaucha.html");
        }

        // Logged last so the bundle carries WhereAmI, Date and Logged, plus Gravatar when an image
        // loaded.
        mFirebaseAnalytics.logEvent("proyectochaucha_activity",bundle);

    }

    @Override
    public void onBackPressed(){
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), DisplayValues.class);
        // Clearing the task leaves DisplayValues as the only screen, so back from there does not
        // return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets first chance at the tap, which handles the home button.
        if(mToggle.onOptionsItemSelected(item)){
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), DisplayValues.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        } else if (id == R.id.nav_coin360) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Coin360.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_configurations) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Configuraciones.class);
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
        } else if (id == R.id.nav_logout) {
            // Session data is cleared before DisplayValues starts, so it comes up logged out. The
            // clear-task flags remove this activity from the stack without a finish call.
            DestroySessionVariable();
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), DisplayValues.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else if (id == R.id.nav_login) {
            // Login starts MainActivity without finishing, so back returns to this screen.
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }


        mDrawerlayout.closeDrawer(Gravity.LEFT);
        // Returning false leaves the tapped item unhighlighted in the drawer.
        return false;
    }


    /**
     * Removes the session keys and the profile name, email and image path from MyPref, writing
     * them all in one commit.
     */
    private void DestroySessionVariable() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("IniciaSesion").remove("apiKeyPublicOwne").remove("apiKeyPrivateOwne").remove("versionChauchaTraderPro");

        // ProfileImagePath is read before commit, while it is still stored, so the image can be
        // found before the key is removed.
        deleteProfileImage(prefs.getString("ProfileImagePath", null));

        editor.remove("ProfileImagePath").remove("Name").remove("Email");

        // commit writes synchronously, so the keys are gone by the time DisplayValues reads the
        // preferences.
        editor.commit();
    }


    //Borrar si existe archivo profile.jpg
    private void deleteProfileImage(String path) {
        // Only profile.jpg is targeted, and a file that does not exist is skipped with no message.
        String nameImage = "profile.jpg";
        File file = new File(path, nameImage);
        if (file.exists()) {
            boolean deleted = file.delete();
            if (deleted) {
                System.out.println("file Deleted :" + file);
            } else {
                System.out.println("file not Deleted :" + file);
            }
        }
    }

    //Obtener la dirección de acceso de una imagen .
    private String checkIfThereIsAnImageByString(String imageName){
        // Returns the absolute path of the private imageDir when imageName exists there, otherwise
        // an empty string, which callers treat as not found. getDir creates the directory if
        // needed.
        String found = "";

        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File f=new File(directory, imageName);
        boolean exists= f.exists();
        if(exists)
            found = directory.getAbsolutePath();


        return found;
    }


}// fin clase
