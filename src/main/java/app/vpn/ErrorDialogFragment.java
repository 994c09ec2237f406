/*
 * DialogFragment that returns a caller-assigned dialog or else lazily builds an empty AlertDialog,
 * and forwards cancellation to an optional listener.
 */
package app.vpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.internal.Preconditions;

/**
 * A fragment that shows the given dialog, or an empty alert dialog when none was set.
 */
public class ErrorDialogFragment extends DialogFragment {

  public Dialog dialog;
  public DialogInterface.OnCancelListener cancelListener;
  public AlertDialog alertDialog;

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog localDialog = dialog;
    if (localDialog == null) {
      // With no supplied dialog, the fragment stops showing itself as a dialog but still returns
      // the empty AlertDialog. That AlertDialog is created once and reused on later calls.
      setShowsDialog(false);
      if (alertDialog == null) {
        Context context = getContext();
        Preconditions.checkNotNull(context);
        alertDialog = new AlertDialog.Builder(context).create();
      }
      localDialog = this.alertDialog;
    }
    return localDialog;
  }

  @Override
  public final void onCancel(DialogInterface dialogInterface) {
    DialogInterface.OnCancelListener cancelListener = this.cancelListener;
    // Without a listener, cancellation is silently ignored.
    if (cancelListener != null) {
      cancelListener.onCancel(dialogInterface);
    }
  }
}
