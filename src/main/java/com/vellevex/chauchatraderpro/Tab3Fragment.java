/*
 * Sends the current coin as a tip worth a CLP amount, either typed freely or picked from three
 * fixed presets, with optional two-factor confirmation. The radio group sets ValueGroup, and that
 * field decides whether amounts come from the text field or from the fixed values 1000, 5000 and
 * 10000. Each path divides the CLP amount by the host's price to estimate the coin quantity,
 * formatted to the host's decimal count. The send button validates and shows a confirmation
 * dialog. Its OK recomputes the coin amount into a field, then transfers directly or first asks
 * for a numeric two-factor code, depending on the host's flag.
 */
package com.vellevex.chauchatraderpro;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevex.Objects.Utils;

import java.text.NumberFormat;
import java.util.Locale;

public class Tab3Fragment extends Fragment
{

    private static final String TAG = "Tab3Fragment";

    private EditText editText;
    private Button btnEnviar, btnTEST;

    private Locale locale = new Locale("es", "CL");   //Para formatear CLP
    private NumberFormat nf = NumberFormat.getCurrencyInstance(locale);     //Para formatear CLP
    /**
     * "" means a custom amount read from textCLPAyuda. "Cafe", "Pelicula" and "Comida" stand for
     * 1000, 5000 and 10000 CLP. The radio listener writes it, and the send button,
     * setValueAproxCLP and the dialog's OK read it.
     */
    private String ValueGroup = "";
    /**
     * Written only by showModal's OK handler, before showModalTwoFactor opens, and read by the
     * two-factor OK handler, so that order must hold.
     */
    private String AproximadoAEnviar;
    /**
     * Keeps the last code typed in the two-factor dialog.
     */
    private String codigoTwoFactor = "";

