/*
 * Wraps the item_doctor layout in typed fields. It follows the same inflate-then-bind path as the
 * other bindings: a missing child ID ends in NullPointerException naming that ID. One difference:
 * layoutClick is not looked up but is the root view itself, so only three lookups can fail.
 */
package ru.jalnezo.simedpatientcommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.jalnezo.simedpatientcommon.R;

public final class ItemDoctorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView commDoctoritemTvText;

  @NonNull
  public final ImageView im1;

  /**
   * Refers to the same LinearLayout object as rootView; click handling set here applies to the
   * whole item.
   */
  @NonNull
  public final LinearLayout layoutClick;

  @NonNull
  public final RecyclerView rvServicesInDoctor;

  private ItemDoctorBinding(@NonNull LinearLayout rootView, @NonNull TextView commDoctoritemTvText,
      @NonNull ImageView im1, @NonNull LinearLayout layoutClick,
      @NonNull RecyclerView rvServicesInDoctor) {
    this.rootView = rootView;
    this.commDoctoritemTvText = commDoctoritemTvText;
    this.im1 = im1;
    this.layoutClick = layoutClick;
    this.rvServicesInDoctor = rvServicesInDoctor;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDoctorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDoctorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_doctor, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDoctorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.comm_doctoritem_tv_text;
      TextView commDoctoritemTvText = ViewBindings.findChildViewById(rootView, id);
      if (commDoctoritemTvText == null) {
        break missingId;
      }

      id = R.id.im1;
      ImageView im1 = ViewBindings.findChildViewById(rootView, id);
      if (im1 == null) {
        break missingId;
      }

      // Taken from the root by cast instead of a lookup, so it can never be reported missing; a
      // root that is not a LinearLayout throws ClassCastException.
      LinearLayout layoutClick = (LinearLayout) rootView;

      // id is set before each lookup so a failure here reports this ID and not im1's.
      id = R.id.rv_services_in_doctor;
      RecyclerView rvServicesInDoctor = ViewBindings.findChildViewById(rootView, id);
      if (rvServicesInDoctor == null) {
        break missingId;
      }

      return new ItemDoctorBinding((LinearLayout) rootView, commDoctoritemTvText, im1, layoutClick,
          rvServicesInDoctor);
    }
    // Builds the message from the resource name of the last ID tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
