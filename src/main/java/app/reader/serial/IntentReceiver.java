/*
 * Receives broadcasts and reads each intent's action; the constructor accepts a SerialController
 * without keeping a reference to it.
 */
package app.reader.serial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntentReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    intent.getAction();
  }

  public IntentReceiver(SerialController serialController) {

  }
}
