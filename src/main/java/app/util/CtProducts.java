/*
 * Product identifier arrays holding one product each for two product groups.
 */
package app.util;

public interface CtProducts {
    String[] ctmeProducts = {"ctme_product_1"};
    String[] ctsgProducts = {"ctsg_product_1"};
}
