/*
 * Shows a set of issues in a ViewPager, where IssuePagerAdapter asks the injected
 * StorytellingFragmentFactory for one StorytellingFragment per issue. onCreate needs
 * viewModelFactory and storytellingFragmentFactory to be set already, which injectDependencies
 * does through the built component. onCreate then restores a saved issue id, obtains the
 * IssuesViewModel and creates the adapter. From onStart to onStop the view model's states drive
 * the progress bar and showIssues, which fills the adapter, selects the wanted issue and starts
 * its download. Page changes start downloads and publish PageSelectedEvents, and action URLs
 * received between onResume and onPause move the pager or pop child content shown over it.
 */
package com.raltalor.purple.android.presenter.storytelling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewKt;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.raltalor.purple.android.actionurls.ActionUrl;
import com.raltalor.purple.android.actionurls.ActionUrlHandler;
import com.raltalor.purple.android.actionurls.ActionUrlManager;
import com.raltalor.purple.android.catalog.db.catalog.CatalogEntry;
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue;
import com.raltalor.purple.android.core.R;
import com.raltalor.purple.android.kiosk.ContentOpenHandler;
import com.raltalor.purple.android.kiosk.KioskNavigator;
import com.raltalor.purple.android.kiosk.purple.model.Issue;
import com.raltalor.purple.android.kiosk.purple.model.IssueIds;
import com.raltalor.purple.android.kiosk.purple.model.IssueSummary;
import com.raltalor.purple.android.menu.MenuController;
import com.raltalor.purple.android.presentation.PresenterActivity;
import com.raltalor.purple.android.presentation.PresenterComponent;
import com.raltalor.purple.android.presentation.PresenterContext;
import com.raltalor.purple.android.ui.ActionBarConfig;
import com.raltalor.purple.android.ui.ActionBarOverride;
import com.raltalor.purple.android.ui.ContentFragment;
import com.raltalor.purple.android.ui.web.DisplayMode;
import com.raltalor.purple.android.util.actionurls.ActionUrlPatterns;
import com.raltalor.purple.android.util.fragment.FragmentTransactions;
import com.raltalor.purple.android.util.pager.PagerAdapterBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxkotlin.DisposableKt;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.channels.BroadcastChannel;
import kotlinx.coroutines.channels.BroadcastChannelKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import mu.KLogging;

/**
 * A fragment for viewing a set of {@link Issue}s.
 * <p>
 * Internally a {@link ViewPager} and a {@link IssuePagerAdapter} is used to provide access to each
 * individual issue.
 * <p>
 * The {@link IssuePagerAdapter} depends on a presenter specific
 * {@link StorytellingFragmentFactory} implementation which creates the {@link StorytellingFragment}
 * for each issue.
 */
public class IssuePagerFragment extends PresenterFragment implements FragmentManager.OnBackStackChangedListener, ViewPager.OnPageChangeListener, ActionUrlHandler, ContentPresenter {

    /**
     * Bundle key for the id of the issue shown in the pager. It is read back in onCreate and wins over
     * the view model's choice in the Loaded branch.
     */
    private static final String STATE_CURRENT_ISSUE = "STATE_CURRENT_ISSUE";

    /**
     * Single holder of the KLogging logger used for download failures, missing issues and
     * screenshot errors.
     */
    public static final Companion COMPANION = new Companion();

    /**
     * Registered as this fragment's action URL handler in onResume and unregistered in onPause.
     */
    public ActionUrlManager actionUrlManager;

    public KioskNavigator kioskNavigator;

    /**
     * Read once in onCreate to obtain the IssuesViewModel scoped to this fragment.
     */
    public ViewModelFactory<IssuesViewModel> viewModelFactory;

    private IssuesViewModel viewModel;

    /**
     * Created in onCreate rather than injected, and attached to the ViewPager in onViewCreated, so
     * it is null before onCreate runs.
     */
    public IssuePagerAdapter issueAdapter;

    public StorytellingFragmentFactory storytellingFragmentFactory;

    /**
     * Chooses the action bar setup, whether a newly selected page is reset to its first page, and
     * the name reported by presenterInfo.
     */
    public PresenterMode presenterMode;

    public MenuController menuController;

    private ProgressBar progressBar;

    /**
     * Set only from saved state; when non-null it overrides the view model's issue id in every
     * Loaded state.
     */
    private String currentIssueId;

