/*
 * Wraps the views of the fragment_worker_info layout in typed, final fields so callers need no
 * repeated ID lookups. The one-argument inflate passes no parent to the three-argument inflate.
 * That inflate builds the layout, attaches it to the parent only on request, and hands the root to
 * bind. bind looks up every required child by ID and builds the instance, or throws
 * NullPointerException naming the first ID it could not find. getRoot returns the LinearLayout
 * that bind received.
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

import de.hdodenhof.circleimageview.CircleImageView;

import ru.jalnezo.simedpatientcommon.R;

public final class FragmentWorkerInfoBinding implements ViewBinding {
  /**
   * Held as LinearLayout because bind casts the incoming root to that type, so a root of any other
   * class fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView andromedaWorkerDescription;

  @NonNull
  public final TextView andromedaWorkerFio;

  @NonNull
  public final CircleImageView andromedaWorkerImage;

  @NonNull
  public final TextView andromedaWorkerQualification;

  @NonNull
  public final RecyclerView andromedaWorkerRvServices;

  @NonNull
  public final TextView andromedaWorkerServices;

  @NonNull
  public final TextView andromedaWorkerSpecialization;

  @NonNull
  public final TextView andromedaWorkerWithAdult;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final TextView tvFreeDayWorker;

  /**
   * Private, so bind is the only way to build an instance and each field is known to be non-null.
   */
  private FragmentWorkerInfoBinding(@NonNull LinearLayout rootView,
      @NonNull TextView andromedaWorkerDescription, @NonNull TextView andromedaWorkerFio,
      @NonNull CircleImageView andromedaWorkerImage, @NonNull TextView andromedaWorkerQualification,
      @NonNull RecyclerView andromedaWorkerRvServices, @NonNull TextView andromedaWorkerServices,
      @NonNull TextView andromedaWorkerSpecialization, @NonNull TextView andromedaWorkerWithAdult,
      @NonNull ImageView ivClose, @NonNull TextView tvFreeDayWorker) {
    this.rootView = rootView;
    this.andromedaWorkerDescription = andromedaWorkerDescription;
    this.andromedaWorkerFio = andromedaWorkerFio;
    this.andromedaWorkerImage = andromedaWorkerImage;
    this.andromedaWorkerQualification = andromedaWorkerQualification;
    this.andromedaWorkerRvServices = andromedaWorkerRvServices;
    this.andromedaWorkerServices = andromedaWorkerServices;
    this.andromedaWorkerSpecialization = andromedaWorkerSpecialization;
    this.andromedaWorkerWithAdult = andromedaWorkerWithAdult;
    this.ivClose = ivClose;
    this.tvFreeDayWorker = tvFreeDayWorker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWorkerInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout's root gets no layout params from a container, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWorkerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, so the inflater returns the layout root rather than the
    // parent; attachment happens separately below.
    View root = inflater.inflate(R.layout.fragment_worker_info, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWorkerInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every failed lookup breaks out of this labelled block to the throw below; the block is left
    // normally only through the return.
    missingId: {
      id = R.id.andromeda_worker_description;
      // Lookups run in a fixed order and stop at the first miss, e.g. if both description and fio
      // are absent, only description is named.
      TextView andromedaWorkerDescription = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerDescription == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_fio;
      TextView andromedaWorkerFio = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerFio == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_image;
      CircleImageView andromedaWorkerImage = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerImage == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_qualification;
      TextView andromedaWorkerQualification = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerQualification == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_rv_services;
      RecyclerView andromedaWorkerRvServices = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerRvServices == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_services;
      TextView andromedaWorkerServices = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerServices == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_specialization;
      TextView andromedaWorkerSpecialization = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerSpecialization == null) {
        break missingId;
      }

      id = R.id.andromeda_worker_with_adult;
      TextView andromedaWorkerWithAdult = ViewBindings.findChildViewById(rootView, id);
      if (andromedaWorkerWithAdult == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.tv_free_day_worker;
      TextView tvFreeDayWorker = ViewBindings.findChildViewById(rootView, id);
      if (tvFreeDayWorker == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded.
      return new FragmentWorkerInfoBinding((LinearLayout) rootView, andromedaWorkerDescription,
          andromedaWorkerFio, andromedaWorkerImage, andromedaWorkerQualification,
          andromedaWorkerRvServices, andromedaWorkerServices, andromedaWorkerSpecialization,
          andromedaWorkerWithAdult, ivClose, tvFreeDayWorker);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message, and
    // throws Resources.NotFoundException if the ID is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
