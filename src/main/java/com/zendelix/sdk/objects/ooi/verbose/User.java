/*
 * Holds the full, immutable record of a user account and the builder that makes it, both for code
 * and for Jackson, which reads JSON through the Builder's @JsonProperty setters and then calls
 * build(). The builder gathers values field by field, and the private constructor takes them over
 * in one step, passing each list and the feature flag set through CollectionUtils.safeCopy.
 * newBuilder() starts a builder from an existing user, so a changed copy is made as
 * user.newBuilder().gender(g).build(). The winter flag is fixed to false: User.isWinter() returns
 * a constant and the builder's isWinter setter ignores its argument.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.AccountSettings;
import com.zendelix.sdk.objects.ooi.Achievement;
import com.zendelix.sdk.objects.ooi.ConsentAttribute;
import com.zendelix.sdk.objects.ooi.ConsentSetting;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.FeatureFlag;
import com.zendelix.sdk.objects.ooi.Gender;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.Membership;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.UserClientEdit;
import com.zendelix.sdk.objects.ooi.UserPermissions;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Verbose model object for users: the profile, membership, permissions and settings of an account.
 */
@JsonDeserialize(builder = User.Builder.class)
public class User extends UserSnippet implements OoiDetailed {

    /**
     * Every field is final and assigned only in the private constructor from a Builder, so a
     * User's references never change after build(); the getters below return these references
     * directly, without wrapping them.
     */
    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final String mFirstName;
    private final String mLastName;
    private final String mBirthday;
    private final Gender mGender;
    private final Membership mMembership;
    private final Stats mStats;
    private final List<Achievement> mAchievements;
    private final List<CategoryTree> mFavoredSports;
    private final List<LogonOrganization> mLogonOrgs;
    private final UserPermissions mPermissions;
    private final AccountSettings mAccountSettings;
    private final List<ConsentAttribute> mConsentAttributes;
    private final Set<FeatureFlag> mFeatureFlags;
    private final List<RelatedRegion> mRegions;
    private final Contact mContact;
    private final WebProfile mWebProfile;
    private final List<OutdoorQualification> mOutdoorQualifications;
    private final UserClientEdit mClientEdit;

    /**
     * Declared by a supertype; returns the list that the constructor received from the builder
     * through CollectionUtils.safeCopy.
     */
    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public Gender getGender() {
        return mGender;
    }

    public Membership getMembership() {
        return mMembership;
    }

    public Stats getStats() {
        return mStats;
    }

    public List<Achievement> getAchievements() {
        return mAchievements;
    }

    public List<CategoryTree> getFavoredSports() {
        return mFavoredSports;
    }

    public List<LogonOrganization> getLogonOrgs() {
        return mLogonOrgs;
    }

    public UserPermissions getPermissions() {
        return mPermissions;
    }

    public AccountSettings getAccountSettings() {
        return mAccountSettings;
    }

    public List<ConsentAttribute> getConsentAttributes() {
        return mConsentAttributes;
    }

    /**
     * A Set rather than a list, so each flag is held at most once, whatever order it arrived in.
     */
    public Set<FeatureFlag> getFeatureFlags() {
        return mFeatureFlags;
    }

    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    public Contact getContact() {
        return mContact;
    }

    public WebProfile getWebProfile() {
        return mWebProfile;
    }

    public List<OutdoorQualification> getOutdoorQualifications() {
        return mOutdoorQualifications;
    }

    public UserClientEdit getClientEdit() {
        return mClientEdit;
    }

    /**
     * This type has no winter flag.
     */
    @Override
    @JsonIgnore
    public boolean isWinter() {
        // @JsonIgnore keeps this constant out of JSON output; since Builder.isWinter also discards
        // its input, a User reports false in every case.
        return false;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // Passes this object, with its static type User, to the action's handle method, so the
        // action decides what to do for a user and this class needs no type check.
        action.handle(this);
    }

    @Override
    public UserSnippet asSnippet() {
        // Builds a separate snippet-level object from this user through the UserSnippet.Builder
        // constructor that takes a user, for places that need only the shorter form.
        return new UserSnippet.Builder(this).build();
    }

