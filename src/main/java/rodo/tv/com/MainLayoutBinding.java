/*
 * Wraps the main layout's LinearLayout root with typed references to its two Lottie animation
 * views and two image views. inflate creates the tree from R.layout.main and passes it to bind.
 * bind resolves all four children by id and throws IllegalStateException if any is absent, so a
 * constructed binding never holds a null field.
 */
package rodo.tv.com;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;

public final class MainLayoutBinding {
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final LottieAnimationView networkStatusView;

  @NonNull
  public final ImageView logoView;

  @NonNull
  public final LottieAnimationView loaderView;

  @NonNull
  public final ImageView imageview1;

  /**
   * The parameter names differ from the public fields: networkStatus fills networkStatusView, logo
   * fills logoView and lottieLoader fills loaderView.
   */
  private MainLayoutBinding(@NonNull LinearLayout root,
      @NonNull LottieAnimationView networkStatus, @NonNull ImageView logo,
      @NonNull LottieAnimationView lottieLoader, @NonNull ImageView imageview1) {
    this.root = root;
    this.networkStatusView = networkStatus;
    this.logoView = logo;
    this.loaderView = lottieLoader;
    this.imageview1 = imageview1;
  }

  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static MainLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done with addView after inflation, so the binding always wraps the layout's own
    // root. A null parent with attachToParent true throws a NullPointerException.
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainLayoutBinding bind(@NonNull View rootView) {
    // Throws ClassCastException when the given view is not a LinearLayout.
    LinearLayout root = (LinearLayout) rootView;
    LottieAnimationView networkStatus = findChildViewById(rootView, R.id.network_status);
    ImageView logo = findChildViewById(rootView, R.id.logo);
    LottieAnimationView lottieLoader = findChildViewById(rootView, R.id.lottie_loader);
    ImageView imageview1 = findChildViewById(rootView, R.id.imageview1);
    // All four lookups run before this check, so the exception does not say which id was missing.
    if (networkStatus == null || logo == null || lottieLoader == null || imageview1 == null) {
      throw new IllegalStateException("Required views are missing");
    }
    return new MainLayoutBinding(root, networkStatus, logo, lottieLoader, imageview1);
  }

  // Searches the children of the given view (not the view itself) for the id.
  @Nullable
  @SuppressWarnings("unchecked")
  private static <T extends View> T findChildViewById(View view, int id) {
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        // Checks each child's subtree in index order and returns the first hit, so with a repeated
        // id the earliest child wins.
        View child = group.getChildAt(i).findViewById(id);
        if (child != null) {
          return (T) child;
        }
      }
      return null;
    }
    return null;
  }
}
