/*
 * Sends a card transaction to the gateway's ProcessCreditCard endpoint and reads the XML reply
 * into the ApiRequest the caller passes in. sendTransaction posts the message and returns a fresh
 * LiveData. XmlResponseHandler later calls parseXml with the reply text and the same request,
 * whose fields are written in place before it is wrapped in an ApiResult and posted.
 */
package app.card.transaction;

import androidx.lifecycle.MutableLiveData;

import android.util.Log;

import app.core.ApiConfig;
import app.core.ApiResult;
import app.network.ApiRequest;
import app.network.HttpClient;
import app.ui.main.ResponseParser;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlTransactionParser extends ResponseParser {

    public final ApiResult parseXml(String xml, ApiRequest cardRequest) throws IOException, XmlPullParserException {
        String encodedParams = null;
        try {
            // Form-encodes the whole reply, so "<Result>" becomes "%3CResult%3E". If a charset
            // name is rejected, US-ASCII is tried next and then the raw text is kept, so
            // encodedParams is never left null.
            encodedParams = URLEncoder.encode(xml, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(encodedParams == null){

            try {
                encodedParams = URLEncoder.encode(xml, StandardCharsets.US_ASCII.name());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if(encodedParams == null){
            encodedParams = xml;
        }
        cardRequest.encodedParams = encodedParams == null ? "" : encodedParams;
        // name of the element whose text comes next
        String tag = "";
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(new StringReader(xml));
        // getEventType yields the first event and next() advances one event per turn; the loop
        // stops once END_DOCUMENT is reached.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if(event == XmlPullParser.START_TAG){
                // Remembers the element name so that the following TEXT event can be matched to
                // it.
                tag = parser.getName();
            } else if(event == XmlPullParser.TEXT){
                String elemValue = parser.getText();
                // Only the code "0" sets approved; any other code, for example "12", is still
                // stored in resultCode but leaves approved as it was.
                if(tag.equals("Result")){
                    if (elemValue.equals("0")) cardRequest.approved = true;
                    cardRequest.resultCode = elemValue;
                }else if(tag.equals("RespMSG")){
                    cardRequest.responseMessage = elemValue;
                }else if(tag.equals("Message")){
                    // Appends the text in parentheses, so RespMSG "Declined" followed by Message
                    // "Low funds" gives "Declined(Low funds)". The outcome depends on RespMSG
                    // appearing first.
                    cardRequest.responseMessage += "(" + elemValue + ")";
                }else if(tag.equals("AuthCode")){
                    cardRequest.authCode = elemValue;
                }else if(tag.equals("PNRef")) {
                    cardRequest.pnRef = elemValue;
                }else if(tag.equals("HostCode")) {
                    cardRequest.hostCode = elemValue;
                }
                // The tag is cleared after each text node and at each end tag. Whitespace between
                // elements therefore never lands in a field, and only the first text chunk of an
                // element is used.
                tag = "";
            } else if(event == XmlPullParser.END_TAG){
                tag = "";
            } else if(event == XmlPullParser.END_DOCUMENT){
                break;
            }
        }
        // Returns the same request object that was passed in, so callers holding either reference
        // see the updated fields.
        return new ApiResult(cardRequest);
    }

    /**
     * Returns a new LiveData that holds no value until XmlResponseHandler posts the parsed reply.
     * The URL is plain concatenation, so a gatewayUrl ending in ".../api/" gives
     * ".../api/ProcessCreditCard".
     */
    public MutableLiveData<ApiResult> sendTransaction(String message, ApiRequest cardRequest) {
        MutableLiveData<ApiResult> result = new MutableLiveData<>();

        String bridgeTransactionUrl = new StringBuilder().append(ApiConfig.gatewayUrl).append("ProcessCreditCard").toString();

        Log.e("CARD_DEBUG", "URL " + bridgeTransactionUrl);

        HttpClient client = new HttpClient();
        client.postRequest(bridgeTransactionUrl, message, new XmlResponseHandler(this, cardRequest, result));

        return result;
    }
}
