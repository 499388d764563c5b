/*
 * Opens the print dialog activity on click. The intent carries a PDF MIME type, a URI parsed from
 * a fixed string and a fixed "title" extra. None of the details screen's own data goes into the
 * intent.
 */
package app.history.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.brirato.brirato.activities.History.AppPrintDialogActivity;
import com.brirato.brirato.activities.History.AppSalesHistoryDetailsActivity;

public class SalesReceiptPrintListener implements View.OnClickListener {
	public final AppSalesHistoryDetailsActivity activity;

	public SalesReceiptPrintListener(AppSalesHistoryDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Uri imageUri = Uri.parse("");

		Intent intent = new Intent(activity, AppPrintDialogActivity.class);
		intent.setDataAndType(imageUri, "application/pdf");
		intent.putExtra("title", "Ledgerly");
		activity.startActivity(intent);
	}

}
