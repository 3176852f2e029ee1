/*
 * Buy form: the user types an amount in CLP and sees an estimate of coins to receive, computed
 * from the host activity's buy price. The estimate is recomputed on keyboard done, search or
 * Enter, and again when the buy button is tapped, where the recompute also serves as input
 * validation. A confirmation dialog follows, and Ok hands the typed text to the DisplayValues
 * activity to place the order, then resets the form. Price, coin name and decimal count all come
 * from that host activity.
 */
package com.vellevex.chauchatraderpro;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevex.Objects.Utils;

import java.util.Locale;

public class Tab1Fragment extends Fragment {
    private static final String TAG = "Tab1Fragment";
    private Button btnComprar;
    private EditText editText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab1_fragment, container, false);

        ((TextView)view.findViewById(R.id.AproxiadoARecibir)).setText("0 " + getCurrentCoin());
        btnComprar = view.findViewById(R.id.button5);

        btnComprar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before any toast or dialog appears.
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // setValueAproxCHA both validates the input and refreshes the estimate label, so
                // the message below quotes the current estimate.
                if(setValueAproxCHA()){
                    Utils utils = new Utils();
                    String amountClp = String.valueOf(((EditText)getView().findViewById(R.id.textCLP)).getText());
                    TextView aproxiado = getView().findViewById(R.id.AproxiadoARecibir);
                    String valueCHA = getValueCHA();

                    if(valueCHA.equals("0")){
                        Toast.makeText(getActivity(),"Valor no válido para " + getCurrentCoin(), Toast.LENGTH_SHORT).show();
                    }else{
                        // The CLP amount and buy price are formatted as CLP; the estimate is
                        // quoted exactly as the label shows it.
                        String msg = "Se generará orden de compra de " + utils.formatearValorACLP(amountClp) + " CLP. Se recibirá aproximadamente " + aproxiado.getText() +". Precio Compra: "+ utils.formatearValorACLP(valueCHA);
                        showModal(msg);
                    }
                }else{
                    Toast.makeText(getActivity(),"Valores no válidos para realizar compra", Toast.LENGTH_SHORT).show();
                }
            }
        });

        editText = view.findViewById(R.id.textCLP);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Recomputes on the search or done IME actions, or on an Enter key-down.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    try{
                        setValueAproxCHA();

                        // With a null event the method falls through and returns false; only a key
                        // event without shift is consumed.
                        if (event != null && !event.isShiftPressed()) {
                            // the user is done typing.

                            return true; // consume.
                        }
                    }catch (Exception ex){

                    }
                }
                return false; // pass on to other listeners.
            }
        });

        return view;
    }


    //Calcular
    private boolean setValueAproxCHA(){
        String amountClp = String.valueOf(((EditText)getView().findViewById(R.id.textCLP)).getText());
        Utils utils = new Utils();
        String valueCHA = "0";

        // Returns false and leaves the label unchanged for empty text, text that fails
        // Utils.isParsable, or a buy price of exactly "0".
        if(!amountClp.equals("")){
            if(Utils.isParsable(amountClp)){
                valueCHA = this.getValueCHA();

                if(!valueCHA.equals("0")){

                    Double textSendDouble = Double.parseDouble(amountClp);
                    // The estimate is CLP divided by price, e.g. 10000 / 250 = 40.0, shown as
                    // 40.00000000 when getTotalDecimals() is 8.
                    Double chaReceiveDouble = textSendDouble / Double.parseDouble(valueCHA);
                    // Locale.US keeps a dot as the decimal separator whatever the device locale.
                    String chaReceiveString = String.format(Locale.US,"%."+ getTotalDecimals() +"f",chaReceiveDouble);
                    ((TextView)getView().findViewById(R.id.AproxiadoARecibir)).setText(chaReceiveString + " " + getCurrentCoin());

                    return true;
                }
            }
        }
        return false;
    }


    //Pedir orden de compra a la activity.
    public void callingMethodBuy(String amountClp){
        ((DisplayValues)getActivity()).callFromFragmentBuy(amountClp);
    }

    /**
     * Resets the estimate label to zero in the current coin.
     */
    public void setValueToReceive(){
        ((TextView)getView().findViewById(R.id.AproxiadoARecibir)).setText("0 " + getCurrentCoin());
    }

    public String getValueCHA(){
        return ((DisplayValues)getActivity()).getValueCHABuy();
    }

    public String getCurrentCoin(){
        return ((DisplayValues)getActivity()).getCurrentCoin();
    }

    public Integer getTotalDecimals() {
        return ((DisplayValues)getActivity()).getTotalDecimals();
    }

    //Mostrar ventana emergente, mensaje de confirmación
    private void showModal(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Orden de Compra");
        builder.setMessage(msg);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils utils = new Utils();
                // Ok re-reads the field when confirmed and sends the raw text, not the
                // CLP-formatted amount shown in the message.
                EditText text = getView().findViewById(R.id.textCLP);
                String clp = String.valueOf(text.getText());
                callingMethodBuy(clp);

                // Clears the input and resets the estimate so the form starts empty after an order
                // is sent.
                text.setText("");
                ((TextView)getView().findViewById(R.id.AproxiadoARecibir)).setText("0 " + getCurrentCoin());

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

}// fin clase
