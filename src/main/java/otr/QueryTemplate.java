/*
 * Builds the fixed query string "?OTRv3?", requesting only version 3.
 */
package otr;

public class QueryTemplate {

	public String getQueryString() throws OtrException {
		String query = "?OTRv";
		query += "3";
		query += "?";
		return query;
	}

}
