/*
 * Shows a small fixed-size dialog of follow links. Each network button opens its configured URL in
 * an external app, logs an analytics event whose source is always "Drawer Menu", and closes the
 * dialog. The cancel button goes through the same click handler, matches no network and so only
 * closes the dialog.
 */
package app.radio.ui;

import static com.lorlalor.radyokulesi.AppUtils.sendAnalyticsEvent;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.lorlalor.radyokulesi.AppUtils;

import java.util.Objects;

import net.bluespiresoftware.aRadioCat.R;

public class SocialNetworksDialog extends DialogFragment {

  private View instagramButton;
  private View facebookButton;
  private View twitterButton;

  private void dismissDialog() {
    Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.cancel();
    }
  }

  /**
   * Public and static, so it can be called with any source label without a dialog instance.
   */
  public static void logFollowLinkPressed(Context context, String network, String buttonContext) {
    sendAnalyticsEvent(context, "Social_Follow_Link_Pressed", new String[] { "Network", "Source" }, new String[] { network, buttonContext });
  }

  public static SocialNetworksDialog newInstance() {
    return new SocialNetworksDialog();
  }

  private void onNetworkClicked(View view) {
    // uriId stays -1 for any view that is not a network button, such as the cancel button, so
    // nothing opens and no event is sent. The dialog is cancelled in every case.
    int uriId = -1;
    String networkName = "NA";

    if (view == instagramButton) {
      networkName = "Instagram";

      uriId = R.string.url_instagram;
    } else if (view == facebookButton) {
      networkName = "Facebook";

      uriId = R.string.url_facebook;
    } else if (view == twitterButton) {
      networkName = "Twitter";

      uriId = R.string.url_twitter;
    }

    if (uriId != -1) {
      openUrl(getString(uriId));
      logFollowLinkPressed(getContext(), networkName, "Drawer Menu");
    }

    dismissDialog();
  }

  /**
   * Opens the given URL in an external app, showing a toast if no app can handle it.
   */
  private void openUrl(String uri) {
    // When no app can handle the intent, a toast is shown instead of the launch, but only while
    // the fragment still has an activity.
    try {
      Uri parsedUri = Uri.parse(uri);
      startActivity(new Intent(Intent.ACTION_VIEW, parsedUri));
    } catch (ActivityNotFoundException e) {
      if (getActivity() != null) {
        Toast.makeText(getActivity(), "No application can handle this request." + " Please install a web browser or check your URL.", Toast.LENGTH_LONG).show();
        e.printStackTrace();
      }
    }
  }

  private void setDialogSize() {
    // Sets a fixed 300 x 200 dp window with a transparent background; getDialog is expected to be
    // non-null, as it is when called from onResume.
    Window window = getDialog().getWindow();
    if (window != null) {
      Context context = window.getContext();
      WindowManager.LayoutParams windowLayoutParams = window.getAttributes();

      windowLayoutParams.width = AppUtils.dpToPxInt(context, 300);
      windowLayoutParams.height = AppUtils.dpToPxInt(context, 200);
      window.setAttributes(windowLayoutParams);
      window.setBackgroundDrawableResource(android.R.color.transparent);
    }
  }

  // region OVERRIDES
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.setCanceledOnTouchOutside(true);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    return inflater.inflate(R.layout.fragment_social_networks_dialog, container);
  }

  @Override public void onResume() {
    super.onResume();
    // requireNonNull throws here if the dialog has no window, before setDialogSize would use it.
    Objects.requireNonNull(getDialog().getWindow()).setWindowAnimations(R.style.SocialDialogWindowAnimations);
    setDialogSize();
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    View cancelButton = view.findViewById(R.id.button_sharedialog_cancel);
    instagramButton = view.findViewById(R.id.button_sharedialog_instagram);
    facebookButton = view.findViewById(R.id.button_sharedialog_facebook);
    twitterButton = view.findViewById(R.id.button_sharedialog_twitter);

    // All four buttons share onNetworkClicked, which tells them apart by identity.
    cancelButton.setOnClickListener(this::onNetworkClicked);
    instagramButton.setOnClickListener(this::onNetworkClicked);
    facebookButton.setOnClickListener(this::onNetworkClicked);
    twitterButton.setOnClickListener(this::onNetworkClicked);

    super.onViewCreated(view, savedInstanceState);
  }
  // endregion
}
