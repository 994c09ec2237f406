/*
 * Shows a bottom sheet with camera, photo and file buttons and reports the user's choice to the
 * parent fragment manager as a fragment result. Each button click ends in sendResult, and so does
 * cancelling the sheet. sendResult posts one int code under REQUEST_CODE_KEY, and a caller
 * listening on that key reads the code from RESULT_EXTRA_KEY. onCreateDialog adds a show listener
 * that forces the sheet fully open as soon as it appears.
 */
package im.crisp.client.internal.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import im.crisp.client.R;

public final class AttachmentDialogFragment extends BottomSheetDialogFragment {

    public static final String REQUEST_CODE_KEY = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.ATTACHMENT_REQUEST_CODE";
    public static final String RESULT_EXTRA_KEY = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.RESULT_EXTRA";
    /**
     * Result codes stored under RESULT_EXTRA_KEY: zero means the sheet was cancelled and each
     * negative value names a chosen source, so a listener can tell them apart by value alone.
     */
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_CAMERA = -1;
    public static final int RESULT_PHOTO = -2;
    public static final int RESULT_FILE = -3;

    @NonNull
    public static AttachmentDialogFragment newInstance() {
        return new AttachmentDialogFragment();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling by back press or an outside touch still posts a result, so a listener waiting
        // on REQUEST_CODE_KEY hears back even when nothing was picked.
        sendResult(RESULT_CANCEL);
    }

    @NonNull
    @Override@SuppressLint("RestrictedApi")
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        //noinspection RestrictTo
        Dialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Expanding on show makes the sheet open at full height instead of its default collapsed
        // peek height.
        dialog.setOnShowListener(AttachmentDialogFragment::expandSheet);
        return dialog;
    }

    @NonNull
    @SuppressLint("RestrictedApi")
    @Override//noinspection RestrictTo
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.crisp_sdk_fragment_dialog_attachment, container, false);
        view.findViewById(R.id.crisp_sdk_button_attachment_camera).setOnClickListener(this::handleCameraClick);
        view.findViewById(R.id.crisp_sdk_button_attachment_photo).setOnClickListener(this::handlePhotoClick);
        view.findViewById(R.id.crisp_sdk_button_attachment_file).setOnClickListener(this::handleFileClick);
        return view;
    }

    private static void expandSheet(@NonNull DialogInterface dialogInterface) {
        // Finds the Material bottom sheet container inside the dialog to reach its behavior;
        // BottomSheetBehavior.from throws if that view has no BottomSheetBehavior attached.
        FrameLayout bottomSheetFrameLayout = ((BottomSheetDialog) dialogInterface).findViewById(com.cyvonor.app.R.id.design_bottom_sheet);
        BottomSheetBehavior
                //noinspection RestrictTo
                .from(bottomSheetFrameLayout)
                .setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void handleCameraClick(@NonNull View v) {
        // The result is posted before dismiss while the fragment still has its parent manager;
        // dismiss does not go through onCancel, so no extra RESULT_CANCEL follows.
        sendResult(RESULT_CAMERA);
        dismiss();
    }

    private void handlePhotoClick(@NonNull View v) {
        sendResult(RESULT_PHOTO);
        dismiss();
    }

    private void handleFileClick(@NonNull View v) {
        sendResult(RESULT_FILE);
        dismiss();
    }

    private void sendResult(int result) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESULT_EXTRA_KEY, result);

        // getParentFragmentManager throws once the fragment is no longer associated with a
        // manager, which is why every caller sends before dismissing.
        FragmentManager fragmentManager = getParentFragmentManager();

        // A listener registered for this key on the same manager receives the bundle once it is
        // started; a second result for the key before delivery replaces the pending one.
        fragmentManager.setFragmentResult(REQUEST_CODE_KEY, bundle);
    }

}
