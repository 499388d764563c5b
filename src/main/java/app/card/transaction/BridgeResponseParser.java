/*
 * Empty concrete subclass of the abstract ResponseParser, inheriting its JSON parsing unchanged.
 */
package app.card.transaction;

import app.ui.main.ResponseParser;

public class BridgeResponseParser extends ResponseParser {
}
