/*
 * Turns a list of SPProduct records into product rows for an AdapterView, reusing row views
 * through a holder kept in each view's tag. A caller hands over the list with setData, which only
 * swaps the reference and does not notify observers, so the caller must trigger the refresh.
 * getView fills the price, title, count and remark text, loads the thumbnail through Glide, and
 * sends taps on the goods layout to the ItemClickListener along with that row's product.
 */
package com.norrevan.android.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norrevan.android.R;
import com.norrevan.android.model.SPProduct;
import com.norrevan.android.utils.SPStringUtils;

import java.util.List;

public class SPProductListAdapter extends BaseAdapter {
    private String TAG = "SPProductListAdapter";
    private List<SPProduct> mProductLst;
    private Context mContext;
    private ItemClickListener mListener;

    public interface ItemClickListener{
        void onItemClickListener(SPProduct product);
    }

    public SPProductListAdapter(Context context, ItemClickListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * A null argument is ignored and the earlier list stays in place; the list is kept by
     * reference, so later changes to it appear on the next bind.
     */
    public void setData(List<SPProduct> products) {
        if (products != null) {
            mProductLst = products;
        }
    }


    @Override
    public int getCount() {
        // Until the first non-null setData the adapter reports zero rows.
        return mProductLst == null ? 0 : mProductLst.size();
    }

    @Override
    public Object getItem(int i) {
        return mProductLst == null ? null : mProductLst.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row IDs come from each product's goods ID, with -1 only when no list has been set.
        return mProductLst == null ? -1 : Long.valueOf(mProductLst.get(i).getGoodsID());
    }

    /**
     * Holds a row's child views so a recycled row skips the findViewById lookups.
     */
    class ViewHolder {
        ImageView __image_thumb;
        TextView __text_title;
        TextView __text_orders;
        TextView __text_score;
        TextView __text_price;
        TextView __text_price_market;
        TextView __text_trading;
        View __layout_goods;
        View bottonLineView;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A null view means there is no row to recycle; the new holder is stored as the tag and
        // read back on later binds.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.product_list_item, viewGroup,false);
            holder = new ViewHolder();
            holder.__layout_goods = view.findViewById(R.id.__layout_goods);
            holder.__text_price_market = (TextView) view.findViewById(R.id.__text_price_market);
            holder.__text_price = (TextView) view.findViewById(R.id.__text_price);
            holder.__text_trading = (TextView) view.findViewById(R.id.__text_trading);
            holder.__text_score = (TextView) view.findViewById(R.id.__text_score);
            holder.__text_orders = (TextView) view.findViewById(R.id.__text_orders);
            holder.__text_title = (TextView) view.findViewById(R.id.__text_title);
            holder.__image_thumb = (ImageView) view.findViewById(R.id.__image_thumb);
            holder.bottonLineView = view.findViewById(R.id.product_bottom_line_view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        SPProduct product = mProductLst.get(position);
        // An empty shop price clears the text so a recycled row does not keep the previous
        // product's price.
        if (!SPStringUtils.isEmpty(product.getShopPrice())) {
            String format = String.format(mContext.getResources().getString(R.string.product_price), Float.valueOf(product.getShopPrice()));
            holder.__text_price.setText(format + "");
        } else {
            holder.__text_price.setText("");
        }

        holder.__text_title.setText(product.getGoodsName());
        holder.__text_score.setText(product.getCommentCount());
        holder.__text_orders.setText(product.getSalesSum());
        holder.__text_price_market.setText(product.getMarketPrice());
        // The strike-through flag is added to the paint's other flags on each bind; recycled rows
        // reuse the same paint.
        holder.__text_price_market.getPaint().setFlags(holder.__text_price_market.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.__text_trading.setText(product.getGoodsRemark());

        // The placeholder shows until loading finishes; SOURCE caches the originally fetched data
        // on disk.
        Glide.with(mContext)
                .load(product.getOriginalImg())
                .placeholder(R.drawable.icon_product_null)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(holder.__image_thumb);

        final int pos = position;
        // The listener is set again on each bind, so a recycled row reports its current position;
        // the product is read from the list at click time.
        holder.__layout_goods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClickListener(mProductLst.get(pos));
                }
            }
        });
        return view;
    }

}
