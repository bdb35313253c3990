/*
 * Declares an empty class with no fields or methods.
 */
package pl.norlavo.connection;

public class LoginInputData {
}
