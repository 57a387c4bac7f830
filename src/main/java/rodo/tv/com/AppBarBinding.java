/*
 * Holds typed references to the coordinator root, app bar and toolbar of one inflated layout.
 * inflate builds the view tree and hands it to bind. bind looks up both children and throws if
 * either is absent, so every field of a constructed binding is non-null.
 */
package rodo.tv.com;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public final class AppBarBinding {
  @NonNull
  public final CoordinatorLayout root;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final Toolbar toolbar;

  private AppBarBinding(@NonNull CoordinatorLayout root, @NonNull AppBarLayout appBar,
      @NonNull Toolbar toolbar) {
    this.root = root;
    this.appBar = appBar;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return root;
  }

  @NonNull
  public static AppBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The layout is inflated without attaching and added by addView afterwards, so the returned
    // root is always the inflated view, not the parent. Passing attachToParent true with a null
    // parent throws a NullPointerException.
    View root = inflater.inflate(R.layout.bbbb, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppBarBinding bind(@NonNull View rootView) {
    // The cast assumes the layout root is a CoordinatorLayout; any other root throws
    // ClassCastException.
    CoordinatorLayout root = (CoordinatorLayout) rootView;
    AppBarLayout appBar = findChildViewById(rootView, R.id._app_bar);
    Toolbar toolbar = findChildViewById(rootView, R.id._toolbar);
    if (appBar == null || toolbar == null) {
      throw new IllegalStateException("Required views are missing");
    }
    return new AppBarBinding(root, appBar, toolbar);
  }

  // Searches the children of the given view (not the view itself) for the id.
  @Nullable
  @SuppressWarnings("unchecked")
  private static <T extends View> T findChildViewById(View view, int id) {
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      // findViewById on each child checks that child and its whole subtree, so nested views are
      // found. When ids repeat, the first child in index order that yields a match wins.
      for (int i = 0; i < group.getChildCount(); i++) {
        View child = group.getChildAt(i).findViewById(id);
        if (child != null) {
          return (T) child;
        }
      }
      return null;
    }
    // A view that is not a ViewGroup has no children, so the lookup yields null and bind throws.
    return null;
  }
}
