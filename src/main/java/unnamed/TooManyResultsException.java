package unnamed;

public class TooManyResultsException extends LookupException {
    public TooManyResultsException(String query, int limit, int found) {
        super("search '" + query + "' found " + found + " entries, more than " + limit);
    }
}
