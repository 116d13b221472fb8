// Stand-in for the Google Play In-app Billing v3 helper: an owned item.
package by.briretor.kingsquare.billing;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
