/*
 * Unchecked exception with a fixed message about an already attached list view.
 */
package com.mad.ad;

@Deprecated
final class ListViewAttachedException extends RuntimeException {

    public ListViewAttachedException() {
        super("List view already attached to MadListLayout");
    }
}
