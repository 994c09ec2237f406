package im.crisp.client.internal.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.ColorInt;
import androidx.appcompat.widget.TooltipCompat;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.transition.MaterialSharedAxis;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.bus.CrispBusAdapter;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.helpdesk.Helpdesk;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.c.ContactChannels;
import im.crisp.client.internal.helper.BundleUtils;
import im.crisp.client.internal.theme.ThemeUtils;
import im.crisp.client.internal.utils.ColorUtils;
import im.crisp.client.internal.util.LinkOpener;
import im.crisp.client.internal.util.FragmentAccess;

/**
 * Displays a single Helpdesk article: the category (when the article has one),
 * the title and the article content rendered with a WebView, plus an Open button to
 * view the article in an external application.
 */
public final class HelpdeskDetailFragment extends Fragment {

    /**
     * Bundle key for the article. A fragment recreated through the no-arg constructor has no
     * article until onCreateView reads it back from this key.
     */
    private static final String STATE_ARTICLE = "im.crisp.client.internal.ui.fragment.HelpdeskDetailFragment.STATE_ARTICLE";

    private Helpdesk.HelpdeskArticle article;

    private MaterialButton backButton;
    private LinearLayout categoryContainer;
    private MaterialTextView categoryText;
    private MaterialTextView titleView;
    private Button openButton;
    private LinearProgressIndicator progressIndicator;
    private WebView webView;

    /**
     * Base URL of the site's help center for the locale.
     */
    private String baseUrl;
    /**
     * URL of the (web)article to be opened in browser.
     */
    private String articleUrl;

    /**
     * URL of the (web)article to be embedded and displayed in WebView.
     */
    private String readerUrl;

    /**
     * Added in onResume and removed in onPause, so bus events reach this fragment only while it is
     * resumed.
     */
    private final CrispBus.CrispBusListener eventListener = new HelpdeskDetailListener(this);

    /**
     * Used when an article is opened. The no-arg constructor is kept so the framework can recreate
     * the fragment, after which the article comes from saved state.
     */
    public HelpdeskDetailFragment(@NonNull Helpdesk.HelpdeskArticle article) {
        this.article = article;
    }