    /**
     * Hands the shared fields to the superclass first, then takes this class's values from the
     * builder: lists and the flag set pass through CollectionUtils.safeCopy, while strings and
     * single objects are taken by reference.
     */
    private User(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mFirstName = builder.mFirstName;
        mLastName = builder.mLastName;
        mBirthday = builder.mBirthday;
        mGender = builder.mGender;
        mMembership = builder.mMembership;
        mStats = builder.mStats;
        mAchievements = CollectionUtils.safeCopy(builder.mAchievements);
        mFavoredSports = CollectionUtils.safeCopy(builder.mFavoredSports);
        mLogonOrgs = CollectionUtils.safeCopy(builder.mLogonOrgs);
        mPermissions = builder.mPermissions;
        mAccountSettings = builder.mAccountSettings;
        mConsentAttributes = CollectionUtils.safeCopy(builder.mConsentAttributes);
        mFeatureFlags = CollectionUtils.safeCopy(builder.mFeatureFlags);
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mContact = builder.mContact;
        mWebProfile = builder.mWebProfile;
        mOutdoorQualifications = CollectionUtils.safeCopy(builder.mOutdoorQualifications);
        mClientEdit = builder.mClientEdit;
    }

    /**
     * Starts an empty builder whose type is already set to OoiType.USER by the no-argument
     * constructor.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        // Seeds the builder with every field of this user, so only the fields that should change
        // need setting before build().
        return new Builder(this);
    }

    public static final class Builder extends UserBaseBuilder<Builder, User> implements OoiDetailedBuilder<Builder, User> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private String mFirstName;
        private String mLastName;
        private String mBirthday;
        private Gender mGender;
        private Membership mMembership;
        private Stats mStats;
        private List<Achievement> mAchievements;
        private List<CategoryTree> mFavoredSports;
        private List<LogonOrganization> mLogonOrgs;
        private UserPermissions mPermissions;
        private AccountSettings mAccountSettings;
        private List<ConsentAttribute> mConsentAttributes;
        private Set<FeatureFlag> mFeatureFlags;
        private List<RelatedRegion> mRegions;
        private Contact mContact;
        private WebProfile mWebProfile;
        private List<OutdoorQualification> mOutdoorQualifications;
        private UserClientEdit mClientEdit;

        /**
         * Sets the type to USER so that every fresh builder, including one made by Jackson, yields
         * a user-typed object, and starts images as an empty ArrayList so addImage and removeImage
         * have a list to act on before images(...) is ever called.
         */
        public Builder() {
            type(OoiType.USER);
            mImages = new ArrayList<>();
        }

        public Builder(User other) {
            // Copies the base fields through the superclass constructor, then this class's fields
            // in the same manner as the User constructor: lists and the flag set through
            // CollectionUtils.safeCopy, the rest by reference.
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mFirstName = other.mFirstName;
            mLastName = other.mLastName;
            mBirthday = other.mBirthday;
            mGender = other.mGender;
            mMembership = other.mMembership;
            mStats = other.mStats;
            mAchievements = CollectionUtils.safeCopy(other.mAchievements);
            mFavoredSports = CollectionUtils.safeCopy(other.mFavoredSports);
            mLogonOrgs = CollectionUtils.safeCopy(other.mLogonOrgs);
            mPermissions = other.mPermissions;
            mAccountSettings = other.mAccountSettings;
            mConsentAttributes = CollectionUtils.safeCopy(other.mConsentAttributes);
            mFeatureFlags = CollectionUtils.safeCopy(other.mFeatureFlags);
            mRegions = CollectionUtils.safeCopy(other.mRegions);
            mContact = other.mContact;
            mWebProfile = other.mWebProfile;
            mOutdoorQualifications = CollectionUtils.safeCopy(other.mOutdoorQualifications);
            mClientEdit = other.mClientEdit;
        }

