/*
 * Runs the AuthorizeNet plugin's request action against a PaymentGateway started for each test on
 * the https proxy port, with its keystore and password taken from system properties. A charge
 * builds the request object the plugin reads. The tests check an approved charge, a decline, a
 * gateway error and the refusals.
 */
package org.belredex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PaymentGateway;

/** Charges against the stand-in gateway that the pom's proxy settings point the SDK at. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizeNetTest {

    private Activity activity;
    private PaymentGateway gateway;

    @Before
    public void startGateway() throws Exception {
        activity = PluginHostExample.startApp();
        gateway = new PaymentGateway(Integer.getInteger("https.proxyPort"),
                System.getProperty("gateway.keystore"), System.getProperty("gateway.storepass"));
        // The gateway serves on its own thread so the plugin call on the test thread can reach it.
        // Closing it after each test frees the port for the next test's gateway.
        new Thread(gateway).start();
    }

    @After
    public void stopGateway() throws Exception {
        gateway.close();
    }

    private PluginResult charge(String card, double amount) throws Exception {
        JSONObject request = new JSONObject()
                .put("APILoginID", "5KP3u95bQpv").put("TransactionKey", "346HZ32z3fP4hTG2").put("MD5Value", "")
                .put("CreditCardType", "Visa").put("CreditCardNumber", card)
                .put("CreditCardExpirationMonth", "12").put("CreditCardExpirationYear", "2099")
                .put("CreditCardCode", "123").put("Amount", amount).put("CurrencyCode", "USD");
        // The request is the first element of the argument array.
        return PluginHostExample.call(activity, "AuthorizeNet", "request", new JSONArray().put(request));
    }

    @Test
    public void approvedChargeAnswersTheTransactionId() throws Exception {
        PluginResult result = charge("4111111111111111", 12.50);
        assertEquals(PluginResult.Status.OK, result.getStatus());
        assertFalse(new JSONObject(result.getMessage()).getString("TransactionID").isEmpty());
    }

    @Test
    public void declinedAndGatewayErrorAnswerError() throws Exception {
        PluginResult declined = charge("4222222222222", 2);
        assertEquals(PluginResult.Status.ERROR, declined.getStatus());
        // A decline is answered as ERROR-DECL followed by the gateway's code and text, separated
        // by a spaced colon.
        assertEquals("ERROR-DECL: RRC_2_2 : This transaction has been declined.", declined.getMessage());

        PluginResult error = charge("4111111111111112", 12.50);
        assertEquals(PluginResult.Status.ERROR, error.getStatus());
        // Other gateway errors use the plain ERROR prefix in the same format.
        assertEquals("ERROR: RRC_3_6 : The credit card number is invalid.", error.getMessage());
    }

    @Test
    public void badJsonAndOtherActionsAreRefused() throws Exception {
        // An empty argument array has no request object, so the call fails with JSON_EXCEPTION.
        assertEquals(PluginResult.Status.JSON_EXCEPTION,
                PluginHostExample.call(activity, "AuthorizeNet", "request", new JSONArray()).getStatus());
        PluginResult refund = PluginHostExample.call(activity, "AuthorizeNet", "refund", new JSONArray());
        assertEquals(PluginResult.Status.INVALID_ACTION, refund.getStatus());
        assertEquals("Invalid option refund", refund.getMessage());
    }
}
