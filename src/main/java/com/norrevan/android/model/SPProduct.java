package com.norrevan.android.model;

/**
 * A product as the shop's search and list data give it; all values are kept as text.
 */
public class SPProduct implements SPModel {
    private String goodsID;
    private String goodsName;
    private String shopPrice;
    private String marketPrice;
    private String commentCount;
    private String salesSum;
    private String goodsRemark;
    private String originalImg;

    /** Property name, then the key the server's JSON uses for it. */
    @Override
    public String[] replaceKeyFromPropertyName() {
        return new String[]{
                "goodsID", "goods_id",
                "goodsName", "goods_name",
                "shopPrice", "shop_price",
                "marketPrice", "market_price",
                "commentCount", "comment_count",
                "salesSum", "sales_sum",
                "goodsRemark", "goods_remark",
                "originalImg", "original_img"};
    }

    public String getGoodsID() {
        return goodsID;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getShopPrice() {
        return shopPrice;
    }

    public String getMarketPrice() {
        return marketPrice;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public String getSalesSum() {
        return salesSum;
    }

    public String getGoodsRemark() {
        return goodsRemark;
    }

    public String getOriginalImg() {
        return originalImg;
    }
}
