/*
 * Holds a server reply's body and the cookies it set, and turns the cookies into the strings the
 * screens pass on.
 */
package com.dortator.apps.android.myragold;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

/** What a post to the shop's server answered: the response body and the cookies it set. */
public class ResponseEntity {

	private String responseBody;
	private List<Cookie> cookiesList;

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public void setCookiesList(List<Cookie> cookiesList) {
		this.cookiesList = cookiesList;
	}

	/** The cookies as "name=value" strings, as the screens read the "cookies" extra. */
	public ArrayList<String> getCookieStrings() {
		ArrayList<String> cookies = new ArrayList<String>();
		// setCookiesList must run first, since a null list throws here; a cookie uid with value 5
		// gives uid=5, with the value unchanged.
		for (Cookie cookie : cookiesList) {
			cookies.add(cookie.getName() + "=" + cookie.getValue());
		}
		return cookies;
	}
}
