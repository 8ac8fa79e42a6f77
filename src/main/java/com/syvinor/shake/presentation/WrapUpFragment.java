/*
 * Runs the final screen for submitting a report. onViewCreated reads optional screenshot and video
 * paths, a ShakeReport, a reporting-disabled flag and branding from the arguments, binds the
 * views, and builds a WrapUpPresenter with attachment helpers, handing it this fragment through
 * presenter.a(this). From then on, clicks, text edits, scrolling, activity results and lifecycle
 * events go to the presenter, and the WrapUpView and ReportView methods below render attachments,
 * dialogs, branding, keyboard and button state. The presenter field is the state every callback
 * shares, so almost every method needs onViewCreated to have run first. An offline banner follows
 * NetworkUtils checks through a listener set on ShakeInstance.o() and cleared again in onDestroy.
 */
package com.syvinor.shake.presentation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.Attachment;
import com.syvinor.shake.internal.AttachmentPicker;
import com.syvinor.shake.internal.AttachmentsManager;
import com.syvinor.shake.internal.AttachmentsController;
import com.syvinor.shake.internal.BugInspector;
import com.syvinor.shake.internal.FileAttachmentSource;
import com.syvinor.shake.internal.ImageAttachmentRenderer;
import com.syvinor.shake.internal.ReportSubmitter;
import com.syvinor.shake.internal.ReportingDisabledHandler;
import com.syvinor.shake.internal.ScreenStateListener;
import com.syvinor.shake.internal.ScreenshotAttachmentRenderer;
import com.syvinor.shake.internal.ScreenshotAttachmentSource;
import com.syvinor.shake.internal.ShakeConfigHolder;
import com.syvinor.shake.internal.ShakeInstance;
import com.syvinor.shake.internal.VideoAttachmentRenderer;
import com.syvinor.shake.internal.VideoAttachmentSource;
import com.syvinor.shake.internal.WrapUpListener;
import com.syvinor.shake.internal.WrapUpPresenter;
import com.syvinor.shake.internal.WrapUpView;
import com.syvinor.shake.internal.data.FeedbackType;
import com.syvinor.shake.internal.data.LocalBranding;
import com.syvinor.shake.internal.data.ShakeReport;
import com.syvinor.shake.internal.utils.DebouncedClickListener;
import com.syvinor.shake.internal.utils.FileUriFallbackProvider;
import com.syvinor.shake.internal.utils.FileUriProvider;
import com.syvinor.shake.internal.utils.IntentUtils;
import com.syvinor.shake.internal.utils.KeyboardUtils;
import com.syvinor.shake.internal.utils.NetworkUtils;
import com.syvinor.shake.internal.utils.PreferencesUtils;
import com.syvinor.shake.internal.utils.SimpleTextWatcher;
import com.syvinor.shake.internal.utils.ActivityHelper;
import com.syvinor.shake.internal.view.DrawableTinter;
import com.syvinor.shake.internal.view.ShakeDialog.AlertDialogBuilder;
import com.syvinor.shake.internal.view.ShakeDialog.DialogOrientation;
import com.syvinor.shake.internal.view.ShakeDialog.ListItem;
import com.syvinor.shake.internal.view.ShakeEditText;
import com.syvinor.shake.internal.view.ShakeScrollView;
import com.syvinor.shake.internal.view.ShakeTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for submitting a report.
 */
public class WrapUpFragment extends BaseFragment implements WrapUpView, ReportView, AttachmentPicker.AttachmentsListener {

    /**
     * Assigned only in onViewCreated; every listener and view callback below dereferences it, so
     * only onAttachmentPickerCancelled tolerates a call before the view exists.
     */
    private WrapUpPresenter presenter;
    /**
     * The host activity cast to WrapUpListener; showReportingDisabledDialog later casts it to
     * Activity to finish it.
     */
    private WrapUpListener listener;
    /**
     * Built with this fragment as its AttachmentsListener, so picker events come back through
     * onAttachmentPickerCancelled and the other listener methods.
     */
    private AttachmentPicker attachmentPicker;

    /**
     * Read from the arguments and passed to the presenter; stays null when there are no arguments,
     * and applyBranding ignores a null value.
     */
    private LocalBranding localBranding;

