// Stand-in of the Paper API, for running this plugin without a server: Paper's dialog API.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    /** The text typed into the input under this key, or null. */
    String getText(String key);
}
