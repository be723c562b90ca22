/*
 * Shows a row of social network icons for a user or an organization and turns icon taps into
 * profile-opening actions. The view starts hidden. Binding a detailed object hands this view to
 * the object's apply, and only the User and Organization handle overloads read a web profile, so
 * every other type leaves the view as it was. updateFromWebProfile shows each icon whose link is
 * non-null, and it shows the whole view only when at least one icon is shown. Clicks go to the
 * user-profile listener when one is set, otherwise to the content action listener.
 */
package com.zendelix.showcase.community.userprofile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zendelix.formatting.FormatterFactory;
import com.zendelix.framework.views.TagCloudView;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.showcase.community.userprofile.UserProfileAction;
import com.zendelix.showcase.community.userprofile.UserProfileBinder;
import com.zendelix.showcase.community.userprofile.UserProfileListener;
import com.zendelix.showcase.content.verbose.ActionListener;
import com.zendelix.showcase.content.verbose.VerboseAction;
import com.zendelix.showcase.content.verbose.views.OoiDetailedModule;

public class UserProfileSocialProfilesView extends TagCloudView implements View.OnClickListener, OoiDetailedAction, UserProfileBinder, OoiDetailedModule {

	private ImageView youtubeIcon;
	private ImageView facebookIcon;
	private ImageView instagramIcon;
	private ImageView twitterIcon;
	private ImageView googleIcon;
	private ImageView linkedInIcon;
	private ImageView xingIcon;

	/**
	 * Takes priority in onClick: while it is set, contentActionListener is never consulted.
	 */
	private UserProfileListener actionListener;
	/**
	 * Used for clicks only when actionListener is null.
	 */
	private ActionListener contentActionListener;

