/*
 * Screen for marking up a screenshot. It shows the image in a BlurImageView beneath an InkView,
 * lets the user switch between draw and blur tools, pick a pen colour from a palette and clear
 * marks. On Next it renders the screenshot area to a bitmap, which a BugMarkPresenter saves
 * together with the strokes and blur regions. The presenter is created in onCreate; onViewCreated
 * starts it and asks it to load the attachment, and the presenter then calls back through
 * showScreenshot, setDrawings and the editing hooks. The palette button fades the buttons bar out
 * and resets the palette. When the palette reports it is hidden, the bar fades back in. An
 * orientation listener refreshes the ink view on rotation, and onDestroy disables it.
 */
package com.syvinor.shake.presentation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.BugMarkPresenter;
import com.syvinor.shake.internal.BugMarkView;
import com.syvinor.shake.internal.WrapUpListener;
import com.syvinor.shake.internal.data.LocalBranding;
import com.syvinor.shake.internal.utils.KeyboardUtils;
import com.syvinor.shake.internal.utils.Logger;
import com.syvinor.shake.internal.view.BlurImageView;
import com.syvinor.shake.internal.view.CanvasElement;
import com.syvinor.shake.internal.view.DrawableTinter;
import com.syvinor.shake.internal.view.InkView;
import com.syvinor.shake.internal.view.PaletteView;
import com.syvinor.shake.internal.view.ShakeTextView;
import com.syvinor.shake.ui.ShakeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class BugMarkFragment extends BaseFragment implements BugMarkView, BaseView {

    private BugMarkPresenter presenter;

    private ViewGroup mainLayout;
    private ImageView closeButton;
    private ShakeTextView nextButton;
    private InkView inkView;
    private View screenshotContainer;
    private BlurImageView blurImageView;
    private ShakeTextView drawButton;
    private ShakeTextView blurButton;
    private ShakeTextView clearButton;

    private ShakeTextView paletteButton;
    private PaletteView paletteView;

    private View buttonsBar;

    private WrapUpListener activityListener;

    private ProgressDialog progressDialog;

    /**
     * Holds only the draw and blur buttons, set in onViewCreated. The clear button is styled
     * inactive once and never takes the selected colour.
     */
    private List<ShakeTextView> toolButtons;

    /**
     * The last display rotation seen by the orientation listener. It starts at 0, so the first
     * callback while the display is rotated, e.g. a rotation value of 1, triggers a refresh.
     */
    private int lastRotation;

    private OrientationEventListener orientationEventListener;

    private Animator showAnimator;
    private Animator hideAnimator;

    private LocalBranding localBranding;

    /**
     * Set by showScreenshot and passed to saveScreenshot on Next; it stays null until the
     * presenter delivers a screenshot.
     */
    private String fileName;

    /**
     * Read from the argument bundle, so it is null when absent. It is handed to
     * presenter.loadAttachment at the end of onViewCreated.
     */
    private String attachmentId;

    /**
     * Gives the selected tool the ink view's current colour for both its text and its icon tint,
     * and resets every other tool button to the gray resource colours. Because the colour is read
     * from the ink view, calling this after a colour change restyles the selected tool in the new
     * colour.
     */
    private void updateToolSelection(ShakeTextView selectedToolButton) {
        for (ShakeTextView item : toolButtons) {
            if (item == selectedToolButton) {
                int selectedColor = inkView.getColor();
                setToolColors(item, selectedColor, selectedColor);
            } else {
                setInactiveToolColors(item, R.color.shake_sdk_cool_gray, R.color.shake_sdk_inactive_grey);
            }
        }
    }

    /**
     * Takes resolved colour ints, not resource ids. Each non-null compound drawable is tinted with
     * SRC_IN, so the icon keeps its own shape and alpha but is filled with tintColor.
     */
    private void setToolColors(ShakeTextView item, int textColor, int tintColor) {
        item.setTextColor(textColor);

        for (Drawable icon : item.getCompoundDrawables()) {
            if (icon == null) {
                continue;
            }

            icon.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * Resolves the two R.color ids to colour ints through DrawableTinter before delegating.
     * Callers therefore pass resource ids here and raw ints to setToolColors.
     */
    private void setInactiveToolColors(ShakeTextView item, int textColor, int tintColor) {
        int textColorInt = DrawableTinter.getColor(getActivity(), textColor);
        int tintColorInt = DrawableTinter.getColor(getActivity(), tintColor);
        setToolColors(item, textColorInt, tintColorInt);
    }


    /**
     * Clears both layers: the pen strokes in the ink view and the blur regions in the image view.
     */
    private void clearDrawings() {
        inkView.clear();
        blurImageView.clear();
    }

    /**
     * Fades the buttons bar in; setDuration overrides any duration given in the animator resource,
     * so the fade takes 100 ms.
     */
    private Animator createShowAnimator() {
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.shake_sdk_fade_in);
        animator.setDuration(100);
        animator.setTarget(buttonsBar);
        return animator;
    }

    /**
     * Fades the buttons bar out over 100 ms. On start the bar is forced visible so the fade can be
     * seen. On end the bar is removed from layout, the palette view is reset, and the palette
     * button, which its click handler disabled, is enabled again.
     */
    private Animator createHideAnimator() {
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.shake_sdk_fade_out);
        animator.setDuration(100);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                buttonsBar.setVisibility(View.GONE);
                paletteView.reset();
                paletteButton.setEnabled(true);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                buttonsBar.setVisibility(View.VISIBLE);
            }
        });

        animator.setTarget(buttonsBar);
        return animator;
    }

    /**
     * Ignores a request while the fade-in is still running, so repeated calls do not restart it.
     */
    private void showPalette() {
        if (showAnimator.isRunning()) {
            return;
        }
        showAnimator.start();
    }

    /**
     * Ignores a request while the fade-out is running; the palette button is also disabled until
     * the fade-out ends.
     */
    private void hidePalette() {
        if (hideAnimator.isRunning()) {
            return;
        }
        hideAnimator.start();
    }

    private void setupClickListeners() {
        // Back button
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (activityListener != null) {
                    activityListener.onWrapUp();
                }
            }
        });

        // Next button
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Render blurred drawing
                Bitmap bitmap = Bitmap.createBitmap(screenshotContainer.getWidth(),
                        screenshotContainer.getHeight(), Bitmap.Config.ARGB_8888);
                // Captures everything the container draws into an ARGB_8888 bitmap of the
                // container's size. A container that has not yet been laid out has width 0, and
                // createBitmap throws for that.
                Canvas canvas = new Canvas(bitmap);
                screenshotContainer.draw(canvas);

                // The blur image view is centred in the container, so half the size difference
                // gives its offset. E.g. a 1080x1920 container around a 900x1600 image gives
                // offsets 90 and 160, and the crop keeps only the image area.
                float offsetX = (screenshotContainer.getWidth() - blurImageView.getWidth()) * .5f;
                float offsetY = (screenshotContainer.getHeight() - blurImageView.getHeight()) * .5f;

                Bitmap croppedBitmap = Bitmap.createBitmap(
                        bitmap,
                        (int) offsetX,
                        (int) offsetY,
                        blurImageView.getWidth(),
                        blurImageView.getHeight()
                );

                // Save screenshot
                presenter.saveScreenshot(croppedBitmap, fileName);

                // Save drawings
                presenter.saveDrawings(inkView.getDrawings(), blurImageView.getBlurs());

                // Closes the screen after both save calls have been issued; when the host is not a
                // WrapUpListener, nothing closes.
                if (activityListener != null) {
                    activityListener.onWrapUp();
                }
            }
        });

        // Draw
        drawButton.setOnClickListener(new View.OnClickListener() {
            // Draw and blur are exclusive modes of the ink view: drawing enabled means pen mode
            // and disabled means blur mode. Each click restyles both tool buttons.
            public void onClick(View view) {
                Logger.log("'Draw' pressed");
                inkView.setDrawingEnabled(true);
                updateToolSelection(drawButton);
            }
        });

        // Blur
        blurButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Logger.log("'Blur' pressed");
                inkView.setDrawingEnabled(false);
                updateToolSelection(blurButton);
            }
        });

        // Clear drawing
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Logger.log("'Clear' pressed");
                clearDrawings();
            }
        });

        // Palette
        paletteButton.setOnClickListener(new View.OnClickListener() {
            // The button stays disabled until the fade-out ends, so repeated taps cannot queue
            // another hide. The hide animator's end listener enables it again.
            public void onClick(View view) {
                Logger.log("'Palette' pressed");
                paletteButton.setEnabled(false);
                hidePalette();
            }
        });
    }

    /**
     * Runs when the palette reports it became hidden: makes the bar visible, then fades it in.
     */
    private void showButtonsBar() {
        buttonsBar.setVisibility(View.VISIBLE);
        showPalette();
    }

    /**
     * Stops the window resizing for the soft keyboard and hides the keyboard. The ink view is
     * refreshed 100 ms later, after the layout change has taken effect.
     */
    @Override
    public void onEditingStart() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        KeyboardUtils.hideKeyboard(getActivity());
        screenshotContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                inkView.refresh();
            }
        }, 100);
    }

    @Override
    public void setSelectedPaletteIndex(int index) {
        paletteView.setSelectedIndex(index);
    }

    /**
     * Null branding keeps the layout background. The colour string must be a form Color.parseColor
     * accepts, such as #RRGGBB, or the call throws IllegalArgumentException.
     */
    @Override
    public void setBranding(LocalBranding localBranding) {
        if (localBranding == null) {
            return;
        }

        mainLayout.setBackgroundColor(Color.parseColor(localBranding.getBackgroundColor()));
    }

    /**
     * Stores the file name for the later save, hands the bitmap and its saved blur regions to the
     * image view, then ends the image view's loading state.
     */
    @Override
    public void showScreenshot(String fileName, Bitmap screenshot, ArrayList<CanvasElement> blurs) {
        this.fileName = fileName;
        blurImageView.setImage(screenshot, blurs);
        blurImageView.setIsLoadingImage(false);
    }

    /**
     * Null leaves the ink view unchanged. Otherwise the drawings are handed to the ink view from a
     * task on a newly created cached thread pool, not on the calling thread.
     */
    @Override
    public void setDrawings(final ArrayList<CanvasElement> drawings) {
        if (drawings != null) {
            Executors.newCachedThreadPool().submit(new Runnable() {
                @Override
                public void run() {
                    inkView.setDrawings(drawings);
                }
            });
        }
    }

    /**
     * Restores resizing for the soft keyboard, which onEditingStart turned off, and hides the
     * keyboard.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void onEditingEnd() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() instanceof WrapUpListener) {
            activityListener = (WrapUpListener) getActivity();
        }

        // Without a bundle, both localBranding and attachmentId stay null; setBranding and
        // loadAttachment then receive null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            localBranding = bundle.getParcelable("KEY_LOCAL_BRANDING");
            attachmentId = bundle.getString("attachmentId", null);
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.shake_sdk_progress_loading));

        // Sensor callbacks arrive for small angle changes. The ink view is refreshed only when the
        // display rotation value actually changes, 100 ms later so the new layout is in place.
        // The listener is disabled in onDestroy().
        orientationEventListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Sensor callbacks can still arrive once the fragment is detached, when
                // getActivity() returns null.
                if (getActivity() == null) {
                    return;
                }

                WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

                if (windowManager == null) {
                    return;
                }

                int rotation = windowManager.getDefaultDisplay().getRotation();

                if (lastRotation != rotation) {
                    lastRotation = rotation;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            inkView.refresh();
                        }
                    }, 100);
                }
            }
        };

        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }

        // The host is cast to ShakeActivity without a check, so hosting this fragment elsewhere
        // throws ClassCastException. attachView here pairs with detachView in onDestroy.
        ShakeActivity shakeActivity = (ShakeActivity) getActivity();

        presenter = new BugMarkPresenter(getActivity(), shakeActivity);
        presenter.attachView(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shake_sdk_bug_mark_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        orientationEventListener.disable();
        presenter.detachView();
    }


    /**
     * Views are bound first, then the listeners and tool styling are set up, then
     * presenter.start() runs. showAnimator and hideAnimator are created after start() and must
     * exist before the palette button or the palette listener uses them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mainLayout = view.findViewById(R.id.main_layout);
        closeButton = view.findViewById(R.id.close_button);
        screenshotContainer = view.findViewById(R.id.screenshot_container);
        nextButton = view.findViewById(R.id.next_button);
        blurImageView = view.findViewById(R.id.screenshotImage);
        inkView = view.findViewById(R.id.ink_view);
        clearButton = view.findViewById(R.id.clear);
        drawButton = view.findViewById(R.id.draw);
        blurButton = view.findViewById(R.id.blur);
        paletteButton = view.findViewById(R.id.palette);
        buttonsBar = view.findViewById(R.id.buttons_bar);

        int[] paletteColors = getActivity().getResources().getIntArray(R.array.shake_sdk_palette);

        paletteView = view.findViewById(R.id.paletteView);

        paletteView.setPaletteListener(new PaletteView.PaletteListener() {
            @Override
            public void onColorSelected(int index, int color) {
                inkView.setColor(color);
                drawButton.performClick();
                presenter.selectPaletteIndex(index);
            }

            @Override
            public void onPaletteVisibilityChanged(boolean visible) {
                if (!visible) {
                    showButtonsBar();
                }
            }
        });

        paletteView.setPaletteColors(paletteColors);

        inkView.setMinStrokeWidth(1.5f);
        inkView.setMaxStrokeWidth(6f);

        // Any touch on the ink view hides an open palette. Returning false lets the ink view still
        // handle the event itself.
        inkView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (paletteView.getVisibility() == View.VISIBLE) {
                    paletteView.hide();
                }

                return false;
            }
        });

        // Only draw and blur form the selectable group. Clear is given the inactive gray once and
        // keeps it.
        toolButtons = Arrays.asList(drawButton, blurButton);

        setInactiveToolColors(clearButton, R.color.shake_sdk_cool_gray, R.color.shake_sdk_inactive_grey);
        updateToolSelection(drawButton);

        setupClickListeners();

        presenter.start();

        showAnimator = createShowAnimator();
        hideAnimator = createHideAnimator();

        setBranding(localBranding);

        // Refreshes the ink view once setup is complete, before the attachment is requested.
        inkView.refresh();

        presenter.loadAttachment(attachmentId);
    }

}
