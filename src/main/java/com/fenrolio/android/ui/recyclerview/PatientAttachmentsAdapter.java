/*
 * Binds a list of patient attachments to rows inflated from a layout the caller supplies, and can
 * add one footer row after them. A row layout may leave out any widget except the thumbnail image,
 * so each of those other bindings first checks for null. The click, delete-icon and checkbox
 * listeners are handed to each ViewHolder when it is created. A listener set later reaches only
 * holders created after that. setAttachmentsList and setEditMode only store the new value, so the
 * caller must notify the adapter before the rows redraw.
 */
package com.fenrolio.android.ui.recyclerview;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.fenrolio.android.R;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.AttachmentStatus;
import com.fenrolio.android.data.MappingType;
import com.fenrolio.android.data.PatientAttachment;
import com.fenrolio.android.util.PatientAttachmentUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

public class PatientAttachmentsAdapter extends RecyclerView.Adapter<PatientAttachmentsAdapter.ViewHolder> {

    /**
     * getItemViewType returns one of these two values, and onCreateViewHolder uses it to choose
     * the layout.
     */
    private static final int VIEW_TYPE_FOOTER = 1;
    private static final int VIEW_TYPE_ITEM = 2;

    private OnItemClickListener listener;
    private OnItemClickListener deleteIconClickListener;
    private OnCheckedChangeListener onCheckedChangeListener;
    private Context context;
    private List<PatientAttachment> attachmentsList;
    private boolean renderFooter;
    /**
     * The views this layout contains decide which optional bindings in onBindViewHolder run.
     */
    private int itemResource;
    /**
     * Passed through to PatientAttachmentUtils.bindAttachmentTags for the tag views.
     */
    private int tagItemResource;
    private boolean miniTags;
    /**
     * When true, delete checkboxes show for every attachment whose status is not
     * READY_TO_DOWNLOAD.
     */
    private boolean editMode;

    private Executor executor;
    private Handler mainThreadHandler;

