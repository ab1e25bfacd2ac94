/*
 * Lists stickers, drawing each one as the same base image from imagePath with that sticker's
 * bitmap laid over it. One item is marked as selected with a mask. A tap records the tapped
 * position, tells the listener, and then rebinds every item so the mask follows.
 * setSelectedPosition can also hand in an outside ImageView, which previews sticker 1 while
 * position 1 is selected.
 */
package com.welsavel.qsm.wise.seller.activity.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.AndroidUtil;
import com.welsavel.qsm.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.wise.seller.R;
import com.welsavel.qsm.wise.seller.order.product.entity.StickerEntity;

import java.util.List;

public class OrderStickerListAdapter extends RecyclerView.Adapter<OrderStickerListAdapter.StickerViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Starts at 0, so the first item shows the mask before any tap.
     */
    private int selectedPosition = 0;
    private List<StickerEntity> stickers;
    private OnItemClickListener itemClickListener;
    private Context context;
    private String imagePath;
    private ImageView selectedImage;

    public OrderStickerListAdapter(List<StickerEntity> stickers, Context context, String imagePath) {
        this.stickers = stickers;
        this.context = context;
        this.imagePath = imagePath;
    }

    public void setOnItemClickListener(OrderStickerListAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public OrderStickerListAdapter.StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sticker, parent, false);
        // Product types other than 51 swap the check icon to blue_check, while type 51 keeps the
        // image from the layout.
        if (BusiUtil.getProductType() != 51) {
            ImageView iv_check = view.findViewById(R.id.iv_check);
            iv_check.setImageResource(R.drawable.blue_check);
        }
        return new OrderStickerListAdapter.StickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderStickerListAdapter.StickerViewHolder holder, int position) {
        StickerEntity sticker = stickers.get(position);
        holder.name.setText(sticker.getName());
        int screenWidth =  AndroidUtil.getScreenWidth(context);
        // Every row loads the same imagePath at full screen width on each bind; only the watermark
        // changes from sticker to sticker.
        Bitmap bitmap = AsyncImageLoader.getBitmap(imagePath,screenWidth);
        holder.image.setImageBitmap(bitmap);
        holder.watermark.setImageBitmap(sticker.getImageBitmap());

        // The click handler is attached only if a listener exists at bind time, so set the
        // listener before the list first binds.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(v -> dispatchItemClick(holder, v));
        }

        if (position == selectedPosition) {
            holder.mask.setVisibility(View.VISIBLE);
        } else {
            holder.mask.setVisibility(View.GONE);
        }

        // This check runs again on every bind. With position 1 selected and at least two stickers,
        // the outside preview shows sticker 1's bitmap; any other selection leaves the preview as
        // it was.
        if (selectedPosition == 1 && selectedImage != null && stickers.size() > 1) {
            selectedImage.setVisibility(View.VISIBLE);
            selectedImage.setImageBitmap(stickers.get(selectedPosition).getImageBitmap());
        }

    }

    private void dispatchItemClick(OrderStickerListAdapter.StickerViewHolder holder, View v) {
        selectedPosition = holder.getLayoutPosition();
        itemClickListener.onItemClick(v, selectedPosition);
        // Rebinds all items so the old mask hides and the new one shows. Without this call, only
        // the listener would learn of the change.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }


    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Does not call notifyDataSetChanged, so either call it before the first bind or refresh
     * afterwards for the mask and preview to update.
     */
    public void setSelectedPosition(int selectedPosition, ImageView selectedImage) {
        this.selectedPosition = selectedPosition;
        this.selectedImage = selectedImage;
    }

    class StickerViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView name;
        private LinearLayout mask;
        private ImageView watermark;
        /**
         * Holds the same view as the inherited itemView field and hides that field inside this
         * class.
         */
        private View itemView;

        private StickerViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.iv_image);
            name = itemView.findViewById(R.id.tv_name);
            mask = itemView.findViewById(R.id.ll_mask);
            watermark = itemView.findViewById(R.id.iv_watermark);

            this.itemView = itemView;
        }
    }
}