    /**
     * Holds the view state subscription made in onStart; cleared in onStop so a restart subscribes
     * afresh.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Page selections are pushed with offer, which does not suspend; the result is not checked, so
     * an event that cannot be buffered is lost.
     */
    private final BroadcastChannel<PageSelectedEvent> issueEvents = BroadcastChannelKt.BroadcastChannel(1);
    /**
     * Built once, so getEvents always returns this same Flow; each collector of a BroadcastChannel
     * flow opens its own subscription and sees only later events.
     */
    private final Flow<PageSelectedEvent> issueEventFlow = FlowKt.asFlow(issueEvents);

    /**
     * Non-null only between onViewCreated and clearViewReferences, which is why the methods that
     * use it check for null first.
     */
    private ViewPager viewPager;

    /**
     * Built in injectDependencies; stays null if the presenter component is not a
     * ComponentProvider.
     */
    private MultiIssueContentPresenterComponent multiIssueContentPresenterComponent;

    /**
     * Returns null while any child content sits on the child back stack, so the presented child
     * governs the bar. Otherwise the mode, a resource flag and an optional ActionBarOverride from
     * the activity intent decide the values.
     */
    @Override
    public ActionBarConfig getActionBarConfig() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() > 0) {
            return null;
        }
        final Activity activity = requireActivity();
        final ActionBarOverride actionBarOverride = activity.getIntent().getParcelableExtra("config_action_bar_override");
        switch (presenterMode) {
            case ISSUES: {
                final boolean actionBarHiddenByDefault = getResources().getBoolean(R.bool.presenter_mode_issue_hide_action_bar);
                // A present override with a non-null master value wins; otherwise ISSUES mode
                // shows it by default.
                final boolean actionBarMasterIsVisible = actionBarOverride != null && actionBarOverride.getMasterVisible() != null ? actionBarOverride.getMasterVisible() : true;
                // The detail visibility defaults to false in both modes unless the override sets
                // it.
                final boolean actionBarDetailIsVisible = actionBarOverride != null && actionBarOverride.getDetailVisible() != null ? actionBarOverride.getDetailVisible() : false;
                return new ActionBarConfig(actionBarMasterIsVisible, actionBarHiddenByDefault, actionBarDetailIsVisible, null, !actionBarHiddenByDefault, true, !actionBarHiddenByDefault, false);
            }
            case ARTICLES: {
                final boolean menuIsHiddenByDefault = getResources().getBoolean(R.bool.presenter_mode_articles_hide_menu);
                // Without an override value the default is the inverse of the resource flag: a
                // flag of true gives false, a flag of false gives true.
                final boolean actionBarMasterIsVisible = actionBarOverride != null && actionBarOverride.getMasterVisible() != null ? actionBarOverride.getMasterVisible() : !menuIsHiddenByDefault;
                final boolean actionBarDetailIsVisible = actionBarOverride != null && actionBarOverride.getDetailVisible() != null ? actionBarOverride.getDetailVisible() : false;
                return new ActionBarConfig(actionBarMasterIsVisible, false, actionBarDetailIsVisible, null, true, false, true, false);
            }
            default:
                // Any mode besides ISSUES and ARTICLES throws.
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    public boolean isActionBarEnabled() {
        // A null config, which means child content is presented, counts as enabled.
        ActionBarConfig actionBarConfig = getActionBarConfig();
        return actionBarConfig != null ? actionBarConfig.isActionBarEnabled() : true;
    }

    private void hideProgress() {
        if (progressBar != null) {
            ViewKt.setVisible(progressBar, false);
        }
    }

    /**
     * An empty list ends the activity. A list equal element by element to the adapter's current
     * one is ignored, so a repeated Loaded state neither moves the pager nor downloads again.
     */
    private void showIssues(final List<? extends Issue> issues, final String issueId) {
        if (issues.isEmpty()) {
            exitWithoutIssues();
            return;
        }
        final IssuePagerAdapter adapter = issueAdapter;
        hideProgress();
        if (!Intrinsics.areEqual(adapter.getIssues(), issues)) {
            adapter.setIssues(issues);
            // Linear search for the first issue whose id matches; if none matches, index stays -1,
            // the pager keeps its position and no page is queued.
            int index = -1;
            int i = 0;
            for (final Issue issue : issues) {
                if (Intrinsics.areEqual(issue.getId(), issueId)) {
                    index = i;
                    break;
                }
                i++;
            }
            if (index != -1) {
                final Activity activity = requireActivity();
                // The issue's fragment may not exist yet, so a requested page index is queued on
                // the adapter. The adapter applies it in setPrimaryItem once that issue's fragment arrives.
                final ContentOpenHandler.OpenParams openParams = activity.getIntent().getParcelableExtra("open_params");
                // The page comes from the intent's open_params extra and is null when any link in
                // params, target or position is missing.
                final Integer pageIndex;
                final ContentOpenHandler.OpenTarget openTarget = openParams != null ? openParams.getTarget() : null;
                final ContentOpenHandler.OpenPosition openPosition = openTarget != null ? openTarget.getPosition() : null;
                if (openPosition != null) {
                    pageIndex = openPosition.getPageIndex();
                } else {
                    pageIndex = null;
                }
                if (pageIndex != null) {
                    adapter.setPendingIssueSelection(TuplesKt.to(issues.get(index), pageIndex));
                }
                if (viewPager != null) {
                    // Moves to the matched issue, e.g. id found at i = 2 selects the third page.
                    viewPager.setCurrentItem(index);
                }
            }
            // Runs after the page change, so the issue now shown is the one downloaded; without a
            // pager it downloads position 0.
            fetchIssue(getCurrentPage());
        }
    }

    /**
     * getOrNull makes an out-of-range position, such as 0 with no issues, do nothing.
     */
    private void fetchIssue(final int position) {
        // As the catalog bridge's startDownload: an issue that is paid and not purchased is not
        // fetched. The download side leaves an installed or downloading issue as it is.
        final Issue issue = CollectionsKt.getOrNull(issueAdapter.getIssues(), position);
        if (issue != null && !(issue instanceof CatalogIssue && !((CatalogIssue) issue).isPurchased())) {
            // Failures are only logged with the issue id; the error does not reach the caller.
            kioskNavigator.startDownload(issue).subscribe(() -> { }, e -> COMPANION.getLogger().warn(e, () -> "Download of " + issue.getId() + " failed"));
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            ViewKt.setVisible(progressBar, true);
        }
    }

    private void exitWithoutIssues() {
        // The logger receives the message supplier, so the text is built only if error logging is
        // enabled.
        COMPANION.getLogger().error(NoIssueFoundMessage.INSTANCE);
        // getActivity may be null once detached, in which case nothing is finished.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Called by the ViewPager for every selection, whether by swipe, selectPage, action URLs or
     * showIssues.
     */
    @Override
    public void onPageSelected(final int position) {
        // The options menu may depend on the shown issue, so it is rebuilt for each new page.
        requireActivity().invalidateOptionsMenu();
        switch (presenterMode) {
            case ARTICLES: {
                final StorytellingFragment fragment = issueAdapter.getCurrentFragment();
                if (fragment != null) {
                    // In ARTICLES mode the fragment held as current is sent back to its first
                    // page; if none is set yet nothing happens.
                    fragment.goToPage(0);
                }
                break;
            }
            case ISSUES: {
                break;
            }
        }
        fetchIssue(position);
        // Published after the download has been started, with the same position.
        issueEvents.offer(new PageSelectedEvent(position));
    }

    @Override
    public void onPause() {
        // The handler is added in onResume and removed here, so action URLs reach this fragment only
        // between those two calls.
        actionUrlManager.removeActionUrlHandler(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        actionUrlManager.addActionUrlHandler(this);
    }

    /**
     * Stores the id of the issue at the pager's current item, which onCreate reads back; nothing
     * is stored without a view or with no issues.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final ViewPager pager = viewPager;
        final IssuePagerAdapter adapter = issueAdapter;
        if (pager != null && !adapter.getIssues().isEmpty()) {
            final IssueSummary currentIssue = CollectionsKt.getOrNull(adapter.getIssues(), pager.getCurrentItem());
            if (currentIssue != null) {
                outState.putString(STATE_CURRENT_ISSUE, currentIssue.getId());
            }
        }
    }

    /**
     * Each onStart makes one new subscription; view states are handled on the main thread because
     * they touch views and the adapter.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Kept in disposables so it is released together with the others in onStop.
        DisposableKt.plusAssign(disposables,
                viewModel
                                .getViewState()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(viewState -> {
                            // Idle needs no action; any state other than the three handled is
                            // ignored too.
                            if (Intrinsics.areEqual(viewState, IssuesViewModel.ViewState.Idle.INSTANCE)) {
                                // nothing to do
                            } else if (Intrinsics.areEqual(viewState, IssuesViewModel.ViewState.Loading.INSTANCE)) {
                                showProgress();
                            } else if (viewState instanceof IssuesViewModel.ViewState.Loaded) {
                                // The restored id wins over the view model's, so after recreation
                                // the user returns to the issue they were viewing.
                                showIssues(((IssuesViewModel.ViewState.Loaded) viewState).getIssues(), currentIssueId != null ? currentIssueId : ((IssuesViewModel.ViewState.Loaded) viewState).getCurrentIssueId());
                            }
                        })
        );
    }

    @Override
    public void onStop() {
        disposables.clear();
        super.onStop();
    }

    /**
     * The adapter and this listener are attached here because the pager exists only once the
     * layout is inflated.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ViewPager viewPager = view.findViewById(R.id.storytelling_view_pager);
        viewPager.setAdapter(issueAdapter);
        viewPager.addOnPageChangeListener(this);
        // Lets pager children draw outside their own bounds.
        viewPager.setClipChildren(false);
        this.viewPager = viewPager;
        progressBar = view.findViewById(R.id.loading_spinner);
        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.storytelling_background));
    }

    /**
     * Removes the page listener before dropping the pager, so a pager that outlives this view does
     * not call back into the fragment.
     */
    @Override
    protected void clearViewReferences() {
        super.clearViewReferences();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = null;
        progressBar = null;
    }

    /**
     * Four patterns; the first is a literal regex, so only that exact URI matches it.
     */
    @Override
    public List<Pattern> getSupportedActionUrls() {
        return CollectionsKt.listOf(Pattern.compile("pkapp:action/presentCurrentIssue"),
                ActionUrlPatterns.PATTERN_OPEN_PREVIOUS_ISSUE,
                ActionUrlPatterns.PATTERN_OPEN_NEXT_ISSUE,
                ActionUrlPatterns.PATTERN_OPEN_ISSUE_IN_PAGER);
    }

    /**
     * Matches on the full URI string, with the checks in the order of the patterns. Each matched
     * URL reports true even when there is no pager to move.
     */
    @Override
    public boolean handleActionUrl(final ActionUrl actionUrl) {
        final String action = actionUrl.getActionUri().toString();
        if ("pkapp:action/presentCurrentIssue".equals(action)) {
            // Closes any presented child content and returns to the pager.
            popChildFragment();
            return true;
        } else if (ActionUrlPatterns.PATTERN_OPEN_PREVIOUS_ISSUE.matcher(action).matches()) {
            if (viewPager != null) {
                // Clamped at the first issue: from item 0 it stays at 0.
                final int previousIssueIndex = Math.max(0, viewPager.getCurrentItem() - 1);
                viewPager.setCurrentItem(previousIssueIndex);
            }
            return true;
        } else if (ActionUrlPatterns.PATTERN_OPEN_NEXT_ISSUE.matcher(action).matches()) {
            if (viewPager != null) {
                // Clamped at the last issue: with 3 issues and item 2, min(2, 3) keeps 2.
                final int nextIssueIndex = Math.min(issueAdapter.getCount() - 1, viewPager.getCurrentItem() + 1);
                viewPager.setCurrentItem(nextIssueIndex);
            }
            return true;
        }
        final Matcher openIssueInPagerMatcher = ActionUrlPatterns.PATTERN_OPEN_ISSUE_IN_PAGER.matcher(action);
        if (openIssueInPagerMatcher.matches()) {
            // Group 1 of the pattern holds the issue id to look for.
            final String issueId = openIssueInPagerMatcher.group(1);
            if (viewPager != null) {
                final List<Issue> issues = issueAdapter.getIssues();
                int index = -1;
                int i = 0;
                for (Issue issue : issues) {
                    if (Intrinsics.areEqual(issue.getId(), issueId)) {
                        index = i;
                        break;
                    }
                    i++;
                }
                // An unknown id leaves the pager where it is.
                if (index != -1) {
                    viewPager.setCurrentItem(index);
                }
            }
            return true;
        }
        // Any other URL is reported as not handled.
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment take part in building the options menu.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_CURRENT_ISSUE)) {
                currentIssueId = savedInstanceState.getString(STATE_CURRENT_ISSUE);
            }
        }

        // Scoped to this fragment, so the same view model survives configuration changes.
        viewModel = new ViewModelProvider(this, viewModelFactory).get(IssuesViewModel.class);

        // Built with this fragment so the pages are managed as its child fragments by the adapter
        // base.
        issueAdapter = new IssuePagerAdapter(this, storytellingFragmentFactory);
        // Paired with the removal in onDestroy; it lets onBackStackChanged hide the current page
        // while child content is shown.
        getChildFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_issue_pager, container, false);
    }

    @Override
    public void onDestroy() {
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    /**
     * Only when scrolling settles does this notify every StorytellingFragment child, not just the
     * current one.
     */
    @Override
    public void onPageScrollStateChanged(final int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            final List<Fragment> fragments = getChildFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof StorytellingFragment) {
                    ((StorytellingFragment) fragment).onPagerScrolled();
                }
            }
        }
    }

    @Override
    public boolean handleActionUrl(final Uri uri) {
        // Delegates to the interface's default implementation.
        return ActionUrlHandler.super.handleActionUrl(uri);
    }

    /**
     * Pops the child back stack up to and including the entry named by ChildContentFragment,
     * removing all child content presented through presentFragment.
     */
    public final void popChildFragment() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() > 0) {
            try {
                // Any IllegalStateException thrown by the pop is ignored, leaving the back stack
                // as it was.
                getChildFragmentManager().popBackStack(ChildContentFragment.Companion.getBackStackName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
                // Nothing.
            }
        }
    }

    /**
     * MODAL only when a config exists and marks itself modal; with child content on the back stack
     * the config is null, giving EMBEDDED.
     */
    @Override
    public DisplayMode getDisplayMode() {
        final ActionBarConfig config = getActionBarConfig();
        return config != null && config.isModal() ? DisplayMode.MODAL : DisplayMode.EMBEDDED;
    }

    @Override
    public void presentFragment(Fragment fragment) {
        // Dialogs are shown tagged with their simple class name and are not put on the named back
        // stack.
        if (fragment instanceof DialogFragment) {
            DialogFragment dialogFragment = (DialogFragment) fragment;
            dialogFragment.show(getChildFragmentManager(), dialogFragment.getClass().getSimpleName());
        } else {
            // Other fragments replace fragment_container and are pushed on the back stack under
            // the shared name, which popChildFragment pops and onBackStackChanged reacts to.
            FragmentTransactions.replaceFragment(getChildFragmentManager(), fragment, R.id.fragment_container, true, ChildContentFragment.Companion.getBackStackName());
        }
    }

    @Override
    public List<Issue> getIssues() {
        // Read-only view of the adapter's list, reflecting later setIssues calls.
        return issueAdapter.getIssues();
    }

    @Override
    protected void injectDependencies(final Context context) {
        // Any context that is not a PresenterActivity throws below.
        final PresenterActivity activity = context instanceof PresenterActivity ? (PresenterActivity) context : null;
        if (activity != null) {
            final PresenterContext presenterContext = activity.getPresenterContext();
            final PresenterComponent presenterComponent = presenterContext.getComponent();
            // If the component is not a ComponentProvider, nothing is injected and the component
            // field stays null.
            if (presenterComponent instanceof ComponentProvider) {
                final MultiIssueContentPresenterComponent.Builder builder = ((ComponentProvider) presenterComponent)
                        .getStorytellingComponent()
                        .multiIssueContentPresenterComponentBuilder();
                builder.activity(requireActivity());
                builder.presenterActivityListener(new PresenterActivityListener(activity));
                multiIssueContentPresenterComponent = builder.build();
                multiIssueContentPresenterComponent.inject(this);
            }
        } else {
            throw new IllegalStateException("context '" + context + "' is not PresenterActivity");
        }
    }

    /**
     * A pager adapter for displaying a collection of {@link Issue}s using a {@link
     * StorytellingFragment}.
     * <p>
     * This adapter also handles the intent to navigate to a specific page within an issue.
     * In this case the {@linkplain #pendingIntentSelection} or {@linkplain #pendingIssueSelection}
     * is used to track the final state of the required navigation and its applied in {@link
     * #setPrimaryItem(ViewGroup, int, Object)}.
     */
    public static final class IssuePagerAdapter extends PagerAdapterBase {

        /**
         * Asked for a new fragment each time getItem is called.
         */
        private final StorytellingFragmentFactory storytellingFragmentFactory;

        /**
         * Owned by the adapter; filled only through setIssues, which copies the given list.
         */
        private final List<Issue> issues = new ArrayList<>();

        /**
         * An issue and a page index to open once that issue's fragment is passed to setPrimaryItem.
         */
        private Pair<? extends Issue, Integer> pendingIssueSelection;

        /**
         * Pairs an issue id with an intent; matched against IssueIds.toId of a fragment's issue
         * reference in setPrimaryItem and cleared once delivered.
         */
        private Pair<String, ? extends Intent> pendingIntentSelection;

        /**
         * Updated on each setPrimaryItem; null until the pager has set a primary item or when that
         * item is not a StorytellingFragment.
         */
        private StorytellingFragment currentFragment;

        public IssuePagerAdapter(Fragment fragment, StorytellingFragmentFactory storytellingFragmentFactory) {
            super(fragment);
            this.storytellingFragmentFactory = storytellingFragmentFactory;
        }

        /**
         * Set an issue which must be applied as soon as it is available within
         * {@link #setPrimaryItem(ViewGroup, int, Object)}.
         *
         * @see #pendingIssueSelection
         */
        public void setPendingIssueSelection(final Pair<? extends Issue, Integer> pendingIssueSelection) {
            // Replaces any earlier pending selection, so only the latest request is applied.
            this.pendingIssueSelection = pendingIssueSelection;
        }

        @Override
        public int getCount() {
            return issues.size();
        }

        /**
         * The pager calls this whenever it settles on a primary item, which makes it the point
         * where pending navigation meets the fragment that now exists.
         */
        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            super.setPrimaryItem(container, position, object);
            // A primary item of another type clears the current fragment, so getCurrentFragment
            // returns null.
            currentFragment = object instanceof StorytellingFragment ? (StorytellingFragment) object : null;
            if (object instanceof StorytellingFragment) {
                final Pair<? extends Issue, Integer> issueSelection = pendingIssueSelection;
                if (issueSelection != null || pendingIntentSelection != null) {
                    if (issueSelection != null) {
                        final StorytellingFragment fragment = (StorytellingFragment) object;
                        // Compares issue references; if another issue's fragment became primary
                        // first, the selection stays pending until the right one does.
                        if (Intrinsics.areEqual(fragment.getIssueReference(), issueSelection.getFirst().getReference())) {
                            // Cleared before navigating, so the page is applied once even if setPrimaryItem
                            // runs again for the same fragment.
                            pendingIssueSelection = null;
                            fragment.goToPage(issueSelection.getSecond());
                        }
                    }
                    final Pair<String, ? extends Intent> intentSelection = pendingIntentSelection;
                    if (intentSelection != null) {
                        final StorytellingFragment fragment = (StorytellingFragment) object;
                        // The same pattern for intents: the intent is delivered to the matching
                        // fragment once and then cleared.
                        if (Intrinsics.areEqual(IssueIds.toId(fragment.getIssueReference()), intentSelection.getFirst())) {
                            pendingIntentSelection = null;
                            fragment.handleIntent(intentSelection.getSecond());
                        }
                    }
                }
            }
        }

        /**
         * Throws if position is outside the issue list; the pager asks only for positions below
         * getCount.
         */
        @Override
        public Fragment getItem(final int position) {
            final Issue issue = issues.get(position);
            return storytellingFragmentFactory.createFragment(issue);
        }

        /**
         * Returns the current {@link StorytellingFragment} (if it has already been set as the
         * primary item), otherwise {@code null}.
         */
        public StorytellingFragment getCurrentFragment() {
            return currentFragment;
        }

        /**
         * Returns a list of {@link Issue}s backing this adapter.
         */
        public List<Issue> getIssues() {
            // Unmodifiable view, not a copy, so showIssues compares against the live contents.
            return Collections.unmodifiableList(issues);
        }

        /**
         * Set the given {@code issues} and used when constructing fragments.
         */
        public void setIssues(final List<? extends Issue> issues) {
            // Cleared and refilled so the adapter keeps its own list, then notifyDataSetChanged
            // makes the pager rebuild its pages.
            this.issues.clear();
            this.issues.addAll(issues);
            notifyDataSetChanged();
        }

    }

    /**
     * Falls back to 0 when there is no view.
     */
    @Override
    public int getCurrentPage() {
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    @Override
    public Flow<PageSelectedEvent> getEvents() {
        return issueEventFlow;
    }

    /**
     * False before onCreate has made the adapter or while no StorytellingFragment is primary.
     */
    @Override
    public boolean isArticleNavigationEnabled() {
        final IssuePagerAdapter adapter = issueAdapter;
        if (adapter == null) {
            return false;
        }
        final StorytellingFragment fragment = adapter.getCurrentFragment();
        return fragment != null ? fragment.isNavigationEnabled() : false;
    }

    /**
     * Notifies every StorytellingFragment child on each scroll callback, not only the current one.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        final List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof StorytellingFragment) {
                ((StorytellingFragment) fragment).onPagerScrolled();
            }
        }
    }

    /**
     * Empty without a view. Fragment parameters are added after the publication name, so a
     * fragment key PUBLICATION_NAME would replace it.
     */
    @Override
    public Map<String, String> getTrackingParams() {
        final HashMap<String, String> trackingParams = new HashMap<>();
        if (viewPager != null) {
            final int currentPage = viewPager.getCurrentItem();
            // getOrNull leaves out the name when the pager's item has no matching issue.
            final Issue currentIssue = CollectionsKt.getOrNull(issueAdapter.getIssues(), currentPage);
            if (currentIssue != null) {
                trackingParams.put("PUBLICATION_NAME", currentIssue.getPublication().getName());
            }
            final StorytellingFragment fragment = issueAdapter.getCurrentFragment();
            if (fragment != null) {
                trackingParams.putAll(fragment.getContentTrackingParams());
            }
        }
        return trackingParams;
    }

    /**
     * Ignored without a view; the pager then calls onPageSelected, which downloads and publishes
     * the event.
     */
    @Override
    public void selectPage(final int page) {
        if (viewPager != null) {
            viewPager.setCurrentItem(page);
        }
    }

    /**
     * Null without a view or an issue at the current item; a name is given only for CatalogEntry
     * issues.
     */
    @Override
    public ContentPresenter.PresentedIssue loadIssue() {
        final Issue issue = viewPager != null ? CollectionsKt.getOrNull(issueAdapter.getIssues(), viewPager.getCurrentItem()) : null;
        if (issue == null) {
            return null;
        }
        return new ContentPresenter.PresentedIssue(issue.getId(), issue instanceof CatalogEntry ? ((CatalogEntry) issue).getName() : null);
    }

    @Override
    public ContentPresenter.PresentedPage loadPage() {
        final StorytellingFragment fragment = issueAdapter != null ? issueAdapter.getCurrentFragment() : null;
        return fragment != null ? fragment.presentedPage() : null;
    }

    @Override
    public ContentPresenter.PresenterInfo presenterInfo() {
        // Any mode other than ARTICLES, including ISSUES, reports the kiosk name.
        return new ContentPresenter.PresenterInfo(presenterMode == PresenterMode.ARTICLES ? "ChannelContentPresenter" : "KioskContentPresenter");
    }

    /**
     * Returns null after logging when there is no view or it has no size yet.
     */
    @Override
    public Bitmap createScreenshot() {
        final View view = getView();
        if (view == null) {
            COMPANION.getLogger().error(ScreenshotNoViewErrorMessage.INSTANCE);
            return null;
        }
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            COMPANION.getLogger().error(new ScreenshotSizeErrorMessage(view.getWidth(), view.getHeight()));
            return null;
        }
        // ARGB_8888 takes four bytes per pixel, so a 1080 by 1920 view needs about 8.3 MB.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public final MultiIssueContentPresenterComponent getMultiIssueContentPresenterComponent() {
        return multiIssueContentPresenterComponent;
    }

    /**
     * Called on every change to the child back stack, including pops done by popChildFragment.
     */
    @Override
    public void onBackStackChanged() {
        final int backStackEntryCount = getChildFragmentManager().getBackStackEntryCount();
        final ContentFragment content = issueAdapter.getCurrentFragment();
        if (content != null) {
            // Example: one presented child gives a count of 1, so the current page is hidden and
            // its menu removed; popping back to 0 restores both.
            final boolean topLevelPage = backStackEntryCount == 0;
            content.setUserVisibleHint(topLevelPage);
            content.setMenuVisibility(topLevelPage);
            final Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * The private constructor leaves COMPANION as the only instance.
     */
    public static final class Companion extends KLogging {
        private Companion() {
        }
    }
}