    /**
     * View references below are bound in onViewCreated and are valid only while the fragment's
     * view exists.
     */
    private ViewGroup mainLayout;
    private TextView brandedSlogan;
    private ImageView brandedLogo;
    private EditText bugDescription;
    private ShakeTextView submitButton;
    private TextView inspectBug;
    private View inspectBugDivider;
    private TextView feedbackType;
    private ShakeEditText yourEmail;
    private RelativeLayout moreOptionsContainer;
    private ShakeTextView moreOptions;
    private View topDivider;
    private View descriptionContainer;
    private RelativeLayout offlineContainer;
    private LinearLayout attachmentsContainer;
    private ShakeTextView btnAddAttachment;
    private ImageView pendingReportsNotification;

    /**
     * Returns fragments view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.shake_sdk_wrap_up_fragment, container, false);
    }

    /**
     * Creates an activity helper for the hosting activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ActivityHelper is built around the host activity as an empty anonymous subclass, and
        // no reference to it is kept.
        new ActivityHelper(getActivity()) {
        };
    }

    /**
     * Binds the views and sets up the presenter and listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ImageView backButton = view.findViewById(R.id.back_button);
        ShakeScrollView scrollView = view.findViewById(R.id.scroll_view);
        View emailContainer = view.findViewById(R.id.container_email);
        ViewGroup btnAddAttachmentGroup = view.findViewById(R.id.add_attachment_button);
        mainLayout = view.findViewById(R.id.main_layout);
        bugDescription = view.findViewById(R.id.bug_description);
        submitButton = view.findViewById(R.id.submit_button);
        inspectBug = view.findViewById(R.id.inspect_bug);
        inspectBugDivider = view.findViewById(R.id.inspect_bug_divider);
        feedbackType = view.findViewById(R.id.feedback_type);
        yourEmail = view.findViewById(R.id.your_email);
        moreOptions = view.findViewById(R.id.more_options);
        moreOptionsContainer = view.findViewById(R.id.more_options_container);
        topDivider = view.findViewById(R.id.top_divider);
        descriptionContainer = view.findViewById(R.id.description_container);
        brandedSlogan = view.findViewById(R.id.branded_slogan);
        brandedLogo = view.findViewById(R.id.branded_logo);
        offlineContainer = view.findViewById(R.id.offline_container);
        TextView offlineMessage = view.findViewById(R.id.offline_message);
        attachmentsContainer = view.findViewById(R.id.attachments_container);
        btnAddAttachment = view.findViewById(R.id.btn_add_attachment);
        pendingReportsNotification = view.findViewById(R.id.pending_reports_notification);

        // The defaults apply only when there is no arguments bundle; with a bundle, a missing key
        // yields null instead, so the presenter can receive either "" or null for a path.
        String screenshotFilePath = "";
        String videoFilePath = "";
        ShakeReport shakeReport = null;
        boolean isReportingDisabled = false;

        Bundle arguments = getArguments();
        if (arguments != null) {
            screenshotFilePath = arguments.getString("KEY_SCREENSHOT_FILE_PATH", null);
            videoFilePath = arguments.getString("KEY_VIDEO_FILE_PATH", null);
            // getSerializable returns null when the key is absent, so shakeReport may reach the
            // presenter as null.
            shakeReport = (ShakeReport) arguments.getSerializable("KEY_SHAKE_REPORT");
            isReportingDisabled = arguments.getBoolean("KEY_REPORTING_DISABLED");
            localBranding = arguments.getParcelable("KEY_LOCAL_BRANDING");
        }

        // Make the first bullet of the offline message light grey
        String message = getResources().getString(R.string.shake_sdk_wrap_up_offline_mode_message);
        // The span is set on a second copy of the same string resource; message is used only to
        // find the bullet's index.
        Spannable spannable = new SpannableString(getResources().getString(R.string.shake_sdk_wrap_up_offline_mode_message));
        int offset = message.indexOf("•");
        // With no bullet in the text, offlineMessage is left showing whatever the layout gave it.
        if (offset != -1) {
            // 0xffdddddd is ARGB with full alpha, and the span covers exactly one character
            // (offset to offset + 1).
            spannable.setSpan(new ForegroundColorSpan(0xffdddddd), offset, offset + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            offlineMessage.setText(spannable);
        }
        // This first check only makes the banner visible and never hides it, so when neither
        // condition holds the layout's initial visibility stays.
        if (NetworkUtils.a(getActivity()) == 0 || !NetworkUtils.c(getActivity())) {
            offlineContainer.setVisibility(View.VISIBLE);
        }
        // Unlike the check above, this callback both shows and hides the banner each time it
        // fires; onDestroy passes null to the same setter to remove it.
        ShakeInstance.o().a(new ScreenStateListener.OnScreenStateChanged() {
            @Override
            public void a() {
                // The local name shadows the field but refers to the same view via
                // WrapUpFragment.this.
                RelativeLayout offlineContainer = WrapUpFragment.this.offlineContainer;
                if (NetworkUtils.a(getActivity().getApplicationContext()) == 0 ||
                        !NetworkUtils.c(getActivity().getApplicationContext())) {
                    offlineContainer.setVisibility(View.VISIBLE);
                } else {
                    offlineContainer.setVisibility(View.GONE);
                }
            }
        });

        // Show icon for "Inspect" button
        Drawable arrowRightDrawable = DrawableTinter.a(getActivity(), R.drawable.shake_sdk_ic_arrow_right,
                getResources().getColor(R.color.shake_sdk_text_color_link));
        inspectBug.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowRightDrawable, null);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.q();
            }
        });
        // The submit action is wrapped in DebouncedClickListener with 1000L, so its handler is
        // a(View), not onClick.
        submitButton.setOnClickListener(new DebouncedClickListener(1000L) {
            @Override
            public void a(View v) {
                presenter.B();
            }
        });
        btnAddAttachmentGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.p();
            }
        });
        inspectBug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.u();
            }
        });
        moreOptionsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.v();
            }
        });
        scrollView.setScrollListener(new ShakeScrollView.ScrollListener() {
            @Override
            public void onScroll(boolean isScrolledDown) {
                // The scroll flag is passed straight through; the presenter's response comes back
                // through view methods such as setDescriptionElevated or setInspectVisible.
                presenter.a(isScrolledDown);
            }
        });

        // Feature switches come from the global ShakeConfigHolder.g() config and are read once
        // here, so config changes after view creation do not affect this screen.
        boolean isMultipleFeedbackTypesEnabled = ShakeConfigHolder.g().isEnableMultipleFeedbackTypes();
        boolean isEnableEmailField = ShakeConfigHolder.g().isEnableEmailField();
        emailContainer.setVisibility(isEnableEmailField ? View.VISIBLE : View.GONE);
        // When the email field is disabled the container is both hidden and given a null listener,
        // so it cannot trigger presenter.s().
        emailContainer.setOnClickListener(isEnableEmailField ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.s();
            }
        } : null);

        String predefinedEmail = ShakeConfigHolder.g().getEmailField();
        // Only a non-null, non-empty configured email overwrites the stored KEY_REPORTER_EMAIL,
        // and the write happens before the presenter is constructed below.
        if (predefinedEmail != null && !predefinedEmail.isEmpty()) {
            PreferencesUtils.a(getActivity(), "KEY_REPORTER_EMAIL", predefinedEmail);
        }

        // These watchers are registered before presenter is assigned, which works because they
        // only run on later text changes; setText in showReport also fires them, feeding the same
        // text back to the presenter.
        yourEmail.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                presenter.e(s.toString());
            }
        });

        bugDescription.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                presenter.d(s.toString());
            }
        });

        // The dialog is shown before listener is assigned on the next line; its dismiss callback
        // reads the field only on dismissal, by which time it is set.
        if (isReportingDisabled) showReportingDisabledDialog();

        // Both casts require the host activity to implement WrapUpListener and
        // AttachmentsPickerListener; otherwise a ClassCastException ends view creation here.
        listener = (WrapUpListener) getActivity();
        AttachmentsPickerListener attachmentsListener = (AttachmentsPickerListener) getActivity();
        FileAttachmentSource fileSource = new FileAttachmentSource(getActivity());
        ScreenshotAttachmentSource screenshotSource = new ScreenshotAttachmentSource();
        VideoAttachmentSource videoSource = new VideoAttachmentSource();
        // ShakeInstance.l() is passed to the submitter here and also serves as the bug inspector
        // given to the presenter and AttachmentsManager.
        ReportSubmitter reportSubmitter = new ReportSubmitter(ShakeInstance.r(),
                ShakeInstance.l(), ShakeInstance.q());
        boolean isInspectEnabled = ShakeConfigHolder.g().isEnableInspectScreen();
        // The inspect row and its divider are switched together from the same config flag.
        inspectBug.setVisibility(isInspectEnabled ? View.VISIBLE : View.GONE);
        inspectBugDivider.setVisibility(isInspectEnabled ? View.VISIBLE : View.GONE);
        BugInspector bugInspector = ShakeInstance.l();
        presenter = new WrapUpPresenter(getActivity(), attachmentsListener, fileSource,
                screenshotSource, videoSource, listener, reportSubmitter, bugInspector,
                localBranding, isMultipleFeedbackTypesEnabled, shakeReport);
        // The view is attached right after construction and before the controllers are created, so
        // the presenter has its view before any helper can call back into it.
        presenter.a(this);
        AttachmentsController attachmentsController = new AttachmentsController(getActivity(), presenter);
        AttachmentsManager attachmentsManager = new AttachmentsManager(getActivity(), presenter, bugInspector);
        attachmentPicker = new AttachmentPicker(getActivity(), this);

        // Show icon for feedback type combo
        Drawable arrowLeftDrawable = DrawableTinter.a(getActivity(), R.drawable.shake_sdk_ic_dropdown_icon,
                getResources().getColor(R.color.shake_sdk_text_color_link));
        feedbackType.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowLeftDrawable, null);
        // Visibility of the feedback type combo is decided by the presenter's j() result, not
        // directly by isMultipleFeedbackTypesEnabled.
        feedbackType.setVisibility(presenter.j() ? View.VISIBLE : View.GONE);

        // Without this flag no click listener is installed, so tapping the feedback type view does
        // nothing.
        if (isMultipleFeedbackTypesEnabled) {
            // Setup dialog which appears when feedback type clicked
            final List<ListItem> items = new ArrayList<>();
            // The application context supplies the item labels, so the list does not hold the
            // activity.
            Context context = getActivity().getApplicationContext();
            items.add(new ListItem(R.drawable.shake_sdk_ic_bug_icon, context.getString(R.string.shake_sdk_wrap_up_feedback_dialog_list_bug), FeedbackType.BUG));
            items.add(new ListItem(R.drawable.shake_sdk_ic_suggestion_icon, context.getString(R.string.shake_sdk_wrap_up_feedback_dialog_list_improvement), FeedbackType.SUGGESTION));
            items.add(new ListItem(R.drawable.shake_sdk_ic_question_icon, context.getString(R.string.shake_sdk_wrap_up_feedback_dialog_list_question), FeedbackType.QUESTION));
            feedbackType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialogBuilder(getActivity()).a(getResources().getString(R.string.shake_sdk_wrap_up_feedback_dialog_list_title)).a(items).a(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Position -1 is returned early, before getItemAtPosition is called
                            // with it.
                            if (position == -1) {
                                return;
                            }
                            ListItem item = (ListItem) parent.getItemAtPosition(position);
                            // Each ListItem was created with a FeedbackType as its third argument,
                            // which is what makes this cast hold for all three entries.
                            FeedbackType feedbackType = (FeedbackType) item.a();
                            // The outer field is named explicitly because the local variable
                            // feedbackType shadows it.
                            WrapUpFragment.this.feedbackType.setText(item.c());
                            presenter.a(feedbackType);
                        }
                    }).b();
                }
            });
        }

        // Order matters here: the controllers are handed over first, then presenter.b() runs, and
        // only then are the screenshot and video paths passed.
        presenter.a(attachmentsController, attachmentsManager);
        presenter.b();
        presenter.b(screenshotFilePath);
        presenter.a(videoFilePath);

        // The flag is written before the dialog is built, so the prompt appears at most once per
        // stored preference even if the dialog is never answered.
        if (!PreferencesUtils.a(getActivity(), "is_drawing_prompt_shown")) {
            PreferencesUtils.a(getActivity(), "is_drawing_prompt_shown", true);
            new AlertDialogBuilder(getActivity())
                    .b(R.drawable.shake_sdk_ic_drawing_prompt_icon)
                    .c(getActivity().getResources().getString(R.string.shake_sdk_drawing_prompt_title))
                    .b(getActivity().getResources().getString(R.string.shake_sdk_drawing_prompt_message))
                    .a(DialogOrientation.VERTICAL)
                    .c(getActivity().getResources().getString(R.string.shake_sdk_drawing_prompt_button_label),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    focusDescriptionAndShowKeyboard();
                                }
                            }).b();
        }
    }

    /**
     * Removes the screen state listener and notifies the presenter.
     */
    @Override
    public void onDestroy() {
        // The screen state listener is cleared before the presenter is notified, so the banner
        // callback cannot fire into a destroyed fragment.
        ShakeInstance.o().a(null);
        super.onDestroy();
        presenter.h();
    }

