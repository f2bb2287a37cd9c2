package app.util;

/** Hooks of the copy-trading screens into the app's store. */
public interface RalvoVoSubcomponent {

    /** Told when the user asks for a paid copy-trading product. */
    interface RalvoVoViewComponent {
        /**
         * @param productId  store product id (CtProducts)
         * @param showReason what led the user to the product, for the store screen
         */
        void onProductAction(String productId, String showReason);
    }
}
