/*
 * Lets the user size a market buy or sell order, preview the approximate amount to receive,
 * confirm it in a dialog and pass the amount to the hosting activity. Every balance, price, coin
 * name and decimal count is read from the activity cast to DisplayValues, so the fragment only
 * works while attached to an activity implementing that interface. StatusButton picks buy (1) or
 * sell (0). The mode buttons switch it and reset the form, while the slider, the keyboard action
 * and the order button branch on it and on whether the base coin is "BTC". The setValueAprox
 * methods write the preview, and their boolean result decides whether the order button opens the
 * confirmation dialog.
 */
package com.vellevex.chauchatraderpro;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevex.Objects.Utils;

import java.util.Locale;

public class Market extends Fragment {

    private static final String TAG = "marketTab";
    private EditText editText;
    private SeekBar seekBar;
    private Button btnComprar;
    private Button btnVender;
    private Button btnMarketOrder;
    /**
     * Both balances are captured once in onCreateView and are not re-read afterwards, so the
     * slider always works from the values present when the view was built.
     */
    private String AvailableAmountToSpend;
    private String AvailableCoinToSell;

    /*
    StatusButton: 1 comprar / 0 vender
     */
    private int StatusButton = 1;
    /**
     * Last slider position. The displayed percentage is progress * 5, so each slider step is worth
     * 5%.
     */
    private int progress = 0;

    @Nullable
    @Override
    /*
      onCreateView is like onCreate() and all initialization code goes in it
     */
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework adds it to
        // the container itself.
        View rootView = inflater.inflate(R.layout.market, container, false);

        AvailableAmountToSpend = getAvailableAmount();
        AvailableCoinToSell = getAvailableCoinToSell();

        seekBar = rootView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Only records the position. The input field is filled once, when the
                        // finger is lifted. Programmatic setProgress(0) calls also pass through
                        // here and reset this field to 0.
                        progress = i;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        TextView mTextView = Market.this.getView().findViewById(R.id.textPercentage);
                        // Example: progress 7 shows "35%".
                        mTextView.setText(progress * 5 + "%");

                        Utils utils = new Utils();

