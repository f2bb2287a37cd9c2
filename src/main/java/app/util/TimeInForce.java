/*
 * Time-in-force options for orders, as constant strings.
 */
package app.util;

public interface TimeInForce {
    String[] timeInForceTypes = {"GTC", "POST", "IOC", "FOK"};
}
