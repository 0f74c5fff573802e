/*
 * Builds, without starting, a view Intent for a package's store page.
 */
package com.quavevex.storepagelauncher;

import android.content.Intent;
import android.net.Uri;

public class StorePageLauncher
{
  public static Intent launchStorePageURL(String applicationPackage)
  {
    Uri uri = Uri.parse("market://details?id=" + applicationPackage);
    Intent storePage = new Intent(Intent.ACTION_VIEW, uri);
    // The store page leaves no history and may open as a separate task.
    storePage.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    return storePage;
  }
}
