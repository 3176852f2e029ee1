/*
 * Shows a donations screen with a navigation drawer, a banner ad and a list of wallet addresses
 * that are copied to the clipboard on a long press. onCreate fills the drawer header and the
 * login/logout menu items from the "MyPref" shared preferences and from a profile image in the
 * app's private "imageDir" directory. Along the way it collects parameters in a Bundle, which is
 * logged as one Firebase Analytics event at the end. The drawer menu and the back button move to
 * other activities. Logout removes the stored session keys and the profile image before returning
 * to DisplayValues.
 */
package com.vellevex.chauchatraderpro;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vellevex.Objects.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity that also acts as the drawer's item listener. It registers itself in onCreate, so every
 * drawer tap arrives in onNavigationItemSelected.
 */
public class Donate extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener  {

    /**
     * Drawer root from the layout; onNavigationItemSelected closes it after handling any item.
     */
    private DrawerLayout mDrawerlayout;
    /**
     * Links the action bar home button to the drawer; onOptionsItemSelected forwards menu taps to
     * it first.
     */
    private ActionBarDrawerToggle mToggle;
    private AdView mAdView;

    /**
     * Assigned in onCreate and used once, at the end of onCreate, to log the screen event.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the lookups below, since every findViewById searches this layout.
        setContentView(R.layout.activity_donate);

        mDrawerlayout = findViewById( R.id.drawer_layout);
        mToggle = new ActionBarDrawerToggle(this, mDrawerlayout, R.string.open, R.string.close);
        mDrawerlayout.addDrawerListener( mToggle);
        // syncState makes the toolbar indicator match the drawer's current open or closed state.
        mToggle.syncState();

        // With the toggle attached, this button opens the drawer rather than navigating up; the
        // tap reaches onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mAdView  = findViewById(R.id.adView);
        // A default request with no extra targeting options.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Analytics parameters added through onCreate: WhereAmI, Date and Logged always, and
        // Gravatar only when a profile image is shown.
        Bundle bundle = new Bundle();
        bundle.putString("WhereAmI", "Donate");
        // The pattern gives year/month/day and 24-hour time to the second, formatted in the
        // device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String strDate = dateFormat.format(new Date());
        bundle.putString("Date", strDate);

        //Cargo las vriables de sesion
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        // Missing keys come back as null and are passed on to the header unchanged.
        String Name = prefs.getString("Name", null);
        String email = prefs.getString("Email", null);

        View headerView = navigationView.getHeaderView(0);
        Utils.setValuesHeader(headerView,Name,email);

        String versionChauchaTraderPro = prefs.getString("versionChauchaTraderPro", null);
        Utils.setValuesHeader(headerView,versionChauchaTraderPro);

        String IniciaS = prefs.getString("IniciaSesion", null);

        // The session counts as started whenever the "IniciaSesion" key exists, whatever its
        // value. Exactly one of the login and logout items stays visible.
        if ( IniciaS == null)
        {
            bundle.putString("Logged", "No");

            NavigationView nav = findViewById(R.id.nav_view);
            MenuItem item = nav.getMenu().findItem(R.id.nav_logout);
            item.setVisible(false);
        }
        else
        {
            bundle.putString("Logged", "Yes");

            NavigationView nav = findViewById(R.id.nav_view);
            MenuItem item = nav.getMenu().findItem(R.id.nav_login);
            item.setVisible(false);
        }

        // A failure anywhere in this block, such as an unreadable file or an image that does not
        // decode, is caught and printed. The header image then stays as the layout set it, and the
        // bundle gets no "Gravatar" parameter.
        try {
            Bitmap bitmap = null;
            String imageFound = "profile.jpg";

            // profile.jpg takes precedence; profileGravatar.jpg is looked for only when
            // profile.jpg is absent.
            String path = checkIfThereIsAnImageByString("profile.jpg");
            if (path.equals("")) {
                imageFound = "profileGravatar.jpg";
                path = checkIfThereIsAnImageByString("profileGravatar.jpg");
            }

            if (!path.equals("")) {
                // The file is then opened from the directory saved under "ProfileImagePath", not
                // from the directory where it was found. imageFound carries over which of the two
                // names matched.
                path = prefs.getString("ProfileImagePath", null);
                File f = new File(path, imageFound);
                // try-with-resources closes the stream even when decoding throws.
                try (FileInputStream in = new FileInputStream(f)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                final ImageView selectedImage = headerView.findViewById(R.id.imageViewGravatar);
                // Scales to a fixed 150 by 150 pixels without keeping the aspect ratio. For
                // example, a 600x400 source is shrunk by 4 horizontally and by about 2.67
                // vertically. A null bitmap from decodeStream makes this call throw, and the catch
                // below handles it.
                selectedImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 150, 150, true));
                bundle.putString("Gravatar", "Yes");
            }
        }
        catch (final Exception e){
            e.printStackTrace();
        }

        TextView direccionCHA = findViewById(R.id.valorWalletCHA);
        // Each of the six address views gets the same long-press handler; only the view id and the
        // toast text differ.
        direccionCHA.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {

                // v is the view that carries this listener, and findViewById checks a view's own
                // id first, so this returns that same TextView.
                TextView textId = v.findViewById(R.id.valorWalletCHA);
                String copyText = textId.getText().toString();

                int sdk = Build.VERSION.SDK_INT;
                // Below Honeycomb only the text-only android.text.ClipboardManager exists. Later
                // versions store a ClipData labelled "Copied Text" as the primary clip.
                if(sdk < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(copyText);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", copyText);
                    clipboard.setPrimaryClip(clip);
                }

                Toast.makeText(getBaseContext(), "Dirección CHA copiada al portapapeles.", Toast.LENGTH_LONG).show();

                // Returning false leaves the long press unconsumed, so the view may still go on to
                // its default long-press handling, such as a context menu.
                return false;
            }
        });

        TextView direccionBTC = findViewById(R.id.valorWalletBTC);
        // Same copy-and-toast handler as the CHA address, for the BTC address view.
        direccionBTC.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {

                TextView textId = v.findViewById(R.id.valorWalletBTC);
                String copyText = textId.getText().toString();

                int sdk = Build.VERSION.SDK_INT;
                if(sdk < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(copyText);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", copyText);
                    clipboard.setPrimaryClip(clip);
                }

                Toast.makeText(getBaseContext(), "Dirección BTC copiada al portapapeles.", Toast.LENGTH_LONG).show();

                return false;
            }
        });

        TextView direccionETH = findViewById(R.id.valorWalletETH);
        // Same handler, for the ETH address view.
        direccionETH.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {

                TextView textId = v.findViewById(R.id.valorWalletETH);
                String copyText = textId.getText().toString();

                int sdk = Build.VERSION.SDK_INT;
                if(sdk < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(copyText);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", copyText);
                    clipboard.setPrimaryClip(clip);
                }

                Toast.makeText(getBaseContext(), "Dirección ETH copiada al portapapeles.", Toast.LENGTH_LONG).show();

                return false;
            }
        });

        TextView direccionLTC = findViewById(R.id.valorWalletLTC);
        // Same handler, for the LTC address view.
        direccionLTC.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {

                TextView textId = v.findViewById(R.id.valorWalletLTC);
                String copyText = textId.getText().toString();

                int sdk = Build.VERSION.SDK_INT;
                if(sdk < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(copyText);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", copyText);
                    clipboard.setPrimaryClip(clip);
                }

                Toast.makeText(getBaseContext(), "Dirección LTC copiada al portapapeles.", Toast.LENGTH_LONG).show();

                return false;
            }
        });

        TextView direccionBCH = findViewById(R.id.valorWalletBCH);
        // Same handler, for the BCH address view.
        direccionBCH.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {

                TextView textId = v.findViewById(R.id.valorWalletBCH);
                String copyText = textId.getText().toString();

                int sdk = Build.VERSION.SDK_INT;
                if(sdk < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(copyText);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", copyText);
                    clipboard.setPrimaryClip(clip);
                }

                Toast.makeText(getBaseContext(), "Dirección BCH copiada al portapapeles.", Toast.LENGTH_LONG).show();

                return false;
            }
        });

        TextView direccionDASH = findViewById(R.id.valorWalletDASH);
        // Same handler, for the Dash address view; its toast names the coin as "Dash".
        direccionDASH.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {

                TextView textId = v.findViewById(R.id.valorWalletDASH);
                String copyText = textId.getText().toString();

                int sdk = Build.VERSION.SDK_INT;
                if(sdk < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(copyText);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", copyText);
                    clipboard.setPrimaryClip(clip);
                }

                Toast.makeText(getBaseContext(), "Dirección Dash copiada al portapapeles.", Toast.LENGTH_LONG).show();

                return false;
            }
        });


        // Runs last, so the bundle holds every parameter set above, including Gravatar when an
        // image was loaded.
        mFirebaseAnalytics.logEvent("donations_activity", bundle);

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClass(Donate.this.getApplicationContext(), DisplayValues.class);
        // These flags start DisplayValues in a fresh task with earlier activities cleared, so
        // pressing back there leaves the app instead of returning here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Donate.this.startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle returns true when the tap was the home button it handles, which opens or
        // closes the drawer. Any other item goes to the default handling.
        if (mToggle.onOptionsItemSelected(item)){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Some branches call finish. The ProyectoChaucha and login branches leave this activity on
        // the back stack, so pressing back returns here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.nav_home) {

            Intent intent = new Intent();
            intent.setClass(Donate.this.getApplicationContext(), DisplayValues.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Donate.this.startActivity(intent);
            finish();
        }
        else if (id == R.id.nav_configurations) {

            Intent intent1 = new Intent();
            intent1.setClass(Donate.this.getApplicationContext(), Configuraciones.class);
            Donate.this.startActivity(intent1);
            finish();
        }
        else if (id == R.id.nav_heart) {

            //no hago nada
        }
        else if (id == R.id.nav_proyectochaucha) {

            Intent intent = new Intent();
            intent.setClass(Donate.this.getApplicationContext(), ProyectoChaucha.class);
            Donate.this.startActivity(intent);
        }
        else if (id == R.id.nav_coinmarketcap) {

            Intent intent = new Intent();
            intent.setClass(Donate.this.getApplicationContext(), CoinMarketCap.class);
            Donate.this.startActivity(intent);
            finish();
        }
        else if (id == R.id.nav_coin360) {

            Intent intent = new Intent();
            intent.setClass(Donate.this.getApplicationContext(), Coin360.class);
            Donate.this.startActivity(intent);
            finish();
        }
        else if (id == R.id.nav_logout) {
            DestroySessionVariable();

            Intent intent1 = new Intent();
            intent1.setClass(Donate.this.getApplicationContext(), DisplayValues.class);
            // The clear-task flags remove this activity along with the rest of the task, so no
            // finish call follows.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Donate.this.startActivity(intent1);
        }
        else if (id == R.id.nav_login) {

            Intent intent1 = new Intent();
            intent1.setClass(Donate.this.getApplicationContext(), MainActivity.class);
            Donate.this.startActivity(intent1);
        }

        // Runs for every item, including ids that match no branch, and closes the drawer at the
        // left edge.
        mDrawerlayout.closeDrawer(Gravity.LEFT);

        // Returning false leaves the tapped item unmarked as the selected entry in the drawer.
        return false;
    }

    /**
     * Removes the session, API key, version, image path, name and email keys, and deletes
     * profile.jpg. commit writes synchronously, and its boolean result is ignored.
     */
    private void DestroySessionVariable()
    {
        //Cargo las variable de sesion
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("IniciaSesion");

        editor.remove("apiKeyPublicOwne");
        editor.remove("apiKeyPrivateOwne");

        editor.remove("versionChauchaTraderPro");
        //borro la imagen profile
        String pathProfileImage = prefs.getString("ProfileImagePath",null);

        //borro el perfil
        deleteProfileImage(pathProfileImage);

        editor.remove("ProfileImagePath");
        editor.remove("Name");
        editor.remove("Email");
        editor.commit();
    }

    /**
     * Deletes only profile.jpg in the given directory and prints the outcome to standard output.
     * Nothing happens when the file is not there.
     */
    private void deleteProfileImage(String pathProfile)
    {
        File imgFile = new  File(pathProfile, "profile.jpg");

        if(imgFile.exists())
        {
            if(imgFile.delete()) {
                System.out.println("file Deleted :" + imgFile);
            } else {
                System.out.println("file not Deleted :" + imgFile);
            }
        }
    }

    // Returns the image directory path if the given image exists there, otherwise an empty string
    private String  checkIfThereIsAnImageByString(String imageGivenName)
    {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // getDir returns the app-private directory and creates it if needed, so only the file's
        // existence decides the result.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        File f = new File(directory, imageGivenName);

        if (f.exists()) {
            return directory.getAbsolutePath();
        } else {
            return "";
        }
    }


}