        /**
         * Returned by the inherited setters of UserBaseBuilder, so a chain that mixes base and
         * user setters keeps the Builder type.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> value) {
            // Replaces the whole list with the caller's reference; any later addImage or
            // removeImage calls act on that same list.
            mImages = value;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts value) {
            mTexts = value;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> value) {
            mCoordinates = value;
            return this;
        }

        @JsonProperty("firstName")
        public Builder firstName(String value) {
            mFirstName = value;
            return this;
        }

        @JsonProperty("lastName")
        public Builder lastName(String value) {
            mLastName = value;
            return this;
        }

        @JsonProperty("birthday")
        public Builder birthday(String value) {
            mBirthday = value;
            return this;
        }

        @JsonProperty("gender")
        public Builder gender(Gender value) {
            mGender = value;
            return this;
        }

        @JsonProperty("membership")
        public Builder membership(Membership value) {
            mMembership = value;
            return this;
        }

        @JsonProperty("stats")
        public Builder stats(Stats value) {
            mStats = value;
            return this;
        }

        @JsonProperty("achievements")
        public Builder achievements(List<Achievement> value) {
            mAchievements = value;
            return this;
        }

        @JsonProperty("favoredSports")
        public Builder favoredSports(List<CategoryTree> value) {
            mFavoredSports = value;
            return this;
        }

        @JsonProperty("logonOrgs")
        public Builder logonOrgs(List<LogonOrganization> value) {
            mLogonOrgs = value;
            return this;
        }

        @JsonProperty("permissions")
        public Builder permissions(UserPermissions value) {
            mPermissions = value;
            return this;
        }

        @JsonProperty("accountSettings")
        public Builder accountSettings(AccountSettings value) {
            mAccountSettings = value;
            return this;
        }

        @JsonProperty("consentAttributes")
        public Builder consentAttributes(List<ConsentAttribute> value) {
            // updateConsentSetting works on whatever list is held here at the time it is called,
            // so set the attributes first when both are used.
            mConsentAttributes = value;
            return this;
        }

        @JsonProperty("featureFlags")
        public Builder featureFlags(Set<FeatureFlag> value) {
            mFeatureFlags = value;
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> value) {
            mRegions = value;
            return this;
        }

        @JsonProperty("contact")
        public Builder contact(Contact value) {
            mContact = value;
            return this;
        }

        @JsonProperty("webProfile")
        public Builder webProfile(WebProfile value) {
            mWebProfile = value;
            return this;
        }

        @JsonProperty("outdoorQualifications")
        public Builder outdoorQualifications(List<OutdoorQualification> value) {
            mOutdoorQualifications = value;
            return this;
        }

        @JsonProperty("clientEdit")
        public Builder clientEdit(UserClientEdit value) {
            mClientEdit = value;
            return this;
        }

        @Override
        public Builder isWinter(boolean isWinter) {
            // Ignores the argument and returns this, because a User has no winter flag and
            // User.isWinter() always answers false.
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // The one-argument form is addImage(image, true), so an image added this way is passed
            // on with replace set.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean replace) {
            // Delegates to OoiUtils.addImage on the builder's current image list, passing the
            // replace flag on unchanged.
            OoiUtils.addImage(mImages, image, replace);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // Delegates to OoiUtils.removeImage on the builder's current image list.
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        /**
         * Applies the setting to every consent attribute of the user.
         */
        public Builder updateConsentSetting(ConsentSetting value) {
            // A null list is left null, so calling this before consentAttributes(...) has no
            // effect on the attributes set afterwards.
            if (mConsentAttributes != null) {
                // A new list is built and swapped in instead of changing the old one in place, so
                // a list passed earlier to consentAttributes(...) keeps its original elements.
                // Example: two attributes give a new list of two rebuilt attributes in the same
                // order; an empty list gives an empty new list.
                final List<ConsentAttribute> newAttributes = new ArrayList<>();
                for (ConsentAttribute attribute : mConsentAttributes) {
                    // Each attribute is rebuilt through its own builder with the new setting
                    // applied, and it keeps its old position in the list.
                    newAttributes.add(attribute.newBuilder().updateConsentSetting(value).build());
                }
                mConsentAttributes = newAttributes;
            }
            return this;
        }

        @Override
        public User build() {
            // May be called more than once; each call makes a new User from the builder's current
            // values.
            return new User(this);
        }
    }
}
