/*
 * Shows a two-item list dialog and forwards the tapped item to an optional listener. Item 0 asks
 * for the results to be exported and item 1 asks for them to be deleted. The attached Activity
 * supplies the item labels when the dialog is built. If no listener is set by the time of a tap,
 * the tap triggers no callback.
 */
package com.dranenor.speedtest.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.zwanoo.android.speedtesu.R;

public class ExportOptionsDialog extends DialogFragment implements DialogInterface.OnClickListener {

  public interface ExportOptionsListener {
    public void onExportResultsSelected();

    public void onDeleteResultsSelected();
  }
  /**
   * Set in onAttach, so onCreateDialog depends on the fragment already being attached.
   */
  private Context context;

  private ExportOptionsListener listener;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    context = activity;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // The order of this array fixes the indices onClick handles: 0 is export, 1 is delete.
    builder.setItems(new CharSequence[] {context.getString(R.string.export_to_csv_and_email), context.getString(R.string.delete_all_results)}, this);

    return builder.create();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (which) {
      case 0:
        if (listener != null) {
          listener.onExportResultsSelected();
        }
        break;
      case 1:
        if (listener != null) {
          listener.onDeleteResultsSelected();
        }
        break;
    }
  }

  public void setListener(ExportOptionsListener listener) {
    this.listener = listener;
  }
}
