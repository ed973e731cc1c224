/*
 * Lists ProductDetails in rows of the item_bill layout, each showing the product id, name and
 * title. Each row has a buy button that hands that row's product to the BuyListener given through
 * setBuyListener.
 */
package com.velvivo.booming.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.velvivo.booming.R;

import java.util.List;

public class BillAdapter extends ArrayAdapter {
    /**
     * Read when the button is clicked, so a listener set after rows were drawn still receives
     * clicks; while it is null, clicks do nothing.
     */
    BuyListener listener;

    public void setBuyListener(BuyListener listener){
        this.listener=listener;
    }

    public BillAdapter(Context context, int resource, List<ProductDetails> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused.
        View item_view = LayoutInflater.from(getContext()).inflate(R.layout.item_bill, parent, false);

        ProductDetails detail = (ProductDetails) getItem(position);

        TextView productText = item_view.findViewById(R.id.item_productId);
        Button buyButton = item_view.findViewById(R.id.item_buyButton);

        /**
         * 展示商品信息
         */
        productText.setText(detail.getProductId()+"  "+detail.getName()+"  "+detail.getTitle());

        /**
         * 拉起支付
         */
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null){
                    listener.buy(detail);
                }
            }
        });


        return item_view;
    }


    /**
     * Receives the product of the row whose buy button was pressed.
     */
    public interface BuyListener {
        /**
         * 拉起支付
         */
        void buy(ProductDetails detail);
    }
}
