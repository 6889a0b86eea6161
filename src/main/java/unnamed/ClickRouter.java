/*
 * One View.OnClickListener serves many screens. Each constructor stores a target object and a
 * fixed tag, and onClick switches on the tag, casts the target to the type that constructor took,
 * and runs that screen's click behaviour. Many branches forward to a back action, a stored
 * callback or a view model. The welcome branch (tag 15) runs a chain of root checks and then walks
 * the pre-scan state to pick one alert or start a flow. The private static helpers serve only that
 * branch, and the tag and target must stay paired as the constructors pair them, or the cast in
 * onClick fails.
 */
package unnamed;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.scottyab.rootbeer.RootBeerNative;

import io.healthy.dip.R;
import io.healthy.dip.config.CustomBlockFlowAlertParams;
import io.healthy.dip.guides.RecentTestNewActivity;
import io.healthy.dip.guides.RecentTestResultsActivity;
import io.healthy.dip.lobby_container.BaseLobbyContainerFragment;
import io.healthy.dip.onboarding.OnboardingFragment;
import io.healthy.dip.opening.OpeningActivity;
import io.healthy.dip.questionnaire.base.TopBar;
import io.healthy.dip.survey.SurveyActivity;
import io.healthy.dip.view.DateInputView;
import io.healthy.dip.web.WebViewActivity;
import io.healthy.dip.welcome.BaseWelcomeLobbyFragment;
import io.healthy.shared.chat.views.FreeTextView;
import io.healthy.shared.views.RangedResultView;
import io.healthy.urine.model.ModelKt;
import io.healthy.urine.model.PreScanFlowState;
import io.healthy.urine.model.State;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Scanner;

import kotlin.jvm.internal.Intrinsics;

public final class ClickRouter implements View.OnClickListener {
    /**
     * Selects the branch in onClick. The constructors fix 3 to 18 themselves and take 0 to 2 from
     * the caller. Any value no case matches, 18 included, reaches the default branch, which casts
     * to RangedResultView.
     */
    public final int tag;
    /**
     * The object the click acts on; its runtime type must match what the branch for the tag casts
     * it to.
     */
    public final Object target;

