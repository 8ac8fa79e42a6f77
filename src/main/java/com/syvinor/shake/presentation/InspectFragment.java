/*
 * Inspection screen for a report. In onCreate an InspectPresenter is built from the ShakeReport
 * argument, the host listener and the device, screen and permission providers. Once
 * presenter.start() runs in onViewCreated, the presenter fills the text views and the permission
 * list through the InspectView setters. Scroll changes are forwarded to the presenter as a
 * top-or-not flag. The fragment offers setTitleElevation, clearTitleElevation and updateSubtitle
 * for the presenter to call. Back presses and the back button both go to the presenter, and the
 * presenter is detached in onDestroy.
 */
package com.syvinor.shake.presentation;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.DeviceInfoProvider;
import com.syvinor.shake.internal.InspectPresenter;
import com.syvinor.shake.internal.InspectView;
import com.syvinor.shake.internal.PermissionsProvider;
import com.syvinor.shake.internal.ScreenInfoProvider;
import com.syvinor.shake.internal.WrapUpListener;
import com.syvinor.shake.internal.data.LocalBranding;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.utils.FontSpan;
import com.syvinor.shake.internal.utils.KeyboardUtils;
import com.syvinor.shake.internal.view.ShakeScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InspectFragment extends Fragment implements InspectView, BaseView {

    private InspectPresenter presenter;

    private LinearLayout mainLayout;
    private View backButton;
    private ShakeScrollView scrollView;
    private View titleContainer;

    private TextView metadataTitle;
    private TextView permissionsTitle;

    private TextView subtitle;
    private TextView osPlaceholder;
    private TextView appVersionPlaceholder;
    private TextView networkPlaceholder;
    private TextView currentViewPlaceholder;
    private TextView localePlaceholder;
    private TextView availableMemoryPlaceholder;
    private TextView memoryUsedByAppPlaceholder;
    private TextView availableStoragePlaceholder;
    private TextView resolutionPlaceholder;
    private TextView densityPlaceholder;
    private TextView shakeVersionPlaceholder;
    private ListView permissionList;
    private TextView grantedPermissionsDescription;

    private WrapUpListener activityListener;
    private TextView metadataView;

    /**
     * The section titles updateSubtitle checks, in list order: metadata first, then permissions.
     */
    private List<TextView> sectionTitles;
    private LocalBranding localBranding;

    /**
     * Forwards only whether the scroll view sits at its top, not the scroll offset itself.
     */
    private void observeScroll() {
        scrollView.setScrollListener(new ShakeScrollView.ScrollListener() {
            @Override
            public void onScroll(boolean isTop) {
                presenter.onScrollChanged(isTop);
            }
        });
    }

    /**
     * Finds the first U+2715 character, falling back to U+00D7, and draws just that one character
     * in the ZapfDingbats asset font. E.g. "1080 × 1920" using U+00D7 gives index 5 and a span
     * over [5,6). If neither character is present, index is -1 and setSpan throws
     * IndexOutOfBoundsException. The typeface is loaded from assets on every call.
     */
    @SuppressWarnings("ConstantConditions")
    private SpannableString createIconText(String content) {
        int index = content.indexOf('\u2715');

        if (index == -1) {
            index = content.indexOf('\u00d7');
        }

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ZapfDingbatsITC.otf");
        FontSpan typefaceSpan = new FontSpan("", typeface);

        SpannableString string = new SpannableString(content);
        string.setSpan(typefaceSpan, index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return string;
    }

    @Override
    public void onBackPressed() {
        presenter.onBack();
    }

    @Override
    public void setBranding(LocalBranding localBranding) {
        if (localBranding == null) {
            return;
        }

        mainLayout.setBackgroundColor(Color.parseColor(localBranding.getBackgroundColor()));
    }

    /**
     * Each string becomes one row inflated from the permission item layout, shown in list order.
     */
    @Override
    public void setPermissions(List<String> permissions) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.shake_sdk_inspect_permission_item,
                permissions
        );

        permissionList.setAdapter(adapter);
    }

    @Override
    public void toggleKeyboard(boolean visible) {
        if (visible) {
            KeyboardUtils.showKeyboard(getActivity());
        } else {
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public void setDensity(String density) {
        densityPlaceholder.setText(density);
    }

    @Override
    public void setGrantedPermissions(String permissions) {
        grantedPermissionsDescription.setText(permissions);
    }

    /**
     * The first title in list order whose bottom edge is at or above the scroll offset sets the
     * subtitle, and the loop stops there. Otherwise the default text is set. E.g. with title
     * bottoms 450 and 1250, scrollY 300 gives the default, while scrollY 500 or 1300 both give the
     * metadata title, because it is checked first. An empty list leaves the subtitle unchanged.
     */
    @Override
    public void updateSubtitle() {
        int scrollY = scrollView.getScrollY();
        for (TextView sectionTitle : sectionTitles) {
            float titleBottom = sectionTitle.getY() + sectionTitle.getHeight(); // relative to parent
            // scrollY is relative to top (0)
            if (titleBottom - scrollY <= 0) {
                subtitle.setText(sectionTitle.getText());
                break;
            } else {
                subtitle.setText(R.string.shake_sdk_inspect_bug_essentials);
            }
        }
    }

    @Override
    public void setNetwork(String network) {
        networkPlaceholder.setText(network);
    }

    @Override
    public void setAppVersion(String appVersion) {
        appVersionPlaceholder.setText(appVersion);
    }

    @Override
    public void setResolution(String resolution) {
        resolutionPlaceholder.setText(createIconText(resolution));
    }

    @Override
    public void setMemoryUsed(String memoryUsed) {
        memoryUsedByAppPlaceholder.setText(memoryUsed);
    }

    @Override
    public void setLocale(String locale) {
        localePlaceholder.setText(locale);
    }

    @Override
    public void setAvailableMemory(String availableMemory) {
        availableMemoryPlaceholder.setText(availableMemory);
    }

    @Override
    public void setShakeVersion(String shakeVersion) {
        shakeVersionPlaceholder.setText(shakeVersion);
    }

    @Override
    public void setAvailableStorage(String availableStorage) {
        availableStoragePlaceholder.setText(availableStorage);
    }

    @Override
    public void onMetadataRequested() {
        presenter.onMetadata();
    }

    @Override
    public void setMetadata(String metadata) {
        metadataView.setText(metadata);
    }

    /**
     * getArguments() is used without a null check, so the fragment must be created with a bundle
     * holding KEY_SHAKE_REPORT. If the host is not a WrapUpListener, activityListener stays null
     * and the presenter receives null.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() instanceof WrapUpListener) {
            activityListener = (WrapUpListener) getActivity();
        }

        DeviceInfoProvider deviceInfoProvider = new DeviceInfoProvider(getActivity());
        ScreenInfoProvider screenInfoProvider = new ScreenInfoProvider(getActivity());
        PermissionsProvider permissionsProvider = new PermissionsProvider(getActivity());

        Bundle bundle = getArguments();
        ShakeReport report = (ShakeReport) bundle.getSerializable("KEY_SHAKE_REPORT");
        localBranding = bundle.getParcelable("KEY_LOCAL_BRANDING");

        presenter = new InspectPresenter(
                report,
                activityListener,
                deviceInfoProvider,
                screenInfoProvider,
                permissionsProvider
        );

        presenter.attachView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shake_sdk_inspect_bug_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    /**
     * Views are bound first; presenter.start() then runs and can call the setters, after which
     * branding is applied.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        backButton = view.findViewById(R.id.back_button);
        scrollView = view.findViewById(R.id.scroll_view);
        titleContainer = view.findViewById(R.id.title_container);

        subtitle = view.findViewById(R.id.subtitle);
        osPlaceholder = view.findViewById(R.id.os_placeholder);
        appVersionPlaceholder = view.findViewById(R.id.app_version_placeholder);
        networkPlaceholder = view.findViewById(R.id.network_placeholder);
        currentViewPlaceholder = view.findViewById(R.id.current_view_placeholder);
        localePlaceholder = view.findViewById(R.id.locale_placeholder);
        availableMemoryPlaceholder = view.findViewById(R.id.available_memory_placeholder);
        memoryUsedByAppPlaceholder = view.findViewById(R.id.memory_used_by_app_placeholder);
        availableStoragePlaceholder = view.findViewById(R.id.available_storage_placeholder);
        resolutionPlaceholder = view.findViewById(R.id.resolution_placeholder);
        densityPlaceholder = view.findViewById(R.id.density_placeholder);
        metadataView = view.findViewById(R.id.metadata);
        shakeVersionPlaceholder = view.findViewById(R.id.shake_version_placeholder);
        permissionList = view.findViewById(R.id.permission_list);
        grantedPermissionsDescription = view.findViewById(R.id.granted_permissions_description);
        permissionsTitle = view.findViewById(R.id.permissions_title);
        metadataTitle = view.findViewById(R.id.metadata_title);
        mainLayout = view.findViewById(R.id.main_layout);

        // The order of this list sets which title wins in updateSubtitle.
        sectionTitles = new ArrayList<>();
        sectionTitles.addAll(Arrays.asList(metadataTitle, permissionsTitle));


        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                presenter.onBackClicked();
            }
        });

        // Posting defers scroll observation to a later main-thread pass, so scroll callbacks and
        // the presenter calls they trigger begin only after start() and setBranding have run.
        titleContainer.post(new Runnable() {
            @Override
            public void run() {
                observeScroll();
            }
        });

        presenter.start();

        setBranding(localBranding);
    }

    @Override
    public void clearTitleElevation() {
        titleContainer.setElevation(0);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void setOs(String os) {
        osPlaceholder.setText(os);
    }

    @Override
    public void setCurrentView(String currentView) {
        currentViewPlaceholder.setText(currentView);
    }

    /**
     * Uses the shadow dimension converted to whole pixels as the elevation; clearTitleElevation
     * sets it back to 0.
     */
    @Override
    public void setTitleElevation() {
        titleContainer.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.shake_sdk_title_container_shadow));
    }

}
