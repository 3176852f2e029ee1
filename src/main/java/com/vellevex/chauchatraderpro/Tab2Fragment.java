/*
 * Lets the user sell an amount of the current coin for Chilean pesos, showing a live CLP estimate
 * and a confirmation dialog before handing the order to the host activity. The amount field's
 * editor action and the sell button both go through setValueAproxCLP, which checks the input and
 * the host's sell price and rewrites the estimate label. Price, coin name and decimal count are
 * read from the host, cast to DisplayValues, on every use. Only after the dialog's OK does the
 * amount get formatted and passed to callingMethodSell, and then the field and label are reset.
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

import java.text.NumberFormat;
import java.util.Locale;

public class Tab2Fragment extends Fragment
{

    private static final String TAG = "Tab2Fragment";

    private EditText editText;
    private Button btnVender, btnTEST;

    private Locale locale = new Locale("es", "CL");   //Para formatear CLP
    private NumberFormat nf = NumberFormat.getCurrencyInstance(locale);     //Para formatear CLP


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tab2_fragment, container, false);

        //Hint con la moneda actual
        final EditText aConvertir = view.findViewById(R.id.textCHA);
        // The hint is the coin name supplied by the host activity at the moment the view is
        // created.
        aConvertir.setHint(getCurrentCoin());

        btnVender = view.findViewById(R.id.button5);
        btnVender.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                //ESCONDER TECLADO
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the clicked button's window token so the soft keyboard closes before any
                // toast or dialog appears.
                inputManager.hideSoftInputFromWindow(v.getWindowToken(),0);

                // Besides validating, this call rewrites the estimate label, so the label read for
                // the dialog text below reflects the amount entered right now.
                if(setValueAproxCLP())
                {
                    Utils utils = new Utils();
                    String convertir = String.valueOf(((EditText) getView().findViewById(R.id.textCHA)).getText());
                    TextView aproximado = getView().findViewById(R.id.AproximadoARecibir);
                    String valorActual = getValueCHA();
                    if(valorActual.equals("0"))
                    {
                        Toast.makeText(getActivity(), "Valor no válido para "+getCurrentCoin(), Toast.LENGTH_SHORT).show();
                    }else
                    {
                        // For an entry of 2.5 and a sell price of "40", the label set just above
                        // reads the formatted 100.0 plus " CLP", and this estimate is embedded in
                        // the confirmation text.
                        String modal = "Se generará orden de venta de "+convertir+" "+getCurrentCoin()+". Se recibirá aproximadamente "+aproximado.getText()+". Precio Venta: "+ utils.formatearValorACLP(valorActual);
                        showModal(modal);
                    }
                }else
                {
                    Toast.makeText(getActivity(), "Valores no válidos para realizar venta", Toast.LENGTH_SHORT).show();
                }

            }
        });


        editText = view.findViewById(R.id.textCHA);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {

                // Reacts to the soft keyboard's Search or Done action, or to a hardware Enter
                // key-down.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    // Any exception here is swallowed, and the action falls through to return false.
                    try{
                        setValueAproxCLP();
                        if(event != null && !event.isShiftPressed()){
                            // Returning true consumes the action. With no key event or Shift held,
                            // returning false lets the default handling run.
                            return true; // done.
                        }
                    }catch (Exception e)
                    {

                    }

                }
                return false;
            }
        });




        return view;
    }


    /**
     * Funcion que valida entrada en campo Valor CHC a convertir, valor CLP disponible actual y muestra valor aproximado en CLP a obtener por venta
     */
    private boolean setValueAproxCLP()
    {
        // Raw field text, with no trimming before the empty and parse checks.
        String aConvertir = String.valueOf(((EditText) getView().findViewById(R.id.textCHA)).getText());

        Utils utils = new Utils();
        //Validar que se ingrese valor en aConvertir
        if( !aConvertir.equals("") && Utils.isParsableDouble(aConvertir) )
        {   //Validar que el campo Valor Actual no sea 0
            // Reached only for non-empty text that Utils.isParsableDouble accepts. Only the exact
            // string "0" counts as a missing price here.
            String valorActual = getValueCHA();

            if(!valorActual.equals("0"))
            {
                // Estimate equals amount times sell price, e.g. 2.5 × "40" = 100.0.
                Double valor = Double.parseDouble(aConvertir) * Double.parseDouble(valorActual);

                TextView aproximado = getView().findViewById(R.id.AproximadoARecibir);
                aproximado.setText(utils.formatNFCLP_Double(valor)+" CLP");

                return true;
            }
        }

        // Empty or unparsable input, or a price of "0", returns false and leaves the estimate
        // label as it was.
        return false;
    }

    /**
     * The host activity must implement DisplayValues or this cast fails. Each getter asks the host
     * again, so values follow the host's current state.
     */
    public String getValueCHA() {
        return ((DisplayValues)getActivity()).getValueCHASell();
    }
    public String getCurrentCoin() { return ((DisplayValues)getActivity()).getCurrentCoin(); }
    public Integer getTotalDecimals() { return ((DisplayValues)getActivity()).getTotalDecimals(); }
    /**
     * Passes the already formatted amount to the host, which carries out the sell.
     */
    public void callingMethodSell(String cantidadCHA) {
        ((DisplayValues)getActivity()).callFromFragmentSell(cantidadCHA);
    }



    //Función que setea el Hint de acuerdo al tipo de moneda a operar
    private void setValueHint ()
    {
        final EditText aConvertir = getView().findViewById(R.id.textCHA);
        aConvertir.setHint(getCurrentCoin());
    }



    //Función que muestra un modal para asegurar que se quiere operar la venta. Recibe el mensaje como atributo
    private void showModal(String mensaje)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Orden de Venta");
        builder.setMessage(mensaje);


        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Utils utils = new Utils();
                EditText cantidadCHA = getView().findViewById(R.id.textCHA);
                String valueCHA = String.valueOf(cantidadCHA.getText());

                // Locale.US forces '.' as the decimal separator whatever the device locale, and
                // getTotalDecimals sets the precision. For example, "0.123456" with 4 decimals
                // becomes "0.1235" because %f rounds half-up.
                String valueCHAFormated = String.format(Locale.US, "%."+getTotalDecimals()+"f", Double.parseDouble(valueCHA));

                valueCHAFormated = utils.formatToCoins(valueCHAFormated);

                callingMethodSell(valueCHAFormated);

                //Se deja el campo en blanco
                cantidadCHA.setText("");
                // The estimate is reset along with the field, so no stale value is shown after the
                // order is sent.
                TextView aproximado = getView().findViewById(R.id.AproximadoARecibir);
                aproximado.setText("0 CLP");

            }
        });

        // Cancel only lets the builder dismiss the dialog. No order is sent and the field keeps
        // its text.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });


        builder.show();
    }




}