                        if(getStatusButton() == 1) {

                            // A balance of exactly "0" or an unparsable one skips the fill,
                            // leaving the input field as it was.
                            if (!AvailableAmountToSpend.equals("0") && Utils.isParsableDouble(AvailableAmountToSpend)) {

                                // Example: a balance of 10000 at progress 7 gives 10000 * 7 * 5 /
                                // 100 = 3500.0.
                                Double valueClp = (Double.parseDouble(AvailableAmountToSpend) * progress * 5) / 100;

                                EditText e = Market.this.getView().findViewById(R.id.textCLP);

                                // For a BTC base the amount is formatted through
                                // ponerCerosDelanteBitcoin and previewed with the BTC formula. Any
                                // other base is rounded to a whole number because setValueAproxCHA
                                // accepts only integer text.
                                if (getBaseCoin().equals("BTC")) {
                                    e.setText(utils.ponerCerosDelanteBitcoin("" + valueClp));
                                    setValueAproxCHAXBTC();
                                } else {
                                    // Example: 3500.0 becomes "3500", and 3500.6 would become
                                    // "3501".
                                    e.setText("" + (int) Math.round(valueClp));
                                    setValueAproxCHA();
                                }

                            }
                        }else{ /* vender */

                            if (!AvailableCoinToSell.equals("0") && Utils.isParsableDouble(AvailableCoinToSell)) {
                                // Sell mode takes the percentage of the coin balance instead of
                                // the spendable amount. Example: a balance of 2.5 at progress 8
                                // (40%) gives 1.0.
                                Double valueCHASell = (Double.parseDouble(AvailableCoinToSell) * progress * 5) / 100;
                                // Locale.US forces a dot as decimal separator so
                                // Double.parseDouble can read the text back. Example: 1.0 with 8
                                // decimals becomes "1.00000000".
                                String valueCHASellRoundedString = String.format(Locale.US, "%." + getTotalDecimals() + "f", valueCHASell);

                                EditText e2 = Market.this.getView().findViewById(R.id.textCLP);
                                e2.setText(valueCHASellRoundedString);

                                if(getBaseCoin().equals("BTC")){
                                    setValueAproxBTCXCHA();
                                }else{
                                    setValueAproxCLP();
                                }

                            }

                        }
                    }
                }
        );



        // Initial state: 0% and a zero preview in the bought coin, matching buy mode set just
        // below.
        TextView mTextViewInit = rootView.findViewById(R.id.textPercentage);
        mTextViewInit.setText("0%");
        /* AproximadoARecibir */
        TextView mRecibir = rootView.findViewById(R.id.AproximadoARecibir);
        mRecibir.setText("0 "+getCurrentCoin());

        /*
        StatusButton: 1 comprar / 0 vender
         */
        setStatusButton(1);

        // Buy-mode button. The form is reset only when coming from sell mode, so pressing it while
        // already in buy mode keeps the typed amount.
        btnComprar = rootView.findViewById(R.id.MarketComprar);
        btnComprar.setOnClickListener (new View.OnClickListener(){
            public void onClick(View v) {

                /* compra */
                if(getStatusButton() == 0){
                    // Clearing the field stops a sell quantity from being reinterpreted as a spend
                    // amount, and the input type becomes whole numbers only.
                    EditText t = Market.this.getView().findViewById(R.id.textCLP);

                    t.setText("");
                    t.setHint("0 "+getBaseCoin());
                    t.setInputType(InputType.TYPE_CLASS_NUMBER);

                    TextView mRecibir = getView().findViewById(R.id.AproximadoARecibir);
                    mRecibir.setText("0 "+getCurrentCoin());

                    // Resetting the slider also zeroes the progress field through
                    // onProgressChanged.
                    seekBar.setProgress(0);
                    TextView mTextViewCambio = getView().findViewById(R.id.textPercentage);
                    mTextViewCambio.setText("0%");

                    setStatusButton(1);
                }

                // Hides the keyboard whichever mode the fragment was in.
                InputMethodManager imm =  (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // v is the clicked button itself, so this lookup returns the buy button.
                btnComprar = v.findViewById(R.id.MarketComprar);
                btnComprar.setBackgroundResource(R.color.orionGreen);

                btnVender = Market.this.getView().findViewById(R.id.MarketVender);
                btnVender.setBackgroundResource(R.color.orionBackgroundSoft);

                btnMarketOrder = Market.this.getView().findViewById(R.id.MarketOrder);
                btnMarketOrder.setBackgroundResource(R.color.orionGreen);
                // The order button's color and label follow the mode, so the user sees which order
                // it will create.
                btnMarketOrder.setText("CREAR ORDEN DE COMPRA");
            }
        });

        // Sell-mode button, mirroring the buy button: reset only when switching from buy mode.
        btnVender = rootView.findViewById(R.id.MarketVender);
        btnVender.setOnClickListener (new View.OnClickListener(){
            public void onClick(View v) {

                /* venta */
                if(getStatusButton() == 1){
                    EditText t = Market.this.getView().findViewById(R.id.textCLP);

                    t.setText("");
                    t.setHint("0.0 "+getCurrentCoin());
                    // Decimal input is allowed because quantities of the sold coin can be
                    // fractional.
                    t.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    TextView mRecibir = getView().findViewById(R.id.AproximadoARecibir);
                    // In sell mode the preview is expressed in the base coin, the coin received.
                    mRecibir.setText("0 "+getBaseCoin());

                    seekBar.setProgress(0);
                    TextView mTextViewCambio = getView().findViewById(R.id.textPercentage);
                    mTextViewCambio.setText("0%");

                    setStatusButton(0);
                }

                // Any exception from the keyboard and styling steps is printed and swallowed; the
                // mode switch above has already happened by then.
                try {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    btnVender = v.findViewById(R.id.MarketVender);
                    btnVender.setBackgroundResource(R.color.orionRed);

                    btnComprar = Market.this.getView().findViewById(R.id.MarketComprar);
                    btnComprar.setBackgroundResource(R.color.orionBackgroundSoft);

                    btnMarketOrder = Market.this.getView().findViewById(R.id.MarketOrder);
                    btnMarketOrder.setBackgroundResource(R.color.orionRed);
                    btnMarketOrder.setText("CREAR ORDEN DE VENTA");
                }catch (Exception e) {
                    System.out.println("Exception: "+ e);
                }

            }
        });

        // The order button recomputes the preview, checks the price, and opens the buy or sell
        // dialog.
        btnMarketOrder = rootView.findViewById(R.id.MarketOrder);
        btnMarketOrder.setOnClickListener (new View.OnClickListener(){
            public void onClick(View v) {

                InputMethodManager imm =  (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // There are four paths: buy with BTC base, buy otherwise, sell with BTC base, sell
                // otherwise.
                if(getStatusButton() == 1) {

                    // The preview call runs first, so mRecibir holds fresh text when it is copied
                    // into the message. With a BTC base and a failing preview, control falls to
                    // the else-if and tries setValueAproxCHA.
                    if (getBaseCoin().equals("BTC") && setValueAproxCHAXBTC()) {

                        Utils utils = new Utils();

                        EditText p = getView().findViewById(R.id.textCLP);
                        String clpValue = String.valueOf(p.getText());

                        TextView mRecibir = getView().findViewById(R.id.AproximadoARecibir);

                        String valueCHABuy = getValueCHABuy();

                        // A price of "0" means no usable price, so a toast is shown and no dialog
                        // opens.
                        if (valueCHABuy.equals("0")) {
                            Toast.makeText(getActivity(), "Valor no válido para " + getCurrentCoin(), Toast.LENGTH_SHORT).show();
                        } else {

                            // The price is passed through the same BTC formatting used for the
                            // amount before it is shown.
                            String valueCHABuyBTC_no_decimals = utils.ponerCerosDelanteBitcoin(valueCHABuy);

                            showModalBuy("Se generará orden de compra de " + utils.iconBitcoin() + clpValue + " " + getBaseCoin() + ".\nSe recibirá aproximadamente " + mRecibir.getText() + ".\nPrecio Compra: " + utils.iconBitcoin() + valueCHABuyBTC_no_decimals);
                        }

                    } else if (setValueAproxCHA()) {

                        Utils utils = new Utils();

                        EditText p = getView().findViewById(R.id.textCLP);
                        String clpValue = String.valueOf(p.getText());

                        TextView mRecibir = getView().findViewById(R.id.AproximadoARecibir);

                        String valueCHABuy = getValueCHABuy();

                        if (valueCHABuy.equals("0")) {
                            Toast.makeText(getActivity(), "Valor no válido para " + getCurrentCoin(), Toast.LENGTH_SHORT).show();
                        } else {

                            // For a non-BTC base, the amount and price are formatted with
                            // formatearValorACLP and shown without the BTC icon.
                            showModalBuy("Se generará orden de compra de " + utils.formatearValorACLP(clpValue) + " " + getBaseCoin() + ".\nSe recibirá aproximadamente " + mRecibir.getText() + ".\nPrecio Compra: " + utils.formatearValorACLP(valueCHABuy));
                        }

                    } else {
                        Toast.makeText(getActivity(), "Valores no válidos para realizar compra", Toast.LENGTH_SHORT).show();
                    }

                }else{ /* venta */

                    // Sell with a BTC base. Unlike buy, a failing preview goes to the inner else
                    // rather than straight to the non-BTC formula.
                    if (getBaseCoin().equals("BTC") && setValueAproxBTCXCHA()) {

                        Utils utils = new Utils();

                        EditText p = getView().findViewById(R.id.textCLP);
                        String chaValue = String.valueOf(p.getText());

                        TextView mRecibir = getView().findViewById(R.id.AproximadoARecibir);

                        String valueCHASell = getValueCHASell();

                        if (valueCHASell.equals("0")) {
                            Toast.makeText(getActivity(), "Valor no válido para " + getCurrentCoin(), Toast.LENGTH_SHORT).show();
                        } else {

                            String valueCHASellBTC_no_decimals = utils.ponerCerosDelanteBitcoin(valueCHASell);

                            showModalSell("Se generará orden de venta de " + chaValue + " " + getCurrentCoin() + ".\nSe recibirá aproximadamente " + mRecibir.getText() + ".\nPrecio Venta: " + utils.iconBitcoin() + valueCHASellBTC_no_decimals);
                        }

                    }else{

                        // Non-BTC sell, and also BTC sell whose preview failed. It tries the CLP
                        // preview formula.
                        if (setValueAproxCLP()) {

                            Utils utils = new Utils();

                            EditText p = getView().findViewById(R.id.textCLP);
                            String chaValue = String.valueOf(p.getText());

                            TextView mRecibir = getView().findViewById(R.id.AproximadoARecibir);

                            String valueCHASell = getValueCHASell();

                            if (valueCHASell.equals("0")) {
                                Toast.makeText(getActivity(), "Valor no válido para " + getCurrentCoin(), Toast.LENGTH_SHORT).show();
                            } else {
                                showModalSell("Se generará orden de venta de " + chaValue + " " + getCurrentCoin() + ".\nSe recibirá aproximadamente " + mRecibir.getText() + ".\nPrecio Venta: " + utils.formatearValorACLP(valueCHASell));
                            }

                        } else {
                            Toast.makeText(getActivity(), "Valores no válidos para realizar venta", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // Manual entry path: confirming from the keyboard refreshes the preview with the formula
        // for the current mode and base coin.
        editText = rootView.findViewById(R.id.textCLP);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Triggers on the IME search or done actions, or on a hardware Enter key-down
                // event.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        try {

                            if(getStatusButton() == 1){
                                if (getBaseCoin().equals("BTC")) {
                                    setValueAproxCHAXBTC();
                                } else {
                                    setValueAproxCHA();
                                }
                            }else{ //venta
                                if (getBaseCoin().equals("BTC")) {
                                    setValueAproxBTCXCHA();
                                } else {
                                    setValueAproxCLP();
                                }
                            }
                            // Once an amount is typed by hand, the slider is zeroed so the
                            // percentage no longer claims to describe it.
                            seekBar.setProgress(0);
                            TextView mTextViewCambio = getView().findViewById(R.id.textPercentage);
                            mTextViewCambio.setText("0%");

                            // The action is consumed only when a key event is present and Shift is
                            // not held.
                            if (event != null && !event.isShiftPressed()) {
                                return true;
                            }
                        } catch (Exception x) {

                        }
                    // Returning false leaves the event unconsumed, so the default editor action
                    // still runs. Exceptions during the preview also end up here.
                    return false;
                }
                return false;
            }
        });

        return rootView;
    }

    /*
     * Retorna TRUE: si se puede hacer el cálculo
     * Retorna FALSE: si no se pudo calcular
     */
    private boolean setValueAproxCLP(){

        // Sell preview for a non-BTC base: quantity times sell price, shown in CLP. Example: 2.5 ×
        // 1200 = 3000.0, formatted by formatNFCLP_Double.
        EditText p = getView().findViewById(R.id.textCLP);
        String chaValue = String.valueOf(p.getText());

        Utils utils = new Utils();

        if(utils.validaTextoEnInputDouble(chaValue)){

            String valueCLP = getValueCHASell();
            if(!valueCLP.equals("0")) {
                TextView mRecibir = getView().findViewById(R.id.AproximadoARecibir);
                // The input passed validaTextoEnInputDouble and the price is not "0", so both
                // parses are expected to succeed.
                Double calculo = Double.parseDouble(chaValue) * Double.parseDouble(valueCLP);
                mRecibir.setText(utils.formatNFCLP_Double(calculo)+" CLP");

                return true;
            }

        }

        return false;
    }

    /**
     * Sell preview for a BTC base: quantity times the price after ponerCerosDelanteBitcoin,
     * printed with 8 decimals.
     */
    private boolean setValueAproxBTCXCHA(){

        EditText p = getView().findViewById(R.id.textCLP);
        String btcValue = String.valueOf(p.getText());

        Utils utils = new Utils();

        if(utils.validaTextoEnInputDouble(btcValue)){

            String valueBTC = getValueCHASell();
            if(!valueBTC.equals("0")) {
                TextView mRecibir = getView().findViewById(R.id.AproximadoARecibir);
                String valueBTC_no_decimals = utils.ponerCerosDelanteBitcoin(valueBTC);
                // Example: 100 coins at a converted price reading 0.0000015 gives 0.00015, shown
                // as "0.00015000".
                Double calculo = Double.parseDouble(btcValue) * Double.parseDouble(valueBTC_no_decimals);
                String calculoString = String.format(Locale.US,"%.8f", calculo);

                mRecibir.setText(calculoString+" "+getBaseCoin());

                return true;
            }

        }

        return false;
    }

    /**
     * Buy preview for a BTC base: the BTC amount divided by the converted buy price, in the coin's
     * own decimal count.
     */
    private boolean setValueAproxCHAXBTC(){

        EditText p = getView().findViewById(R.id.textCLP);
        String clpValue = String.valueOf(p.getText());

        Utils utils = new Utils();

        if(utils.validaTextoEnInputDouble(clpValue)){

            String valueCHA = getValueCHABuy();
            if(!valueCHA.equals("0")) {
                TextView mRecibir = getView().findViewById(R.id.AproximadoARecibir);

                String valueCHA_no_decimals = utils.ponerCerosDelanteBitcoin(valueCHA);
                // Example: 0.001 / 0.00001 = 100.0, shown as "100.00000000" when getTotalDecimals
                // is 8.
                Double calculo = Double.parseDouble(clpValue) / Double.parseDouble(valueCHA_no_decimals);
                String calculoString = String.format(Locale.US,"%."+getTotalDecimals()+"f", calculo);

                mRecibir.setText(calculoString+" "+getCurrentCoin());

                return true;
            }
        }

        return false;
    }

    /**
     * Buy preview for a non-BTC base. The amount must pass integer validation, matching the
     * whole-number input type used in buy mode.
     */
    private boolean setValueAproxCHA(){

        EditText p = getView().findViewById(R.id.textCLP);
        String clpValue = String.valueOf(p.getText());

        Utils utils = new Utils();

        if(utils.validaTextoEnInputInteger(clpValue)){

            String valueCHA = getValueCHABuy();
            if(!valueCHA.equals("0")) {
                TextView mRecibir = getView().findViewById(R.id.AproximadoARecibir);

                // Example: 3500 / 1200 = 2.91666…, shown as "2.9167" with 4 decimals, since %f
                // rounds half up.
                Double calculo = Double.parseDouble(clpValue) / Double.parseDouble(valueCHA);
                String calculoString = String.format(Locale.US,"%."+getTotalDecimals()+"f", calculo);

                mRecibir.setText(calculoString+" "+getCurrentCoin());

                return true;
            }

        }

        return false;
    }

    /**
     * Passes the confirmed buy amount to the activity, which carries out the order.
     */
    public void callingMethodBuy(String value){
        ((DisplayValues)getActivity()).callFromFragmentBuy(value);
    }

    public void callingMethodSell(String value){
        ((DisplayValues)getActivity()).callFromFragmentSell(value);
    }

    /**
     * Resets the preview to zero in the bought coin, the text used in buy mode.
     */
    public void setValueToReceive(){
        TextView mRecibir = getView().findViewById(R.id.AproximadoARecibir);
        mRecibir.setText("0 "+ getCurrentCoin());
    }

    /**
     * Each accessor below casts the activity on every call. A host that does not implement
     * DisplayValues throws ClassCastException, and a detached fragment gets null from getActivity.
     */
    public String getValueCHABuy(){
        return ((DisplayValues)getActivity()).getValueCHABuy();
    }

    public String getValueCHASell(){
        return ((DisplayValues)getActivity()).getValueCHASell();
    }

    public String getCurrentCoin(){
        return ((DisplayValues)getActivity()).getCurrentCoin();
    }

    public String getBaseCoin(){
        return ((DisplayValues)getActivity()).getBaseCoin();
    }

    public String getAvailableAmount(){
        return ((DisplayValues)getActivity()).getAvailableAmount();
    }

    public String getAvailableCoinToSell(){
        return ((DisplayValues)getActivity()).getTotalCoinToSell();
    }

    public Integer getTotalDecimals(){ return ((DisplayValues)getActivity()).getTotalDecimals(); }

    public int getStatusButton() {
        return StatusButton;
    }

    public void setStatusButton(int statusButton) {
        StatusButton = statusButton;
    }

    /**
     * Runs each time the fragment becomes visible: it clears the input and slider but leaves
     * StatusButton unchanged.
     */
    @Override
    public void onStart(){
        super.onStart();

        // Also zeroes the progress field through the slider listener.
        seekBar.setProgress(0);

        editText.setText("");
        editText.setHint("0 "+getBaseCoin());
        // Only here does a BTC base get decimal input. Other bases keep whatever input type is
        // already set.
        if(getBaseCoin().equals("BTC")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

    }

    /**
     * The dialog message is only informative. The Ok handler re-reads the input field when
     * pressed, so the amount sent is the field's text at that moment.
     */
    private void showModalBuy(String values){

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle("Orden de Compra");
        builder.setMessage(values);

        // Add the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button

                Utils utils = new Utils();

                EditText p = getView().findViewById(R.id.textCLP);

                String clpValueString = String.valueOf(p.getText());

                if(getBaseCoin().equals("BTC")){
                    // BTC amounts are converted with a fixed 8 decimals. Other bases send the
                    // typed whole number unchanged.
                    clpValueString = utils.transformCoinWithoutDecimals(clpValueString, 8);
                }

                callingMethodBuy(clpValueString);

                // The input and preview are cleared only after forwarding, so a cancelled dialog
                // leaves the form intact.
                p.setText("");

                TextView mRecibir = getView().findViewById(R.id.AproximadoARecibir);
                mRecibir.setText("0 "+getCurrentCoin());

            }
        });

        // Cancel does nothing beyond the dialog's own dismissal.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        builder.show();

    }

    /**
     * Sell confirmation works like showModalBuy, with different conversion and reset steps.
     */
    private void showModalSell(String values){

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle("Orden de Venta");
        builder.setMessage(values);

        // Add the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button

                Utils utils = new Utils();

                EditText p = getView().findViewById(R.id.textCLP);

                String clpValueString = String.valueOf(p.getText());

                // Every sold quantity is converted with the coin's own decimal count, whatever the
                // base coin.
                clpValueString = utils.transformCoinWithoutDecimals(clpValueString, getTotalDecimals());

                callingMethodSell(clpValueString);

                p.setText("");

                TextView mRecibir = getView().findViewById(R.id.AproximadoARecibir);
                // The reset preview names the base coin because the fragment stays in sell mode.
                mRecibir.setText("0 "+getBaseCoin());

            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        builder.show();

    }

}
