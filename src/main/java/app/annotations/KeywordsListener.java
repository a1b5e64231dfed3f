package app.annotations;

/**
 * Told when the keywords in a sheet's keywords row change. It is declared in Java so that each
 * sheet may take the keywords as a nullable or a non-null String.
 */
public interface KeywordsListener {
    /**
     * The keywords as the keywords view stores them, in its JSON form.
     */
    void onKeywordsChanged(String keywords);
}
