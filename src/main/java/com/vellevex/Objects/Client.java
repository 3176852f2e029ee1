/*
 * Sends one signed JSON POST to the endpoint held in url and returns the reply body as text, or
 * "-1" on any failure. UserAgentHeader signs with the key pair a new User reports when its public
 * key is present, and otherwise with the app's key pair from string resources. It then writes the
 * body, turns an error status into an exception and reads the reply. Failures leave a message in
 * messageError for getMessageError, and CounterOfErrorsUserAgent counts them so repeated HTTP
 * errors switch to a stronger message.
 */
package com.vellevex.Objects;

import com.vellevex.chauchatraderpro.DisplayValues;
import com.vellevex.chauchatraderpro.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class Client {
    private String url = "https://api2.orionx.com/graphql";
    /**
     * Holds the text of the last failure. A successful call does not clear it, so read it only
     * after a "-1" return.
     */
    private String messageError = "";
    /**
     * Set to 1 on success and raised by one on every failure; it is compared against 10 only when
     * the failure came with an HTTP error status.
     */
    private Integer CounterOfErrorsUserAgent = 0;

    public String getMessageError() {
        return messageError;
    }


    /**
     * data goes both to the signer and, serialized with toString, into the request body.
     */
    public  String UserAgentHeader(JSONObject data) {
        int httpResponseError = 0;
        HttpsURLConnection con = null;
        try {
            URL obj = new URL(this.url);
            con = (HttpsURLConnection) obj.openConnection();

            if(con != null){

                con.setConnectTimeout(5000);
                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                User user = new User();

                String header_public_keys = user.getApiKeyPublic();
                String header_private_keys = user.getApiKeyPrivate();

                Utils utils = new Utils();
                // Sin llaves del usuario se firma con las llaves de la aplicación
                if(header_public_keys == null){
                    // The timestamp is the current time in milliseconds as decimal text; the same
                    // string is signed and sent in X-ORIONX-TIMESTAMP.
                    long date = new Date().getTime();
                    String data_string = String.valueOf(date);

                    DisplayValues displayValues = new DisplayValues();
                    String apiId = displayValues.getContext().getResources().getString(R.string.apikey);
                    String key_secret = displayValues.getContext().getResources().getString(R.string.secretkey);

                    String signature = utils.getHeaderApi2(data_string, data, key_secret).toLowerCase();

                    con.setRequestProperty("X-ORIONX-TIMESTAMP", data_string);
                    con.setRequestProperty("X-ORIONX-APIKEY", apiId);
                    con.setRequestProperty("X-ORIONX-SIGNATURE", signature);
                }else{
                    long date = new Date().getTime();
                    String data_string = String.valueOf(date);

                    // Only the public key decides the branch. Here the stored private key signs,
                    // the stored public key goes in X-ORIONX-APIKEY, and the signature is
                    // lowercased as in the app branch.
                    String signature = utils.getHeaderApi2(data_string, data, header_private_keys);

                    signature = signature.toLowerCase();

                    con.setRequestProperty("X-ORIONX-TIMESTAMP", data_string);
                    con.setRequestProperty("X-ORIONX-APIKEY", header_public_keys);
                    con.setRequestProperty("X-ORIONX-SIGNATURE", signature);
                }

                byte[] postData = data.toString().getBytes();

                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(postData);
                wr.flush();
                wr.close();

                // Any status of 400 or above becomes an exception so the catch below picks the
                // message. 404 and 410 raise FileNotFoundException and the others IOException, but
                // the catch treats both alike.
                httpResponseError = con.getResponseCode();

                if (httpResponseError >= 400) {
                    if(httpResponseError == HttpURLConnection.HTTP_NOT_FOUND || httpResponseError == HttpURLConnection.HTTP_GONE){
                        throw new FileNotFoundException(this.url);
                    }else{
                        throw new IOException("Server returned HTTP response code: " + httpResponseError + " for URL: " + this.url);
                    }
                }

                // Leo respuesta de la URL
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                // readLine drops line terminators, so a multi-line reply is returned joined
                // without newlines.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                CounterOfErrorsUserAgent = 1;
                return response.toString();
            }else{
                this.messageError = "Ha ocurrido un error de red. Se intentará en breve [0]";
                // The "[0]" suffix tells this no-connection case apart from the network error set
                // in the catch.
                return "-1";
            }
        } catch (Exception e) {
            if (con != null) con.disconnect();

            // httpResponseError is 0, or a status below 400, when the failure was not an error
            // status (connect, write or read error), which selects the plain network text.
            // Example: after a success the counter is 1, so the 1st to 10th HTTP failures get the
            // intermittent-service text and the 11th, seeing 11, gets the too-many-failures text.
            if (httpResponseError >= 400) {
                if(CounterOfErrorsUserAgent > 10){
                    this.messageError = "Han ocurrido demasiadas fallas consecutivas. Intenta cerrar sesión y/o la aplicación";
                }else{
                    this.messageError = "El servicio de OrionX se encuentra intermitente. Vuelve a intentar más tarde";
                }
            }else{
                this.messageError = "Ha ocurrido un error de red. Se intentará en breve";
            }
            // Raised after the message is chosen, so the comparison above sees the count from
            // before this failure.
            CounterOfErrorsUserAgent += 1;
            return "-1";
        }
    }
}
