/*
 * Runs a screen where the signed-in user edits their own profile: names, contact address, country,
 * gender, birthday, home region, about-me text, web links, qualifications, favourite activities,
 * favourite places, and profile and background pictures. The user arrives through a
 * fragment-scoped view model that is observed once the activity exists; each arrival is bound into
 * the views and cached in the user field. Every edit, whether a text watcher, a dialog choice or a
 * callback from a child selection screen, rebuilds a new user from that cached copy and hands it
 * to the view model's updateUser. Sub-screens replace one another in a single child container and
 * go onto the back stack. Picture changes go through a dialog, then camera or gallery results,
 * then an image-editing sub-screen.
 */
package com.zendelix.showcase.modules;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateUtils;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.formatting.FormatterFactory;
import com.zendelix.formatting.Labels;
import com.zendelix.framework.PermissionUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncUtils;
import com.zendelix.sdk.api.sync.UserProfileRepository;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.Gender;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.UserClientEdit;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.objects.search.OoiSuggestion;
import com.zendelix.sdk.objects.search.Suggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.showcase.community.image.ImageIntentHelper;
import com.zendelix.showcase.community.userprofile.UserProfileBinder2;
import com.zendelix.showcase.community.userprofile.edit.selection.QualificationSelectionFragment;
import com.zendelix.showcase.community.userprofile.edit.selection.RegionSelectionFragment;
import com.zendelix.showcase.community.userprofile.edit.selection.WebProfileFragment;
import com.zendelix.showcase.community.userprofile.views.UserProfileEditPrimaryImageView;
import com.zendelix.showcase.content.category.FavoriteActivitiesFragment;
import com.zendelix.showcase.livedata.CategoryTreeLiveData;
import com.zendelix.showcase.viewmodel.CurrentUserViewModel;
import com.zendelix.showcase.viewmodel.UserViewModel;
import com.zendelix.showcase.framework.EditableTextWatcher;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.animation.TransitionUtils;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.dialog.DatePickerFragment;
import com.zendelix.showcase.framework.membership.FragmentTransactionKt;
import com.zendelix.showcase.framework.membership.LiveDataKt;
import com.zendelix.showcase.framework.membership.UserKt;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A modal/module fragment for editing user profile data.
 */