    public HelpdeskDetailFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is enabled from construction, so system back closes the detail panel for as
        // long as it is registered. It is removed explicitly in onDestroy.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        setEnterTransition(new MaterialSharedAxis(MaterialSharedAxis.X, true));
        setExitTransition(new MaterialSharedAxis(MaterialSharedAxis.X, false));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.crisp_sdk_fragment_helpdesk_detail, root, false);

        backButton = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_back);
        categoryContainer = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_category);
        categoryText = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_category_text);
        titleView = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_title);
        openButton = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_open);
        progressIndicator = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_progress);
        webView = rootView.findViewById(R.id.crisp_sdk_helpdesk_detail_web);
        // The reader page is loaded with JavaScript enabled. The matching lint warning is
        // suppressed on this method.
        webView.getSettings().setJavaScriptEnabled(true);

        // Restore has to come before loadArticleLinks and showArticle, because both read the
        // article.
        if (savedInstanceState != null) { // restore UI state.
            article = BundleUtils.getParcelable(savedInstanceState, STATE_ARTICLE, Helpdesk.HelpdeskArticle.class);
        }

        // The links are built before showArticle, which loads readerUrl only once it has been set.
        loadArticleLinks();

        setupListeners();
        applyTheme(requireContext());

        showArticle();

        return rootView;
    }

    @Override
    public void onDestroy() {
        backPressedCallback.remove();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        CrispBus.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        CrispBus.getInstance().addMainThreadListener(eventListener);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that recreation through the no-arg constructor still has an article to show.
        outState.putParcelable(STATE_ARTICLE, article);
    }

    /**
     * Updates the article displayed by this Fragment.
     *
     * @param article The Helpdesk article to display, must not be {@code null}.
     */
    public void setArticle(@NonNull Helpdesk.HelpdeskArticle article) {
        this.article = article;

        // The links are rebuilt first so that showArticle loads the new article's reader URL, not
        // the previous one.
        loadArticleLinks();
        showArticle();
    }

    private void applyTheme(@NonNull Context context) {
        final ThemeUtils.ThemeColor themeColor = ThemeUtils.ThemeColor.getThemeColor();
        @ColorInt final int primaryColor = themeColor.getRegular(context);
        @ColorInt final int reverseColor = themeColor.getReverse(context);

        backButton.setBackgroundTintList(ColorUtils.toColorStateList(primaryColor));
        backButton.setIconTint(ColorUtils.toColorStateList(reverseColor));

        progressIndicator.setIndicatorColor(primaryColor);

        final String openActionLabel = ThemeUtils.LocalizedStrings.getOpenLabel(context);
        openButton.setContentDescription(openActionLabel);
        TooltipCompat.setTooltipText(openButton, openActionLabel);
    }

    private void setupListeners() {
        backButton.setOnClickListener(this::onBackClick);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // INVISIBLE rather than GONE keeps the indicator's space, so the content does not
                // shift between loads.
                progressIndicator.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, @Nullable String url) {
                // Only URLs under baseUrl that contain the article id stay in the WebView. Any
                // other link goes to an external app, and returning true keeps the WebView from
                // loading it.
                if (!url.startsWith(baseUrl) || !url.contains(article.getId())) {
                    openUrl(url);
                    // Triggered an external click, WebView should not attempt to load any URL.
                    return true;
                }

                return false;
            }
        });

        openButton.setOnClickListener(this::onOpenClick);
    }

    /**
     * Called on click to open the current article in external application.
     */
    private void onOpenClick(View view) {
        openUrl(articleUrl);
    }

    /**
     * Called on click of back button.
     */
    private void onBackClick(View view) {
        closeParentPanel();
    }

    /**
     * Prepare links to be displayed.
     */
    private void loadArticleLinks() {
        final SiteConfig siteConfig = SiteConfig.getInstance();
        final SettingsEvent settings = siteConfig.getSettings();
        // Any missing setting, channel or URL leaves the three URLs as they were, which is null on
        // the first call. showArticle then loads nothing and Open does nothing.
        if (settings == null) {
            return;
        }

        final ContactChannels.ContactChannel helpdeskChannel = settings.channels
                .getHelpdeskChannel(true);

        if (helpdeskChannel == null) {
            return;
        }

        final String channelURL = helpdeskChannel.getUrl();
        if (channelURL == null) {
            return;
        }

        // With channel URL U, locale "en" and id "42": base U/en, article U/en/article/42, reader
        // U/en/article/42/reader/compact.
        baseUrl = channelURL + '/' + article.getLocale();
        articleUrl = baseUrl + "/article/" + article.getId();
        readerUrl = articleUrl + "/reader/compact";
    }

    /**
     * Updates content on this Fragment views with the property of current article.
     */
    private void showArticle() {
        String categoryName = article.getCategory();
        // The category row is hidden for both a null and an empty category.
        if (categoryName == null || categoryName.isEmpty()) {
            categoryContainer.setVisibility(View.GONE);
        } else {
            categoryText.setText(categoryName);
            categoryContainer.setVisibility(View.VISIBLE);
        }

        titleView.setText(article.getTitle());

        if (readerUrl != null) {
            webView.loadUrl(readerUrl);
        }
    }

    /**
     * Opens {@code linkUrl} in an external application.
     * Fails silently if {@code linkUrl} is {@code null}.
     *
     * @param linkUrl URL of the link to be opened. Can be {@code null}.
     */
    private void openUrl(@Nullable String linkUrl) {
        // Nothing happens when the URL is null or FragmentAccess refuses.
        if (linkUrl != null && FragmentAccess.hasAccess(this)) {
            LinkOpener.open(requireContext(), linkUrl);
        }
    }

    private void closeParentPanel() {
        final Fragment parentFragment = getParentFragment();
        // Only a HelpdeskFragment parent can close the panel. Under any other parent, back does
        // nothing.
        if (parentFragment instanceof HelpdeskFragment) {
            ((HelpdeskFragment) parentFragment).closeDetails();
        }
    }

    /**
     * Callback for the event of back press on system navigation bar.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            closeParentPanel();
        }
    };

    /**
     * New settings may move the helpdesk: the article's links are built again and reloaded.
     */
    private static final class HelpdeskDetailListener extends CrispBusAdapter {

        private final HelpdeskDetailFragment fragment;

        HelpdeskDetailListener(HelpdeskDetailFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSettingsEvent(@NonNull SettingsEvent settings) {
            if (fragment.getView() != null && fragment.article != null) {
                fragment.setArticle(fragment.article);
            }
        }
    }
}
