/*
 * Carries one coin's market data for display: identity, supply figures, and 24-hour change,
 * volume, price and market cap in two currencies, plus three image slots. Every field has an
 * accessor that stores or returns the value as given, with no parsing or checks. Numbers are kept
 * as text, so callers convert them before doing arithmetic.
 */
package com.vellevex.Objects;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class MarketCap {
    /**
     * The identity and supply fields are null until set, and nothing here requires any of them to
     * be filled.
     */
    private String id;
    private String name;
    private String symbol;
    private String circulating_supply;
    private String total_supply;
    private String max_supply;
    /**
     * The three image fields start null and are filled only through their setters. The object
     * holds references and never creates or loads an image itself.
     */
    private ImageView imgView = null;
    private Bitmap imgBitmapLogo = null;
    private Bitmap imgBitmap = null;

    /*** USD ***/
    private String USD_percent_change_24h;
    private String USD_volume_24h;
    private String USD_price;
    private String USD_market_cap;

    /*** CLP ***/
    private String CLP_percent_change_24h;
    private String CLP_volume_24h;
    private String CLP_price;
    private String CLP_market_cap;

    /**
     * The accessors below assign and return fields directly: null or any value is accepted, and
     * each getter returns the stored reference.
     */
    public Bitmap getImgBitmapLogo() { return imgBitmapLogo; }
    public void setImgBitmapLogo(Bitmap imgBitmapLogo) { this.imgBitmapLogo = imgBitmapLogo; }

    public Bitmap getImgBitmap() { return imgBitmap; }
    public void setImgBitmap(Bitmap imgBitmap) { this.imgBitmap = imgBitmap; }

    public ImageView getImgView() { return imgView; }
    public void setImgView(ImageView imgView) { this.imgView = imgView; }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getSymbol() { return symbol; }
    public void setSymbol(String symbol) { this.symbol = symbol; }

    public String getCirculating_supply() { return circulating_supply; }
    public void setCirculating_supply(String circulating_supply) { this.circulating_supply = circulating_supply; }

    public String getTotal_supply() { return total_supply; }
    public void setTotal_supply(String total_supply) { this.total_supply = total_supply; }

    public String getMax_supply() { return max_supply; }
    public void setMax_supply(String max_supply) { this.max_supply = max_supply; }

    /*** USD ***/
    public String getUSD_percent_change_24h() { return USD_percent_change_24h; }
    public void setUSD_percent_change_24h(String USD_percent_change_24h) { this.USD_percent_change_24h = USD_percent_change_24h; }

    public String getUSD_volume_24h() { return USD_volume_24h; }
    public void setUSD_volume_24h(String USD_volume_24h) { this.USD_volume_24h = USD_volume_24h; }

    public String getUSD_price() { return USD_price; }
    public void setUSD_price(String USD_price) { this.USD_price = USD_price; }

    public String getUSD_market_cap() { return USD_market_cap; }
    public void setUSD_market_cap(String USD_market_cap) { this.USD_market_cap = USD_market_cap; }

    /*** CLP ***/
    public String getCLP_percent_change_24h() { return CLP_percent_change_24h; }
    public void setCLP_percent_change_24h(String CLP_percent_change_24h) { this.CLP_percent_change_24h = CLP_percent_change_24h; }

    public String getCLP_volume_24h() { return CLP_volume_24h; }
    public void setCLP_volume_24h(String CLP_volume_24h) { this.CLP_volume_24h = CLP_volume_24h; }

    public String getCLP_price() { return CLP_price; }
    public void setCLP_price(String CLP_price) { this.CLP_price = CLP_price; }

    public String getCLP_market_cap() { return CLP_market_cap; }
    public void setCLP_market_cap(String CLP_market_cap) { this.CLP_market_cap = CLP_market_cap; }
}