    @Override
    public final void onClick(View view) {
        // Only tag 1 reads the clicked view; every other branch ignores it.
        switch (tag) {
            case 0:
                // Audio Auto row: clears the per-track overrides on each audio renderer, then sets
                // the audio row's subtext to the auto label and closes the menu.
                PlayerSettingsMenu audioMenu = (PlayerSettingsMenu) this.target;
                DefaultTrackSelector defaultTrackSelector = audioMenu.trackSelector;
                if (defaultTrackSelector != null) {
                    DefaultTrackSelector.ParametersBuilder builder = defaultTrackSelector.buildUponParameters();
                    // Clears the overrides of every audio renderer on the same builder. An
                    // empty list applies the builder with no per-index calls.
                    for (int i = 0; i < audioMenu.audioRendererIndices.size(); i++) {
                        builder.clearSelectionOverrides(audioMenu.audioRendererIndices.get(i).intValue());
                    }
                    // The field is read again and asserted non-null before applying the builder.
                    // The label update and dismiss below run even when there is no selector.
                    DefaultTrackSelector defaultTrackSelector2 = audioMenu.trackSelector;
                    Objects.requireNonNull(defaultTrackSelector2);
                    defaultTrackSelector2.setParameters(builder);
                }
                int autoLabelId = com.google.android.exoplayer2.ui.R.string.exo_track_selection_auto;
                Resources resources = audioMenu.anchor.getResources();
                String[] labels = audioMenu.subTexts;
                // Index 1 matches the row that tag 1 maps to the audio adapter.
                labels[1] = resources.getString(autoLabelId);
                audioMenu.window.dismiss();
                return;
            case 1:
                PlayerSettingsMenu settingsMenu = (PlayerSettingsMenu) this.target;
                // The row's position in the settings list picks the sub-list: 0 opens speeds, 1
                // opens audio tracks.
                int adapterPosition = settingsMenu.list.getChildAdapterPosition(view);
                // The position is -1 when the clicked row has no position in the list, so that case
                // also takes the dismiss branch.
                if (adapterPosition == 0) {
                    settingsMenu.show(settingsMenu.speedAdapter);
                    return;
                } else if (adapterPosition == 1) {
                    settingsMenu.show(settingsMenu.audioAdapter);
                    return;
                } else {
                    settingsMenu.window.dismiss();
                    return;
                }
            case 2:
                // Text None row: clears overrides on each text renderer and disables it. Unlike
                // tag 0, the menu is dismissed only when a selector exists, and no subtext is
                // changed.
                PlayerSettingsMenu textMenu = (PlayerSettingsMenu) this.target;
                DefaultTrackSelector defaultTrackSelector3 = textMenu.trackSelector;
                if (defaultTrackSelector3 != null) {
                    DefaultTrackSelector.ParametersBuilder textBuilder = defaultTrackSelector3.buildUponParameters();
                    for (int i = 0; i < textMenu.textRendererIndices.size(); i++) {
                        int intValue = textMenu.textRendererIndices.get(i).intValue();
                        textBuilder.clearSelectionOverrides(intValue);
                        // Both steps go onto the same builder, so the single setParameters call
                        // below applies them for every text renderer at once.
                        textBuilder.setRendererDisabled(intValue, true);
                    }
                    DefaultTrackSelector defaultTrackSelector4 = textMenu.trackSelector;
                    Objects.requireNonNull(defaultTrackSelector4);
                    defaultTrackSelector4.setParameters(textBuilder);
                    textMenu.window.dismiss();
                    return;
                }
                return;
            case 3:
                // Header back arrow: delegates to the host activity's back handling. Nothing
                // happens when getActivity returns null.
                HeaderBackFragment headerBackFragment = (HeaderBackFragment) this.target;
                Intrinsics.checkNotNullParameter(headerBackFragment, "this$0");
                ComponentActivity activity = headerBackFragment.getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                    return;
                }
                return;
            case 4:
                // Back from phone verification: hides the keyboard if a view has focus, logs the
                // back event, then calls goBack on the parent fragment if it implements
                // ParentNavigator. With any other parent, only the log happens.
                PhoneVerificationFragment phoneVerificationFragment = (PhoneVerificationFragment) this.target;
                Intrinsics.checkNotNullParameter(phoneVerificationFragment, "this$0");
                Activity activity2 = phoneVerificationFragment.getActivity();
                if (activity2 != null) {
                    // Hiding the keyboard needs the focused view, so with no focus that step is
                    // skipped.
                    View currentFocus = activity2.getCurrentFocus();
                    if (currentFocus != null) {
                        KeyboardUtils.hide(currentFocus);
                    }
                }
                // Logged even when the activity is gone, and before any navigation.
                phoneVerificationFragment.getViewModel().analytics.logEvent(AnalyticsEvent.PHONE_VERIFICATION_BACK_CLICKED, new Object[0], true);
                Fragment parentFragment = phoneVerificationFragment.getParentFragment();
                ParentNavigator parentNavigator = null;
                if (parentFragment instanceof ParentNavigator) {
                    parentNavigator = (ParentNavigator) parentFragment;
                }
                if (parentNavigator != null) {
                    parentNavigator.goBack();
                    return;
                }
                return;
            case 5:
                RecentTestNewActivity recentTestNewActivity = (RecentTestNewActivity) this.target;
                Intrinsics.checkNotNullParameter(recentTestNewActivity, "this$0");
                // Opens a new test through the activity, which also tracks the click; the flag is
                // false on this path.
                recentTestNewActivity.trackAndOpenNewTest(false);
                return;
            case 6:
                RecentTestResultsActivity recentTestResultsActivity = (RecentTestResultsActivity) this.target;
                Intrinsics.checkNotNullParameter(recentTestResultsActivity, "this$0");
                // Opens the results through the activity, which also tracks the click; the flag is
                // false on this path.
                recentTestResultsActivity.trackAndOpenResults(false);
                return;
            case 7:
                // Same back delegation as tag 3, for a toolbar-based fragment.
                ToolbarBackFragment toolbarBackFragment = (ToolbarBackFragment) this.target;
                Intrinsics.checkNotNullParameter(toolbarBackFragment, "this$0");
                ComponentActivity activity3 = toolbarBackFragment.getActivity();
                if (activity3 != null) {
                    activity3.onBackPressed();
                    return;
                }
                return;
            case 8:
                // Same back delegation as tag 3, for the lobby container.
                BaseLobbyContainerFragment baseLobbyContainerFragment = (BaseLobbyContainerFragment) this.target;
                Intrinsics.checkNotNullParameter(baseLobbyContainerFragment, "this$0");
                ComponentActivity activity4 = baseLobbyContainerFragment.getActivity();
                if (activity4 != null) {
                    activity4.onBackPressed();
                    return;
                }
                return;
            case 9:
                // Onboarding next button. On the last page it logs the got-it event and completes
                // onboarding through the opening activity's view model. On any other page it moves
                // one page forward with smooth scrolling. A null adapter throws.
                OnboardingFragment onboardingFragment = (OnboardingFragment) this.target;
                Intrinsics.checkNotNullParameter(onboardingFragment, "this$0");
                ViewPager viewPager = onboardingFragment.viewPager;
                if (viewPager == null) {
                    // viewPager is a late-initialised property, so reading it before it is set
                    // throws instead of yielding null.
                    Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                    throw null;
                }
                PagerAdapter adapter = viewPager.getAdapter();
                if (adapter != null) {
                    ViewPager viewPager2 = onboardingFragment.viewPager;
                    if (viewPager2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                        throw null;
                    } else if (viewPager2.getCurrentItem() == adapter.getCount() - 1) {
                        // requireActivity must return an OpeningActivity, or the cast on the next
                        // line throws.
                        onboardingFragment.getAnalytics().logEvent(AnalyticsEvent.ONBOARDING_GOT_IT_CLICKED, new Object[0], false);
                        ((OpeningActivity) onboardingFragment.requireActivity()).getOpeningVM().completeOnboarding();
                        return;
                    } else {
                        ViewPager viewPager3 = onboardingFragment.viewPager;
                        if (viewPager3 != null) {
                            viewPager3.setCurrentItem(viewPager3.getCurrentItem() + 1, true);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                            throw null;
                        }
                    }
                } else {
                    throw new IllegalStateException("Need to initialize viewpager adapter first");
                }
            case 10:
                // Runs the top bar's back callback when one is set; with none, the click does
                // nothing.
                TopBar topBar = (TopBar) this.target;
                Intrinsics.checkNotNullParameter(topBar, "this$0");
                kotlin.jvm.functions.Function0<kotlin.Unit> onBack = topBar.getOnBack();
                if (onBack != null) {
                    onBack.invoke();
                    return;
                }
                return;
            case 11:
                // Closes the bottom sheet directly.
                ClosableBottomSheet closableBottomSheet = (ClosableBottomSheet) this.target;
                Intrinsics.checkNotNullParameter(closableBottomSheet, "this$0");
                closableBottomSheet.dismiss();
                return;
            case 12:
                // Routes the tap to the survey activity's own back handling.
                SurveyActivity surveyActivity = (SurveyActivity) this.target;
                Intrinsics.checkNotNullParameter(surveyActivity, "this$0");
                surveyActivity.onBackPressed();
                return;
            case 13:
                // Date field tap: hides the error, re-applies the normal input style and notifies
                // the listener. It then opens a date picker that starts on the entered date and is
                // limited from the minimum date to now.
                DateInputView dateInputView = (DateInputView) this.target;
                Intrinsics.checkNotNullParameter(dateInputView, "this$0");
                TextView textView = dateInputView.errorMessageTv;
                if (textView != null) {
                    // INVISIBLE hides the error text but keeps its layout space,
                    // so the field does not jump.
                    textView.setVisibility(View.INVISIBLE);
                    AppCompatEditText appCompatEditText = dateInputView.dateEt;
                    if (appCompatEditText != null) {
                        androidx.core.widget.TextViewCompat.setTextAppearance(appCompatEditText, R.style.DateInput_Text);
                        DateInputView.Listener dateInputListener = dateInputView.dateInputListener;
                        if (dateInputListener != null) {
                            dateInputListener.onDateInputClicked();
                        }
                        Calendar calendar = Calendar.getInstance();
                        Date date = dateInputView.getDate();
                        // With no date entered yet, the picker opens on the default date instead.
                        if (date == null) {
                            date = dateInputView.getDefaultDate();
                        }
                        calendar.setTime(date);
                        // YEAR, MONTH (zero-based) and DAY_OF_MONTH, the order DatePickerDialog
                        // expects.
                        DatePickerDialog datePickerDialog = new DatePickerDialog(dateInputView.getContext(), R.style.DateInput_Picker, dateInputView.dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        // The maximum is the current time, so future dates cannot be picked; the
                        // minimum comes from the view.
                        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTime().getTime());
                        datePickerDialog.getDatePicker().setMinDate(dateInputView.getMinimumDate().getTime());
                        datePickerDialog.show();
                        return;
                    }
                    // Reached only when dateEt is null; both fields are late-initialised and throw
                    // when unset.
                    Intrinsics.throwUninitializedPropertyAccessException("dateEt");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("errorMessageTv");
                throw null;
            case 14:
                // Routes the tap to the web view activity's back handling.
                WebViewActivity webViewActivity = (WebViewActivity) this.target;
                Intrinsics.checkNotNullParameter(webViewActivity, "this$0");
                webViewActivity.onBackPressed();
                return;
            case 15:
                // Welcome start button: logs the click and runs the root checks. It then takes the
                // first matching outcome in this order: root detected, initialisation failed, an
                // end-of-life or expired-kit alert, a recent-order alert, a custom block alert,
                // initialisation failed again, and the device alerts. If none matches, it starts
                // the demo or scan flow.
                BaseWelcomeLobbyFragment baseWelcomeLobbyFragment = (BaseWelcomeLobbyFragment) this.target;
                Intrinsics.checkNotNullParameter(baseWelcomeLobbyFragment, "this$0");
                WelcomeViewModel presenter = baseWelcomeLobbyFragment.getPresenter();
                AppLog.info("Handle button clicked");
                presenter.getAnalytics().logEvent(AnalyticsEvent.WELCOME_BUTTON_START, new Object[]{Boolean.FALSE}, false);
                Context appContext = AppContextHolder.getContext();
                // Built on the application context from AppContextHolder, not on the fragment.
                RootDetector rootDetector = new RootDetector(appContext);
                // Checks run in order and stop at the first positive result.
                boolean rooted = rootDetector.detectAnyPackage(new ArrayList<>(Arrays.asList(RootPaths.KNOWN_PACKAGES))) || rootDetector.detectAnyPackage(new ArrayList<>(Arrays.asList(RootPaths.EXTRA_PACKAGES))) || rootDetector.checkForBinary("su") || hasDangerousProps() || hasRwSystemPaths() || hasTestKeys() || hasSuOnPath() || hasNativeRootSign() || rootDetector.checkForBinary("magisk");
                // noResponse starts non-zero and is cleared only when initialisation is DONE or
                // the network is down. So the no-response alert means the device is online but
                // initialisation has not finished.
                int noResponse = 8;
                // lowSpace and recentOrder act as flags, 1 meaning true.
                int lowSpace = 0;
                int recentOrder = 0;
                // At most one alert is chosen; the else chains skip every later check once one
                // matches.
                AlertData alert = null;
                if (rooted) {
                    WelcomeViewModel.WelcomeView welcomeView = presenter.getView();
                    if (welcomeView != null) {
                        welcomeView.showRootDetected();
                    }
                } else {
                    // A failed initialisation stops everything else, including the block-flow
                    // alerts.
                    if (presenter.getStore().getState().getPreScanFlowState().getInitializationFlowState() == PreScanFlowState.InitializationFlowState.FAILED) {
                        WelcomeViewModel.WelcomeView welcomeView2 = presenter.getView();
                        if (welcomeView2 != null) {
                            welcomeView2.showInitializationFailed();
                        }
                    } else {
                        // blockFlow is compared with fixed names; null or an unlisted name falls
                        // through to the recent-order check.
                        if (Intrinsics.areEqual(presenter.getStore().getState().getPreScanFlowState().getBlockFlow(), "endOfLife")) {
                            alert = AlertData.END_OF_LIFE;
                        } else if (Intrinsics.areEqual(presenter.getStore().getState().getPreScanFlowState().getBlockFlow(), "expiredKit")) {
                            alert = AlertData.EXPIRED_KIT;
                        } else if (!presenter.getStore().getState().getPreScanFlowState().getWasRecentTestAlertViewed()) {
                            OrderStore orderStore = presenter.getOrderStore();
                            // An order counts as recent when either its success timestamp or its
                            // failure timestamp is within a day.
                            if (orderStore.isWithinDay(orderStore.getSuccessTimestamp()) || orderStore.isWithinDay(orderStore.getFailureTimestamp())) {
                                recentOrder = 1;
                            }
                            if (recentOrder != 0) {
                                // A successful last order with subsequent tests blocked gives the
                                // block alert, and a successful one without blocking gives the
                                // new-test alert. Any failed last order gives the failed alert;
                                // the success-with-blocking case also fits the middle test but is
                                // taken first.
                                if (orderStore.isLastSuccessful() && presenter.getStore().getState().getPreScanFlowState().getBlockSubsequentTest()) {
                                    alert = AlertData.SUCCESS_ORDER_PERFORMED_RECENTLY_BLOCK_TEST;
                                } else if (!orderStore.isLastSuccessful() || presenter.getStore().getState().getPreScanFlowState().getBlockSubsequentTest()) {
                                    alert = AlertData.FAILED_ORDER_PERFORMED_RECENTLY;
                                } else {
                                    alert = AlertData.SUCCESS_ORDER_PERFORMED_RECENTLY_NEW_TEST;
                                }
                            }
                        }
                        // An alert chosen so far skips the custom, initialisation and device
                        // checks below.
                        if (alert != null) {
                            presenter.showAlert(alert);
                        } else {
                            CustomBlockFlowAlertParams customBlockFlowAlertParams = null;
                            // Custom params are read only when blockFlow is custom; a custom flow
                            // with null params falls through to the next checks.
                            if (Intrinsics.areEqual(((State) presenter.getStore().getState()).getPreScanFlowState().getBlockFlow(), "custom")) {
                                customBlockFlowAlertParams = ((State) presenter.getStore().getState()).getPreScanFlowState().getCustomBlockFlowAlertParams();
                            }
                            if (customBlockFlowAlertParams != null) {
                                WelcomeViewModel.WelcomeView welcomeView3 = presenter.getView();
                                if (welcomeView3 != null) {
                                    welcomeView3.showCustomBlockAlert(customBlockFlowAlertParams);
                                }
                            } else if (presenter.getStore().getState().getPreScanFlowState().getInitializationFlowState() == PreScanFlowState.InitializationFlowState.FAILED) {
                                WelcomeViewModel.WelcomeView welcomeView4 = presenter.getView();
                                if (welcomeView4 != null) {
                                    welcomeView4.showInitializationFailed();
                                }
                            } else {
                                // Example: state DONE and online gives 0, so no-response is
                                // skipped and the checks go on. State not DONE and online keeps 8
                                // and raises it. Offline always gives 0.
                                if (presenter.getStore().getState().getPreScanFlowState().getInitializationFlowState() == PreScanFlowState.InitializationFlowState.DONE || !presenter.getDeviceChecks().isNetworkConnected()) {
                                    noResponse = 0;
                                }
                                if (noResponse != 0) {
                                    alert = AlertData.SETTINGS_NO_RESPONSE;
                                } else if (!presenter.getDeviceChecks().isNetworkConnected()) {
                                    alert = AlertData.SETTINGS_NO_NETWORK;
                                } else if (Intrinsics.areEqual(presenter.getStore().getState().getPreScanFlowState().getBlockFlow(), "invalidDevice")) {
                                    alert = AlertData.INVALID_DEVICE;
                                } else if (Intrinsics.areEqual(presenter.getStore().getState().getPreScanFlowState().getBlockFlow(), "invalidOsVersion")) {
                                    alert = AlertData.INVALID_OS_VERSION;
                                } else if (Intrinsics.areEqual(presenter.getStore().getState().getPreScanFlowState().getBlockFlow(), "invalidAppVersion")) {
                                    alert = AlertData.INVALID_APP_VERSION;
                                } else {
                                    AppInfoProvider deviceChecks = presenter.getDeviceChecks();
                                    // Only readings above 0 and up to 5 raise the alert: 3.0
                                    // raises it, while 0 and 6.0 do not.
                                    if (deviceChecks.getBatteryLevelPercent() > 0 && deviceChecks.getBatteryLevelPercent() <= 5.0f) {
                                        alert = AlertData.LOW_BATTERY;
                                    } else {
                                        try {
                                            // Free (usable) bytes are compared with the configured
                                            // size times 1,000,000. With a size of 500, a device
                                            // with 400,000,000 free bytes is below 500,000,000, so
                                            // lowSpace is 1 and the alert is raised.
                                            lowSpace = Environment.getDataDirectory().getUsableSpace() < presenter.getDeviceChecks().model.getState().getPreScanFlowState().getLowDiskSpaceSize() * 1000000L ? 1 : 0;
                                        } catch (Exception e) {
                                            // Any failure while reading the free space or the
                                            // configured size counts as low space.
                                            lowSpace = 1;
                                        }
                                        if (lowSpace != 0) {
                                            alert = AlertData.LOW_SPACE;
                                        }
                                    }
                                }
                                // With no alert, the demo flow is chosen over the scan flow when
                                // the store enables it.
                                if (alert != null) {
                                    presenter.showAlert(alert);
                                } else if (ModelKt.resultsDemoFlowEnabled(presenter.getStore())) {
                                    WelcomeViewModel.WelcomeView welcomeView5 = presenter.getView();
                                    if (welcomeView5 != null) {
                                        welcomeView5.startDemoFlow();
                                    }
                                } else {
                                    WelcomeViewModel.WelcomeView welcomeView6 = presenter.getView();
                                    if (welcomeView6 != null) {
                                        welcomeView6.startScanFlow();
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            case 16:
                // Toolbar tap: forwarded to the toolbar's context when that context implements
                // ToolbarHost.Listener; any other context ignores it.
                Toolbar toolbar = (Toolbar) this.target;
                Intrinsics.checkNotNullParameter(toolbar, "$this_apply");
                Context toolbarContext = toolbar.getContext();
                ToolbarHost.Listener toolbarListener = null;
                if (toolbarContext instanceof ToolbarHost.Listener) {
                    toolbarListener = (ToolbarHost.Listener) toolbarContext;
                }
                if (toolbarListener != null) {
                    toolbarListener.onToolbarClicked();
                    return;
                }
                return;
            case 17:
                // Submit button: passes the current inputText to the submit listener, if one is
                // set.
                FreeTextView freeTextView = (FreeTextView) this.target;
                Intrinsics.checkNotNullParameter(freeTextView, "this$0");
                kotlin.jvm.functions.Function1<String, kotlin.Unit> submitClickListener = freeTextView.getSubmitClickListener();
                if (submitClickListener != null) {
                    submitClickListener.invoke(freeTextView.inputText);
                    return;
                }
                return;
            default:
                // Reached for tag 18 and for any other unmatched tag; runs the result view's info
                // listener if one is set.
                RangedResultView rangedResultView = (RangedResultView) this.target;
                Intrinsics.checkNotNullParameter(rangedResultView, "this$0");
                kotlin.jvm.functions.Function0<kotlin.Unit> infoClickListener = rangedResultView.getInfoClickListener();
                if (infoClickListener != null) {
                    infoClickListener.invoke();
                    return;
                }
                return;
        }
    }

    // Looks for system properties that mark a debuggable or insecure build.
    private static boolean hasDangerousProps() {
        // Each key maps to the value that flags it. A line matches when it holds the key and that
        // value in square brackets, as getprop prints them, so a line of [ro.secure]: [0] matches.
        HashMap<String, String> props = new HashMap<>();
        props.put("ro.debuggable", "1");
        props.put("ro.secure", "0");
        String[] lines;
        try {
            // Runs getprop once and reads its output in one piece, since the \\A delimiter makes
            // next() return the whole stream.
            Process process = Runtime.getRuntime().exec("getprop");
            InputStream inputStream = process.getInputStream();
            if (inputStream != null) {
                try (Scanner scanner = new Scanner(inputStream)) {
                    lines = scanner.useDelimiter("\\A").next().split("\n");
                } finally {
                    // The process is destroyed after reading, whether reading succeeded or threw.
                    process.destroy();
                }
            } else {
                lines = null;
            }
        } catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
            lines = null;
        }
        boolean found = false;
        if (lines != null) {
            // Every line is checked against every key without stopping early, so each match is
            // logged.
            for (String line : lines) {
                for (String key : props.keySet()) {
                    if (line.contains(key)) {
                        String value = "[" + props.get(key) + "]";
                        if (line.contains(value)) {
                            AppLog.warn(key + " = " + value + " detected!");
                            found = true;
                        }
                    }
                }
            }
        }
        return found;
    }

    // Looks for protected paths that are mounted read-write.
    private static boolean hasRwSystemPaths() {
        String[] lines;
        try {
            // Reads the mount table from the mount command in the same way getprop is read above.
            Process process = Runtime.getRuntime().exec("mount");
            InputStream inputStream = process.getInputStream();
            if (inputStream != null) {
                try (Scanner scanner = new Scanner(inputStream)) {
                    lines = scanner.useDelimiter("\\A").next().split("\n");
                } finally {
                    process.destroy();
                }
            } else {
                lines = null;
            }
        } catch (IOException | NoSuchElementException e) {
            e.printStackTrace();
            lines = null;
        }
        boolean found = false;
        if (lines != null) {
            for (String line : lines) {
                // Fields are split on single spaces, with index 1 taken as the mount point and
                // index 3 as the options. For a line "dev /system ext4 rw,seclabel 0 0", the
                // options split into rw and seclabel, so it matches if /system is a listed path.
                String[] parts = line.split(" ");
                if (parts.length < 4) {
                    AppLog.error("Error formatting mount line: " + line);
                } else {
                    String mountPoint = parts[1];
                    String options = parts[3];
                    for (String path : RootPaths.NOT_WRITABLE_PATHS) {
                        if (mountPoint.equalsIgnoreCase(path)) {
                            for (String option : options.split(",")) {
                                if (option.equalsIgnoreCase("rw")) {
                                    AppLog.warn(path + " path is mounted with rw permissions! " + line);
                                    found = true;
                                    // The break leaves only the option loop; the remaining paths
                                    // and lines are still checked.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    private static boolean hasTestKeys() {
        // Build.TAGS may be null, which counts as no test keys.
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    private static boolean hasSuOnPath() {
        Process process = null;
        boolean found;
        try {
            // which prints a path when su is found on PATH, so any output line counts as found and
            // empty output gives false.
            process = Runtime.getRuntime().exec(new String[]{"which", "su"});
            InputStream inputStream = process.getInputStream();
            InputStreamReader reader = new InputStreamReader(inputStream);
            found = new BufferedReader(reader).readLine() != null;
        } catch (Throwable e) {
            if (process != null) {
                process.destroy();
            }
            return false;
        }
        process.destroy();
        return found;
    }

    private static boolean hasNativeRootSign() {
        // Without the native library the check logs an error and reports no root.
        boolean libraryLoaded = new RootBeerNative().wasNativeLibraryLoaded();
        if (!libraryLoaded) {
            AppLog.error("We could not load the native library to test for root");
            return false;
        }
        String[] dirs = RootPaths.binaryDirs();
        int length = dirs.length;
        String[] suPaths = new String[length];
        // Each directory is joined with su with no separator added, so a directory of /system/bin/
        // gives /system/bin/su.
        for (int i = 0; i < length; i++) {
            suPaths[i] = dirs[i] + "su";
        }
        RootBeerNative rootBeerNative = new RootBeerNative();
        try {
            rootBeerNative.setLogDebugMessages(true);
            // A result above zero counts as rooted, and a link error at call time counts as not
            // rooted.
            return rootBeerNative.checkForRoot(suPaths) > 0;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public ClickRouter(Toolbar toolbar) {
        this.tag = 16;
        this.target = toolbar;
    }

    /**
     * Tags 0 to 2 are clicks in the player's settings menu: 0 the audio list's Auto row, 1 a
     * settings row, 2 the text list's None row.
     */
    public ClickRouter(PlayerSettingsMenu menu, int tag) {
        // The caller must pass 0, 1 or 2; any other tag sends the menu to a branch that casts it
        // to a different type.
        this.tag = tag;
        this.target = menu;
    }

    public ClickRouter(HeaderBackFragment fragment) {
        this.tag = 3;
        this.target = fragment;
    }

    public ClickRouter(RecentTestNewActivity activity) {
        this.tag = 5;
        this.target = activity;
    }

    public ClickRouter(RecentTestResultsActivity activity) {
        this.tag = 6;
        this.target = activity;
    }

    public ClickRouter(BaseLobbyContainerFragment fragment) {
        this.tag = 8;
        this.target = fragment;
    }

    public ClickRouter(OnboardingFragment fragment) {
        this.tag = 9;
        this.target = fragment;
    }

    public ClickRouter(TopBar topBar) {
        this.tag = 10;
        this.target = topBar;
    }

    public ClickRouter(SurveyActivity activity) {
        this.tag = 12;
        this.target = activity;
    }

    public ClickRouter(DateInputView dateInputView) {
        this.tag = 13;
        this.target = dateInputView;
    }

    public ClickRouter(WebViewActivity activity) {
        this.tag = 14;
        this.target = activity;
    }

    public ClickRouter(BaseWelcomeLobbyFragment fragment) {
        this.tag = 15;
        this.target = fragment;
    }

    public ClickRouter(FreeTextView freeTextView) {
        this.tag = 17;
        this.target = freeTextView;
    }

    public ClickRouter(RangedResultView rangedResultView) {
        this.tag = 18;
        this.target = rangedResultView;
    }

    public ClickRouter(PhoneVerificationFragment fragment) {
        this.tag = 4;
        this.target = fragment;
    }

    public ClickRouter(ClosableBottomSheet bottomSheet) {
        this.tag = 11;
        this.target = bottomSheet;
    }

    public ClickRouter(ToolbarBackFragment fragment) {
        this.tag = 7;
        this.target = fragment;
    }
}
