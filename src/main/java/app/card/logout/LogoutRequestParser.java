/*
 * Empty concrete subclass of the abstract ResponseParser; parseResponse and parseErrors are
 * inherited unchanged.
 */
package app.card.logout;

import app.ui.main.ResponseParser;

public class LogoutRequestParser extends ResponseParser {
}
