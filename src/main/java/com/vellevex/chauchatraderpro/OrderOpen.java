/*
 * Shows the open orders held by the host activity as a table, and lets the user cancel one by
 * tapping its row. onCreateView adds a header row, then one clickable row per order with type,
 * limit price, amount and total, then a trailing blank row. While building the rows it fills the
 * hashmap field, which links each row's displayed number to that order's real id. A row tap reads
 * the row's cells back to build a question for a confirmation dialog, and Ok asks the
 * DisplayValues activity to cancel the mapped id. Every data accessor casts getActivity() to
 * DisplayValues, so the fragment must be hosted there.
 */
package com.vellevex.chauchatraderpro;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.vellevex.Objects.Order;
import com.vellevex.Objects.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;

public class OrderOpen extends Fragment {
    private static final String TAG = "OrderOpen";
    private Button btnComprar;
    private EditText editText;
    /**
     * Key is the 1-based number shown in a row's Id cell and value is that order's id. The field
     * is replaced on every onCreateView, and click listeners read it at tap time, so lookups use
     * the map from the latest build.
     */
    private HashMap<Integer,String> hashmap;

    @SuppressLint("ResourceType")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_open, container, false);

        // A null array skips the order loop, leaving only the header and the trailing blank row.
        Order[] valueOrders = getValueOrders();
        Utils utils = new Utils();

        TableLayout tl = view.findViewById(R.id.tableLayout);
        hashmap = new HashMap<Integer, String>();

        // Header cells are added in the same Id, Tipo, Precio, Cantidad, Total order as the data
        // rows, so the columns line up.
        TableRow tr0 = new TableRow(getActivity());
        TextView textViewIDHead = new TextView(getActivity());
        // Each header cell is bold and underlined.
        textViewIDHead.setText("Id");textViewIDHead.setTypeface(Typeface.DEFAULT_BOLD);textViewIDHead.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));textViewIDHead.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);textViewIDHead.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        tr0.addView(textViewIDHead);
        TextView textViewTipoHead = new TextView(getActivity());
        TextView textViewPrecioHead = new TextView(getActivity());
        TextView textViewAmountHead = new TextView(getActivity());
        TextView textViewTotalHead = new TextView(getActivity());
        textViewTipoHead.setText("Tipo");textViewTipoHead.setTypeface(Typeface.DEFAULT_BOLD);textViewTipoHead.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));textViewTipoHead.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);textViewTipoHead.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        tr0.addView(textViewTipoHead);
        textViewPrecioHead.setText("Precio"); textViewPrecioHead.setTypeface(Typeface.DEFAULT_BOLD);textViewPrecioHead.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));textViewPrecioHead.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);textViewPrecioHead.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        tr0.addView(textViewPrecioHead);
        textViewAmountHead.setText("Cantidad");textViewAmountHead.setTypeface(Typeface.DEFAULT_BOLD);textViewAmountHead.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));textViewAmountHead.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);textViewAmountHead.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        tr0.addView(textViewAmountHead);
        textViewTotalHead.setText("Total");textViewTotalHead.setTypeface(Typeface.DEFAULT_BOLD);textViewTotalHead.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));textViewTotalHead.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);textViewTotalHead.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        tr0.addView(textViewTotalHead);
        TableLayout.LayoutParams paramsN = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        // The header gets a 60 bottom margin to set it off from the first order row; each data row
        // uses 20.
        paramsN.setMargins(0, 0, 0, 60);
        tr0.setLayoutParams(paramsN);
        tl.addView(tr0, paramsN);

        if (valueOrders != null) {
            for (int i = 0; i < valueOrders.length; i++) {
                // Key i+1 equals the number written in the Id cell below. For example, the third
                // order (i = 2) shows 3 and is stored under key 3, which is how a tap recovers its
                // order id.
                hashmap.put((i+1),valueOrders[i].get_id());

                TableRow tr = new TableRow(getActivity());
                // Clickable so the row-level listener set after the cells are added receives taps.
                tr.setClickable(true);

                TextView textViewID = new TextView(getActivity());
                textViewID.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));
                textViewID.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                textViewID.setText(""+(i+1));
                textViewID.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                tr.addView(textViewID);

                TextView textViewTipo = new TextView(getActivity());
                textViewTipo.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));
                textViewTipo.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                // The literal Venta is also what the click listener compares against to choose the
                // message wording, so both must stay identical.
                if(valueOrders[i].isSell())
                    textViewTipo.setText("Venta");
                else
                    textViewTipo.setText("Compra");
                textViewTipo.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                tr.addView(textViewTipo);

                TextView textViewPrecio = new TextView(getActivity());
                textViewPrecio.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));
                textViewPrecio.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                // With base coin BTC, the raw limit price is shown after the bitcoin icon and
                // passed through ponerCerosDelanteCoinDecimals with 8. Any other base coin uses
                // the CLP order formatter instead.
                if(getBaseCoin().equals("BTC"))
                    textViewPrecio.setText(utils.iconBitcoin()+utils.ponerCerosDelanteCoinDecimals(valueOrders[i].getLimitPrice(),"8"));
                else
                    textViewPrecio.setText(utils.formatNFCLPOrderOpenClose(valueOrders[i].getLimitPrice()));
                textViewPrecio.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                tr.addView(textViewPrecio);

                TextView textViewAmount = new TextView(getActivity());
                textViewAmount.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));
                textViewAmount.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                // formatCoins yields a string with getTotalDecimals() digits. It is parsed back
                // and reformatted below so trailing zeros vanish, e.g. 1.50000000 becomes 1.5.
                String amount = utils.formatCoins(valueOrders[i].getAmount(),getTotalDecimals());
                String n = "";

                // Each # in the pattern is an optional fraction digit. That allows up to 8 digits
                // when the coin uses 8 decimals and up to 6 otherwise, and it drops trailing
                // zeros.
                if(getTotalDecimals()==8){
                    n = "0.########";
                }else{
                    n = "0.######";
                }

                DecimalFormat numberFormat = new DecimalFormat(n);
                amount = numberFormat.format(Double.parseDouble(amount));

                textViewAmount.setText(amount);
                textViewAmount.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                tr.addView(textViewAmount);

                TextView textViewTotal = new TextView(getActivity());
                textViewTotal.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));
                textViewTotal.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                // The total uses the raw limit price but the formatted amount string, so any
                // rounding done by formatCoins carries into the product.
                String limitPrice = valueOrders[i].getLimitPrice();
                String cantidad = utils.formatCoins(valueOrders[i].getAmount(),getTotalDecimals());
                Double result = 0.0D;
                try
                {
                    // For example, limit 120 and amount 2.5 give 300.0. If either string fails to
                    // parse, the catch sets the total to zero rather than aborting the table.
                    result = Double.parseDouble(limitPrice) * Double.parseDouble(cantidad);
                }
                catch (Exception e)
                {
                    result = 0.0D;
                }
                if(getBaseCoin().equals("BTC")){
                    // For BTC, the Double's text form goes through the same 8-decimal padding as
                    // the price column and gets the base coin's icon.
                    String price =  utils.ponerCerosDelanteCoinDecimals(result.toString(),"8");
                    textViewTotal.setText(utils.getIconDollarBitcoin(getBaseCoin()) + price);
                }else{
                    textViewTotal.setText(utils.formatNFCLP_Double(result));
                }

                textViewTotal.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                tr.addView(textViewTotal);

                TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 20);
                tr.setLayoutParams(params);
                tl.addView(tr, params);

                // The listener reads the tapped row's own cells by child index, so the addView
                // order above (Id, Tipo, Precio, Cantidad, Total) must be kept.
                tr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TableRow selectedRow = (TableRow) v;

                        TextView tvID = (TextView) selectedRow.getChildAt(0);
                        TextView tvTipo = (TextView) selectedRow.getChildAt(1);
                        TextView tvLimit = (TextView) selectedRow.getChildAt(2);
                        TextView tvAmount = (TextView) selectedRow.getChildAt(3);
                        TextView tvTotal = (TextView) selectedRow.getChildAt(4);

                        // The Id cell holds the 1-based row number, which is parsed below and used
                        // as the hashmap key to recover the real order id.
                        String idSelected = tvID.getText().toString();
                        String tipoSelected = tvTipo.getText().toString();
                        String limitSelected = tvLimit.getText().toString();
                        String amountSelected = tvAmount.getText().toString();
                        String totalSelected = tvTotal.getText().toString();

                        // Both branches build the same question and pass the same id, differing
                        // only in labelling the total as sale or purchase.
                        if(tipoSelected.equals("Venta")){
                            String msg = "Desea cancelar la orden de " + tipoSelected + " de " + amountSelected + " " + getCurrentCoin() + " en " + limitSelected + "?."+"\n"+"Total en venta: " + totalSelected;
                            showModal(msg,hashmap.get(Integer.parseInt(idSelected)));
                        }else{
                            String msg = "Desea cancelar la orden de " + tipoSelected + " de " + amountSelected + " " + getCurrentCoin() + " en " + limitSelected + "?."+"\n"+"Total en compra: " + totalSelected;
                            showModal(msg,hashmap.get(Integer.parseInt(idSelected)));
                        }
                    }
                });
            }
        }

        // Runs exactly once, appending one row with an empty cell after all order rows.
        for (int i = 0; i < 1; i++) {

            TableRow tr = new TableRow(getActivity());

            TextView textViewID = new TextView(getActivity());
            textViewID.setText("");
            tr.addView(textViewID);

            TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 10);
            tr.setLayoutParams(params);
            tl.addView(tr, paramsN);
        }

        return view;
    }

    /**
     * These accessors cast the host activity to DisplayValues and delegate to it, so they may only
     * be called while the fragment is attached to that activity.
     */
    public Integer getTotalDecimals() {
        return ((DisplayValues)getActivity()).getTotalDecimals();
    }


    public Order[] getValueOrders(){
        return ((DisplayValues)getActivity()).getValueOrders();
    }

    public String getCurrentCoin(){
        return ((DisplayValues)getActivity()).getCurrentCoin();
    }

    /**
     * Receives the real order id (not the row number) and hands it to the activity, which carries
     * out the cancellation.
     */
    public void callingMethodCancel(String _id){
        ((DisplayValues)getActivity()).callFromFragmentCancelOrder(_id);
    }

    public String getBaseCoin(){
        return ((DisplayValues)getActivity()).getBaseCoin();
    }

    /**
     * _id is final so the anonymous Ok listener can capture it. Only Ok triggers the cancel;
     * Cancel's empty handler just lets the dialog close.
     */
    private void showModal(String msg,final String _id){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Cancelar Orden");
        builder.setMessage(msg);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callingMethodCancel(_id);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

}// fin de clase
