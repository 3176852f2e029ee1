/*
 * Reads settings and session values from the "MyPref" shared preferences and parses stored setting
 * strings into integers with fixed fallbacks. The Context comes from a new DisplayValues on every
 * call, and each writer uses commit, which writes synchronously, so a value is readable as soon as
 * its setter returns. The getters taking a String parse their argument and do not read the
 * matching fields.
 */
package com.vellevex.Objects;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellevex.chauchatraderpro.DisplayValues;

public class User extends Thread {
    private String name = null;
    private String email = null;
    private String apiKeyPublic = null;
    private String apiKeyPrivate = null;
    private Integer BaseCoin= null;
    private Integer DefaultCoin=null;
    private Integer TimeGraph=null;


    public Integer getBaseCoin(String base) {
        // Null or non-integer text gives 1, e.g. "0" gives 0 and "x" gives 1.
        Integer baseInt = 1;
        try {
            if(base != null){
                baseInt = Integer.parseInt(base);
            }

        } catch (Exception e){

        }


        return baseInt;
    }

    public String getBaseCoinGlosa(String baseCoin) {
        Integer base = getBaseCoin(baseCoin);

        // 0 maps to "BTC", 1 to "CLP" and any other number to "BTC"; since missing or unparsable
        // text parses to 1, it yields "CLP".
        if(base == 0){
            return "BTC";
        } else if(base == 1){
            return "CLP";
        } else {
            return "BTC";
        }
    }

    public void setBaseCoin(Integer baseCoin) {
        BaseCoin = baseCoin;
    }

    public Integer getDefaultCoin(String coin) {
        // Null or unparsable text gives 0.
        Integer coinInt = 0;
        try {
            if(coin != null){
                coinInt = Integer.parseInt(coin);
            }
        } catch (Exception e){

        }
        return coinInt;
    }

    public void setDefaultCoin(String coin) {
        Integer coinInt = 0;
        try {
            // Null reaches parseInt, whose NumberFormatException is caught, so the stored value
            // falls back to 0.
            coinInt = Integer.parseInt(coin);
        } catch (Exception e){

        }
        DefaultCoin = coinInt;
    }

    public Integer getTimeGraph(String time) {
        // Null or unparsable text gives 6, e.g. "3" gives 3.
        Integer timeInt = 6;
        try {
            if(time != null){
                timeInt = Integer.parseInt(time);
            }
        } catch (Exception e){

        }

        return timeInt;
    }

    public void setTimeGraph(String timeGraph) {
        Integer timeInt = 6;
        try {
            if(timeGraph != null){
                timeInt = Integer.parseInt(timeGraph);
            }
        } catch (Exception e){

        }
        TimeGraph = timeInt;
    }




    private void DestroySessionVariable() {
        DisplayValues obj = new DisplayValues();
        SharedPreferences.Editor editor = obj.getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        // The session flag and both API keys are removed in one commit, so afterward getLoggedIn
        // returns false and both key getters return null.
        editor.remove("IniciaSesion");
        editor.remove("apiKeyPublicOwne");
        editor.remove("apiKeyPrivateOwne");

        editor.commit();

    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean getLoggedIn() {

        DisplayValues obj = new DisplayValues();
        SharedPreferences pref = obj.getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        // Any stored string, even an empty one, counts as logged in; only an absent key gives
        // false.
        if(pref.getString("IniciaSesion",null) != null){
            return true;
        }
        else{
            return false;
        }

    }
    public String getApiKeyPublic() {
        DisplayValues obj = new DisplayValues();
        SharedPreferences pref = obj.getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        // Reads from preferences, not from the apiKeyPublic field, so a value stored in an earlier
        // run is still returned.
        return pref.getString("apiKeyPublicOwne",null);
    }

    public void setApiKeyPublic(String apiKeyPublic) {
        this.apiKeyPublic = apiKeyPublic;
        DisplayValues obj = new DisplayValues();
        SharedPreferences.Editor editor = obj.getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        // Passing null removes the stored key, since SharedPreferences treats a null string value
        // as a removal.
        editor.putString("apiKeyPublicOwne", apiKeyPublic);
        editor.commit();
    }

    public String getApiKeyPrivate() {

        DisplayValues obj = new DisplayValues();
        SharedPreferences pref = obj.getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        // As with the public key, the stored preference is returned rather than the field.
        return pref.getString("apiKeyPrivateOwne",null);
    }

    public void setApiKeyPrivate(String apiKeyPrivate) {
        this.apiKeyPrivate = apiKeyPrivate;

        DisplayValues obj = new DisplayValues();
        SharedPreferences.Editor editor = obj.getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putString("apiKeyPrivateOwne", apiKeyPrivate);
        editor.commit();

    }
}
