/*
 * Shows one configured market and, when a session exists, the user's balances and orders for it.
 * onCreate works out the market from stored preferences and the market tables, draws the starting
 * values, then starts LoadData. LoadData runs its queries through send on a background thread,
 * writes the fields, and onPostExecute redraws the text, the header and the tabs. The tab
 * fragments read those fields through the public getters and call the callFromFragment* methods,
 * which run an Operation. Each successful Operation starts a new LoadData, so the screen shows the
 * result of the action.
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
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.vellevex.Objects.Client;
import com.vellevex.Objects.Closed;
import com.vellevex.Objects.Exchange;
import com.vellevex.Objects.Order;
import com.vellevex.Objects.Queries;
import com.vellevex.Objects.User;
import com.vellevex.Objects.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen and launcher. Shows the configured market (prices and the latest interval of the
 * chart aggregation) and, with a session, the balances and the eight trading tabs. The fragments
 * read every value through the getters below and send their orders through callFromFragment*.
 * User and Client reach the application context through getContext(), kept in a static field.
 */
public class DisplayValues extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static and set again by every onCreate, so getContext returns null until some instance of
     * this screen has been created.
     */
    private static Context context;
    private DrawerLayout mDrawerlayout;
    private ActionBarDrawerToggle mToggle;
    private ProgressBar spinner;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * One Client for every query of LoadData and Operation. ClientTest shows that a Client counts
     * consecutive failures, so that count is carried across loads and actions.
     */
    private final Client client = new Client();
    /**
     * Indexed by the stored TimeGraph setting through User.getTimeGraph, so the order must stay as
     * it is: index 3 gives "1h".
     */
    private final String[] itemsTimeMarket = {"5m", "15m", "30m", "1h", "4h", "6h", "1d", "1w"};
    /**
     * Its length is the page count and its order must match the positions in
     * SectionsPagerAdapter.getItem, from "Mercado" at 0 to "Canceladas" at 7.
     */
    private final String[] tabTitles = {"Mercado", "Límite", "Comprar", "Vender", "Enviar", "Abiertas", "Cerradas", "Canceladas"};
    private ViewPager viewPager;

    /**
     * Market setup, fixed in onCreate and read unchanged by every later query and formatting call.
     */
    private Exchange exchange;
    private String baseCoin;
    private String currentCoin;
    private Integer totalDecimals;
    private String marketCode;
    private boolean loggedIn;

    /**
     * Starting values, so showValues can draw before the first load. LoadData replaces them, and
     * the order arrays stay null until a logged-in load gets that far.
     */
    private String valueLastTrade = "0";
    private String valueCHABuy = "0";
    private String valueCHASell = "0";
    private String interval = "";
    private String availableAmount = "0";
    private String availableCoin = "0";
    private String coinWalletId = "";
    private Boolean twoFactor = false;
    private Order[] valueOrders = null;
    private Closed[] valueOrdersClosed = null;

    /**
     * An instance method that returns the shared static context, which is why a newly built
     * DisplayValues can return it.
     */
    public Context getContext() {
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so User and Client find a context during the rest of onCreate.
        context = getApplicationContext();
        setContentView(R.layout.activity_display_values);

        mDrawerlayout = findViewById(R.id.drawer_layout);
        mToggle = new ActionBarDrawerToggle(this, mDrawerlayout, R.string.open, R.string.close);
        mDrawerlayout.addDrawerListener(mToggle);
        mToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        spinner = findViewById(R.id.progressBar1);
        viewPager = findViewById(R.id.container);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("WhereAmI", "Home");
        bundle.putString("Date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));

        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Mercado configurado: los índices guardados por Configuraciones sobre el JSON vigente.
        String valueUpdateJson = pref.getString("UpdateJson", null);
        // With no stored JSON the embedded tables are used. ExchangeTest shows that unreadable
        // JSON also falls back to them.
        exchange = valueUpdateJson == null ? new Exchange() : new Exchange(valueUpdateJson);
        User user = new User();
        baseCoin = user.getBaseCoinGlosa(pref.getString("BaseCoin", null));
        // The stored DefaultCoin becomes an index into the list of markets of the base coin. With
        // the embedded tables and base CLP, index 1 gives "CHA", so marketCode becomes "CHACLP".
        currentCoin = exchange.getExchangeMarkets().get(baseCoin).get(user.getDefaultCoin(pref.getString("DefaultCoin", null))).toString();
        // Decimals come back as a String and are parsed here. ExchangeTest shows an unknown coin
        // gets "8".
        totalDecimals = Integer.parseInt(exchange.getDecimalsCoins(currentCoin));
        marketCode = currentCoin + baseCoin;

        // Todas las cabeceras del menú muestran la versión, y Configuraciones la compara.
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // If the lookup fails, a null version is stored and shown in the header.
            versionName = null;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("versionChauchaTraderPro", versionName);
        editor.commit();

        // A session means only that IniciaSesion is stored. DestroySessionVariable removes that
        // key on logout.
        loggedIn = pref.getString("IniciaSesion", null) != null;
        if (loggedIn) {
            bundle.putString("Logged", "Yes");
            navigationView.getMenu().findItem(R.id.nav_login).setVisible(false);
        } else {
            bundle.putString("Logged", "No");
            navigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);
        }
        // Without a session only the market values and the login hint are visible; balances, tabs
        // and pager are hidden.
        findViewById(R.id.tabs).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        viewPager.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.textLoginHint).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        findViewById(R.id.textAvailableBase).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.textAvailableCoin).setVisibility(loggedIn ? View.VISIBLE : View.GONE);

        // Draws the header and the starting values at once. LoadData fills in the real values and
        // redraws them when it finishes.
        showHeader();
        showValues();
        new LoadData().execute();
        mFirebaseAnalytics.logEvent("home_activity", bundle);
    }

    /**
     * Fills the drawer header from the stored name, email and version, and shows the stored
     * profile image (profile.jpg first, then profileGravatar.jpg) as the other screens do.
     */
    private void showHeader() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        NavigationView navigationView = findViewById(R.id.nav_view);
        View hView = navigationView.getHeaderView(0);
        Utils.setValuesHeader(hView, pref.getString("Name", null), pref.getString("Email", null));
        Utils.setValuesHeader(hView, pref.getString("versionChauchaTraderPro", null));
        try {
            String imageName = "profile.jpg";
            // The returned path only tells whether the file exists. The image itself is read from
            // the folder stored as ProfileImagePath.
            String path = checkIfThereIsAnImageByString(imageName);
            if (path.equals("")) {
                imageName = "profileGravatar.jpg";
                path = checkIfThereIsAnImageByString(imageName);
            }
            if (!path.equals("")) {
                File f = new File(pref.getString("ProfileImagePath", null), imageName);
                Bitmap b;
                try (FileInputStream in = new FileInputStream(f)) {
                    b = BitmapFactory.decodeStream(in);
                }
                ImageView img = hView.findViewById(R.id.imageViewGravatar);
                // Any failure before this point, such as an unreadable file, is printed and leaves
                // the header image as it was.
                img.setImageBitmap(Bitmap.createScaledBitmap(b, 150, 150, true));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A BTC base gets the bitcoin icon and zero padding. Any other base is formatted as CLP.
     */
    private String formatPrice(String value) {
        Utils utils = new Utils();
        if (baseCoin.equals("BTC")) {
            return utils.iconBitcoin() + utils.ponerCerosDelanteBitcoin(value);
        }
        return utils.formatearValorACLP(value);
    }

    /**
     * Only reads fields, so it can run before a load, after a successful load, or after a failed
     * one with whatever values were set.
     */
    private void showValues() {
        ((TextView) findViewById(R.id.textMarketCode)).setText(marketCode);
        ((TextView) findViewById(R.id.textLastPrice)).setText("Último precio: " + formatPrice(valueLastTrade));
        ((TextView) findViewById(R.id.textBuyPrice)).setText("Compra: " + formatPrice(valueCHABuy));
        ((TextView) findViewById(R.id.textSellPrice)).setText("Venta: " + formatPrice(valueCHASell));
        ((TextView) findViewById(R.id.textInterval)).setText(interval);
        ((TextView) findViewById(R.id.textAvailableBase)).setText("Disponible: " + formatPrice(availableAmount) + " " + baseCoin);
        ((TextView) findViewById(R.id.textAvailableCoin)).setText("Disponible: " + availableCoin + " " + currentCoin);
    }

    /**
     * Builds the tabs the first time the session data arrives; afterwards every fragment view is
     * created again so it reads the reloaded values.
     */
    private void showTabs() {
        // The adapter is created once. Later loads take the else branch, which rebuilds the pages
        // instead of replacing the adapter.
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
            // Keeps one page on each side of the current tab alive.
            viewPager.setOffscreenPageLimit(1);
            ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        } else {
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return new Market();
                case 1: return new MarketLimit();
                case 2: return new Tab1Fragment();
                case 3: return new Tab2Fragment();
                case 4: return new Tab3Fragment();
                case 5: return new OrderOpen();
                case 6: return new OrderClose();
                default: return new OrderCanceled();
            }
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        /**
         * POSITION_NONE marks every page as changed, so notifyDataSetChanged rebuilds each
         * fragment view. Without it, the pages would keep showing the values of the previous load.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

    //----- Valores que leen los fragmentos -----------------------------------//
    public String getValueCHABuy() { return valueCHABuy; }
    public String getValueCHASell() { return valueCHASell; }
    public String getCurrentCoin() { return currentCoin; }
    public String getBaseCoin() { return baseCoin; }
    public Integer getTotalDecimals() { return totalDecimals; }
    /**
     * A raw balance, which fragments get unformatted, while getTotalCoinToSell returns
     * availableCoin, already formatted with totalDecimals by LoadData.
     */
    public String getAvailableAmount() { return availableAmount; }
    public String getTotalCoinToSell() { return availableCoin; }
    /**
     * Null until a logged-in load reaches the orders step, so callers must handle null.
     */
    public Order[] getValueOrders() { return valueOrders; }
    public Closed[] getValueOrdersClosed() { return valueOrdersClosed; }
    public Boolean getTwoFactor() { return twoFactor; }

    //----- Acciones de los fragmentos ----------------------------------------//
    public void callFromFragmentBuy(String amount) {
        // Each action gets a new Operation. The first argument selects the switch case and the
        // rest become d[1] and d[2].
        new Operation().execute("buy", amount);
    }

    public void callFromFragmentSell(String amount) {
        new Operation().execute("sell", amount);
    }

    public void callFromFragmentBuyLimit(String amount, String price) {
        new Operation().execute("buyLimit", amount, price);
    }

    public void callFromFragmentSellLimit(String amount, String price) {
        new Operation().execute("sellLimit", amount, price);
    }

    /**
     * An empty twoFactorCode sends the transfer without the two-factor query.
     */
    public void callFromFragmentTransfer(String amount, String twoFactorCode) {
        new Operation().execute("transfer", amount, twoFactorCode);
    }

    public void callFromFragmentCancelOrder(String _id) {
        new Operation().execute("cancel", _id);
    }

    /**
     * The text to show when a query fails: Client's messageError or the answer's first error.
     */
    private static class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    /**
     * Sends one query through Client and returns the answer's "data". Client builds a
     * DisplayValues to reach the context, and an activity needs a Looper on the thread that
     * creates it.
     */
    private JSONObject send(Queries queries) throws Exception {
        // The Looper is prepared only once per background thread. A second prepare on the same
        // thread would throw.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        String answer = client.UserAgentHeader(queries.getJson());
        // "-1" is Client's failure answer. The message comes from Client, not from the response.
        if (answer.equals("-1")) {
            throw new Failure(client.getMessageError());
        }
        JSONObject json = new JSONObject(answer);
        if (json.has("errors")) {
            // Only the first entry of the errors array is shown.
            throw new Failure(json.getJSONArray("errors").getJSONObject(0).getString("message"));
        }
        return json.getJSONObject("data");
    }

    /**
     * Loads the market and, with a session, the user's data. The result is null on success or
     * the message to show.
     */
    private class LoadData extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Queries queries = new Queries();
                // The same Queries object is reused. Each send below follows the call that
                // prepared its query.
                queries.Market(marketCode);
                JSONObject data = send(queries);
                JSONObject lastTrade = data.getJSONObject("market").optJSONObject("lastTrade");
                valueLastTrade = lastTrade == null ? "0" : lastTrade.optString("price", "0");
                JSONObject book = data.optJSONObject("marketOrderBook");
                // The buy price shown is the best level of the sell side, which is what a buyer
                // pays; the sell price comes from the buy side. With no order book both become
                // "0".
                valueCHABuy = bestPrice(book, "sell");
                valueCHASell = bestPrice(book, "buy");

                SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                // The same stored index as in itemsTimeMarket decides the chart aggregation, so
                // the interval matches the chart setting.
                String aggregation = itemsTimeMarket[new User().getTimeGraph(pref.getString("TimeGraph", null))];
                queries.MarketStats(marketCode, aggregation);
                JSONArray stats = send(queries).getJSONArray("marketStats");
                if (stats.length() > 0) {
                    // The last entry is taken as the latest interval. For "1h", the text reads "1h
                    // · Apertura: …" with open, close, high, low and the volume in the current
                    // coin.
                    JSONObject last = stats.getJSONObject(stats.length() - 1);
                    interval = aggregation + " · Apertura: " + formatPrice(last.getString("open"))
                            + " Cierre: " + formatPrice(last.getString("close"))
                            + " Máximo: " + formatPrice(last.getString("high"))
                            + " Mínimo: " + formatPrice(last.getString("low"))
                            + " Volumen: " + new Utils().formatCoins(last.getString("volume"), totalDecimals) + " " + currentCoin;
                } else {
                    interval = aggregation + " · Sin operaciones";
                }

                // Without a session the load stops after the market data and returns success.
                if (!loggedIn) {
                    return null;
                }
                queries.Me();
                JSONObject me = send(queries).getJSONObject("me");
                twoFactor = me.optBoolean("hasTwoFactor", false);
                String email = me.optString("email", null);
                // Compared before the new email is stored below. Done afterwards, the comparison
                // would always match and a changed email would never download a new gravatar.
                boolean otherEmail = email != null && !email.equals(pref.getString("Email", null));
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("Name", me.getJSONObject("profile").optString("fullName", ""));
                editor.putString("Email", email);
                editor.commit();
                if (email != null) {
                    saveGravatar(email, otherEmail);
                }

                queries.UserWallet();
                JSONArray wallets = send(queries).getJSONObject("me").getJSONArray("wallets");
                // Only wallets whose currency code is the base or the current coin are read. Any
                // other wallet is skipped.
                for (int i = 0; i < wallets.length(); i++) {
                    JSONObject wallet = wallets.getJSONObject(i);
                    String code = wallet.getJSONObject("currency").getString("code");
                    if (code.equals(baseCoin)) {
                        availableAmount = wallet.getString("availableBalance");
                    } else if (code.equals(currentCoin)) {
                        availableCoin = new Utils().formatCoins(wallet.getString("availableBalance"), totalDecimals);
                        // The wallet _id of the current coin is the source of every transfer
                        // started in Operation.
                        coinWalletId = wallet.getString("_id");
                    }
                }

                queries.myOrders(marketCode);
                JSONArray items = send(queries).getJSONObject("orders").getJSONArray("items");
                // Built in a local array and assigned only when complete, so the getter returns
                // either the previous full array or the new one.
                Order[] orders = new Order[items.length()];
                for (int i = 0; i < items.length(); i++) {
                    orders[i] = new Order();
                    fillOrder(orders[i], items.getJSONObject(i));
                }
                valueOrders = orders;

                queries.myClosedOrders(marketCode);
                items = send(queries).getJSONObject("orders").getJSONArray("items");
                Closed[] closed = new Closed[items.length()];
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    closed[i] = new Closed();
                    fillOrder(closed[i], item);
                    closed[i].setType(item.optString("type", ""));
                    // Any status other than CANCELED, including a missing one, counts as
                    // completed.
                    closed[i].setStatus(item.optString("status", "").equals("CANCELED") ? "Cancelada" : "Completada");
                }
                valueOrdersClosed = closed;
            } catch (Failure f) {
                return f.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                return "Ha ocurrido un error al obtener la información de " + marketCode;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            spinner.setVisibility(View.GONE);
            if (message != null) {
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }
            // Redraws even after a failure, so values loaded before the error still appear.
            // showHeader runs again because the name, email or gravatar may have changed.
            showValues();
            showHeader();
            if (loggedIn) {
                // Tabs are built only with a session, and only after data arrived, so the
                // fragments can read the loaded values.
                showTabs();
            }
        }
    }

    /**
     * Returns "0" when the book, the side array, its first level or that level's limitPrice is
     * missing. Otherwise it returns the price of the first level as sent.
     */
    private static String bestPrice(JSONObject book, String side) {
        if (book == null) return "0";
        JSONArray levels = book.optJSONArray(side);
        if (levels == null || levels.length() == 0) return "0";
        JSONObject level = levels.optJSONObject(0);
        return level == null ? "0" : level.optString("limitPrice", "0");
    }

    private static void fillOrder(Order order, JSONObject item) throws Exception {
        order.set_id(item.getString("_id"));
        order.setSell(item.optBoolean("sell", false));
        // isNull is true for a missing key and for JSON null alike, so both store null instead of
        // throwing.
        order.setAmount(item.isNull("amount") ? null : item.getString("amount"));
        order.setLimitPrice(item.isNull("limitPrice") ? null : item.getString("limitPrice"));
    }

    /**
     * Downloads the gravatar of the email into imageDir/profileGravatar.jpg when that file is not
     * there yet or the email differs from the one stored before this load, and stores the folder
     * as ProfileImagePath, where every screen looks for it (logout removes the path, not the file).
     */
    private void saveGravatar(String email, boolean otherEmail) {
        HttpsURLConnection connection = null;
        try {
            File directory = new ContextWrapper(getApplicationContext()).getDir("imageDir", Context.MODE_PRIVATE);
            File file = new File(directory, "profileGravatar.jpg");
            if (otherEmail || !file.exists()) {
                // The gravatar address takes the MD5 hex of the email as its path.
                URL url = new URL("https://www.gravatar.com/avatar/" + Utils.md5Hex(email));
                connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                // On an HTTP error, or below on an undecodable image, the method returns before
                // ProfileImagePath is stored.
                if (connection.getResponseCode() >= 400) {
                    return;
                }
                InputStream in = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap == null) {
                    return;
                }
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            }
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
            // Also stored when the file was already there, so a path removed at logout is set
            // again on the next load.
            editor.putString("ProfileImagePath", directory.getAbsolutePath());
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Runs one fragment action: the kind, then its values. Returns null on success, else the
     * message to show.
     */
    private class Operation extends AsyncTask<String, String, String> {
        /**
         * Set by the switch before any send, but shown only when the whole action succeeds.
         */
        private String done = "";

        @Override
        protected void onPreExecute() {
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... d) {
            try {
                Queries queries = new Queries();
                switch (d[0]) {
                    case "buy":
                        queries.placeMarketOrderBuy(d[1], marketCode);
                        done = "Orden de compra realizada";
                        break;
                    case "sell":
                        queries.placeMarketOrderSell(d[1], marketCode);
                        done = "Orden de venta realizada";
                        break;
                    case "buyLimit":
                        queries.placeMarketOrderBuyLimit(d[1], d[2], marketCode);
                        done = "Orden límite de compra creada";
                        break;
                    case "sellLimit":
                        queries.placeMarketOrderSellLimit(d[1], d[2], marketCode);
                        done = "Orden límite de venta creada";
                        break;
                    case "cancel":
                        queries.cancelOrder(d[1]);
                        done = "Orden cancelada";
                        break;
                    default: // transfer
                        // The transfer needs two sends. The first fetches the fee and uses the
                        // first fee option of the currency; the send after the switch makes the
                        // transfer.
                        queries.getFeedTransfer(currentCoin);
                        String feeValue = send(queries).getJSONObject("currency")
                                .getJSONArray("feeOptions").getJSONObject(0).getString("fee");
                        // The destination is the wallet listed for the current coin in the market
                        // tables. The source is coinWalletId from the last load.
                        String wallet = exchange.getWalletCoin(currentCoin);
                        if (d[2].equals("")) {
                            queries.Transfer(coinWalletId, d[1], "Chaucha Trader Pro", wallet, feeValue);
                        } else {
                            queries.TransferTwoFactor(coinWalletId, d[1], "Chaucha Trader Pro", wallet, feeValue, d[2]);
                        }
                        done = "Envío realizado. ¡Gracias!";
                }
                // Sends the action prepared in the switch. Only after this returns without an
                // exception is the action reported as done.
                send(queries);
                return null;
            } catch (Failure f) {
                return f.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                return "Ha ocurrido un error. Vuelve a intentarlo";
            }
        }

        @Override
        protected void onPostExecute(String message) {
            spinner.setVisibility(View.GONE);
            if (message != null) {
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(), done, Toast.LENGTH_SHORT).show();
                // After a successful action, the market, balances and orders are loaded again,
                // which also rebuilds the tabs.
                new LoadData().execute();
            }
        }
    }

    //-----Botón Regresar: sale de la aplicación ------------------------------//
    @Override
    public void onBackPressed() {
        // Closes the screen instead of returning to whatever started it.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the home button first.
        if (mToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        Intent intent = new Intent();
        if (id == R.id.nav_configurations) {
            intent.setClass(getApplicationContext(), Configuraciones.class);
            startActivity(intent);
        } else if (id == R.id.nav_heart) {
            intent.setClass(getApplicationContext(), Donate.class);
            startActivity(intent);
        } else if (id == R.id.nav_coinmarketcap) {
            intent.setClass(getApplicationContext(), CoinMarketCap.class);
            startActivity(intent);
        } else if (id == R.id.nav_coin360) {
            intent.setClass(getApplicationContext(), Coin360.class);
            startActivity(intent);
        } else if (id == R.id.nav_proyectochaucha) {
            intent.setClass(getApplicationContext(), ProyectoChaucha.class);
            startActivity(intent);
        } else if (id == R.id.nav_login) {
            intent.setClass(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_logout) {
            // La sesión se borra antes de reiniciar, así la pantalla se abre sin sesión.
            DestroySessionVariable();
            intent.setClass(getApplicationContext(), DisplayValues.class);
            // Clears the task, so the restarted screen is the only one and reads the preferences
            // without the session.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
        mDrawerlayout.closeDrawer(Gravity.LEFT);
        // Returning false leaves the tapped item not shown as selected in the drawer.
        return false;
    }

    /**
     * Logs out as the other screens do: session keys, version, name, email, the profile path and
     * profile.jpg go.
     */
    private void DestroySessionVariable() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("IniciaSesion");
        editor.remove("apiKeyPublicOwne");
        editor.remove("apiKeyPrivateOwne");
        editor.remove("versionChauchaTraderPro");
        // The path is read before it is removed further down. Removing it first would lose the
        // folder of profile.jpg.
        File imgFile = new File(prefs.getString("ProfileImagePath", null), "profile.jpg");
        if (imgFile.exists()) {
            imgFile.delete();
        }
        editor.remove("ProfileImagePath");
        editor.remove("Name");
        editor.remove("Email");
        // All removals are written at once, synchronously, before the restart that reads them.
        editor.commit();
    }

    /**
     * Returns the folder path when the file exists, otherwise an empty String, which the callers
     * test with equals.
     */
    private String checkIfThereIsAnImageByString(String fileName) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        if (new File(directory, fileName).exists()) {
            return directory.getAbsolutePath();
        }
        return "";
    }
}
