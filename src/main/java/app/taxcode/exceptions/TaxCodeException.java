package app.taxcode.exceptions;

/**
 * Thrown when a tax code cannot be built, e.g. when the municipality is not known.
 */
public class TaxCodeException extends Exception {
    public TaxCodeException() {
    }
}
