/*
 * Fills shop search-result rows from ShopSearch items. Each row shows the name, the distance, one
 * combined line of regions, categories and average price, and a coupon icon beside the name when a
 * coupon exists. render builds the combined line with getJoinString and then getTwoJoinString
 * twice, so missing parts leave no stray spaces. Views are bound once per new row through a tagged
 * ViewHolder and reused for recycled rows.
 */
package com.dalrivik.goldcoupon.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.Coupon;
import com.dalrivik.goldcoupon.model.ShopSearch;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.util.ArrayList;

public class SearchShopResultAdapter extends DalrivikAdapter<ShopSearch> {

    public SearchShopResultAdapter(ArrayList<ShopSearch> data, Activity activity) {
        super(data, activity);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ShopSearch shopSearch = getItem(position);
        ViewHolder viewHolder;

        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_search_type_shop, null);
            viewHolder.init(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        if (viewHolder != null)
            viewHolder.render(shopSearch);

        return view;
    }

    class ViewHolder {
        TextView shopText;
        TextView regionsAndCategoriesText;
        TextView distanceText;

        public void init(View parentView) {
            shopText = (TextView) parentView.findViewById(R.id.shop_name);
            regionsAndCategoriesText = (TextView) parentView.findViewById(R.id.regions_categories);
            distanceText = (TextView) parentView.findViewById(R.id.distance);
        }

        public void render(ShopSearch shopSearch) {
            // Any exception is logged and ends the render, leaving later views with the recycled
            // row's previous content.
            try {
                shopText.setText("" + shopSearch.getName());

                // An empty or null distance sets empty text explicitly, so the recycled row's old
                // value is cleared.
                String distance = shopSearch.getDistance();
                if(!TextUtils.isEmpty(distance)){
                    distanceText.setText(distance);
                }else{
                    distanceText.setText("");
                }

                String avgPriceString = shopSearch.getAvgPrice();
                // A present average price gets a per-person label and currency sign. A missing one
                // becomes "", so getTwoJoinString drops it.
                if(!TextUtils.isEmpty(avgPriceString)){
                    avgPriceString = "人均: ￥" + avgPriceString;
                }else {
                    avgPriceString = "";
                }

                String regionsString = this.getJoinString(shopSearch.getRegions());
                String categoriesString = this.getJoinString(shopSearch.getCategories());

                // Worked case: regions {"A"}, categories {} and price "30" give "A" and "". The
                // first join gives "A", and the second gives "A" plus a space plus the labelled
                // price.
                String regionAndTypeStr = this.getTwoJoinString(regionsString, categoriesString);
                regionAndTypeStr = this.getTwoJoinString(regionAndTypeStr, avgPriceString);
                regionsAndCategoriesText.setText(regionAndTypeStr);

                //是否包含优惠券
                Coupon coupon = shopSearch.getCoupon();
                // The icon goes on the right of the name. Clearing it with zeros is needed because
                // a recycled row may still show the previous shop's icon.
                if(coupon != null){
                    shopText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_coupon, 0);
                }else{
                    shopText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }

        /**
         * Returns the other string when one of them is "", and both joined by a single space
         * otherwise. Both inputs here are never null, since getJoinString and the price step
         * always produce strings.
         */
        private String getTwoJoinString(String firstString, String secondString){
            String ret = secondString;
            if(!"".equals(firstString)){
                if("".equals(ret)){
                    ret = firstString;
                    return ret;
                }else{
                    ret = firstString + " " + secondString;
                    return ret;
                }
            }else{
                return ret;
            }
        }

        /**
         * Joins the array elements in order with single spaces; a null or empty array gives "".
         */
        private String getJoinString(String[] strings){
            String ret = "";
            if (strings != null) {
                for (int i = 0; i < strings.length; i++) {
                    if (i == 0)
                        ret += strings[i];
                    else
                        ret += " " + strings[i];
                }
            }
            return ret;
        }
    }
}