public class EditUserProfileFragment extends NavigationRequest implements View.OnClickListener,
        Observer<User>, RegionSelectionFragment.Listener,
        QualificationSelectionFragment.Listener, WebProfileFragment.Listener,
        FavoriteActivitiesFragment.TreePickerListener, AlertDialogFragment.OnButtonClickListener,
        DatePickerFragment.DatePickerListener, RegionSearchFragment.RegionSearchListener,
        ImageLicenseFragment.ImageChangeListener {

    /**
     * Request codes for camera and gallery results; each of the four pairs one source (capture or
     * pick) with one target (profile or background), so onActivityResult can tell both from the
     * code alone.
     */
    private static final int REQ_PICK_IMAGE_PROFILE = 2;
    private static final int REQ_PICK_IMAGE_BACKGROUND = 4;
    private static final int REQ_CAPTURE_IMAGE_PROFILE = 1;
    private static final int REQ_CAPTURE_IMAGE_BACKGROUND = 3;

    /**
     * Tags under which the three alert dialogs are shown; onButtonClick compares the reporting
     * dialog's tag against them to decide which choice came back.
     */
    private static final String DIALOG_CHANGE_PICTURE = "change_picture_dialog";
    private static final String DIALOG_CHANGE_COUNTRY = "change_country_dialog";
    private static final String DIALOG_CHANGE_GENDER = "change_gender_dialog";

    /**
     * Argument and saved-state keys; KEY_FILE holds the camera output URI so it survives the
     * fragment being recreated while the camera app is open.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_IMAGE_ID = "image_id";
    private static final String KEY_TITLE = "module_title";
    private static final String KEY_FILE = "file_name";

    /**
     * Last user delivered by the view model; null until the first delivery, and every edit handler
     * builds its update from this copy.
     */
    private User user;

    private Labels labels;
    private FormatterFactory formatterFactory;

    private ViewGroup inputContentContainer;
    private LoadingStateView loadingState;
    /**
     * Direct children of the content container that implement UserProfileBinder2; all of them are
     * rebound each time a user arrives.
     */
    private List<UserProfileBinder2> userProfileBinders;

    /**
     * The watcher registered on each edit field, kept so setWatchedText can detach and reattach
     * the exact same instance.
     */
    private Map<EditText, EditableTextWatcher> textWatchers;

    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText phoneEdit;
    private EditText streetEdit;
    private EditText houseNumberEdit;
    private EditText zipEdit;
    private EditText cityEdit;
    private SelectionButton countryButton;
    private SelectionButton genderButton;
    private SelectionButton dateOfBirthButton;
    private SelectionButton homebaseButton;
    private EditText aboutMeEdit;
    private SelectionButton webAndSocialButton;

    private SelectionButton favoriteActivitiesButton;
    private SelectionButton favoritePlacesButton;
    private SelectionButton qualificationsButton;
    /**
     * Target chosen in the picture dialog, kept in a field because the camera may only open later
     * in onRequestPermissionsResult, after the dialog is gone.
     */
    private EditImageModuleFragment.ImageType imageType;

    private UserViewModel userViewModel;

    /**
     * Output location handed to the camera; it is also read back when the capture result arrives,
     * since that branch takes the image from here and not from the result intent.
     */
    private Uri imageUri;

    /**
     * Creates the fragment instance for editing the profile of the given user.
     *
     * @param defaultTitle The fragment title
     * @param user         The user whose profile should be edited by the user
     * @return A {@link com.zendelix.showcase.modules.EditUserProfileFragment} instance.
     */
    public static EditUserProfileFragment newInstance(String defaultTitle, User user) {
        // Passes the id of the user's profile image when there is one, so the header picture can
        // start loading before the view model delivers the user.
        Image profileImage = UserKt.findProfileImage(user);
        return newInstance(defaultTitle, user.getId(), profileImage != null ? profileImage.getId() : null);
    }

    /**
     * Builds the argument bundle; the image id is stored only when present, so a null id leaves
     * the key out and the view reads null back.
     */
    public static EditUserProfileFragment newInstance(String defaultTitle, String userId, String imageId) {
        Bundle arguments = new Bundle();
        arguments.putString(KEY_TITLE, defaultTitle);
        arguments.putString(KEY_USER_ID, userId);
        if (imageId != null) {
            arguments.putString(KEY_IMAGE_ID, imageId);
        }

        EditUserProfileFragment fragment = new EditUserProfileFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Restores the pending camera URI, sets a 250 ms combined bounds-and-transform animation for
     * shared elements, and refuses to start without a user id argument.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable(KEY_FILE);
        }

        final TransitionSet transitionSet = new TransitionSet()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .addTransition(new ChangeBounds())
                .addTransition(new ChangeTransform())
                .setDuration(250L);
        setSharedElementEnterTransition(transitionSet);
        setSharedElementReturnTransition(transitionSet);

        // The view model is scoped to this fragment, so child screens and configuration changes
        // keep working with the same instance.
        if (getArguments() != null && getArguments().containsKey(KEY_USER_ID)) {
            userViewModel = new ViewModelProvider(this).get(UserViewModel.class);
        } else {
            throw new RuntimeException("Cant be started without id argument");
        }
    }

    /**
     * Inflates the layout, collects the binders, wires a text watcher into textWatchers for every
     * edit field and click handlers for the selection buttons; the watchers are only attached
     * later, by setWatchedText during binding.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_edit_user_profile_module, inflater, container);

        // Created here and not in onCreate, so a recreated view never reuses watchers that belong
        // to old EditText instances.
        textWatchers = new HashMap<>();

        formatterFactory = FormatterFactory.of(requireContext());
        labels = formatterFactory.createLabels();

        setupToolbar((Toolbar) holder.findView(R.id.toolbar));

        loadingState = (LoadingStateView) holder.findView(R.id.loading_state);

        userProfileBinders = new ArrayList<>();

        ViewGroup content_container = (ViewGroup) holder.findView(R.id.content_container);
        // Only direct children are scanned; a binder nested deeper inside another group is not
        // picked up.
        for (int i = 0; i < content_container.getChildCount(); i++) {
            View child = content_container.getChildAt(i);
            if (child instanceof UserProfileBinder2) {
                userProfileBinders.add((UserProfileBinder2) child);
            }
        }

        inputContentContainer = (ViewGroup) holder.findView(R.id.input_content_container);
        // Stays hidden until onUserLoaded receives a non-null user, so nothing can be edited
        // before there is a user to build updates from.
        inputContentContainer.setVisibility(View.GONE);

        TextView addressInfoView = (TextView) holder.findView(R.id.address_info);
        // The note about the address is shown only when the in-app purchases resource flag is
        // true.
        if (!getResources().getBoolean(R.bool.in_app_purchases__enabled)) {
            addressInfoView.setVisibility(View.GONE);
        }

        UserProfileEditPrimaryImageView imageView = (UserProfileEditPrimaryImageView) holder.findView(R.id.user_primary_image);
        imageView.setListeners(this);
        // The header image loads from the id in the arguments, independent of when the user itself
        // arrives.
        if (getArguments() != null) {
            final String imageId = getArguments().getString(KEY_IMAGE_ID);
            imageView.loadImages(OAGlide.with(this), imageId, null);
        }

        firstNameEdit = holder.findEditText(R.id.first_name);
        // An emptied first-name field does not erase the stored name: it sends the current name
        // again, or a single space when there is none. For example, clearing "Anna" sends "Anna";
        // clearing the field for a user without a first name sends " ".
        textWatchers.put(firstNameEdit, new EditableTextWatcher() {
            @Override
            public void onTextChanged(Editable editable) {
                if (editable.length() == 0) {
                    final String firstName = user.getFirstName() == null || user.getFirstName().isEmpty() ? " " : user.getFirstName();
                    userViewModel.updateUser(user.newBuilder()
                            .firstName(firstName)
                            .build());
                } else {
                    userViewModel.updateUser(user.newBuilder()
                            .firstName(editable.toString())
                            .build());
                }
            }
        });
        // Same empty-field rule as the first name, applied to the last name.
        lastNameEdit = holder.findEditText(R.id.last_name);
        textWatchers.put(lastNameEdit, new EditableTextWatcher() {
            @Override
            public void onTextChanged(Editable editable) {
                if (editable.length() == 0) {
                    final String lastName = user.getLastName() == null || user.getLastName().isEmpty() ? " " : user.getLastName();
                    userViewModel.updateUser(user.newBuilder()
                            .lastName(lastName)
                            .build());
                } else {
                    userViewModel.updateUser(user.newBuilder()
                            .lastName(editable.toString())
                            .build());
                }
            }
        });
        // Phone goes into the contact, starting from the existing contact so its other values are
        // kept, or from an empty builder when the user has no contact yet.
        phoneEdit = holder.findEditText(R.id.phone);
        textWatchers.put(phoneEdit, new EditableTextWatcher() {
            @Override
            public void onTextChanged(Editable editable) {
                final Contact.Builder contactBuilder = user.getContact() != null ? user.getContact().newBuilder() : Contact.builder();

                userViewModel.updateUser(user.newBuilder()
                        .contact(contactBuilder
                                .phone(editable.toString())
                                .build())
                        .build());
            }
        });
        // Street, house number, zip and city all rebuild the nested contact and address from their
        // current values, creating either one when missing, and change just their own field.
        streetEdit = holder.findEditText(R.id.street);
        textWatchers.put(streetEdit, new EditableTextWatcher() {
            @Override
            public void onTextChanged(Editable editable) {
                final Contact.Builder contactBuilder = user.getContact() != null ? user.getContact().newBuilder() : Contact.builder();
                final Address.Builder addressBuilder = user.getContact() != null && user.getContact().getAddress() != null ? user.getContact().getAddress().newBuilder() : Address.builder();

                userViewModel.updateUser(user.newBuilder()
                        .contact(contactBuilder
                                .address(addressBuilder
                                        .street(editable.toString())
                                        .build())
                                .build())
                        .build());
            }
        });
        houseNumberEdit = holder.findEditText(R.id.nr);
        textWatchers.put(houseNumberEdit, new EditableTextWatcher() {
            @Override
            public void onTextChanged(Editable editable) {
                final Contact.Builder contactBuilder = user.getContact() != null ? user.getContact().newBuilder() : Contact.builder();
                final Address.Builder addressBuilder = user.getContact() != null && user.getContact().getAddress() != null ? user.getContact().getAddress().newBuilder() : Address.builder();

                userViewModel.updateUser(user.newBuilder()
                        .contact(contactBuilder
                                .address(addressBuilder
                                        .housenumber(editable.toString())
                                        .build())
                                .build())
                        .build());
            }
        });
        zipEdit = holder.findEditText(R.id.zip);
        textWatchers.put(zipEdit, new EditableTextWatcher() {
            @Override
            public void onTextChanged(Editable editable) {
                final Contact.Builder contactBuilder = user.getContact() != null ? user.getContact().newBuilder() : Contact.builder();
                final Address.Builder addressBuilder = user.getContact() != null && user.getContact().getAddress() != null ? user.getContact().getAddress().newBuilder() : Address.builder();

                userViewModel.updateUser(user.newBuilder()
                        .contact(contactBuilder
                                .address(addressBuilder
                                        .zipcode(editable.toString())
                                        .build())
                                .build())
                        .build());
            }
        });
        cityEdit = holder.findEditText(R.id.city);
        textWatchers.put(cityEdit, new EditableTextWatcher() {
            @Override
            public void onTextChanged(Editable editable) {
                final Contact.Builder contactBuilder = user.getContact() != null ? user.getContact().newBuilder() : Contact.builder();
                final Address.Builder addressBuilder = user.getContact() != null && user.getContact().getAddress() != null ? user.getContact().getAddress().newBuilder() : Address.builder();

                userViewModel.updateUser(user.newBuilder()
                        .contact(contactBuilder
                                .address(addressBuilder
                                        .town(editable.toString())
                                        .build())
                                .build())
                        .build());
            }
        });
        // Country, gender and birthday get their click listeners in bindUser, so they only react
        // once a user has been loaded.
        countryButton = (SelectionButton) holder.findView(R.id.country);
        genderButton = (SelectionButton) holder.findView(R.id.gender);
        dateOfBirthButton = (SelectionButton) holder.findView(R.id.date_of_birth);
        homebaseButton = (SelectionButton) holder.findView(R.id.homebase);
        homebaseButton.setOnClickListener(v -> onHomebaseClick(v));
        qualificationsButton = (SelectionButton) holder.findView(R.id.qualifications);
        qualificationsButton.setOnClickListener(v -> onQualificationsClick(v));
        webAndSocialButton = (SelectionButton) holder.findView(R.id.web_and_social);
        webAndSocialButton.setOnClickListener(v -> onWebAndSocialClick(v));
        // About-me text goes into the user's texts, keeping any other texts already there.
        aboutMeEdit = (EditText) holder.findView(R.id.about_me);
        textWatchers.put(aboutMeEdit, new EditableTextWatcher() {
            @Override
            public void onTextChanged(Editable editable) {
                final Texts.Builder textsBuilder = user.getTexts() != null ? user.getTexts().newBuilder() : Texts.builder();

                userViewModel.updateUser(user.newBuilder()
                        .texts(textsBuilder
                                .aboutMe(editable.toString())
                                .build())
                        .build());
            }
        });
        favoriteActivitiesButton = (SelectionButton) holder.findView(R.id.favorite_activities);
        favoriteActivitiesButton.setOnClickListener(v -> onFavoriteActivitiesClick(v));
        favoritePlacesButton = (SelectionButton) holder.findView(R.id.favorite_places);
        favoritePlacesButton.setOnClickListener(v -> onRegionsClick(v));

        // setupRootView comes from the superclass and receives the fully built root before it is
        // returned.
        View rootView = holder.getRootView();
        setupRootView(rootView);

        return rootView;

    }

    /**
     * Opens the region search limited to region suggestions; the pick comes back through
     * onSuggestionSelected with an OoiSuggestion and becomes the primary region.
     */
    private void onHomebaseClick(View view) {
        final RegionSearchFragment regionSearchFragment = RegionSearchFragment.newInstance(SuggestQuery.builder()
                .type(Suggestion.Type.REGION)
                .build(), getString(R.string.region_search_placeholder), true);
        regionSearchFragment.setEnterTransition(TransitionUtils.createSlideTransition(requireContext(), Gravity.END));

        // Every sub-screen opening in this class is guarded the same way: the transaction is
        // skipped entirely when canExecuteTransaction reports it cannot run now.
        if (FragmentTransactionKt.canExecuteTransaction(this)) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_sub_module, regionSearchFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Opens qualification selection preselected with the ids of the user's current qualifications;
     * the result returns through onQualificationsSelected.
     */
    private void onQualificationsClick(View view) {
        // Only this handler hides the keyboard before the sub-screen slides in.
        hideKeyboard();

        final QualificationSelectionFragment qualificationsFragment = QualificationSelectionFragment.newInstance(CollectionUtils.asIdSet(user.getOutdoorQualifications()));
        qualificationsFragment.setEnterTransition(TransitionUtils.createSlideTransition(requireContext(), Gravity.END));

        if (FragmentTransactionKt.canExecuteTransaction(this)) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_sub_module, qualificationsFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Opens the web profile editor for the current user; each changed link comes back through
     * onWebProfileChanged.
     */
    private void onWebAndSocialClick(View view) {
        final WebProfileFragment webProfileFragment = WebProfileFragment.newInstance(user);
        webProfileFragment.setEnterTransition(TransitionUtils.createSlideTransition(requireContext(), Gravity.END));

        if (FragmentTransactionKt.canExecuteTransaction(this)) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_sub_module, webProfileFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Opens the activity tree picker fed from the favoured-sports tree, preselected with the ids
     * of the current favoured sports; the result arrives in onTreesSelected.
     */
    private void onFavoriteActivitiesClick(View view) {
        final FavoriteActivitiesFragment favoriteActivitiesFragment = FavoriteActivitiesFragment.builder()
                .treeSource(CategoryTreeLiveData.CategoryTreeType.FAVORED_SPORTS)
                .moduleTitle(getString(R.string.favoriteActivities))
                .preselectedIds(CollectionUtils.asIdSet(user.getFavoredSports()))
                .build();
        favoriteActivitiesFragment.setEnterTransition(TransitionUtils.createSlideTransition(requireContext(), Gravity.END));

        if (FragmentTransactionKt.canExecuteTransaction(this)) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_sub_module, favoriteActivitiesFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Opens favourite-place selection with the current region ids in list form; the result arrives
     * in onRegionsSelected.
     */
    private void onRegionsClick(View view) {
        final RegionSelectionFragment regionsFragment = RegionSelectionFragment.newInstance(CollectionUtils.asIdList(user.getRegions()));
        regionsFragment.setEnterTransition(TransitionUtils.createSlideTransition(requireContext(), Gravity.END));
        if (FragmentTransactionKt.canExecuteTransaction(this)) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_sub_module, regionsFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Saves the camera URI under KEY_FILE; onCreate reads it back, so a capture result after
     * recreation still finds its file.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_FILE, imageUri);
    }

    @Override
    public void onClick(View view) {
        // the background image view is tagged with TAG_PRIMARY_VIEW
        showImageOptions(view.getTag().equals(Integer.valueOf(UserProfileEditPrimaryImageView.TAG_PRIMARY_VIEW))
                ? EditImageModuleFragment.ImageType.BACKGROUND
                : EditImageModuleFragment.ImageType.PROFILE);
    }

    /**
     * Dialog items are positional and onButtonClick relies on the order: 0 take photo, 1 library,
     * 2 edit license, 3 delete. The last two are added only when the user already has an image of
     * the chosen type.
     */
    private void showImageOptions(final EditImageModuleFragment.ImageType imageType) {
        final ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.take_photo));
        items.add(getString(R.string.choose_from_library));
        if ((imageType == EditImageModuleFragment.ImageType.BACKGROUND && UserKt.findBackgroundImage(user) != null)
                || (imageType == EditImageModuleFragment.ImageType.PROFILE && UserKt.findProfileImage(user) != null)) {
            items.add(getString(R.string.edit_license));
            items.add(getString(R.string.image_delete));
        }

        // The image type's enum name rides along as the dialog's only object; onButtonClick reads
        // it back as getDialogTags()[0] and turns it into the enum with valueOf.
        final AlertDialogFragment alertDialogFragment = AlertDialogFragment.newBuilder()
                .title(getString(R.string.edit_image))
                .negativeButton(getString(R.string.cancel))
                .items(items)
                .objects(CollectionUtils.wrap(imageType.name()))
                .closeOnItemClick(true)
                .cancelable(true)
                .build();

        showDialog(alertDialogFragment, DIALOG_CHANGE_PICTURE);
    }

    /**
     * Observation starts here, after onCreateView, because onUserLoaded writes straight into views
     * made there.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        observeUser();

    }

    /**
     * Shows the busy state first; each later delivery from the view model arrives in onChanged
     * with this fragment as observer.
     */
    private void observeUser() {
        loadingState.setState(LoadingStateView.LoadingState.BUSY);
        userViewModel.getUser().observe(lifecycleOwner(), this);
    }

    @Override
    public void onChanged(User user) {
        onUserLoaded(user);
    }

    /**
     * A non-null user clears the loading state, reveals the inputs, caches the user and binds it;
     * the cache is set before bindUser because bindUser reads through this.user.
     */
    public void onUserLoaded(User user) {
        if (user != null) {
            loadingState.setState(LoadingStateView.LoadingState.IDLE);
            inputContentContainer.setVisibility(View.VISIBLE);
            this.user = user;
            bindUser(user);
        } else {
            // A null delivery shows the error state, whose reload button asks the view model to
            // refresh the user.
            loadingState.setState(LoadingStateView.LoadingState.ERRONEOUS);
            loadingState.setMessage(getString(R.string.action_try_reload));
            loadingState.setOnReloadClickListener(v -> onReloadClick(v));
        }
    }

    private void onReloadClick(View view) {
        userViewModel.refreshUser();
    }

    /**
     * When no user has been delivered yet, the result is held back: the current user is observed
     * once, stored, and this method runs again with the same arguments through
     * handleActivityResult.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (user == null) {
            LiveDataKt.observeOnce(CurrentUserViewModel.forFragment(this),
                    currentUser -> handleActivityResult(requestCode, resultCode, data, currentUser));
            return;
        }
        // Gallery results need RESULT_OK and a data URI; the request code picks the target type,
        // e.g. code 4 gives BACKGROUND.
        if ((requestCode == REQ_PICK_IMAGE_PROFILE || requestCode == REQ_PICK_IMAGE_BACKGROUND)
                && resultCode == Activity.RESULT_OK) {
            final Uri uri = data.getData();
            if (uri != null) {
                final EditImageModuleFragment.ImageType imageType = requestCode == REQ_PICK_IMAGE_PROFILE ? EditImageModuleFragment.ImageType.PROFILE : EditImageModuleFragment.ImageType.BACKGROUND;

                // A new repository image for the picked URI and this user, with author and source
                // copied from the user's meta.
                Image.Builder imageBuilder = RepositoryManager.instance(getContext()).getUserProfile().newImage(uri.toString(), user.getId())
                        .newBuilder()
                        .meta(Meta.builder()
                                .author(user.getMeta().getAuthor())
                                .source(user.getMeta().getSource())
                                .build());

                // The relations are made exclusive, so a new image is marked as either profile or
                // background, never both.
                if (imageType == EditImageModuleFragment.ImageType.PROFILE) {
                    imageBuilder.addRelation(ImageSnippet.Relation.IS_PROFILE);
                    imageBuilder.removeRelation(ImageSnippet.Relation.IS_BACKGROUND);
                } else {
                    imageBuilder.addRelation(ImageSnippet.Relation.IS_BACKGROUND);
                    imageBuilder.removeRelation(ImageSnippet.Relation.IS_PROFILE);
                }

                Image image = imageBuilder.build();

                // Opens the image editing sub-screen for the new image and, whether or not that
                // transaction runs, hands the image to the view model.
                final EditImageModuleFragment editLicenseFragment = EditImageModuleFragment.newInstance(user, getString(R.string.edit_image), image);
                editLicenseFragment.setEnterTransition(TransitionUtils.createSlideTransition(requireContext(), Gravity.END));
                if (FragmentTransactionKt.canExecuteTransaction(this)) {
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container_sub_module, editLicenseFragment)
                            .addToBackStack(null)
                            .commit();
                }

                userViewModel.addImage(image);
            }
        }
        // Camera results take the image from imageUri, not from the result intent, because the
        // camera was told to write to that location.
        if ((requestCode == REQ_CAPTURE_IMAGE_PROFILE || requestCode == REQ_CAPTURE_IMAGE_BACKGROUND)) {
            if (resultCode == Activity.RESULT_OK) {
                final EditImageModuleFragment.ImageType imageType = requestCode == REQ_CAPTURE_IMAGE_PROFILE ? EditImageModuleFragment.ImageType.PROFILE : EditImageModuleFragment.ImageType.BACKGROUND;

                Image.Builder imageBuilder = RepositoryManager.instance(getContext()).getUserProfile().newImage(imageUri.toString(), user.getId())
                        .newBuilder()
                        .meta(Meta.builder()
                                .author(user.getMeta().getAuthor())
                                .source(user.getMeta().getSource())
                                .build());

                if (imageType == EditImageModuleFragment.ImageType.PROFILE) {
                    imageBuilder.addRelation(ImageSnippet.Relation.IS_PROFILE);
                    imageBuilder.removeRelation(ImageSnippet.Relation.IS_BACKGROUND);
                } else {
                    imageBuilder.addRelation(ImageSnippet.Relation.IS_BACKGROUND);
                    imageBuilder.removeRelation(ImageSnippet.Relation.IS_PROFILE);
                }

                Image image = imageBuilder.build();

                final EditImageModuleFragment editLicenseFragment = EditImageModuleFragment.newInstance(user, getString(R.string.edit_image), image);
                editLicenseFragment.setEnterTransition(TransitionUtils.createSlideTransition(requireContext(), Gravity.END));
                if (FragmentTransactionKt.canExecuteTransaction(this)) {
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container_sub_module, editLicenseFragment)
                            .addToBackStack(null)
                            .commit();
                }

                userViewModel.addImage(image);

                // Asks the media scanner to index the captured file.
                if (imageUri != null) {
                    ImageIntentHelper.broadcastMediaScan(getContext(), imageUri);
                }
            }
        }
    }

    /**
     * Continuation for a deferred result: caches the user first so the re-entered onActivityResult
     * passes its null check.
     */
    private void handleActivityResult(final int requestCode, final int resultCode, final Intent data, User u) {
        user = u;
        onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Only the profile whose local id equals the repository's default profile local id may be
     * edited; any other profile throws instead of being bound.
     */
    @SuppressWarnings("unchecked")
    private void bindUser(User user) {
        if (!UserProfileRepository.userProfileDefaultLocalId().equals(SyncUtils.getLocalId(user))) {
            throw new RuntimeException("Cannot edit foreign user profile");
        }

        // One request manager is shared across every binder for this pass.
        GlideRequests requests = OAGlide.with(this);
        for (UserProfileBinder2 binder : userProfileBinders) {
            binder.bind(getOA(), requests, formatterFactory, user);
        }

        // Every field is filled through setWatchedText so that binding does not trigger the
        // watchers and push the same values straight back into the view model.
        setWatchedText(firstNameEdit, this.user.getFirstName());
        setWatchedText(lastNameEdit, this.user.getLastName());

        setWatchedText(phoneEdit, this.user.getContact() != null ? this.user.getContact().getPhone() : null);
        // Without an address all four address fields are cleared, so values from an earlier bind
        // do not linger; the country text is left as it was.
        if (this.user.getContact() != null && this.user.getContact().getAddress() != null) {
            setWatchedText(streetEdit, this.user.getContact().getAddress().getStreet());
            setWatchedText(houseNumberEdit, this.user.getContact().getAddress().getHousenumber());
            setWatchedText(zipEdit, this.user.getContact().getAddress().getZipcode());
            setWatchedText(cityEdit, this.user.getContact().getAddress().getTown());

            countryButton.setSubText(this.user.getContact().getAddress().getCountry());
        } else {
            setWatchedText(streetEdit, null);
            setWatchedText(houseNumberEdit, null);
            setWatchedText(zipEdit, null);
            setWatchedText(cityEdit, null);
        }
        // Click listeners for country, gender and birthday are (re)attached on each bind.
        countryButton.setOnClickListener(v -> onCountryClick(v));

        genderButton.setSubText(getGenderLabel(this.user.getGender()));
        genderButton.setOnClickListener(v -> onGenderClick(v));
        // The birthday is a date, parsed as midnight GMT, so it is shown in GMT (in the default zone
        // west of Greenwich it read as the day before).
        dateOfBirthButton.setSubText(labels.fromNameAndSuffix(this.user.getBirthday()).getLabel(131092 | DateUtils.FORMAT_UTC));
        dateOfBirthButton.setOnClickListener(v -> onBirthdayClick(v));

        // The home base label is the primary region's title, or null when no primary region is
        // set.
        homebaseButton.setSubText(this.user.getPrimaryRegion() != null ? this.user.getPrimaryRegion().getTitle() : null);
        setWatchedText(aboutMeEdit, this.user.getTexts() != null ? this.user.getTexts().getAboutMe() : null);
        // Qualifications, web profile types and favourite activities are each shown as their
        // labels joined with ", ".
        qualificationsButton.setSubText(UriBuilder.joinTokens(", ", this.user.getOutdoorQualifications(),
                OutdoorQualification::getTitle));

        webAndSocialButton.setSubText(UriBuilder.joinTokens(", ", WebProfileFragment.getWebProfiles(this.user).keySet(),
                webProfileType -> getWebProfileLabel(webProfileType)));

        favoriteActivitiesButton.setSubText(UriBuilder.joinTokens(", ", this.user.getFavoredSports(),
                Category::getTitle));

        // Favourite places hold only ids and titles on the user, so region snippets are loaded by
        // id asynchronously and the sub text is set when they arrive.
        getOA().contents().loadRegionSnippets(CollectionUtils.asIdList(this.user.getRegions())).async(ooiSnippets -> updateFavoritePlacesText(ooiSnippets));

    }

    /**
     * Country codes are loaded from platform data each time the button is clicked; the dialog
     * appears in the callback.
     */
    private void onCountryClick(View view) {
        getOA().platformData().loadCountryCodes().async(countries -> onCountriesLoaded(countries));
    }

    /**
     * Builds two parallel lists, titles as items and ids as objects, with the same index for each
     * country; a null result shows nothing.
     */
    private void onCountriesLoaded(List<PlatformDataObject> countries) {
        if (countries != null) {
            final List<String> labels = new ArrayList<>();
            final List<String> objects = new ArrayList<>();

            for (PlatformDataObject country : countries) {
                labels.add(country.getTitle());
                objects.add(country.getId());
            }

            final AlertDialogFragment alertDialogFragment = AlertDialogFragment.newBuilder()
                    .title(getString(R.string.country))
                    .negativeButton(getString(R.string.cancel))
                    .items(labels)
                    .objects(objects)
                    .closeOnItemClick(true)
                    .cancelable(true)
                    .build();

            showDialog(alertDialogFragment, DIALOG_CHANGE_COUNTRY);
        }
    }

    /**
     * The labels follow Gender.values() order, so a chosen index maps straight back to a Gender in
     * onButtonClick; the current gender's index becomes the preselected entry, and index 0 stays
     * selected when the user has none.
     */
    private void onGenderClick(View view) {
        final ArrayList<String> genders = new ArrayList<>();
        int index = 0;

        for (int i = 0; i < Gender.values().length; i++) {
            final Gender gender = Gender.values()[i];

            genders.add(getGenderLabel(gender));

            if (user.getGender() == gender) {
                index = i;
            }
        }

        final AlertDialogFragment alertDialogFragment = AlertDialogFragment.newBuilder()
                .title(getString(R.string.gender))
                .negativeButton(getString(R.string.cancel))
                .singleChoiceItems(genders, index)
                .showRadioButtons(true)
                .closeOnItemClick(true)
                .cancelable(true)
                .build();

        showDialog(alertDialogFragment, DIALOG_CHANGE_GENDER);
    }

    /**
     * Lets a birthday be picked between the minimum date and now, so future dates cannot be
     * chosen.
     */
    private void onBirthdayClick(View view) {
        final Calendar minDate = Calendar.getInstance();
        // Calendar months count from zero, so this minimum is 1 February 1900; the time of day
        // stays at the current clock time.
        minDate.set(1900, 1, 1);
        final Calendar maxDate = Calendar.getInstance();

        // Starts on the stored birthday's millis when one exists, otherwise on today.
        showDialog(DatePickerFragment.newInstance(
                user.getBirthday() != null ? labels.fromNameAndSuffix(user.getBirthday()).getMillis() : maxDate.getTimeInMillis(),
                minDate.getTimeInMillis(), maxDate.getTimeInMillis())
                , DatePickerFragment.class.getName());
    }

    /**
     * Looks up the display string from the type's label resource.
     */
    private String getWebProfileLabel(WebProfileFragment.WebProfileType webProfileType) {
        return requireContext().getString(webProfileType.getLabelRes());
    }

    /**
     * Called with the region snippets loaded during binding; shows their titles joined with ", ".
     */
    private void updateFavoritePlacesText(List<? extends OoiSnippet> snippets) {
        favoritePlacesButton.setSubText(UriBuilder.joinTokens(", ", snippets, snippet -> snippet.getTitle()));
    }

    /**
     * Detaching the watcher around the set keeps programmatic text from being reported as a user
     * edit; the text is applied only when the field lacks focus, so typing in progress is not
     * overwritten.
     */
    private void setWatchedText(EditText editText, String text) {
        editText.removeTextChangedListener(textWatchers.get(editText));
        TextViewUtils.setTextIfNotFocused(editText, text);
        editText.addTextChangedListener(textWatchers.get(editText));
    }

    private String getGenderLabel(Gender gender) {
        // Any gender other than MALE or FEMALE, none included (a new user has none), gets the undefined label.
        if (gender == null) {
            return getString(R.string.gender_undefined);
        }
        switch (gender) {
            case MALE:
                return getString(R.string.salutation_mr);
            case FEMALE:
                return getString(R.string.salutation_mrs);
            default:
                return getString(R.string.gender_undefined);
        }
    }

    /**
     * Handles all three dialogs by tag and dismisses the dialog at the end of every path except
     * the early return in the country branch.
     */
    @Override
    public void onButtonClick(AlertDialogFragment dialog, int which) {
        // A which of -1 or below means a dialog button rather than a list item, and the tag
        // carrying the image type must exist.
        if (DIALOG_CHANGE_PICTURE.equals(dialog.getTag()) && which > -1 && dialog.getDialogTags() != null
                && dialog.getDialogTags().length > 0) {
            // A tag that is not an ImageType name makes valueOf throw IllegalArgumentException,
            // which is caught below and skips the whole switch.
            final String type = dialog.getDialogTags()[0];
            try {
                imageType = EditImageModuleFragment.ImageType.valueOf(type);
            switch (which) {
                case 0: // Take Photo
                    // The URI is made before the permission check, so if permission has to be
                    // requested first, onRequestPermissionsResult can open the camera with this
                    // same URI and the stored imageType.
                    imageUri = ImageIntentHelper.createImageUri(this);
                    if (PermissionUtils.hasCameraPermission(this)) {
                        ImageIntentHelper.openCamera(this, imageUri,
                                imageType == EditImageModuleFragment.ImageType.PROFILE ? REQ_CAPTURE_IMAGE_PROFILE : REQ_CAPTURE_IMAGE_BACKGROUND);
                    }
                    break;
                case 1: // Choose from library
                    // The request code encodes the target, e.g. PROFILE picks with 2 and
                    // BACKGROUND with 4.
                    ImageIntentHelper.openGalleryPicker(this, imageType == EditImageModuleFragment.ImageType.PROFILE
                            ? REQ_PICK_IMAGE_PROFILE : REQ_PICK_IMAGE_BACKGROUND);
                    break;
                // Opens the license screen for the existing image of the chosen type; changes come
                // back through onImageChanged.
                case 2: // Edit License
                    if (user != null) {
                        Image selectedImage = imageType == EditImageModuleFragment.ImageType.PROFILE ?
                                UserKt.findProfileImage(user) : UserKt.findBackgroundImage(user);

                        final ImageLicenseFragment editLicenseFragment = ImageLicenseFragment.newInstance(user, getString(R.string.license_information), selectedImage);
                        editLicenseFragment.setEnterTransition(TransitionUtils.createSlideTransition(requireContext(), Gravity.END));
                        if (FragmentTransactionKt.canExecuteTransaction(this)) {
                            getChildFragmentManager().beginTransaction()
                                    .replace(R.id.fragment_container_sub_module, editLicenseFragment)
                                    .addToBackStack(null)
                                    .commit();
                        }
                    }
                    break;
                // Deletes the existing image of the chosen type through the view model, doing
                // nothing when there is none.
                case 3: // Delete Image
                    if (user != null) {
                        Image selectedImage = imageType == EditImageModuleFragment.ImageType.BACKGROUND ?
                                UserKt.findBackgroundImage(user) : UserKt.findProfileImage(user);
                        if (selectedImage != null) {
                            userViewModel.deleteImage(selectedImage);
                        }
                    }
                    break;
            }
            } catch (IllegalArgumentException e) {
                // An unknown image type is only logged; the dialog is still dismissed.
                e.printStackTrace();
            }
        } else if (DIALOG_CHANGE_COUNTRY.equals(dialog.getTag()) && which > -1) {
            // Country choices need both parallel arrays; the same index gives the country id from
            // the tags and its title from the items.
            if ((dialog.getDialogTags() == null) || (dialog.getDialogItems() == null)) {
                return;
            }

            final String id = dialog.getDialogTags()[which];
            final String country = dialog.getDialogItems()[which];

            final Contact.Builder contactBuilder = user.getContact() != null ? user.getContact().newBuilder() : Contact.builder();
            final Address.Builder addressBuilder = user.getContact() != null && user.getContact().getAddress() != null ? user.getContact().getAddress().newBuilder() : Address.builder();

            // The country title is written into the address and the id goes into a client edit
            // record, both in the same update.
            userViewModel.updateUser(user.newBuilder()
                    .contact(contactBuilder
                            .address(addressBuilder
                                    .country(country)
                                    .build())
                            .build())
                    .clientEdit(UserClientEdit.builder().countryId(id).build())
                    .build());
        } else if (DIALOG_CHANGE_GENDER.equals(dialog.getTag())
                && which != DialogInterface.BUTTON_NEGATIVE) {

            // The index maps back through Gender.values(), matching the label order built in
            // onGenderClick.
            userViewModel.updateUser(user.newBuilder()
                    .gender(Gender.values()[which])
                    .build());
        }
        dialog.dismiss();
    }

    /**
     * After the camera permission result is handled and permission is present, the camera opens
     * with the URI and type stored when "take photo" was chosen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionUtils.onCameraPermissionsResult(requireContext(), requestCode, permissions, grantResults, R.string.app_no_camera_permission_description) &&
                PermissionUtils.hasCameraPermission(this)) {
            ImageIntentHelper.openCamera(this, imageUri,
                    imageType == EditImageModuleFragment.ImageType.PROFILE ? REQ_CAPTURE_IMAGE_PROFILE : REQ_CAPTURE_IMAGE_BACKGROUND);
        }
    }

    /**
     * Replaces the whole qualification list with the selection, and is ignored while no user is
     * cached.
     */
    @Override
    public void onQualificationsSelected(List<OutdoorQualification> qualifications) {
        if (user != null) {
            userViewModel.updateUser(user.newBuilder()
                    .outdoorQualifications(qualifications)
                    .build());
        }
    }

    /**
     * Copies the picked trees into a new list and stores them as favoured sports.
     */
    @Override
    public void onTreesSelected(List<CategoryTree> categoryTrees) {
        if (user != null) {
            final ArrayList<CategoryTree> favoredSports = new ArrayList<>(categoryTrees);
            userViewModel.updateUser(user.newBuilder()
                    .favoredSports(favoredSports)
                    .build());
        }
    }

    /**
     * Closes the search screen and sets the chosen region, id and title, as primary region; when
     * transactions cannot run it returns before doing either.
     */
    @Override
    public void onSuggestionSelected(RegionSearchFragment fragment, OoiSuggestion ooiSuggestion) {
        if (!FragmentTransactionKt.canExecuteTransaction(this)) {
            return;
        }

        if (user != null) {
            getChildFragmentManager().popBackStack();
            userViewModel.updateUser(user.newBuilder()
                    .primaryRegion(RelatedRegion.builder()
                            .id(ooiSuggestion.getId())
                            .title(ooiSuggestion.getTitle())
                            .build())
                    .build());
        }
    }

    /**
     * The picked millis are turned into a date string through the labels formatter before being
     * stored as the birthday.
     */
    @Override
    public void onDateChanged(DatePickerFragment datePickerFragment, long date) {
        String dateString = labels.fromMillis(date).formatDate();
        userViewModel.updateUser(user.newBuilder()
                .birthday(dateString)
                .build());
    }

    /**
     * WEBSITE is stored as the contact homepage; every other type sets its own field on the web
     * profile.
     */
    @Override
    public void onWebProfileChanged(WebProfileFragment.WebProfileType webProfileType, String url) {
        WebProfile.Builder webProfileBuilder;

        // Starting from the existing web profile keeps the links for other networks when one
        // changes.
        if (user.getWebProfile() != null) {
            webProfileBuilder = user.getWebProfile().newBuilder();
        } else {
            webProfileBuilder = WebProfile.builder();
        }

        switch (webProfileType) {
            case WEBSITE:
                final Contact.Builder contactBuilder = user.getContact() != null ? user.getContact().newBuilder() : Contact.builder();
                userViewModel.updateUser(user.newBuilder()
                        .contact(contactBuilder
                                .homepage(url)
                                .build())
                        .build());
                break;
            case GOOGLE:
                userViewModel.updateUser(user.newBuilder()
                        .webProfile(webProfileBuilder
                                .google(url)
                                .build())
                        .build());
                break;
            case FACEBOOK:
                userViewModel.updateUser(user.newBuilder()
                        .webProfile(webProfileBuilder
                                .facebook(url)
                                .build())
                        .build());
                break;
            case TWITTER:
                userViewModel.updateUser(user.newBuilder()
                        .webProfile(webProfileBuilder
                                .twitter(url)
                                .build())
                        .build());
                break;
            case INSTAGRAM:
                userViewModel.updateUser(user.newBuilder()
                        .webProfile(webProfileBuilder
                                .instagram(url)
                                .build())
                        .build());
                break;
            case YOUTUBE:
                userViewModel.updateUser(user.newBuilder()
                        .webProfile(webProfileBuilder
                                .youtube(url)
                                .build())
                        .build());
                break;
            case XING:
                userViewModel.updateUser(user.newBuilder()
                        .webProfile(webProfileBuilder
                                .xing(url)
                                .build())
                        .build());
                break;
            case LINKED_IN:
                userViewModel.updateUser(user.newBuilder()
                        .webProfile(webProfileBuilder
                                .linkedIn(url)
                                .build())
                        .build());
                break;
        }
    }

    /**
     * Shows the new titles at once, but updates the user only when the set of ids differs from the
     * current regions; e.g. [A, B] against stored [B, A] counts as unchanged because sets ignore
     * order.
     */
    @Override
    public void onRegionsSelected(RegionSelectionFragment fragment,
                                  List<OoiSnippet> ooiSnippetList) {
        favoritePlacesButton.setSubText(UriBuilder.joinTokens(", ", ooiSnippetList, OoiSnippet::getTitle));

        if (!CollectionUtils.asIdSet(ooiSnippetList).equals(CollectionUtils.asIdSet(user.getRegions()))) {
            List<RelatedRegion> relatedRegions = new ArrayList<>();
            for (OoiSnippet ooiSnippet : ooiSnippetList) {
                relatedRegions.add(RelatedRegion.builder()
                        .id(ooiSnippet.getId())
                        .title(ooiSnippet.getTitle())
                        .build());
            }
            userViewModel.updateUser(user.newBuilder()
                    .regions(relatedRegions)
                    .build());
        }
    }

    /**
     * Adds or replaces the given image on the cached user through the builder, then sends the
     * result to the view model.
     */
    @Override
    public void onImageChanged(Image image) {
        if (user != null) {
            userViewModel.updateUser(user.newBuilder().addImage(image, true).build());
        }
    }

    /**
     * When validation fails the press is consumed by returning true, so the screen stays open with
     * the missing field focused.
     */
    @Override
    public boolean onBackPressed() {
        if (validateFields()) {
            return super.onBackPressed();
        } else {
            return true;
        }
    }

    /**
     * Navigates back only when both names are filled in.
     */
    public void close() {
        if (validateFields()) {
            navigateBack();
        }
    }

    /**
     * Checks the last name before the first name; the first empty one gets focus and a short
     * toast, and false is returned.
     */
    private boolean validateFields() {
        if (lastNameEdit.getText() == null || lastNameEdit.getText().toString().matches("")) {
            lastNameEdit.requestFocus();
            Toast.makeText(getContext(), R.string.userprofile_edit_lastNameRequired, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (lastNameEdit.getText() == null || firstNameEdit.getText().toString().matches("")) {
            firstNameEdit.requestFocus();
            Toast.makeText(getContext(), R.string.userprofile_edit_firstNameRequired, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Do nothing, not needed for the {@link com.zendelix.showcase.modules.RegionSearchFragment}
     */
    @Override
    public void onSuggestionSelected(RegionSearchFragment fragment, CoordinateSuggestion coordinateSuggestion) {
        // Do nothing
    }

    /**
     * Do nothing, not needed for the {@link com.zendelix.showcase.modules.RegionSearchFragment}
     */
    @Override
    public void onSuggestionSelected(RegionSearchFragment fragment, LocationSuggestion tracker) {
        // Do nothing
    }
}
