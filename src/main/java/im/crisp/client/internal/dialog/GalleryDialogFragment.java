/*
 * Full-screen dialog that pages through the ready file messages from SiteConfig, starting at the
 * tapped attachment, with overlay controls for previous, next, download, close and zoom reset. A
 * GalleryPagerAdapter builds the pages and calls back through GalleryPresenter.Listener. Per-page
 * top margins are cached and applied to the controls for the current page. A non-null presenter
 * means a page is zoomed, which disables the pager and swaps the controls for the zoom-reset
 * button. currentIndex is the shared cursor: page selection updates it first, then margin and
 * button visibility are derived from it.
 */
package im.crisp.client.internal.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.R;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.content.FileMessage;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.touch.GalleryPagerAdapter;
import im.crisp.client.internal.touch.GalleryPresenter;
import im.crisp.client.internal.z.GalleryViewPager;
import im.crisp.client.internal.theme.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryDialogFragment extends DialogFragment implements GalleryPresenter.Listener {

    private GalleryViewPager pager;
    private GalleryPagerAdapter adapter;
    /**
     * Taken from SiteConfig at construction; positions in it match pager pages and entries of
     * topMargins.
     */
    private final List<FileMessage> attachments;
    /**
     * Position of the page on screen; starts at 0 when no attachment matches and is then updated
     * from onPageSelected.
     */
    private int currentIndex;
    /**
     * One top margin per attachment, all zero until the adapter reports a value through
     * onTopMarginChanged.
     */
    private final List<Integer> topMargins;
    private ViewGroup controls;
    private Button previousButton;
    private Button nextButton;
    private Button downloadButton;
    private Button zoomButton;
    private Button closeButton;

    /**
     * Non-null while a page is zoomed; set by the adapter via onPresenterChanged and cleared on
     * zoom reset or re-render.
     */
    private GalleryPresenter presenter;

    // Constructors

    public GalleryDialogFragment() {
        // The public no-arg constructor is what the framework uses when recreating the fragment;
        // with no active attachment it opens on the first page.
        this(null);
    }

    private GalleryDialogFragment(@Nullable FileMessage activeAttachment) {
        attachments = SiteConfig.getInstance().getReadyFiles();
        // indexOf relies on FileMessage equality; a null or unknown attachment gives -1, which the
        // next line turns into 0. For example, three files with the active one second gives index
        // 1.
        currentIndex = activeAttachment != null ? attachments.indexOf(activeAttachment) : -1;
        currentIndex = currentIndex != -1 ? currentIndex : 0;
        // Collections.nCopies returns an immutable list, so it is wrapped in an ArrayList to allow
        // set() from onTopMarginChanged.
        topMargins = new ArrayList<>(Collections.nCopies(attachments.size(), 0));
    }

    @NonNull
    public static GalleryDialogFragment newInstance(@NonNull FileMessage activeAttachment) {
        return new GalleryDialogFragment(activeAttachment);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK theme is applied here because DialogFragment.setStyle only takes effect when
        // called before onCreateDialog.
        setStyle(STYLE_NORMAL, ThemeUtils.getTheme(requireContext()));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is added to the window, hence right
        // after the dialog is built.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.crisp_sdk_fragment_dialog_gallery, container, false);
        ViewCompat
                .setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
                    // Mask of the inset types applied as padding
                    private final int insetTypes = 647;

                    @NonNull
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat windowInsets) {
                        // Padding follows the combined insets of the types in insetTypes, so
                        // content stays clear of them.
                        Insets insets = windowInsets.getInsets(this.insetTypes);
                        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                        // Padding changes the space the pages get, so the current page is
                        // refreshed and any zoom is dropped.
                        renderCurrentPage();
                        // The insets are returned unconsumed, so child views still receive them.
                        return windowInsets;
                    }
                });
        // Pager
        Context context = requireContext();
        // The pager is built in code and placed into the layout's placeholder frame;
        // setupListeners and renderCurrentPage both rely on it existing.
        this.pager = new GalleryViewPager(context);
        this.adapter = new GalleryPagerAdapter(context, this.attachments, this);
        this.pager.setAdapter(this.adapter);
        // Runs before setupListeners attaches the page listener, so this initial jump fires no
        // selection callbacks.
        this.pager.setCurrentItem(this.currentIndex);
        FrameLayout pagerPlaceHolder = view.findViewById(R.id.crisp_sdk_gallery_pager_placeholder);
        pagerPlaceHolder.addView(this.pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Controls
        this.controls = view.findViewById(R.id.crisp_sdk_gallery_controls);
        this.previousButton = view.findViewById(R.id.crisp_sdk_gallery_previous);
        this.downloadButton = view.findViewById(R.id.crisp_sdk_gallery_download);
        this.closeButton = view.findViewById(R.id.crisp_sdk_gallery_close);
        this.nextButton = view.findViewById(R.id.crisp_sdk_gallery_next);
        this.zoomButton = view.findViewById(R.id.crisp_sdk_gallery_zoom);
        // Button visibility starts from the initial currentIndex; the page listener keeps it in
        // sync afterwards.
        this.updateNavigationButtons();
        this.setupListeners();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Stretches the dialog window to fill the screen instead of the default wrapped
                // dialog size.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onTopMarginChanged(int position, int topMargin) {
        // The margin is stored for every position so it can be applied when that page later
        // becomes current; only the visible page's margin moves the controls now.
        this.topMargins.set(position, topMargin);
        if (position == this.currentIndex) {
            // Apply
            this.applyTopMargin();
            this.showControls();
        }
    }

    @Override
    public void onPresenterChanged(@Nullable GalleryPresenter presenter) {
        // Called by the adapter when a page enters or leaves zoom; null means no page is zoomed.
        this.setPresenter(presenter);
    }

    // Listeners

    private void setupListeners() {
        // Pager
        if (this.attachments.size() > 1) {
            // With one attachment or none there is nothing to page to, so no page listener is
            // attached and button state stays as first set.
            this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // no-op
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Controls hide while a swipe is dragging or settling and reappear once the
                    // pager is idle.
                    switch (state) {
                        case ViewPager.SCROLL_STATE_IDLE:
                            GalleryDialogFragment.onPageIdle(GalleryDialogFragment.this);
                            return;
                        case ViewPager.SCROLL_STATE_DRAGGING:
                        case ViewPager.SCROLL_STATE_SETTLING:
                            GalleryDialogFragment.onPageScrolling(GalleryDialogFragment.this);
                            return;
                    }
                }

                @Override
                public void onPageSelected(final int index) {
                    // currentIndex must be updated first, since the margin and button updates both
                    // read it.
                    GalleryDialogFragment.setCurrentIndex(GalleryDialogFragment.this, index);
                    GalleryDialogFragment.onPageChangedMargin(GalleryDialogFragment.this);
                    GalleryDialogFragment.onPageChangedButtons(GalleryDialogFragment.this);
                }
            });
        }

        // Buttons
        this.previousButton.setOnClickListener(this::showPreviousPage);
        this.nextButton.setOnClickListener(this::showNextPage);
        // Closing goes through CrispBus rather than calling dismiss() here.
        this.closeButton.setOnClickListener(GalleryDialogFragment::closeGallery);
        this.downloadButton.setOnClickListener(this::startDownload);
        this.zoomButton.setOnClickListener(this::resetZoom);
    }

    private static void setCurrentIndex(@NonNull GalleryDialogFragment fragment, int currentIndex) {
        fragment.currentIndex = currentIndex;
    }

    private static void onPageScrolling(@NonNull GalleryDialogFragment fragment) {
        fragment.hideControls();
    }

    private static void onPageIdle(@NonNull GalleryDialogFragment fragment) {
        fragment.showControls();
    }

    private static void onPageChangedMargin(@NonNull GalleryDialogFragment fragment) {
        fragment.applyTopMargin();
    }

    private static void onPageChangedButtons(@NonNull GalleryDialogFragment fragment) {
        fragment.updateNavigationButtons();
    }

    private void resetZoom(@NonNull View v) {
        // Resets the zoomed page, then clears the presenter, which re-enables the pager and
        // restores the controls.
        presenter.reset();
        setPresenter(null);
    }

    private void showNextPage(@NonNull View v) {
        // Animated move; when the page listener is attached, onPageSelected then updates
        // currentIndex, margin and buttons.
        this.pager.setCurrentItem(this.currentIndex + 1, true);
    }

    private void showPreviousPage(@NonNull View v) {
        this.pager.setCurrentItem(this.currentIndex - 1, true);
    }

    private static void closeGallery(@NonNull View v) {
        CrispBus.getInstance().closeGallery();
    }

    private void startDownload(@NonNull View v) {
        this.downloadCurrentImage();
    }

    private void downloadCurrentImage() {
        // Saves the attachment on screen through the system DownloadManager into the public
        // Downloads folder under a sanitised name, with a notification that stays after
        // completion.
        FileMessage attachment = this.attachments.get(this.currentIndex);
        final Uri uri = Uri.parse(attachment.getUrl().toString());
        final String filename = attachment.getName();
        final DownloadManager manager = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle(filename)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toDownloadFileName(filename));
        // Lets the media scanner index the saved file.
        request.allowScanningByMediaScanner();
        manager.enqueue(request);
    }

    // Utils

    @Nullable
    private static String toDownloadFileName(@Nullable String name) {
        // Null passes through unchanged.
        if (name == null) {
            return null;
        }
        // Path separators become underscores so the name stays one entry inside Downloads, e.g.
        // "a/b\c.png" becomes "a_b_c.png"; a bare "." or ".." becomes "_" or "__".
        String fileName = name.replace('/', '_').replace('\\', '_');
        if (fileName.equals(".") || fileName.equals("..")) {
            fileName = fileName.replace('.', '_');
        }
        return fileName;
    }

    private void applyTopMargin() {
        // Reads the cached margin for the current page; the cast requires the controls' parent to
        // be a FrameLayout.
        final int currentTopMargin = this.topMargins.get(this.currentIndex);
        final ViewGroup.LayoutParams params = this.controls.getLayoutParams();
        ((FrameLayout.LayoutParams) params).topMargin = currentTopMargin;
        // Reassigning the params makes the view pick up the changed margin and lay itself out
        // again.
        this.controls.setLayoutParams(params);
    }

    private void renderCurrentPage() {
        // The insets listener is registered before the pager and adapter are built, so this can
        // run while they are still null.
        if (this.pager != null && this.adapter != null) {
            this.setPresenter(null);
            this.adapter.refreshPage(this.pager, this.currentIndex);
        }
    }

    private void hideControls() {
        if (this.controls.getVisibility() != View.GONE) {
            this.controls.setVisibility(View.GONE);
        }
    }

    private void showControls() {
        if (this.controls.getVisibility() != View.VISIBLE) {
            this.controls.setVisibility(View.VISIBLE);
        }
    }

    private void updateNavigationButtons() {
        // With three files, index 0 hides previous and shows next, index 2 shows previous and
        // hides next, and index 1 shows both; with a single file, index 0 hides both.
        if (this.currentIndex == 0) {
            this.previousButton.setVisibility(View.GONE);
            // Force visibility when many items were in album
            this.nextButton.setVisibility(this.attachments.size() > 1 ? View.VISIBLE : View.GONE);
        } else if (this.currentIndex == this.attachments.size() - 1) {
            // Force visibility when many items were in album
            this.previousButton.setVisibility(this.attachments.size() > 1 ? View.VISIBLE : View.GONE);
            this.nextButton.setVisibility(View.GONE);
        } else {
            this.previousButton.setVisibility(View.VISIBLE);
            this.nextButton.setVisibility(View.VISIBLE);
        }
    }

    private void setPresenter(@Nullable GalleryPresenter presenter) {
        // Zoom state drives the UI: while a presenter is set the pager is disabled and the
        // controls give way to the zoom-reset button; clearing it reverses all three.
        this.presenter = presenter;

        if (presenter != null) {
            this.pager.setEnabled(false);
            this.hideControls();
            this.zoomButton.setVisibility(View.VISIBLE);
        } else {
            this.pager.setEnabled(true);
            this.showControls();
            this.zoomButton.setVisibility(View.GONE);
        }
    }

}
