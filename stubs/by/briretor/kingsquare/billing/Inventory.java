// Stand-in for the Google Play In-app Billing v3 helper: the items owned.
package by.briretor.kingsquare.billing;

import java.util.Set;

public class Inventory {

    private final Set<String> owned;

    Inventory(Set<String> owned) {
        this.owned = owned;
    }

    /** Null when the item is not owned. */
    public Purchase getPurchase(String sku) {
        return owned.contains(sku) ? new Purchase(sku) : null;
    }
}
