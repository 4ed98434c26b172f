/*
 * Checks the toolbar's share and cast entries on the launcher screen. Share must start a chooser
 * that wraps an ACTION_SEND with the promo subject and the app's store link. The cast item must
 * carry a MediaRouteActionProvider, and the manifest meta-data must name an options provider that
 * targets the default media receiver.
 */
package org.valdator.bdradio.activity.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.OptionsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.valdator.bdradio.nepaliradio.R;

@RunWith(RobolectricTestRunner.class)
public class ShareCastTest {
  @Test
  public void shareStartsAChooserWithTheSubjectAndTheStoreLink() {
    MusicPlayerActivity activity = Robolectric.setupActivity(MusicPlayerActivity.class);
    shadowOf(Looper.getMainLooper()).idle();
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menuShare));

    // The share item starts a chooser, and the ACTION_SEND intent itself travels inside it as
    // EXTRA_INTENT.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(activity.getString(R.string.share_bangla_radio), chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(activity.getString(R.string.app_promo), share.getStringExtra(Intent.EXTRA_SUBJECT));
    // The store link is built from the package name, so it matches whatever application id the
    // build uses.
    assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
            share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void theMenuHasTheCastItemAndTheManifestNamesItsOptions() throws Exception {
    MusicPlayerActivity activity = Robolectric.setupActivity(MusicPlayerActivity.class);
    shadowOf(Looper.getMainLooper()).idle();
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    assertTrue(MenuItemCompat.getActionProvider(toolbar.getMenu().findItem(R.id.media_route_menu_item))
            instanceof MediaRouteActionProvider);

    // Without GET_META_DATA, the returned metaData would be null.
    ApplicationInfo info = activity.getPackageManager()
            .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
    // The provider is instantiated the way the Cast framework does it: from the class named in the
    // meta-data, through its public no-argument constructor.
    OptionsProvider options = (OptionsProvider) Class.forName(info.metaData
            .getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"))
            .getDeclaredConstructor().newInstance();
    assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID,
            options.getCastOptions(activity).getReceiverApplicationId());
  }
}