    public PatientAttachmentsAdapter(Context context, List<PatientAttachment> attachmentsList, int itemResource, int tagItemResource,
                                     boolean renderFooter, boolean miniTags, Executor executor, Handler mainThreadHandler) {
        this.context = context;
        // The list is kept by reference, so later changes to it by the caller show up here once
        // the adapter is notified.
        this.attachmentsList = attachmentsList;
        this.itemResource = itemResource;
        this.tagItemResource = tagItemResource;
        this.renderFooter = renderFooter;
        this.miniTags = miniTags;

        this.executor = executor;
        this.mainThreadHandler = mainThreadHandler;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setAttachmentsList(List<PatientAttachment> attachmentsList) {
        // This only swaps the reference, and the caller must call a notify method before the rows
        // redraw.
        this.attachmentsList = attachmentsList;
    }

    public List<PatientAttachment> getAttachmentsList() {
        return attachmentsList;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits one past the last attachment. With 3 attachments and renderFooter set,
        // position 3 is the footer and positions 0 to 2 are attachment rows.
        if(renderFooter && position == attachmentsList.size()) {
            return VIEW_TYPE_FOOTER;
        } else
            return VIEW_TYPE_ITEM;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        if (viewType == VIEW_TYPE_FOOTER) {
            layoutId = R.layout.vertical_list_item_patient_attachments_footer;
        } else {
            layoutId = itemResource;
        }

        View rowView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        // The listeners are captured at this point, so they must be set before the RecyclerView
        // creates its rows.
        return new ViewHolder(rowView, listener, deleteIconClickListener, onCheckedChangeListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The footer position has no attachment, so nothing is bound, and get(position) never runs
        // past the end of the list.
        if(position == attachmentsList.size()) {
            return;
        }
        PatientAttachment attachment = attachmentsList.get(position);

        if(holder.deleteIconImageView != null) {
            // Only attachments mapped to the patient can show the delete icon. Even for those, the
            // icon is hidden while a transfer or delete is queued or running, and after a decrypt
            // error.
            if(attachment.mappingType != MappingType.PATIENT) {
                holder.deleteIconImageView.setVisibility(View.GONE);
            } else {
                switch(attachment.getStatus()) {
                    case DELETE_QUEUED:
                    case DELETE_IN_PROGRESS:
                    case DECRYPT_ERROR:
                    case UPLOAD_IN_PROGRESS:
                    case UPLOAD_QUEUED:
                    case DOWNLOAD_IN_PROGRESS:
                    case DOWNLOAD_QUEUED:
                        holder.deleteIconImageView.setVisibility(View.GONE);
                        break;
                    default:
                        holder.deleteIconImageView.setVisibility(View.VISIBLE);
                }
            }
        }

        if(holder.deleteCheckbox != null) {
            // The checkbox is shown only in edit mode, and not for attachments that are still
            // waiting to download.
            if(editMode && attachment.getStatus() != AttachmentStatus.READY_TO_DOWNLOAD) {
                holder.deleteCheckbox.setVisibility(View.VISIBLE);
            } else
                holder.deleteCheckbox.setVisibility(View.GONE);

            // setChecked calls the checkbox listener from the ViewHolder when the state changes,
            // so binding can report onCheckChanged for this position.
            holder.deleteCheckbox.setChecked(attachment.markedForPurge);
        }

        // This clears any background left on a recycled holder before the thumbnail is bound.
        holder.attachmentImageView.setBackground(null);

        PatientAttachmentUtils.bindAttachmentThumbnailImage(context, holder.attachmentImageView, attachment);

        if(holder.filenameTextView != null) {
            holder.filenameTextView.setText(attachment.filename);
        }

        if(holder.patientNameTextView != null) {
            holder.patientNameTextView.setText(attachment.patientName);
        }

        if(holder.filesizeTextView != null) {
            // A filesize of -1 means the size is unknown, and it is shown as ---.
            String filesizeString = attachment.filesize != -1 ? PatientAttachmentUtils.formatAsSpaceUsedMb(attachment.filesize) : "---";
            holder.filesizeTextView.setText(filesizeString);
        }

        if(holder.dateTextView != null) {
            // A zero or negative upload time sets empty text, so a recycled row does not keep an
            // earlier row's date.
            if (attachment.uploadedTime > 0) {
                holder.dateTextView.setText(PMDUtils.LONG_DATE_FORMAT.format(new Date(attachment.uploadedTime)));
            } else {
                holder.dateTextView.setText("");
            }
        }

        PatientAttachmentUtils.bindAttachmentTags(holder.tagContainer, attachment, miniTags, tagItemResource, context);
    }

    @Override
    public int getItemCount() {
        // The footer takes one extra slot: 3 attachments give 4 rows when renderFooter is set.
        return renderFooter ? attachmentsList.size() + 1 : attachmentsList.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setDeleteIconClickListener(OnItemClickListener deleteIconClickListener) {
        this.deleteIconClickListener = deleteIconClickListener;

    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * Each widget field is null when the inflated layout has no view with the matching id.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CheckBox deleteCheckbox;
        public ImageView attachmentImageView;
        public ImageView deleteIconImageView;
        public TextView filenameTextView;
        public TextView patientNameTextView;
        public TextView filesizeTextView;
        public TextView dateTextView;
        public FlexboxLayout tagContainer;

        public ViewHolder(View view, final OnItemClickListener listener, final OnItemClickListener deleteIconListener,
                          final OnCheckedChangeListener checkedChangeListener) {
            super(view);

            deleteCheckbox = view.findViewById(R.id.deleteCheckbox);
            attachmentImageView = view.findViewById(R.id.attachment_thumbnail_image);
            deleteIconImageView = view.findViewById(R.id.attachment_delete_icon);
            filenameTextView = view.findViewById(R.id.attachment_filename);
            patientNameTextView = view.findViewById(R.id.patient_name);
            filesizeTextView = view.findViewById(R.id.attachment_filesize);
            dateTextView = view.findViewById(R.id.attachment_date);
            tagContainer = view.findViewById(R.id.attachment_tags_container);

            if(deleteIconImageView != null) {
                deleteIconImageView.setOnClickListener((v) -> {
                    if (deleteIconListener != null) {
                        // Clicks are dropped when the holder no longer maps to an adapter
                        // position. The listener receives the whole row view, not the icon.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            deleteIconListener.onItemClick(position, view);
                        }
                    }
                });
            }

            // Footer rows get this listener too, and their position equals the attachment count.
            view.setOnClickListener((v) -> {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemClick(position, view);
                    }
                }
            });

            if(deleteCheckbox != null) {
                // Changes made by setChecked during binding also reach this listener, along with
                // user taps.
                deleteCheckbox.setOnCheckedChangeListener((v, b) -> {
                    if (checkedChangeListener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            checkedChangeListener.onCheckChanged(position, b, view);
                        }
                    }
                });
            }
        }
    }

    /**
     * The index is the adapter position, isChecked is the new state, and view is the row's item
     * view.
     */
    public interface OnCheckedChangeListener {
        public void onCheckChanged(int index, boolean isChecked, View view);
    }
}
