package app.core.main.history.listeners;

/**
 * The screen a print dialog's web client works for.
 */
public interface PrintDialogOwner {
}
