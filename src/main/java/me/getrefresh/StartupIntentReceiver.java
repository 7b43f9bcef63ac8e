/*
 * Starts RefreshMeService for every broadcast it receives, without checking the intent's action.
 */
package me.getrefresh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.getrefresh.service.RefreshMeService;

public class StartupIntentReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    context.startService(new Intent(context, RefreshMeService.class));
  }
}