    public String getValueGroup() {return ValueGroup;}
    public void setValueGroup(String valor) {ValueGroup = valor;}


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tab3_fragment, container, false);

        //Texto inicial del aproximado a enviar
        String mensajeAproximado = "0 " +  getCurrentCoin();
        // Starts at zero of the current coin until an amount is chosen or entered.
        final TextView aEnviar = view.findViewById(R.id.aproxToSend);
        aEnviar.setText(mensajeAproximado);



        btnEnviar = view.findViewById(R.id.button5);
        btnEnviar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick ( View v )
            {
                //ESCONDER TECLADO
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(),0);

                // For a preset this returns true without looking at the field. Only the custom
                // path checks the typed text and the price.
                if(setValueAproxCLP()) {
                    EditText convertir = getView().findViewById(R.id.textCLPAyuda);
                    Utils utils = new Utils();

                    String transferir;
                    // Preset names map to fixed CLP strings. The empty group uses the field's raw
                    // text.
                    switch (getValueGroup())
                    {
                        case "":
                            transferir = String.valueOf(convertir.getText());
                            break;
                        case "Cafe":
                            transferir = "1000";
                            break;
                        case "Pelicula":
                            transferir = "5000";
                            break;
                        case "Comida":
                            transferir = "10000";
                            break;
                        default:
                            transferir = "";
                    }
                    String valorActual = getValueCHA();
                    if(valorActual.equals("0")){
                        Toast.makeText(getActivity(), "Valor no válido para " + getCurrentCoin(), Toast.LENGTH_SHORT).show();
                    }else{
                        // Coin amount is CLP divided by price, e.g. 5000 / "250" = 20.0, shown as
                        // "20.00000000" with 8 decimals. This local string only feeds the dialog
                        // text, and the OK handler recomputes the amount from the current state.
                        Double AproximadoAEnviarC =  Double.parseDouble(transferir) / Double.parseDouble(valorActual);

                        String AproximadoAEnviar = String.format(Locale.US, "%."+getTotalDecimals()+"f", AproximadoAEnviarC);


                        // formatearValorACLP receives the raw CLP string, not the coin amount.
                        String modal = "Se enviarán " + AproximadoAEnviar + " " + getCurrentCoin() + " equivalentes a " + utils.formatearValorACLP(transferir) + " "
                                + "CLP hacia la cuenta de este humilde programador";
                        showModal(modal);
                    }
                } else {
                    Toast.makeText(getActivity(), "Valores no válidos para enviar", Toast.LENGTH_SHORT).show();
                }


            }
        });


        // Same trigger rules as the amount field in Tab2Fragment: IME Search or Done, or a
        // hardware Enter key-down.
        editText = view.findViewById(R.id.textCLPAyuda);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {

                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    try{
                        setValueAproxCLP();
                        if(event != null && !event.isShiftPressed()){
                            return true; // done.
                        }
                    }catch (Exception e)
                    {

                    }

                }
                return false;
            }
        });


        // Each preset fills the field with display text, updates the estimate, locks the field and
        // records the group. "Another" undoes all of that.
        RadioGroup rg = view.findViewById(R.id.radioGroup);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Utils utils = new Utils();
                EditText montoCLP = getView().findViewById(R.id.textCLPAyuda);
                String valorActual = getValueCHA();

                switch (checkedId)
                {
                    case R.id.radioCoffe:
                        // The field now holds formatted display text with " CLP". It is never
                        // parsed afterwards because a non-empty group makes every reader use the
                        // fixed preset string instead.
                        montoCLP.setText(utils.formatearValorACLP("1000")+" CLP");

                        TextView aproximadoA = getView().findViewById(R.id.aproxToSend);
                        if(!valorActual.equals("0")) {
                            // Example: 1000 / "200" = 5.0, shown as "5.00" with 2 decimals.
                            Double AproximadoAEnviarC = Double.parseDouble("1000") / Double.parseDouble(valorActual);
                            String AproximadoAEnviar = String.format(Locale.US, "%." + getTotalDecimals() + "f", AproximadoAEnviarC);

                            aproximadoA.setText("Equivalente a " + AproximadoAEnviar + " "+getCurrentCoin());
                        }else{
                            // A price of "0" shows zero instead of dividing.
                            aproximadoA.setText("Equivalente a 0 "+getCurrentCoin());
                        }

                        // Disabled so the preset amount cannot be edited while selected.
                        montoCLP.setEnabled(false);
                        setValueGroup("Cafe");
                        break;
                    case R.id.radioMovie:
                        montoCLP.setText((utils.formatearValorACLP("5000"))+" CLP");

                        TextView aproximadoB = getView().findViewById(R.id.aproxToSend);
                        if(!valorActual.equals("0")) {
                            Double AproximadoAEnviarC = Double.parseDouble("5000") / Double.parseDouble(valorActual);
                            String AproximadoAEnviar = String.format(Locale.US, "%." + getTotalDecimals() + "f", AproximadoAEnviarC);

                            aproximadoB.setText("Equivalente a " + AproximadoAEnviar + " "+getCurrentCoin());
                        }else{
                            aproximadoB.setText("Equivalente a 0 "+getCurrentCoin());
                        }

                        montoCLP.setEnabled(false);
                        setValueGroup("Pelicula");
                        break;
                    case R.id.radioDinner:
                        montoCLP.setText(utils.formatearValorACLP("10000")+" CLP");


                        TextView aproximadoC = getView().findViewById(R.id.aproxToSend);
                        if(!valorActual.equals("0")) {
                            Double AproximadoAEnviarC = Double.parseDouble("10000") / Double.parseDouble(valorActual);
                            String AproximadoAEnviar = String.format(Locale.US, "%." + getTotalDecimals() + "f", AproximadoAEnviarC);

                            aproximadoC.setText("Equivalente a " + AproximadoAEnviar + " "+getCurrentCoin());
                        }else{
                            aproximadoC.setText("Equivalente a 0 "+getCurrentCoin());
                        }

                        montoCLP.setEnabled(false);
                        setValueGroup("Comida");
                        break;
                    case R.id.radioAnother:
                        TextView aproximadoD = getView().findViewById(R.id.aproxToSend);
                        aproximadoD.setText("");

                        // Placeholder text until the user types an amount and submits it.
                        aproximadoD.setText("Equivalente a ..." + getCurrentCoin());
                        montoCLP.setHint("Ingresa monto CLP");
                        montoCLP.setText("");
                        // Re-enabling the field and resetting the group to "" make the next
                        // validation read the typed text again.
                        montoCLP.setEnabled(true);
                        setValueGroup("");
                        break;
                }
            }
        });



        return view;
    }

    /**
     * Funcion que valida el monto CLP ingresado, valor actual disponible y muestra valor aproximado en la moneda actual para enviar con monto CLP
     */
    private boolean setValueAproxCLP()
    {
        Boolean valorAConsultar;
        // Only the custom group needs its input checked. Presets are fixed values.
        if(getValueGroup().equals(""))
        {
            valorAConsultar = true;
        }else
        {
            valorAConsultar = false;
        }

        if(valorAConsultar){
            // Raw text typed by the user, validated by utils.validaTextoEnInputInteger before any
            // parsing.
            String valorAEnviar = String.valueOf(((EditText) getView().findViewById(R.id.textCLPAyuda)).getText());

            Utils utils = new Utils();
            //Validar que el campo est en formato Numerico
            if (utils.validaTextoEnInputInteger(valorAEnviar)) {
                //Validar que el campo Valor Actual no sea 0
                String valorActual = getValueCHA();

                // Only the exact string "0" is treated as no price.
                if (!valorActual.equals("0")) {
                    // Example: 2000 / "400" = 5.0, shown as "5.000" with 3 decimals.
                    Double valor = Double.parseDouble(valorAEnviar) / Double.parseDouble(valorActual);
                    String aproximado = String.format(Locale.US, "%."+getTotalDecimals()+"f", valor);

                    TextView textAproximado = getView().findViewById(R.id.aproxToSend);
                    textAproximado.setText("Equivalente a " + aproximado+ " "+getCurrentCoin());

                    return true;
                }
            }
        }else
        {
            //Aquí no habría qué validar, porque son cantidades ya predefinidas
            return true;
        }

        // Invalid custom text or a price of "0" returns false and leaves the estimate label
        // unchanged.
        return false;
    }

    /**
     * The host's flag decides whether a verification code is requested before the transfer.
     */
    public Boolean getTwoFactor() {
        return ((DisplayValues)getActivity()).getTwoFactor();
    }
    public String getValueCHA() {
        return ((DisplayValues)getActivity()).getValueCHASell();
    }
    public String getCurrentCoin() { return ((DisplayValues)getActivity()).getCurrentCoin(); }
    public Integer getTotalDecimals() { return ((DisplayValues)getActivity()).getTotalDecimals(); }
    /**
     * The host performs the transfer. The code is "" when two-factor is off.
     */
    public void callingMethodTransfer(String cantidadCHC, String codigoTwoFactor) {
        ((DisplayValues)getActivity()).callFromFragmentTransfer(cantidadCHC, codigoTwoFactor);
    }



    //Función que muestra un modal para asegurar que se quiere realizar el envío. Recibe el mensaje como atributo
    private void showModal(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Envío de "+getCurrentCoin());
        builder.setMessage(message);


        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Recomputes the CLP amount from the current group and field at confirm time,
                // instead of reusing the dialog's message values.
                EditText valorAEnviar = getView().findViewById(R.id.textCLPAyuda);

                String transferir;
                switch (getValueGroup())
                {
                    case "":
                        transferir = String.valueOf(valorAEnviar.getText());
                        break;
                    case "Cafe":
                        transferir = "1000";
                        break;
                    case "Pelicula":
                        transferir = "5000";
                        break;
                    case "Comida":
                        transferir = "10000";
                        break;
                    default:
                        transferir = "";
                }

                Utils utils = new Utils();
                String valorActual = getValueCHA();
                // The price is checked again, and a "0" aborts with a toast and no transfer.
                if(valorActual.equals("0")){
                    Toast.makeText(getActivity(), "Valor no válido para " + getCurrentCoin(), Toast.LENGTH_SHORT).show();
                    return;
                }
                Double AproximadoAEnviarC =  Double.parseDouble(transferir) / Double.parseDouble(valorActual);

                // Stored in the field so showModalTwoFactor's OK can send the same amount.
                AproximadoAEnviar = String.format(Locale.US, "%."+getTotalDecimals()+"f", AproximadoAEnviarC);

                Boolean twoFactor = getTwoFactor();
                if(twoFactor){
                    showModalTwoFactor();
                }else{
                    // Without two-factor the amount goes straight to the host with an empty code.
                    callingMethodTransfer(utils.formatToCoins(AproximadoAEnviar), "");
                }



            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });


        builder.show();
    }

    //Función que muestra un modal para ingresar el código de verificación de dos factores
    private void showModalTwoFactor()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final EditText input = new EditText(getContext());
        // Numeric input type only selects a number keyboard, so the value is still checked on OK.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setGravity(Gravity.CENTER);
        builder.setView(input);
        builder.setTitle("Autentificación de dos factores");
        builder.setMessage("Ingresa tu código de verificación de dos factores");

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                codigoTwoFactor = input.getText().toString();

                boolean validaInteger = false;
                try {
                    // Integer.parseInt accepts an optional sign and digits within int range. Empty
                    // text or "3000000000" fails and leads to the error dialog. The original
                    // string is what gets sent, so "012345" keeps its leading zero.
                    Integer.parseInt(codigoTwoFactor);
                    validaInteger = true;
                } catch (Exception e) {
                }
                if (validaInteger) {
                    Utils utils = new Utils();
                    callingMethodTransfer(utils.formatToCoins(AproximadoAEnviar), codigoTwoFactor);
                } else {
                    // The error dialog does not reopen code entry, so the user has to start again
                    // from the send button.
                    showModalErrorTwoFactor();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        builder.show();
    }

    /**
     * Information only. Its OK closes the dialog and does nothing else.
     */
    private void showModalErrorTwoFactor()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Autentificación de dos factores");
        builder.setMessage("El código a ingresar son sólo números.");

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.show();
    }


}
