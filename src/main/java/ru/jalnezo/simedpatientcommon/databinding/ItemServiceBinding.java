/*
 * Wraps the item_service layout, whose root is a ConstraintLayout, in typed fields for five child
 * views. The inflate overloads build the layout, attach it only on request, and pass the root to
 * bind. bind resolves each child in order and either builds the instance or throws
 * NullPointerException naming the first missing ID. getRoot returns the root cast in bind.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class ItemServiceBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout; bind casts the root to it, so a layout with another root class
   * fails with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView commServiceTvServiceitemCode;

  @NonNull
  public final TextView commServiceitemTvPrice;

  @NonNull
  public final TextView commServiceitemTvText;

  /**
   * Uses the same R.id.im1 name as ItemDoctorBinding, but each binding resolves it within its own
   * inflated root, so the two never share a view.
   */
  @NonNull
  public final ImageView im1;

  @NonNull
  public final RecyclerView itemServiceDoctorsRv;

  private ItemServiceBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView commServiceTvServiceitemCode, @NonNull TextView commServiceitemTvPrice,
      @NonNull TextView commServiceitemTvText, @NonNull ImageView im1,
      @NonNull RecyclerView itemServiceDoctorsRv) {
    this.rootView = rootView;
    this.commServiceTvServiceitemCode = commServiceTvServiceitemCode;
    this.commServiceitemTvPrice = commServiceitemTvPrice;
    this.commServiceitemTvText = commServiceitemTvText;
    this.im1 = im1;
    this.itemServiceDoctorsRv = itemServiceDoctorsRv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; attaching is decided below.
    View root = inflater.inflate(R.layout.item_service, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServiceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Any null lookup breaks to the throw after the block, with id still holding the ID that
    // failed.
    missingId: {
      id = R.id.comm_service_tv_serviceitem_code;
      TextView commServiceTvServiceitemCode = ViewBindings.findChildViewById(rootView, id);
      if (commServiceTvServiceitemCode == null) {
        break missingId;
      }

      id = R.id.comm_serviceitem_tv_price;
      TextView commServiceitemTvPrice = ViewBindings.findChildViewById(rootView, id);
      if (commServiceitemTvPrice == null) {
        break missingId;
      }

      id = R.id.comm_serviceitem_tv_text;
      TextView commServiceitemTvText = ViewBindings.findChildViewById(rootView, id);
      if (commServiceitemTvText == null) {
        break missingId;
      }

      id = R.id.im1;
      ImageView im1 = ViewBindings.findChildViewById(rootView, id);
      if (im1 == null) {
        break missingId;
      }

      // Last lookup; if it fails, the four views already found are discarded.
      id = R.id.item_service_doctors_rv;
      RecyclerView itemServiceDoctorsRv = ViewBindings.findChildViewById(rootView, id);
      if (itemServiceDoctorsRv == null) {
        break missingId;
      }

      // Reached only when all five lookups returned views.
      return new ItemServiceBinding((ConstraintLayout) rootView, commServiceTvServiceitemCode,
          commServiceitemTvPrice, commServiceitemTvText, im1, itemServiceDoctorsRv);
    }
    // A numeric ID that is not a known resource makes getResourceName throw
    // Resources.NotFoundException instead of this NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
