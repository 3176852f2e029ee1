/*
 * Builds a table of the host activity's closed orders whose status is anything other than
 * "Cancelada". Together with the canceled-order fragment it therefore splits the same array
 * between two screens. Each row shows a running display number, a side and order-type label, the
 * limit price, the amount, and price times amount, formatted through Utils. Values come from the
 * host activity, cast to DisplayValues, which must be attached while onCreateView runs. hashmap
 * records which order _id sits behind each display number, and showModal puts an Ok/Cancel
 * confirmation in front of callingMethodCancel.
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

import com.vellevex.Objects.Closed;
import com.vellevex.Objects.Order;
import com.vellevex.Objects.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;

public class OrderClose extends Fragment {

    private static final String TAG = "OrderClose";
    private Button btnComprar;
    private EditText editText;

    /**
     * Cleared and refilled on each view creation. Keys are the 1-based display numbers of the rows
     * actually shown, and values are the matching order _id strings.
     */
    private HashMap<Integer, String> hashmap;

    /**
     * Inflates R.layout.order_close and fills its tableLayout in three steps: a bold, underlined
     * header row, one row per non-canceled order, and one empty spacer row. Every cell colour
     * comes from a colour resource read with getString and parsed by Color.parseColor; the
     * SuppressLint covers that resource access.
     */
    @SuppressLint("ResourceType")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_close, container, false);

        // A null array skips the data loop entirely, leaving just the header row and the spacer
        // row.
        Closed[] valueOrders = getValueOrdersClosed();
        Utils obUtil = new Utils();

        TableLayout tl = view.findViewById(R.id.tableLayout);

        /** Create a TableRow dynamically **/

        hashmap = new HashMap<>();
        // The header cells are added in the order Id, Tipo, Precio, Cantidad, Total. The data rows
        // rely on that same order for their columns.
        TableRow tr = new TableRow(getActivity());
        TextView tv = new TextView(getActivity());

        tv.setText("Id");
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));
        tv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv.setGravity(Gravity.CENTER);
        /** Add cell to row. **/
        tr.addView(tv);


        // Each header cell needs its own TextView, since the previous instance is already a child
        // of tr.
        tv = new TextView(getActivity());
        TextView tv1 = new TextView(getActivity());
        TextView tv2 = new TextView(getActivity());
        TextView tv3 = new TextView(getActivity());
        TextView tv4 = new TextView(getActivity());

        tv.setText("Tipo");
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));
        tv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv.setGravity(Gravity.CENTER);
        /** Add cell to row. **/
        tr.addView(tv);

        tv1.setText("Precio");
        tv1.setTypeface(Typeface.DEFAULT_BOLD);
        tv1.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));
        tv1.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv1.setGravity(Gravity.CENTER);
        /** Add cell to row. **/
        tr.addView(tv1);

        tv2.setText("Cantidad");
        tv2.setTypeface(Typeface.DEFAULT_BOLD);
        tv2.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));
        tv2.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv2.setGravity(Gravity.CENTER);
        /** Add cell to row. **/
        tr.addView(tv2);

        tv3.setText("Total");
        tv3.setTypeface(Typeface.DEFAULT_BOLD);
        tv3.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));
        tv3.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv3.setGravity(Gravity.CENTER);
        /** Add cell to row. **/
        tr.addView(tv3);

        // The header row's 60-pixel bottom margin is larger than the 20 used for data rows and the
        // 10 used for the spacer. All three are pixel values.
        TableLayout.LayoutParams tableRowParamsx =
                new TableLayout.LayoutParams
                        (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        int rightMargin=0;
        int bottomMargin=60;

        tableRowParamsx.setMargins(0, 0, rightMargin, bottomMargin);
        tr.setLayoutParams(tableRowParamsx);

        /** Add row to TableLayout. **/
        tl.addView(tr,tableRowParamsx);

        // Running number shown in the Id column. It starts at 1 and grows only for rows that pass
        // the filter, so canceled orders in between leave no gaps.
        int vi = 1;

        if(valueOrders != null){
            for (int i = 0; i < valueOrders.length; i++){
                // Negated exact match: any status text other than "Cancelada" passes, including
                // other casings. A null element or status throws NullPointerException here.
                if(!valueOrders[i].getStatus().equals("Cancelada")) {
                    hashmap.put(vi, valueOrders[i].get_id());
                    tr = new TableRow(getActivity());

                    // Id
                    TextView t1 = new TextView(getActivity());
                    t1.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));


                    t1.setGravity(Gravity.CENTER);

                    String IdOrder = "" + vi;

                    // IdOrder already holds the old value, so incrementing before setText still
                    // shows the same number that was used as the hashmap key.
                    vi++;

                    t1.setText(IdOrder);
                    t1.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    tr.addView(t1);


                    TextView t2v = new TextView(getActivity());
                    t2v.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));
                    t2v.setGravity(Gravity.CENTER);  // para centrar el contenido de la columna

                    String marketLabel = "";
                    // The Tipo cell is "V" or "C" from isSell(), plus " (M)" when getType() equals
                    // "market". A market buy, for example, shows "C (M)".
                    if (valueOrders[i].getType().equals("market")) {
                        marketLabel = " (M)";
                    }

                    if (valueOrders[i].isSell()) {
                        t2v.setText("V" + marketLabel);
                    } else {
                        t2v.setText("C" + marketLabel);
                    }

                    t2v.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    tr.addView(t2v);

                    // Limit Price
                    TextView t3v = new TextView(getActivity());
                    t3v.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));
                    t3v.setGravity(Gravity.CENTER);  // para centrar el contenido de la columna
                    // Without a limit price the cell reads "Mercado". With one, a BTC base coin
                    // shows the Bitcoin icon and the Utils formatting with "8" decimals, and other
                    // base coins use formatearValorACLP.
                    if (valueOrders[i].getLimitPrice() != null) {
                        if(getBaseCoin().equals("BTC")){
                            t3v.setText(obUtil.iconBitcoin() + obUtil.ponerCerosDelanteCoinDecimals(valueOrders[i].getLimitPrice(),"8"));
                        } else {
                            t3v.setText(obUtil.formatearValorACLP(valueOrders[i].getLimitPrice()));
                        }
                    } else {
                        t3v.setText("Mercado");
                    }
                    t3v.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    tr.addView(t3v);

                    // Amount
                    TextView t4v = new TextView(getActivity());
                    t4v.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));
                    t4v.setGravity(Gravity.CENTER);  // para centrar el contenido de la columna
                    // A null amount is rendered as "||".
                    if (valueOrders[i].getAmount() != null) {

                        // Round-trips the formatCoins text through a double so that DecimalFormat
                        // can drop trailing zeros. With 8 decimals, "1.20000000" becomes "1.2".
                        // Otherwise at most six fractional digits remain after half-even rounding.
                        // An unparseable string throws NumberFormatException, because no try
                        // surrounds these parses.
                        String Amount = obUtil.formatCoins(valueOrders[i].getAmount(),getTotalDecimals());
                        String valAmount = "";
                        // The Integer from the host is unboxed for this comparison, so null throws
                        // NullPointerException.
                        if (getTotalDecimals() == 8) {
                            DecimalFormat format = new DecimalFormat("0.########");
                            valAmount = format.format(Double.parseDouble(Amount));
                        } else {
                            DecimalFormat format = new DecimalFormat("0.######");
                            valAmount = format.format(Double.parseDouble(Amount));
                        }
                        t4v.setText(valAmount);
                    } else {
                        t4v.setText("||");
                    }
                    t4v.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    tr.addView(t4v);

                    TextView t5v = new TextView(getActivity());
                    t5v.setTextColor(Color.parseColor(getResources().getString(R.color.orionWhite)));
                    t5v.setGravity(Gravity.CENTER);
                    // "--" appears unless both limit price and amount are non-null. The product
                    // uses the raw limit price and the formatted amount, so "0.001" times "3"
                    // gives 0.003. In the try, a parse failure leaves total at 0.
                    if(valueOrders[i].getLimitPrice() != null && valueOrders[i].getAmount() != null) {
                        String limitPrice = valueOrders[i].getLimitPrice();
                        String valAmount = obUtil.formatCoins(valueOrders[i].getAmount(), getTotalDecimals());
                        Double total = 0.0D;
                        try {
                            total = Double.parseDouble(limitPrice) * Double.parseDouble(valAmount);
                        } catch (Exception e){
                            // unparseable values leave the total at 0
                        }
                        // For BTC, total becomes text through "" + total (Double.toString form,
                        // scientific below 0.001) before the "8"-decimal Utils formatting.
                        if(getBaseCoin().equals("BTC")){
                            String txvtotal = obUtil.ponerCerosDelanteCoinDecimals("" + total,"8");
                            t5v.setText(obUtil.getIconDollarBitcoin(getBaseCoin()) + txvtotal);
                        } else {
                            // This branch multiplies the parsed strings again instead of reading
                            // total. Here a value that Double.parseDouble rejects throws
                            // NumberFormatException rather than showing 0.
                            t5v.setText(obUtil.formatNFCLP_Double(Double.parseDouble(limitPrice) * Double.parseDouble(valAmount)));
                        }
                    } else {
                        t5v.setText("--");
                    }
                    t5v.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    tr.addView(t5v);

                    // Data rows get a 20-pixel bottom margin, each through its own new
                    // LayoutParams.
                    bottomMargin=20;

                    TableLayout.LayoutParams tableRowParams =
                            new TableLayout.LayoutParams
                                    (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    tableRowParams.setMargins(0, 0, 0, bottomMargin);
                    tr.setLayoutParams(tableRowParams);
                    tl.addView(tr,tableRowParams);
                }
            }
        }

        // Adds exactly one blank spacer row with a 10-pixel bottom margin. The loop bound controls
        // how many spacer rows are added.
        int LineasEnBlanco = 1;
        for (int i = 0; i < LineasEnBlanco; i++) {
            tr = new TableRow(getActivity());
            TextView t1 = new TextView(getActivity());
            t1.setText("");

            tr.addView(t1);

            TableLayout.LayoutParams tableRowParams =
                    new TableLayout.LayoutParams
                            (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            int bottomMargin1 = 10;
            tableRowParams.setMargins(0, 0, 0, bottomMargin1);
            tr.setLayoutParams(tableRowParams);
            /** Add row to TableLayout. **/
            tl.addView(tr,tableRowParams);

        }

        return view;
    }

    /**
     * Like the getters below it, this casts getActivity() to DisplayValues and delegates. It fails
     * with ClassCastException for a host of another type, and with NullPointerException when no
     * activity is attached.
     */
    public Integer getTotalDecimals() {
        return ((DisplayValues) getActivity()).getTotalDecimals();
    }

    public Order[] getValueOrders() {
        return ((DisplayValues) getActivity()).getValueOrders();
    }

    public Closed[] getValueOrdersClosed() {
        return ((DisplayValues) getActivity()).getValueOrdersClosed();
    }

    public String getBaseCoin(){
        return ((DisplayValues) getActivity()).getBaseCoin();
    }

    public String getCurrentCoin(){
        return ((DisplayValues)getActivity()).getCurrentCoin();
    }

    public void callingMethodCancel(String _id) {
        ((DisplayValues)getActivity()).callFromFragmentCancelOrder(_id);
    }

    /**
     * Builds an AlertDialog titled "Cancelar Orden" showing Message. Ok forwards the captured id
     * to callingMethodCancel, and Cancel does nothing beyond dismissing the dialog. The final copy
     * _id1 is what the anonymous listener captures.
     */
    private void showModal(String Message, String _id){
        final String _id1 = _id;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Cancelar Orden");
        builder.setMessage(Message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                callingMethodCancel(_id1);

            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // nada

            }
        });

        builder.show();
    }

}
