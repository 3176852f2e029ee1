/*
 * Drives a limit-order entry screen with a buy mode and a sell mode, chosen by StatusButton (1
 * buy, 0 sell) and switched by the two mode buttons, which reset the inputs and recolor the
 * buttons. The user types an amount in textCLP and a limit price in textCOIN, or drags the seekbar
 * to take a percentage of a balance read from the hosting activity. The setValueAprox helpers then
 * multiply or divide those fields to keep AproximadoARecibir in step, choosing a BTC or non-BTC
 * helper by getBaseCoin(). The order button reruns a helper as a check and, if it passes, opens a
 * confirmation dialog whose Ok sends the values to the activity through DisplayValues.
 */
package com.vellevex.chauchatraderpro;

import android.app.Activity;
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

/**
 * Every activity getter below casts getActivity() to DisplayValues, so the host activity must
 * implement that interface; otherwise the cast throws ClassCastException, first in onCreateView
 * when the balances are read.
 */
public class MarketLimit extends Fragment {
    private static final String TAG = "marketTab";
    private Button btnComprar;
    private Button btnVender;
    /**
     * Balance to spend in buy mode, read once in onCreateView and not refreshed afterwards, so
     * seekbar percentages use that snapshot until the view is recreated. Only the exact text "0"
     * skips the seekbar calculation; other values must still pass isParsableDouble.
     */
    private String AvailableAmountToSpend;
    /**
     * Coin balance for sell mode, read at the same moment and checked the same way as
     * AvailableAmountToSpend.
     */
    private String AvailableCoinToSell;
    private SeekBar seekBar;
    private Button btnMarketOrder;
    /**
     * Mirrors the seekbar on every change, including programmatic setProgress(0) resets; each step
     * is worth five percent, so progress 10 means 50%.
     */
    private int progress = 0;
    private EditText editText;
    private EditText editTextCoin;

    /**
     * Read by every listener to choose between the buy and sell helpers; onCreateView forces it to
     * 1 and, within this class, only the two mode buttons change it afterwards.
     */
    private int StatusButton = 1; //1 = compra, 0 = venta

    public MarketLimit() {

    }

