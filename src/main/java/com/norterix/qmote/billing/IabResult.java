/*
 * Pairs a billing response code with a readable message; only code 0 counts as success.
 */
package com.norterix.qmote.billing;

// The result of an in-app billing operation.
public class IabResult {
  String message;
  int responseCode;
  
  public IabResult(int code, String msg) {
	  responseCode = code;
	  // A null or blank message becomes the code's description alone; any other text gets the
	  // description appended, giving "text (response: description)".
	  if (msg == null || msg.trim().length() == 0) {
		  message = IabHelper.getResponseDesc(code);
	  } else {
		  message = msg + " (response: " + IabHelper.getResponseDesc(code) + ")";
	  }
  }
  public String getMessage() { return message; }
  public boolean isSuccess() { return responseCode == 0; }
  public boolean isFailure() { return !isSuccess(); }
  @Override
  public String toString() { return "IabResult: " + getMessage(); }
};
