/*
 * Runs one card-present AUTH_CAPTURE charge through the net.authorize AIM API against the sandbox
 * environment for a Cordova caller. execute reads credentials, card fields, amount and currency
 * from the first argument object, then builds a Merchant, a CreditCard and a Transaction in that
 * order, posts the transaction and waits for the answer. An approved Result becomes OK carrying
 * the transaction id. Declined and other outcomes become ERROR text built from the first response
 * reason code, and any action other than "request" is rejected.
 */
package org.belredex.plugins;

import android.util.Log;

import java.math.BigDecimal;

import net.authorize.DeviceType;
import net.authorize.Environment;
import net.authorize.MarketType;
import net.authorize.Merchant;
import net.authorize.TransactionType;
import net.authorize.aim.Transaction;
import net.authorize.aim.cardpresent.Result;
import net.authorize.data.creditcard.CardType;
import net.authorize.data.creditcard.CreditCard;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizeNet extends Plugin {

   /**
    * Overwritten with the callback id at the start of every execute call, so it only ever holds
    * the id of the most recent call.
    */
   public String callback ; 
   

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult r;
		callback = callbackId;
		
		if(action.equals("request")) {
			JSONObject rec = new JSONObject();
			try {
				// Throws JSONException when args is empty or its first element is not an object,
				// which lands in the catch below and returns JSON_EXCEPTION.
				JSONObject jo = args.getJSONObject(0);
				if(jo!=null){
					String apiID;
					String transKey;
					String MD5Value;
					String CType;
					String CCNumber;
					String CCExpM;
					String CCExpY;
					String CCCode;
					Double TMount;
					String CCode;
					// Each absent key falls back to "" (or 0.0 for Amount), so missing fields are
					// passed to the gateway as empty values instead of being rejected here.
					// getDouble accepts numeric strings, so "12.50" gives 12.5, while "abc" throws
					// and ends in JSON_EXCEPTION.
					if (jo.has("APILoginID"))   apiID		=  jo.getString("APILoginID");    else apiID = "";
					if (jo.has("TransactionKey")) transKey=  jo.getString("TransactionKey");   else transKey = "";
					if (jo.has("MD5Value")) MD5Value=  jo.getString("MD5Value");   else MD5Value = "";
					if (jo.has("CreditCardType")) CType		=  jo.getString("CreditCardType");  else CType = "";
					if (jo.has("CreditCardNumber")) CCNumber	=  jo.getString("CreditCardNumber"); else CCNumber = "";
					if (jo.has("CreditCardExpirationMonth")) CCExpM=  jo.getString("CreditCardExpirationMonth"); else CCExpM = "";
					if (jo.has("CreditCardExpirationYear")) CCExpY =  jo.getString("CreditCardExpirationYear"); else CCExpY = "";
					if (jo.has("CreditCardCode")) CCCode	=  jo.getString("CreditCardCode"); else CCCode = "";
					if (jo.has("Amount")) TMount 	=  jo.getDouble("Amount"); else TMount = 0.0;
					if (jo.has("CurrencyCode")) CCode   =  jo.getString("CurrencyCode"); else CCode = "";
					
					
					// The environment is fixed to SANDBOX whatever credentials arrive, and the
					// merchant is tagged as a retail virtual terminal.
					Merchant merchant = Merchant.createMerchant(Environment.SANDBOX, apiID, transKey);
                    merchant.setDeviceType(DeviceType.VIRTUAL_TERMINAL);
                    merchant.setMarketType(MarketType.RETAIL);
                    merchant.setMD5Value(MD5Value);
                    
                    CreditCard creditCard = CreditCard.createCreditCard();
                    creditCard.setCreditCardNumber(CCNumber);
                    creditCard.setExpirationMonth(CCExpM);
                    creditCard.setExpirationYear(CCExpY);
                    creditCard.setCardCode(CCCode);
                    // The card is flagged as present, which matches the card-present Result type
                    // the response is cast to below.
                    creditCard.setCardPresent(true);
                    
                    // Matching is exact and case-sensitive, so "visa", "" or any unlisted name all
                    // become CardType.UNKNOWN.
                    if (CType.equals("Visa")) creditCard.setCardType(CardType.VISA);
                    else if (CType.equals("MasterCard")) creditCard.setCardType(CardType.MASTER_CARD);
                    else if (CType.equals("AmericanExpress")) creditCard.setCardType(CardType.AMERICAN_EXPRESS);
                    else if (CType.equals("Discover")) creditCard.setCardType(CardType.DISCOVER);
                    else if (CType.equals("DinersClub")) creditCard.setCardType(CardType.DINERS_CLUB);
                    else if (CType.equals("JCB")) creditCard.setCardType(CardType.JCB);
                    else if (CType.equals("eCheck")) creditCard.setCardType(CardType.ECHECK);
                    else creditCard.setCardType(CardType.UNKNOWN);
                    
                    // new BigDecimal(double) carries the double's exact binary value: 12.5 stays
                    // 12.5, but 12.1 becomes a long binary expansion rather than 12.10.
                    Transaction authCaptureTransaction = merchant.createAIMTransaction(TransactionType.AUTH_CAPTURE, new BigDecimal(TMount.doubleValue()));
					
                    authCaptureTransaction.setCurrencyCode(CCode);
                    authCaptureTransaction.setCreditCard(creditCard);
                    
                    // postTransaction returns the gateway's answer directly, so this call blocks
                    // the thread running execute until the network round trip finishes.
                    Result<Transaction> result = (Result<Transaction>) merchant.postTransaction(authCaptureTransaction);
                    
                    // Three-way outcome: approved returns OK with {"TransactionID": id}, declined
                    // returns "ERROR-DECL: code : text", and anything else returns "ERROR: code :
                    // text". Only the first reason code is reported.
                    if(result.isApproved()){
                    	rec.put("TransactionID", result.getTransId());
                    	return new PluginResult(PluginResult.Status.OK, rec);
                    }else if(result.isDeclined()){
                    	return new PluginResult(PluginResult.Status.ERROR, "ERROR-DECL: "+result.getResponseReasonCodes().get(0)+" : "+result.getResponseReasonCodes().get(0).getReasonText());
                    }else{
                    	return new PluginResult(PluginResult.Status.ERROR, "ERROR: "+result.getResponseReasonCodes().get(0)+" : "+result.getResponseReasonCodes().get(0).getReasonText());
                    }
                    
				}
			}catch(JSONException e){
				// Covers bad argument JSON and failures of rec.put alike, logging under the
				// "org.belredex" tag before returning the message.
				Log.e("org.belredex", "Error in Intent action " + e.getMessage());
				return new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage());
			}
			
			// Reached only when jo is null. The callback is kept open because no result has been
			// delivered.
			r = new PluginResult(PluginResult.Status.NO_RESULT);
			r.setKeepCallback(true);
			
		} else {
			r = new PluginResult(PluginResult.Status.INVALID_ACTION, "Invalid option " + action);
			
		}		
	
		return r;
	}
                    
}