    /**
     * Runs each time the fragment starts: clears the amount, puts the seekbar back to zero and
     * prefills the price with getValueCHASell(). It does not read StatusButton and does not reset
     * textPercentage or AproximadoARecibir.
     */
    public void onStart() {
        super.onStart();

        seekBar.setProgress(0);

        editText.setText("");
        editText.setHint("0.0 "+getCurrentCoin());
        editTextCoin.setText("");
        // Numeric keyboard that also allows a decimal point, so the amount can be fractional.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Utils UT = new Utils();
        // With BTC as base the price passes through ponerCerosDelanteBitcoin and the hint shows
        // "0.0"; other bases show the raw value with an integer "0" hint.
        if(getBaseCoin().equals("BTC"))
        {
            editTextCoin.setText(UT.ponerCerosDelanteBitcoin(getValueCHASell()));
            editTextCoin.setHint("0.0 "+getBaseCoin());
        }
        else
        {
            editTextCoin.setText(getValueCHASell());
            editTextCoin.setHint("0 "+getBaseCoin());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.marketlimit, container, false);

        // Balances are captured here, before any listener exists, and stay fixed for the lifetime
        // of this view.
        AvailableAmountToSpend = getAvailableAmount();
        AvailableCoinToSell = getAvailableCoinToSell();
        seekBar = v.findViewById(R.id.seekBar);

        // The listener only stores the position while dragging; all calculation waits for the
        // touch to end, so setProgress calls elsewhere update progress without recomputing
        // anything.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                progress = progressValue;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Updates the percentage label and fills one side of the order from the snapshot
            // balance: in buy mode it writes the spend total into AproximadoARecibir and derives
            // the amount, in sell mode it writes the amount into textCLP and derives the total.
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((TextView)getView().findViewById(R.id.textPercentage)).setText(String.valueOf(progress*5)+"%");
                Utils UT = new Utils();
                if(getStatusButton() == 1) //compra market limit
                {
                    if(!AvailableAmountToSpend.equals("0") && Utils.isParsableDouble(AvailableAmountToSpend)) {
                        // Share of the balance at this step; a balance of 10000 at progress 10
                        // gives 10000 * 10 * 5 / 100 = 5000.
                        Double totalValue = (Double.parseDouble(AvailableAmountToSpend) * progress * 5) / 100;
                     // The total is written first, then the helper called with true divides it by
                     // the price in textCOIN to fill the amount field. For a non-BTC base the
                     // total is rounded to whole units by "%.0f", and 5000 at price 250 gives an
                     // amount of 20 with getTotalDecimals() places.
                     if(getBaseCoin().equals("BTC")) {
                         ((TextView) getView().findViewById(R.id.AproximadoARecibir)).setText(UT.ponerCerosDelanteBitcoin("" + totalValue));
                         setValueAproxCHAXBTC(true); //muestra con ceros delante
                     }
                      else {
                        ((TextView) getView().findViewById(R.id.AproximadoARecibir)).setText(String.format(Locale.US, "%.0f", totalValue));
                        setValueAproxCLPXCHA(true);
                     }
                    }
                }
                else //venta market limit
                {
                    if(!AvailableCoinToSell.equals("0") && Utils.isParsableDouble(AvailableCoinToSell)) {
                        // Sell share of the coin balance: 3.5 at progress 4 is 3.5 * 4 * 5 / 100 =
                        // 0.7.
                        Double totalValue = (Double.parseDouble(AvailableCoinToSell) * progress * 5) / 100;
                        // Formatted with the pair's decimal count, so 0.7 with 2 decimals becomes
                        // "0.70"; Locale.US keeps a dot as separator, which Double.parseDouble in
                        // the helpers accepts.
                        String totalValueString = String.format(Locale.US, "%."+ getTotalDecimals() +"f", totalValue);
                        final EditText editText = getView().findViewById(R.id.textCLP);
                        editText.setText(totalValueString);
                        // The helper then multiplies this amount by the price to fill the total;
                        // for a non-BTC base, 0.70 at 250 gives 175.
                        if(getBaseCoin().equals("BTC"))
                         {
                             setValueAproxBTCXCHA(true);
                        }
                        else
                         {
                           setValueAproxCHAXCLP(true);
                        }
                    }
                }
            }

        });


        ((TextView)v.findViewById(R.id.textView13)).setText("Monto limite por "+getCurrentCoin()+":");
        ((TextView)v.findViewById(R.id.AproximadoARecibir)).setText("0");
        ((TextView)v.findViewById(R.id.AproximadoARecibirType)).setText(" "+getBaseCoin());

        // Buy is the starting mode, consistent with onStart, which prefills the price with
        // getValueCHASell(), the same value the buy button loads.
        setStatusButton(1); //por defecto ponemos en compra

        btnComprar = v.findViewById(R.id.MarketComprar);
        btnComprar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                // Fields are reset only on an actual switch from sell to buy; pressing buy while
                // already in buy mode just hides the keyboard and repaints the buttons, keeping
                // the typed values.
                if(getStatusButton() == 0)
                {

                    ((TextView)getView().findViewById(R.id.textView12)).setText("Monto a comprar");
                    ((TextView)getView().findViewById(R.id.textView5)).setText("Si la orden es ejecutada gastarás máximo");
                    Utils UT = new Utils();


                    if(getBaseCoin().equals("BTC")) {
                        // Buy mode loads getValueCHASell() as the limit price, while the sell
                        // button loads getValueCHABuy().
                        editTextCoin.setText(UT.ponerCerosDelanteBitcoin(getValueCHASell()));
                    }
                    else
                    {
                        editTextCoin.setText(getValueCHASell());
                    }

                    // Resetting progress here triggers onProgressChanged but not
                    // onStopTrackingTouch, so no total is recomputed; the labels are zeroed by
                    // hand below.
                    seekBar.setProgress(0);
                    EditText et = getView().findViewById(R.id.textCLP);
                    et.setText("");
                    et.setHint("0.0 "+getCurrentCoin());
                    ((TextView)getView().findViewById(R.id.textPercentage)).setText("0%");
                    ((TextView) getView().findViewById(R.id.AproximadoARecibir)).setText("0");
                    setStatusButton(1);
                }

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // view is the clicked button, and View.findViewById matches the view's own id
                // first, so this returns that same button.
                btnComprar = view.findViewById(R.id.MarketComprar);
                btnComprar.setBackgroundResource(R.color.orionGreen);

                btnVender = getView().findViewById(R.id.MarketVender);
                btnVender.setBackgroundResource(R.color.orionBackgroundSoft);

                btnMarketOrder = getView().findViewById(R.id.MarketOrder);
                // The order button takes the buy colour and label, which is how the screen shows
                // the current mode.
                btnMarketOrder.setBackgroundResource(R.color.orionGreen);
                btnMarketOrder.setText("CREAR ORDEN DE COMPRA");

            }
        });


        btnVender = v.findViewById(R.id.MarketVender);
        btnVender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Mirror of the buy switch: only a change from buy to sell clears the amount,
                // zeroes the seekbar labels and loads getValueCHABuy() as the price.
                if(getStatusButton() == 1)
                {
                    ((TextView)getView().findViewById(R.id.textView12)).setText("Monto a vender");
                    ((TextView)getView().findViewById(R.id.textView5)).setText("Si la orden es ejecutada recibirás mínimo");

                    Utils UT = new Utils();
                    if(getBaseCoin().equals("BTC")) {
                        editTextCoin.setText(UT.ponerCerosDelanteBitcoin(getValueCHABuy()));
                    }
                    else
                    {
                        editTextCoin.setText(getValueCHABuy());
                    }

                    seekBar.setProgress(0);
                    EditText et = getView().findViewById(R.id.textCLP);
                    et.setText("");
                    et.setHint("0.0 "+getCurrentCoin());
                    ((TextView)getView().findViewById(R.id.textPercentage)).setText("0%");
                    ((TextView) getView().findViewById(R.id.AproximadoARecibir)).setText("0");
                    setStatusButton(0);

                }

                // Exceptions while repainting are caught and printed to standard output;
                // StatusButton has already been set to 0 by then, so a failure leaves sell mode
                // active with the old button colours.
                try {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    btnVender = view.findViewById(R.id.MarketVender);
                    btnVender.setBackgroundResource(R.color.orionRed);

                    btnComprar = getView().findViewById(R.id.MarketComprar);
                    btnComprar.setBackgroundResource(R.color.orionBackgroundSoft);

                    btnMarketOrder = getView().findViewById(R.id.MarketOrder);
                    btnMarketOrder.setBackgroundResource(R.color.orionRed);
                    btnMarketOrder.setText("CREAR ORDEN DE VENTA");

                }catch (Exception e){

                    System.out.println("Exception: "+e);

                }



            }
        });

        btnMarketOrder = v.findViewById(R.id.MarketOrder);
        btnMarketOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // The helpers are called with false, so each recomputes AproximadoARecibir from
                // amount times price and reports whether the fields parse; a true result both
                // validates the input and refreshes the total that the dialog text then quotes.
                if(getStatusButton() == 1) {

                    // For a BTC base the price is prefixed with UT.iconBitcoin() and the total is
                    // quoted as displayed; in the other branch both go through formatearValorACLP.
                    if (getBaseCoin().equals("BTC") && setValueAproxCHAXBTC(false))
                    {
                        Utils UT = new Utils();

                        String valorCLP = String.valueOf(((EditText) getView().findViewById(R.id.textCLP)).getText());
                        String valorCHA = String.valueOf(((EditText) getView().findViewById(R.id.textCOIN)).getText());
                        final TextView textAproximado = getView().findViewById(R.id.AproximadoARecibir);


                        showModalBuy("Se generará orden de compra de  "+valorCLP+" "+getCurrentCoin() +
                                ".\nPrecio límite "+UT.iconBitcoin()+valorCHA+" "+getBaseCoin()+".\nSe gastará un total de " +textAproximado.getText()+" "+ getBaseCoin());

                    }
                    else if (setValueAproxCLPXCHA( false))
                    {
                        Utils UT = new Utils();
                        String valorCLP = String.valueOf(((EditText) getView().findViewById(R.id.textCLP)).getText());
                        String valorCHA = String.valueOf(((EditText) getView().findViewById(R.id.textCOIN)).getText());
                        final TextView textAproximado = getView().findViewById(R.id.AproximadoARecibir);


                        showModalBuy("Se generará orden de compra de  "+valorCLP+" "+getCurrentCoin() +
                                ".\nPrecio límite "+UT.formatearValorACLP(valorCHA)+" CLP.\nSe gastará un total de " +UT.formatearValorACLP(textAproximado.getText().toString())+" "+ getBaseCoin());
                    }
                    else
                    {
                        Toast.makeText(getActivity(), "Valores no válidos para realizar compra", Toast.LENGTH_SHORT).show();
                    }
                }
                else {

                    // Sell follows the same pattern with setValueAproxBTCXCHA and
                    // setValueAproxCHAXCLP, which also multiply amount by price when called with
                    // false.
                    if (getBaseCoin().equals("BTC") && setValueAproxBTCXCHA(false))
                    {
                        Utils UT = new Utils();

                        String valorCLP = String.valueOf(((EditText) getView().findViewById(R.id.textCLP)).getText());
                        String valorCHA = String.valueOf(((EditText) getView().findViewById(R.id.textCOIN)).getText());
                        final TextView textAproximado = getView().findViewById(R.id.AproximadoARecibir);


                        showModalSell("Se generará orden de venta de  "+valorCLP+" "+getCurrentCoin() +
                                ".\nPrecio límite "+UT.iconBitcoin()+valorCHA+" "+getBaseCoin()+".\nSe recibirá un total de " +textAproximado.getText()+" "+ getBaseCoin());
                    }
                    else if (setValueAproxCHAXCLP( false)){
                        Utils UT = new Utils();
                        String valorCLP = String.valueOf(((EditText) getView().findViewById(R.id.textCLP)).getText());
                        String valorCHA = String.valueOf(((EditText) getView().findViewById(R.id.textCOIN)).getText());
                        final TextView textAproximado = getView().findViewById(R.id.AproximadoARecibir);


                        showModalSell("Se generará orden de venta de  "+valorCLP+" "+getCurrentCoin() +
                                ".\nPrecio límite "+UT.formatearValorACLP(valorCHA)+" "+getBaseCoin() +"."+"\nSe recibirá un total de " +UT.formatearValorACLP(textAproximado.getText().toString())+" "+ getBaseCoin());

                    }
                    else
                    {
                        // Reached only when no helper above returns true, so no dialog opens and
                        // nothing is sent.
                        Toast.makeText(getActivity(), "Valores no válidos para realizar venta", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });






        // Enter, Done or Search in the amount field recomputes the total for the current mode and
        // base, then zeroes the seekbar so its percentage no longer describes the typed amount.
        editText = v.findViewById(R.id.textCLP);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // IME actions such as Done arrive with a null event, so the Enter check tests for
                // null before reading the key.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                        try {
                            if(getStatusButton() == 1) {


                                if(getBaseCoin().equals("BTC"))
                                {
                                    setValueAproxCHAXBTC(false);
                                }
                                else
                                {
                                    setValueAproxCLPXCHA(false);
                                }
                            }
                            else
                            {

                                if(getBaseCoin().equals("BTC"))
                                {
                                    setValueAproxBTCXCHA(false);
                                }
                                else
                                {
                                    setValueAproxCHAXCLP(false);
                                }

                                //setValueAproxBTCXCHA [convierte ascendente valor]
                                //setValueAproxCHAXCLP [convierte descendente valor]

                            }

                                // This reset runs whether or not the helper accepted the input.
                                seekBar.setProgress(0);
                                ((TextView) getView().findViewById(R.id.textPercentage)).setText("0%");

                            // The action is consumed only for a real key event without shift; Done
                            // or Search from the IME come with a null event and return false,
                            // which lets the editor's default handling run, such as hiding the
                            // keyboard on Done.
                            if (event != null && !event.isShiftPressed()) {
                                return true;
                            }
                        }catch (Exception e)
                        {
                            // Any exception from the helpers or view lookups is printed and the
                            // listener then returns false.
                            System.out.println("Exception: "+e.getStackTrace().toString());
                        }


                }
                return false;
            }
        });

        // Same handling as the amount field, so confirming a new price also recomputes the total
        // with that price.
        editTextCoin = v.findViewById(R.id.textCOIN);
        editTextCoin.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    try {
                        if(getStatusButton() == 1) {

                            if(getBaseCoin().equals("BTC"))
                            {
                                setValueAproxCHAXBTC(false);
                            }
                            else
                            {
                                setValueAproxCLPXCHA(false);
                            }


                        }
                        else
                        {
                            if(getBaseCoin().equals("BTC"))
                            {
                                setValueAproxBTCXCHA(false);
                            }
                            else
                            {
                                setValueAproxCHAXCLP(false);
                            }
                            //setValueAproxBTCXCHA [convierte ascendente valor]
                            //setValueAproxCHAXCLP [convierte descendente valor]
                        }

                        seekBar.setProgress(0);
                        ((TextView) getView().findViewById(R.id.textPercentage)).setText("0%");

                        if (event != null && !event.isShiftPressed()) {
                            return true;
                        }
                    }catch (Exception e)
                    {
                        System.out.println("Exception: "+e.getStackTrace().toString());
                    }


                }

                return false;
            }
        });



        return v;
    }

    /**
     * Non-BTC sell helper: multiplies amount by price into AproximadoARecibir, rounded to whole
     * units. mensaje is not read, so the seekbar call with true and the validation calls with
     * false do the same work.
     */
    private boolean setValueAproxCHAXCLP( Boolean mensaje) {

        final EditText editTextCLP = getView().findViewById(R.id.textCLP);
        final EditText editTextCOIN = getView().findViewById(R.id.textCOIN);
        final TextView textAproximado = getView().findViewById(R.id.AproximadoARecibir);
        String valorAproximado = String.valueOf(textAproximado.getText());

        String valorCLP = String.valueOf(editTextCLP.getText());
        String valorCHA = String.valueOf(editTextCOIN.getText());
        Utils UT = new Utils();

        if(UT.validaTextoEnInputDouble(valorCLP) && UT.validaTextoEnInputDouble(valorCHA))
        {
            // Example: amount 0.70 at price 250 gives 175.0, shown as "175"; Java's %f formatting
            // rounds half up.
            Double resultado = Double.parseDouble(valorCLP)*Double.parseDouble(valorCHA);
            textAproximado.setText(String.format(Locale.US, "%.0f", resultado)); //actualiza para mostrar
            return true;
        }
        else
        {
            // On failure the previous total stays on screen, unlike setValueAproxCLPXCHA, which
            // zeroes it.
            return false;
        }


    }

    /**
     * Non-BTC buy helper working in two directions. With true, used after the seekbar sets the
     * total, it divides that total by the price to get the amount; with false it multiplies amount
     * by price into the total, rounded to whole units.
     */
    private boolean setValueAproxCLPXCHA( Boolean mensaje ) {

        final EditText editTextCLP = getView().findViewById(R.id.textCLP);
        final EditText editTextCOIN = getView().findViewById(R.id.textCOIN);
        final TextView textAproximado = getView().findViewById(R.id.AproximadoARecibir);
        String valorAproximado;
        valorAproximado = String.valueOf(textAproximado.getText());

        final String valorCLP = String.valueOf(editTextCLP.getText());
        final String valorCHA = String.valueOf(editTextCOIN.getText());
        Utils UT = new Utils();




        //si mensaje es true se da vuelta el concepto de clp y coin
        //por ejemplo en venta siempre se ingresa el monto en coin y no es requerido la conversion
        if(mensaje)
        {
            if(UT.validaTextoEnInputDouble(valorCHA) && UT.validaTextoEnInputDouble(valorAproximado))
            {
                try {
                    // Example: total 5000 and price 250 give 20, written to textCLP as "20.00"
                    // when getTotalDecimals() is 2; this direction overwrites whatever the user
                    // typed in the amount field.
                    Double resultado = Double.parseDouble(valorAproximado) / Double.parseDouble(valorCHA); // se invierte coin/CLP
                    editTextCLP.setText(String.format(Locale.US, "%."+ getTotalDecimals() +"f", resultado)); //actualiza para mostrar
                    return true;
                } catch (Exception e){
                    // A parse failure zeroes the total; execution then falls through to the common
                    // failure path below.
                    textAproximado.setText("0");
                }

            }
        }
        else
        {
            // Same product as setValueAproxCHAXCLP: amount 20 at price 250 shows "5000".
            if(UT.validaTextoEnInputDouble(valorCLP) && UT.validaTextoEnInputDouble(valorCHA))
            {
                Double resultado = Double.parseDouble(valorCLP)*Double.parseDouble(valorCHA);
                textAproximado.setText(String.format(Locale.US, "%.0f", resultado)); //actualiza para mostrar
                return true;
            }

        }
        // Every failed branch ends here, so the total reads "0" whenever this helper returns
        // false.
        textAproximado.setText("0");
        return false;

    }

    /**
     * Multiplies a decimal amount by a price that must pass the integer check and shows the
     * product through formatNFCLP_Double with a trailing space; invalid input shows "0 " and
     * returns false. mensaje is not read.
     */
    private boolean setValueAproxCLP(Boolean mensaje) {
        final EditText editTextCLP = getView().findViewById(R.id.textCLP);
        final EditText editTextCOIN = getView().findViewById(R.id.textCOIN);
        final TextView textAproximado = getView().findViewById(R.id.AproximadoARecibir);

        String valorCLP = String.valueOf(editTextCLP.getText());
        String valorCHA = String.valueOf(editTextCOIN.getText());
        Utils UT = new Utils();



        if(UT.validaTextoEnInputDouble(valorCLP) && UT.validaTextoEnInputInteger(valorCHA))
        {
            // Significa que puede seguir
            Double valueDoubleCLP = Double.parseDouble(valorCLP);
            Double valueDoubleCHA = Double.parseDouble(valorCHA);
            Double valueMultiplication = valueDoubleCLP*valueDoubleCHA;

            textAproximado.setText(UT.formatNFCLP_Double(valueMultiplication) + " " );
            return true;
        }
        textAproximado.setText("0 ");
        return false;
    }


    /**
     * Hands the confirmed buy amount and price to the activity; both arrive converted by
     * transformCoinWithoutDecimals, except a non-BTC price, which is passed as typed.
     */
    public void callingMethodBuyLimit(final String valorCLP,final String valorCoin) {
        ((DisplayValues)getActivity()).callFromFragmentBuyLimit(valorCLP, valorCoin); // interface method to call the parent activity method
    }

    /**
     * Sell counterpart, called from showModalSell with the same conversions.
     */
    public void callingMethodSellLimit(final String valorCLP,final String valorCoin) {
        ((DisplayValues)getActivity()).callFromFragmentSellLimit(valorCLP, valorCoin); // interface method to call the parent activity method
    }

    /**
     * Writes a zero total suffixed with the current coin, whereas the dialogs reset it with the
     * base coin.
     */
    public void setValueToReceive()
    {
        TextView AproximadoARecibir = getView().findViewById(R.id.AproximadoARecibir);
        AproximadoARecibir.setText("0 "+getCurrentCoin());
    }

    /**
     * Returns the same value as getValueCHABuy().
     */
    public String getValueCHA()
    {

        return ((DisplayValues)getActivity()).getValueCHABuy();
    }

    /**
     * Price loaded into textCOIN when switching to sell mode.
     */
    public String getValueCHABuy()
    {

        return ((DisplayValues)getActivity()).getValueCHABuy();
    }


    /**
     * Price loaded into textCOIN in onStart and when switching to buy mode.
     */
    public String getValueCHASell()
    {

        return ((DisplayValues)getActivity()).getValueCHASell();
    }

    /**
     * Read once in onCreateView into AvailableAmountToSpend.
     */
    public String getAvailableAmount(){
        return ((DisplayValues)getActivity()).getAvailableAmount();
    }

    /**
     * Backed by the activity's getTotalCoinToSell(); read once into AvailableCoinToSell.
     */
    public String getAvailableCoinToSell(){
        return ((DisplayValues)getActivity()).getTotalCoinToSell();

    }

    public String getCurrentCoin(){
        return ((DisplayValues)getActivity()).getCurrentCoin();
    }

    /**
     * Compared with "BTC" throughout to choose between the eight-decimal BTC formatting and the
     * whole-unit formatting used otherwise.
     */
    public String getBaseCoin(){
        return ((DisplayValues)getActivity()).getBaseCoin();
    }
    /**
     * Decimal places for the amount field, inserted into a "%.Nf" format string and passed to
     * transformCoinWithoutDecimals for the amount.
     */
    public Integer getTotalDecimals(){
        return ((DisplayValues)getActivity()).getTotalDecimals();
    }

    public int getStatusButton() {
        return StatusButton;
    }

    public void setStatusButton(int statusButton) {
        StatusButton = statusButton;
    }

    /**
     * BTC sell helper: both directions multiply amount by price and show the product with eight
     * decimals; the false direction also zeroes the seekbar.
     */
    private boolean setValueAproxBTCXCHA(Boolean mensaje) {

        final TextView textAproximado = getView().findViewById(R.id.AproximadoARecibir);
        String valorAproximado = String.valueOf(textAproximado.getText());
        Utils UT = new Utils();

        final String valorCLP = String.valueOf(((EditText) getView().findViewById(R.id.textCLP)).getText());
        final String valorCHA = String.valueOf(((EditText) getView().findViewById(R.id.textCOIN)).getText());


        //si mensaje es true se da vuelta el concepto de clp y coin
        //por ejemplo en venta siempre se ingresa el monto en coin y no es requerido la conversion
        if(mensaje)
        {

            // Only the price is validated here; in the one shown call with true, the seekbar
            // listener has just written the amount in Locale.US format.
            if(UT.validaTextoEnInputDouble(valorCHA))
            {
                Double resultado = Double.parseDouble(valorCLP)*Double.parseDouble(valorCHA);

                // Example: amount 0.5 at price 0.00002 gives 0.00001, shown as "0.00001000".
                textAproximado.setText(String.format(Locale.US, "%.8f", resultado)); //actualiza para mostrar
                return true;
            }

        }
        else
        {

            // An unparsable amount returns false before the seekbar is touched, leaving the
            // previous total displayed.
            if(!UT.validaTextoEnInputDouble(valorCLP))
            {
                return false;
            }


            // The seekbar reset runs before the price is checked, so a valid amount with a bad
            // price still zeroes the percentage.
            seekBar.setProgress(0);
            ((TextView)getView().findViewById(R.id.textPercentage)).setText("0%");
            if(UT.validaTextoEnInputDouble(valorCLP) && UT.validaTextoEnInputDouble(valorCHA))
            {
                Double resultado = Double.parseDouble(valorCLP)*Double.parseDouble(valorCHA);
                textAproximado.setText(String.format(Locale.US, "%.8f", resultado)); //actualiza para mostrar
                return true;
            }
        }



        return false;

    }

    /**
     * BTC buy helper. With true it divides the total written by the seekbar by the price and fills
     * the amount with getTotalDecimals() places; with false it multiplies amount by price into the
     * total with eight decimals, zeroing the seekbar once the price parses.
     */
    private boolean setValueAproxCHAXBTC(Boolean mensaje) {

        final TextView textAproximado = getView().findViewById(R.id.AproximadoARecibir);
        String valorAproximado = String.valueOf(textAproximado.getText());
        Utils UT = new Utils();

        final String valorCHA = String.valueOf(((EditText) getView().findViewById(R.id.textCOIN)).getText());


        //si mensaje es true se da vuelta el concepto de clp y coin
        //por ejemplo en venta siempre se ingresa el monto en coin y no es requerido la conversion
        if(mensaje)
        {
            if(UT.validaTextoEnInputDouble(valorCHA))
            {
                // Parses the displayed total; example: total 0.001 at price 0.00002 gives 50,
                // written as "50.00" with 2 decimals.
                Double resultado = Double.parseDouble(valorAproximado) / Double.parseDouble(valorCHA); // se invierte coin/CLP
                String convertida = String.format(Locale.US, "%."+ getTotalDecimals() +"f", resultado);
                final EditText editTextCLP = getView().findViewById(R.id.textCLP);
                editTextCLP.setText(convertida); //actualiza para mostrar
                return true;
            }
        }
        else
        {
            // An invalid price returns false without touching the seekbar or the total.
            if(UT.validaTextoEnInputDouble(valorCHA))
            {
                final String valorCLP = String.valueOf(((EditText) getView().findViewById(R.id.textCLP)).getText());

                seekBar.setProgress(0);
                ((TextView)getView().findViewById(R.id.textPercentage)).setText("0%");
                if(UT.validaTextoEnInputDouble(valorCLP) && UT.validaTextoEnInputDouble(valorCHA))
                {
                    Double resultado = Double.parseDouble(valorCLP)*Double.parseDouble(valorCHA);
                    textAproximado.setText(String.format(Locale.US, "%.8f", resultado)); //actualiza para mostrar


                    return true;
                }
            }
        }



        return false;

    }

    /**
     * Builds the buy confirmation; nothing is sent unless the user presses Ok, and Ok re-reads
     * both fields rather than the message text, so it sends what they hold at that moment.
     */
    private void showModalBuy(String txtInnerMens){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Orden de Compra");
        builder.setMessage(txtInnerMens);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final Utils UT = new Utils();
                final EditText editTextCLP = getView().findViewById(R.id.textCLP);
                final String valorCLP = String.valueOf(editTextCLP.getText());
                final EditText editTextCOIN = getView().findViewById(R.id.textCOIN);
                final String valorCHA = String.valueOf(editTextCOIN.getText());

                // The amount is converted with the pair's decimal count; the price is converted
                // with 8 decimals only for a BTC base and sent as typed otherwise.
                String valorCLPSinDecimales = UT.transformCoinWithoutDecimals(valorCLP, getTotalDecimals());
                String valorCHASinDecimales;
                if(getBaseCoin().equals("BTC")) {
                    valorCHASinDecimales = UT.transformCoinWithoutDecimals(valorCHA, 8);
                }
                else
                {
                    valorCHASinDecimales = valorCHA;
                }


                // After the activity call both inputs are cleared and the total reset to "0 " plus
                // the base coin; StatusButton and the seekbar keep their state.
                callingMethodBuyLimit(valorCLPSinDecimales, valorCHASinDecimales);

                //refrescamos
                editTextCLP.setText("");
                editTextCOIN.setText("");
                final TextView textAproximado = getView().findViewById(R.id.AproximadoARecibir);
                textAproximado.setText("0 "+getBaseCoin());
            }
        });

        // Cancel only dismisses the dialog, so the fields keep their values for another attempt.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {


            }
        });

        builder.show();

    }


    /**
     * Same flow as showModalBuy, but Ok reports a sell through callingMethodSellLimit.
     */
    private void showModalSell(String txtInnerMens){

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Orden de Venta");
        builder.setMessage(txtInnerMens);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final Utils UT = new Utils();
                final EditText editTextCLP = getView().findViewById(R.id.textCLP);
                final String valorCLP = String.valueOf(editTextCLP.getText());
                final EditText editTextCOIN = getView().findViewById(R.id.textCOIN);
                final String valorCHA = String.valueOf(editTextCOIN.getText());


                String valorCLPSinDecimales = UT.transformCoinWithoutDecimals(valorCLP, getTotalDecimals());
                String valorCHASinDecimales;

                if(getBaseCoin().equals("BTC")) {
                    valorCHASinDecimales = UT.transformCoinWithoutDecimals(valorCHA, 8);
                }
                else
                {
                    valorCHASinDecimales = valorCHA;
                }


                callingMethodSellLimit(valorCLPSinDecimales, valorCHASinDecimales);

                //refrescamos
                editTextCLP.setText("");
                editTextCOIN.setText("");
                final TextView textAproximado = getView().findViewById(R.id.AproximadoARecibir);
                textAproximado.setText("0 "+getBaseCoin());
            }


        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {


            }
        });

        builder.show();

    }


}