	public UserProfileSocialProfilesView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews( context );
	}

	private void initViews(Context context) {
		// Hidden until a web profile with at least one link is bound; in the layout editor the
		// view keeps its default visibility.
		if( ! isInEditMode() ) {
			setVisibility( View.GONE );
		}

		// Inflates into this view itself, so the icon lookups below search this view's own
		// children.
		inflate( context, R.layout.user_profile_social_profiles_view, this );

		youtubeIcon = findViewById( R.id.image_youtube );
		facebookIcon = findViewById( R.id.image_facebook );
		instagramIcon = findViewById( R.id.image_instagram );
		twitterIcon = findViewById( R.id.image_twitter );
		googleIcon = findViewById( R.id.image_google );
		linkedInIcon = findViewById( R.id.image_linkedin );
		xingIcon = findViewById( R.id.image_xing );
	}

	@Override
	public void setListener(UserProfileListener userProfileListener) {
		this.actionListener = userProfileListener;
	}

	/**
	 * Delegates to the OoiDetailed bind so users and other detailed objects take the same
	 * apply-and-dispatch path.
	 */
	@Override
	public void bindUser(OAX oax, GlideRequests glideRequests, FormatterFactory formatterFactory, User user) {
		bind( oax, glideRequests, formatterFactory, (OoiDetailed) user );
	}

	@Override
	public void handle(User detailed) {
		// A user with no web profile passes null, which hides the whole view.
		this.updateFromWebProfile( detailed.getWebProfile() );
	}

	/**
	 * Every type other than User and Organization is ignored, leaving the view and its icons in
	 * whatever state the last bind left them.
	 */
	@Override
	public void handle(Basket detailed) {
	}

	@Override
	public void handle(Comment detailed) {
	}

	@Override
	public void handle(LandingPage landingPage) {
	}

	@Override
	public void handle(Event detailed) {
	}

	@Override
	public void handle(KnowledgePage knowledgePage) {
	}

	@Override
	public void handle(Facility detailed) {
	}

	@Override
	public void handle(Gastronomy detailed) {
	}

	@Override
	public void handle(Region detailed) {
	}

	@Override
	public void handle(Offer detailed) {
	}

	@Override
	public void handle(Poi detailed) {
	}

	@Override
	public void handle(Task detailed) {
	}

	@Override
	public void handle(Tour detailed) {
	}

	@Override
	public void handle(Track detailed) {
	}

	@Override
	public void handle(Condition condition) {
	}

	@Override
	public void handle(Document document) {
	}

	@Override
	public void handle(Guide guide) {
	}

	@Override
	public void handle(Hut hut) {
	}

	@Override
	public void handle(Image image) {
	}

	@Override
	public void handle(Literature literature) {
	}

	@Override
	public void handle(Lodging lodging) {
	}

	@Override
	public void handle(AvalancheReport avalancheReport) {
	}

	@Override
	public void handle(Story story) {
	}

	@Override
	public void handle(Organization organization) {
		// Organizations take the same path as users: the same web profile fields drive the same
		// icons.
		this.updateFromWebProfile( organization.getWebProfile() );
	}

	@Override
	public void handle(SkiResort skiResort) {
	}

	@Override
	public void handle(Webcam webcam) {
	}

	@Override
	public void handle(Challenge challenge) {
	}

	@Override
	public void handle(AccessibilityReport accessibilityReport) {
	}

	@Override
	public void handle(CustomPage customPage) {
	}

	/**
	 * Shows the specified icon and registers the click listener when a link is provided,
	 * otherwise hides the icon.
	 *
	 * @param imageView the icon of the social network
	 * @param link      the link to the social network, or `null` to hide the icon.
	 * @return `true` when a link was specified
	 */
	private boolean bindLink( ImageView imageView, String link ) {
		// Any non-null string counts as a link. The link value itself is not kept here, so a click
		// reports only which network's icon was tapped.
		if( link != null ) {
			imageView.setVisibility( VISIBLE );
			// This view is the single click listener for all icons, and onClick tells them apart
			// by identity.
			imageView.setOnClickListener( this );
			return true;
		}

		// The old click listener stays attached, but a GONE icon cannot be tapped.
		imageView.setVisibility( GONE );

		return false;
	}

	@Override
	public void onClick(View view) {
		// Icons are matched by reference against the fields filled in initViews, and a view that
		// matches none is ignored. Example: with both listeners set, tapping the Facebook icon
		// sends only UserProfileAction.OPEN_SOCIAL_PROFILE_FACEBOOK.
		if( actionListener != null ) {
			if( view == youtubeIcon ) {
				actionListener.onAction( UserProfileAction.OPEN_SOCIAL_PROFILE_YOUTUBE );
			}
			else if( view == facebookIcon ) {
				actionListener.onAction( UserProfileAction.OPEN_SOCIAL_PROFILE_FACEBOOK );
			}
			else if( view == instagramIcon ) {
				actionListener.onAction( UserProfileAction.OPEN_SOCIAL_PROFILE_INSTAGRAM );
			}
			else if( view == twitterIcon ) {
				actionListener.onAction( UserProfileAction.OPEN_SOCIAL_PROFILE_TWITTER );
			}
			else if( view == googleIcon ) {
				actionListener.onAction( UserProfileAction.OPEN_SOCIAL_PROFILE_GOOGLE );
			}
			else if( view == linkedInIcon ) {
				actionListener.onAction( UserProfileAction.OPEN_SOCIAL_PROFILE_LINKED_IN );
			}
			else if( view == xingIcon ) {
				actionListener.onAction( UserProfileAction.OPEN_SOCIAL_PROFILE_XING );
			}
		}
		else if( contentActionListener != null ) {
			if( view == youtubeIcon ) {
				contentActionListener.onAction( VerboseAction.OPEN_SOCIAL_PROFILE_YOUTUBE );
			}
			else if( view == facebookIcon ) {
				contentActionListener.onAction( VerboseAction.OPEN_SOCIAL_PROFILE_FACEBOOK );
			}
			else if( view == instagramIcon ) {
				contentActionListener.onAction( VerboseAction.OPEN_SOCIAL_PROFILE_INSTAGRAM );
			}
			else if( view == twitterIcon ) {
				contentActionListener.onAction( VerboseAction.OPEN_SOCIAL_PROFILE_TWITTER );
			}
			else if( view == googleIcon ) {
				contentActionListener.onAction( VerboseAction.OPEN_SOCIAL_PROFILE_GOOGLE );
			}
			else if( view == linkedInIcon ) {
				contentActionListener.onAction( VerboseAction.OPEN_SOCIAL_PROFILE_LINKED_IN );
			}
			else if( view == xingIcon ) {
				contentActionListener.onAction( VerboseAction.OPEN_SOCIAL_PROFILE_XING );
			}
		}
	}

	@Override
	public void setListener(ActionListener actionListener) {
		this.contentActionListener = actionListener;
	}

	@Override
	public void bind(OAX oax, GlideRequests glideRequests, FormatterFactory formatterFactory, OoiDetailed detailed) {
		// Hands this view to the object's apply as its OoiDetailedAction, which is the path to the
		// handle overloads above.
		detailed.apply( this );
	}

	/**
	 * Updates the views based on the provided web profile.
	 *
	 * @param webProfile the `WebProfile` object
	 */
	private void updateFromWebProfile( WebProfile webProfile ) {
		// Starts false, so a null profile or one with no links hides the whole view.
		boolean isVisible = false;

		// With a null profile the icons are not touched and keep their previous visibility, but
		// the container itself is hidden below.
		if( webProfile != null ) {
			// The non-short-circuit |= makes every bindLink run, so each icon is shown or hidden
			// even after a link has already been found. Example: with only Instagram and Xing set,
			// two icons are visible, five are hidden and the view is visible.
			isVisible |= bindLink( youtubeIcon, webProfile.getYoutube() );
			isVisible |= bindLink( facebookIcon, webProfile.getFacebook() );
			isVisible |= bindLink( instagramIcon, webProfile.getInstagram() );
			isVisible |= bindLink( twitterIcon, webProfile.getTwitter() );
			isVisible |= bindLink( googleIcon, webProfile.getGoogle() );
			isVisible |= bindLink( linkedInIcon, webProfile.getLinkedIn() );
			isVisible |= bindLink( xingIcon, webProfile.getXing() );
		}

		setVisibility( isVisible ? View.VISIBLE : View.GONE );
	}
}