    /**
     * Handle scenario when picking attachment using systems picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1 is the file picker request
        if (requestCode == 1) {
            // Four outcomes for request 1: OK with data sends the URI string, or null when
            // getData() is null, to presenter.c; CANCELED calls presenter.n(); OK with null data
            // and any other result code fall through to presenter.o().
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    String filePath = uri != null ? uri.toString() : null;
                    presenter.c(filePath);
                    return;
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                presenter.n();
                return;
            }
            presenter.o();
        }

    }

    /**
     * Notifies the presenter that the fragment is paused.
     */
    @Override
    public void onPause() {
        // super runs before the presenter hears about the pause, and onResume below keeps the same
        // order.
        super.onPause();
        presenter.w();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.y();
    }

    /**
     * Shows the reporting disabled dialog and finishes the activity when it is dismissed.
     */
    private void showReportingDisabledDialog() {
        // Uses a positive button with no click handler; finishing happens in the dismiss listener
        // instead, so any way of dismissing the dialog finishes the host.
        new AlertDialogBuilder(getActivity())
                .b(R.drawable.shake_sdk_ic_reporting_disabled_icon)
                .c(getActivity().getString(R.string.shake_sdk_reporting_disabled_title))
                .b(getActivity().getString(R.string.shake_sdk_reporting_disabled_message))
                .a(R.string.shake_sdk_reporting_disabled_dismiss, null)
                .a(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            // The WrapUpListener is the host activity itself (see onViewCreated),
                            // which is why this cast to Activity holds.
                            Activity _listener = (Activity) listener;
                            _listener.finish();
                        }
                    }
                })
                .a(DialogOrientation.VERTICAL)
                .b();
    }

    @Override
    public void onReportClosed() {
        presenter.A();
    }

    @Override
    public void showAttachments(Attachment attachment) {
        // Click and long-click send the tapped view's index among attachmentsContainer's children;
        // indexOfChild gives -1 when the view is not a direct child.
        ScreenshotAttachmentRenderer.a(getActivity(), attachment, attachmentsContainer, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.b(attachmentsContainer.indexOfChild(v));
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                presenter.a(attachmentsContainer.indexOfChild(v));
                return true;
            }
        });
    }

    @Override
    public void applyBranding(LocalBranding localBranding) {
        if (localBranding == null) return;

        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so the
        // background and highlighted colors must be valid color strings such as "#RRGGBB".
        mainLayout.setBackgroundColor(Color.parseColor(localBranding.getBackgroundColor()));
        // A null slogan hides the view; setText(null) then shows empty text.
        brandedSlogan.setVisibility(localBranding.getSlogan() != null ? View.VISIBLE : View.GONE);
        brandedSlogan.setText(localBranding.getSlogan());
        brandedLogo.setImageBitmap(localBranding.getLogo());
        brandedLogo.setVisibility(localBranding.getLogo() == null ? View.GONE : View.VISIBLE);

        // Change tint of arrow on feedback type combo and inspect button
        Drawable arrowLeftIcon = DrawableTinter.a(getActivity(),
                R.drawable.shake_sdk_ic_dropdown_icon, Color.parseColor(localBranding.getHighlightedTextColor()));
        feedbackType.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowLeftIcon, null);
        Drawable arrowRightIcon = DrawableTinter.a(getActivity(), R.drawable.shake_sdk_ic_arrow_right,
                Color.parseColor(localBranding.getHighlightedTextColor()));
        inspectBug.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowRightIcon, null);
        btnAddAttachment.setTextColor(Color.parseColor(localBranding.getHighlightedTextColor()));
        moreOptions.setTextColor(Color.parseColor(localBranding.getHighlightedTextColor()));
    }

    @Override
    public void showReport(WrapUpState state) {
        // Setting text here triggers the text watchers registered in onViewCreated.
        bugDescription.setText(state.b());
        // Puts the cursor after the restored description, so for a 12-character text the selection
        // lands at 12.
        bugDescription.setSelection(bugDescription.getText().length());
        yourEmail.setText(state.c());
        FeedbackType feedbackType = state.d();
        // A null type leaves the combo's current text unchanged.
        if (feedbackType != null) {
            this.feedbackType.setText(feedbackType.toString(getActivity()));
        }
    }



    @Override
    public void setEmailHint(String text) {
        yourEmail.setHint(text);
        // The hint is set first and then a layout pass is requested so the field can resize to the
        // new hint.
        yourEmail.requestLayout();
    }

    @Override
    public void openUrl(String path, String title) {
        IntentUtils.a(getActivity(), path, title);
    }

    @Override
    public void openVideo(String path, String docTitle, String type) {
        Uri videoUri = null;
        File videoFile = new File(path);
        try {
            videoUri = FileUriProvider.a(getActivity(), videoFile);
        } catch (IllegalArgumentException e) {
            videoUri = FileUriFallbackProvider.a(getActivity(), docTitle, type, Uri.fromFile(videoFile));
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoUri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Request code 3 is not matched in onActivityResult, so the viewer's result passes through
        // without action.
        startActivityForResult(intent, 3);
    }

    @Override
    public void setKeyboardVisible(boolean isVisible) {
        // A true value calls KeyboardUtils.b, the same call focusDescriptionAndShowKeyboard uses.
        if (isVisible) {
            KeyboardUtils.b(getActivity());
        } else {
            KeyboardUtils.a(getActivity());
        }
    }

    @Override
    public void clearEmailError() {
        yourEmail.setError(null);
    }

    @Override
    public void showFileTooBigDialog(int attachmentLimit) {
        // Format arguments are the literal 5 and attachmentLimit / 1024 by integer division, so
        // 10240 gives 10 and 1500 gives 1.
        String message = getActivity().getString(R.string.shake_sdk_attachment_dialog_file_size_placeholder, 5, attachmentLimit / 1024);
        new AlertDialogBuilder(getActivity())
                .b(R.drawable.shake_sdk_ic_not_attacheed_icon)
                .c(getActivity().getString(R.string.shake_sdk_file_too_big))
                .b(message)
                .b(R.string.shake_sdk_ok, null)
                .a(DialogOrientation.VERTICAL)
                .b();
    }

    @Override
    public void showVideoAttachments(Attachment attachment) {
        // Same indexing scheme as showAttachments, with VideoAttachmentRenderer building the child
        // view.
        VideoAttachmentRenderer.a(getActivity(), attachment, attachmentsContainer, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.b(attachmentsContainer.indexOfChild(v));
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                presenter.a(attachmentsContainer.indexOfChild(v));
                return true;
            }
        });
    }

    @Override
    public void setDescriptionElevated(boolean isElevated) {
        if (isElevated) {
            // getDimensionPixelSize converts the dimension to whole pixels; false resets the
            // elevation to 0.
            int elevation = getActivity().getResources().getDimensionPixelSize(R.dimen.shake_sdk_bug_description_elevation);
            descriptionContainer.setElevation(elevation);
        } else {
            descriptionContainer.setElevation(0);
        }
    }

    @Override
    public void updateAttachmentsVisibility() {
        // Of the four combinations, only a hidden container that has children and a visible one
        // that is empty trigger ViewAnimator; the other two leave it as it is.
        boolean hasAttachments = attachmentsContainer.getChildCount() > 0;
        boolean isContainerVisible = attachmentsContainer.getVisibility() == View.VISIBLE;
        if ((!isContainerVisible && hasAttachments)) {
            ViewAnimator.b(attachmentsContainer);
        } else if (isContainerVisible && !hasAttachments) {
            ViewAnimator.a(attachmentsContainer);
        }
    }

    @Override
    public void showImageAttachments(Attachment attachment) {
        // Same indexing scheme as the other attachment renderers, so indices stay consistent
        // whichever renderer built a child.
        ImageAttachmentRenderer.a(getActivity(), attachment, attachmentsContainer, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.b(attachmentsContainer.indexOfChild(v));
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                presenter.a(attachmentsContainer.indexOfChild(v));
                return true;
            }
        });
    }

    @Override
    public void setInspectVisible(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the divider's space, so the layout does not shift when
        // it toggles.
        topDivider.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void clearAttachments() {
        // Removes every attachment view; callers that want the container hidden afterwards go
        // through updateAttachmentsVisibility.
        attachmentsContainer.removeAllViews();
    }

    @Override
    public void showToastMessage(String text) {
        IntentUtils.a(getActivity(), text);
    }

    @Override
    public void setPendingNotificationVisible(boolean isVisible) {
        pendingReportsNotification.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showInvalidEmailDialog(String email) {
        new AlertDialogBuilder(getActivity())
                .b(R.drawable.shake_sdk_ic_email_error_icon)
                .c(getActivity().getString(R.string.shake_sdk_wrap_up_invalid_email_dialog_title))
                .b(getActivity().getString(R.string.shake_sdk_wrap_up_invalid_email_dialog_message))
                .b(R.string.shake_sdk_ok, null)
                .a(DialogOrientation.VERTICAL)
                .b();
    }

    @Override
    public void dimSubmitButton() {
        // Only alpha changes; the submit listener stays attached, so clicks still reach
        // presenter.B().
        submitButton.setAlpha(0.2f);
    }

    @Override
    public void focusDescriptionAndShowKeyboard() {
        bugDescription.requestFocus();
        KeyboardUtils.b(getActivity());
    }

    @Override
    public void undimSubmitButton() {
        submitButton.setAlpha(1);
    }

    @Override
    public void onSubmitStarted() {
        presenter.r();
    }

    @Override
    public void showDrawingEditor() {
        ReportingDisabledHandler handler = new ReportingDisabledHandler();
        // Only a weak reference to the activity is handed over, so the handler does not keep the
        // activity alive.
        WeakReference<Activity> weakRef = new WeakReference<>(getActivity());
        handler.a(weakRef);
        handler.a().a();
    }

    @Override
    public void openFilePicker(String title) {
        // Code 1 matches the branch in onActivityResult that reports the chosen URI to the
        // presenter.
        Intent filePickerIntent = IntentUtils.a(title);
        // 1 is the file picker request, handled in onActivityResult
        startActivityForResult(filePickerIntent, 1);
    }

    @Override
    public void onAttachmentsChanged() {
        presenter.x();
    }

    @Override
    public void showAttachmentLimitDialog() {
        // The placeholder is filled with the literal 10.
        String message = getActivity().getString(R.string.shake_sdk_attachment_dialog_limit_placeholder, 10);
        new AlertDialogBuilder(getActivity())
                .b(R.drawable.shake_sdk_ic_not_attacheed_icon)
                .c(getActivity().getString(R.string.shake_sdk_limit_reached))
                .b(message)
                .b(R.string.shake_sdk_ok, null)
                .a(DialogOrientation.VERTICAL)
                .b();
    }

    @Override
    public void onInspectClicked() {
        presenter.m();
    }

    @Override
    public void focusEmail() {
        yourEmail.requestFocus();
    }

    @Override
    public void pickAttachment() {
        attachmentPicker.a();
    }

    @Override
    public void showErrorToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReportDismissed() {
        presenter.t();
    }

    @Override
    public void onAttachmentPickerCancelled() {
        // Returns quietly if the picker reports cancellation before onViewCreated has built the
        // presenter.
        if (presenter == null) {
            return;
        }

        presenter.z();
    }

    public void dismissReportingDisabled() {
        // Passes false to presenter.b(boolean); this method is public and not part of any
        // interface implemented here.
        presenter.b(false);
    }
}
