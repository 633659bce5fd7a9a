// Stand-in for the Facebook Audience Network SDK (not served at this version): loads call back as a network with a placeholder ad would; an empty placement id gives onError.
package com.facebook.ads;

public class AdError {

	private final String message;

	public AdError(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return message;
	}
}
