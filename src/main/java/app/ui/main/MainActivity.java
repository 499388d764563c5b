/*
 * Screen logic that installs a custom action bar with back and logout buttons, shows progress,
 * alert and session-expired dialogs, turns ApiResult errors into messages and checks runtime
 * permissions. Logout runs as confirmLogout, then the YES listener, then logout, which posts the
 * session ids through LogoutViewModel. LogoutResponseObserver then hides progress, and
 * startLoginActivity opens the login screen in a cleared task. A single ProgressDialog is created
 * on first use and reused after that.
 */
package app.ui.main;

import androidx.lifecycle.ViewModelProviders;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ApiConfig;
import app.core.ApiResult;
import app.network.UserInfo;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.Login.AppLoginActivity;
import com.brirato.brirato.swiper.SwiperAppContext;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    public LogoutViewModel logoutViewModel;
    public TextView titleView;
    public ImageView backButton;
    public ImageView logoutButton;
    public ImageView logoView;

    /**
     * Created by the first showProgress call and only shown or dismissed after that, never
     * replaced.
     */
    public ProgressDialog progressDialog;
    /**
     * The application object, which holds the logged-in session that logout reads.
     */
    public SwiperAppContext swiperContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ViewModelProviders ties the LogoutViewModel to this activity, so the same instance is
        // returned across configuration changes.
        logoutViewModel = ViewModelProviders.of(this).get(LogoutViewModel.class);

        // The cast requires the application class to be SwiperAppContext, otherwise onCreate
        // throws ClassCastException.
        swiperContext = (SwiperAppContext) getApplicationContext();

        if (getSupportActionBar() != null) {
            LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View mCustomView = mInflater.inflate(R.layout.app_custom_actionbar_layout, null);
            getSupportActionBar().setCustomView(mCustomView,
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        logoutButton = (ImageView) findViewById(R.id.id_logout_button);
        logoView = (ImageView) findViewById(R.id.id_cp_mobile_logo);
        backButton = (ImageView) findViewById(R.id.id_back_button);
        titleView = (TextView) findViewById(R.id.id_actionbar_title_textview);

        // The buttons live in the custom action bar and may be absent when there is none, so
        // listeners are attached only to views that were found.
        if(logoutButton != null){
            logoutButton.setOnClickListener(logoutClickListener);
        }
        if(backButton != null){
            backButton.setOnClickListener(new BackClickListener(this));
            backButton.setVisibility(View.VISIBLE);
        }

        logoView.setVisibility(View.INVISIBLE);
    }

    public void showLoadingProgress(){
        showProgress(getString(R.string.loading_progress), this);
    }

    /**
     * The first call creates an indeterminate, non-cancelable dialog with the given label; later
     * calls only show that same dialog again, so a different label or context is ignored.
     */
    public void showProgress(String label, Context context) {
        if (progressDialog != null) {
            progressDialog.show();
        } else {
            progressDialog = ProgressDialog.show(context, "Acme Billing", label, true, false);
        }
    }

    /**
     * Its OK button goes to the login screen through SessionOutOkListener.
     */
    public void showSessionExpired(){
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Acme Billing");
        dialog.setMessage(getString(R.string.session_out));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok_text), new SessionOutOkListener(this));
        dialog.show();
    }

    /**
     * A null title falls back to the app name; finishOnOK decides whether OK also closes this
     * activity with RESULT_OK.
     */
    public void showAlert(String title, String message, boolean finishOnOK) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title == null ? "Acme Billing" : title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok_text), new DialogResultListener(this, finishOnOK));
        dialog.show();
    }

    public void showErrorDialog(String errorMessage){
        // Null or empty messages show no dialog at all, so an error without text passes silently.
        if(errorMessage == null || errorMessage.isEmpty()){
            return;
        }
        showAlert("Acme Billing", errorMessage, false);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true at once when every permission is already granted, including for an empty list.
     * Otherwise it asks for the whole list and returns false, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean requestPermissions(ArrayList<String> permissions, int requestCode) {
        boolean granted = true;
        for(String permission: permissions){
            if(!hasPermission(permission)){
                granted = false;
                break;
            }
        }
        if (!granted) {
            // the rationale check result is not used
            ActivityCompat.shouldShowRequestPermissionRationale(this, permissions.get(0));
            ActivityCompat.requestPermissions(this,
                    permissions.toArray(new String[permissions.size()]),
                    requestCode);
        }else{
            return true;
        }
        return false;
    }

    /**
     * Empty hooks, together with onPermissionsDenied, called by onRequestPermissionsResult;
     * override them to react to the outcome.
     */
    public void onPermissionsGranted(String[] permissions, int requestCode){

    }

    public void onPermissionsDenied(String[] permissions, int requestCode){

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The shift keeps the upper 16 bits (0x10005 gives 1), but only the default branch exists,
        // so the superclass always receives the result first.
        switch (requestCode>>16)
        {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The result counts as granted only when the array is non-empty and every entry is
        // PERMISSION_GRANTED; an empty array, as for an interrupted request, counts as denied.
        if(grantResults.length > 0){
            boolean  isGranted = true;
            for(int grantResult : grantResults){
                if(grantResult != PackageManager.PERMISSION_GRANTED){
                    isGranted = false;
                    break;
                }
            }
            if(isGranted){
                onPermissionsGranted(permissions, requestCode);
            }else {
                onPermissionsDenied(permissions, requestCode);
            }
        }else{
            onPermissionsDenied(permissions, requestCode);
        }
    }

    /**
     * A null response shows the configured invalid-response text, a sessionOut status shows the
     * session dialog, and anything else shows the response message, or nothing when that message
     * is empty.
     */
    public void handleError(ApiResult response) {
        if(response == null){
            String errorMessage = ApiConfig.INSTANCE.invalidResponseMessage;
            showErrorDialog(errorMessage);
        }else{
            // Statuses are compared with enum ordinals, so the order of the StatusCode constants
            // must match the server's numeric codes.
            boolean sessionExpired = response.getStatus() ==
                    ApiConfig.StatusCode.sessionOut.ordinal();
            if(sessionExpired){
                showSessionExpired();
            }else {
                showErrorDialog(response.message);
            }
        }
    }

    public void hideProgress() {
        // Does nothing when no dialog exists yet or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * YES runs LogoutConfirmListener; NO only dismisses the dialog.
     */
    public void confirmLogout() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Acme Billing");
        dialog.setMessage(getString(R.string.logout_confirmation_text));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new LogoutConfirmListener(this));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DismissDialogListener(this, dialog));
        dialog.show();
    }

    public void logout() {
        // Without a session nothing is sent and no observer is attached, so the screen stays as it
        // is.
        if (swiperContext.getSession() != null) {
            showLoadingProgress();
            JSONObject params = new JSONObject();
            try {
                UserInfo session = swiperContext.getSession();
                params.put("app_user_id", session.appUserId);
                params.put("session_id", session.sessionId);
            } catch (JSONException ignored) {
                ignored.printStackTrace();
            }
            // observe binds the observer to this activity's lifecycle, so a reply that arrives
            // after the activity is destroyed is not delivered.
            logoutViewModel.logout(params).observe(this, new LogoutResponseObserver(this));
        }
    }

    /**
     * Static entry point used by listeners and observers to open login from a given activity.
     */
    public static void openLogin(MainActivity activity) {
        activity.startLoginActivity();
    }

    public final void startLoginActivity() {
        Intent intent = new Intent(this, AppLoginActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the task, so back from login cannot
        // return here; finish also closes this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * A field initialiser runs before onCreate, so this listener already exists when onCreate
     * attaches it to the button.
     */
    public View.OnClickListener logoutClickListener = new LogoutClickListener(this);

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // overridePendingTransition has to follow finish directly to replace the closing animation
        // with the slide.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
