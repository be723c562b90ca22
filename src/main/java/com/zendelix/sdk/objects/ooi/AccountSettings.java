/*
 * Holds account settings that cannot change once built; they are read from JSON through Builder,
 * and newBuilder makes changed copies, with the translation preference never left null after
 * construction.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@SuppressWarnings({ "unused" })
@JsonDeserialize(builder = AccountSettings.Builder.class)
public class AccountSettings
{
  private final boolean mExcludedFromRoyalties;
  private final BuddyBeacon mBuddyBeacon;
  private final TranslationPreference mTranslationPreference;

  // The method name has no get or is prefix, so this annotation is what makes Jackson write the
  // value as excludedFromRoyalties.
  @JsonProperty("excludedFromRoyalties")
  public boolean excludedFromRoyalties()
  {
    return mExcludedFromRoyalties;
  }

  public BuddyBeacon getBuddyBeacon()
  {
    return mBuddyBeacon;
  }

  public TranslationPreference getTranslationPreference()
  {
    return mTranslationPreference;
  }

  private AccountSettings(Builder builder)
  {
    mExcludedFromRoyalties = builder.mExcludedFromRoyalties;
    mBuddyBeacon = builder.mBuddyBeacon;
    // A missing preference defaults to SHOW_UNTRANSLATED, so getTranslationPreference does not
    // return null.
    mTranslationPreference = builder.mTranslationPreference != null ?
        builder.mTranslationPreference : TranslationPreference.SHOW_UNTRANSLATED;
  }

  public static Builder builder()
  {
    return new Builder();
  }

  public Builder newBuilder()
  {
    return new Builder(this);
  }

  @SuppressWarnings("UnusedReturnValue")
  public static final class Builder
  {
    private boolean mExcludedFromRoyalties;
    private BuddyBeacon mBuddyBeacon;
    private TranslationPreference mTranslationPreference;

    public Builder()
    {
    }

    /**
     * Copies the preference after its default was applied, so a copy keeps a non-null value; if
     * the setter passes null, build applies the default again.
     */
    public Builder(AccountSettings accountSettings)
    {
      mExcludedFromRoyalties = accountSettings.mExcludedFromRoyalties;
      mBuddyBeacon = accountSettings.mBuddyBeacon;
      mTranslationPreference = accountSettings.mTranslationPreference;
    }

    @JsonProperty("excludedFromRoyalties")
    public Builder excludedFromRoyalties(boolean excludeFromRoyalties)
    {
      mExcludedFromRoyalties = excludeFromRoyalties;
      return this;
    }

    @JsonProperty("buddyBeacon")
    public Builder buddyBeacon(BuddyBeacon buddyBeacon)
    {
      mBuddyBeacon = buddyBeacon;
      return this;
    }

    @JsonProperty("translationPreference")
    public Builder translationPreference(TranslationPreference translationPreference)
    {
      mTranslationPreference = translationPreference;
      return this;
    }

    public AccountSettings build()
    {
      return new AccountSettings(this);
    }
  }
}
