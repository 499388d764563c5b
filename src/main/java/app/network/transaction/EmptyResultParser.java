/*
 * A ResponseParser that adds no behaviour of its own; PassThroughCallback uses it to classify
 * replies.
 */
package app.network.transaction;

import app.ui.main.ResponseParser;

public class EmptyResultParser extends ResponseParser {

    public EmptyResultParser() {
    }


}
