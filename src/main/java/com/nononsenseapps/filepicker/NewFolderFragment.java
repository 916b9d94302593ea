/*
 * A new-item dialog for naming a folder. showDialog creates it, attaches the listener and shows it
 * under the same tag as TAG, and names are checked with Utils.isValidFileName.
 */
package com.nononsenseapps.filepicker;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

public class NewFolderFragment
  extends NewItemFragment
{
  private static final String TAG = "new_folder_fragment";
  
  public static void showDialog(@NonNull FragmentManager fm, @Nullable NewItemFragment.OnNewFolderListener listener)
  {
    NewItemFragment dialog = new NewFolderFragment();
    dialog.setListener(listener);
    dialog.show(fm, "new_folder_fragment");
  }
  
  @Override
  protected boolean validateName(@Nullable String itemName)
  {
    return Utils.isValidFileName(itemName);
  }
}
