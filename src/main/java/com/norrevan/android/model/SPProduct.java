/*
 * Product record whose fields, prices and counts included, are all Strings with only getters; the
 * class has no setter or constructor that fills them, so callers must parse prices and counts as
 * numbers themselves.
 */
package com.norrevan.android.model;

/**
 * A product as the shop's search and list data give it; all values are kept as text.
 */
public class SPProduct {
    private String goodsID;
    private String goodsName;
    private String shopPrice;
    private String marketPrice;
    private String commentCount;
    private String salesSum;
    private String goodsRemark;
    private String originalImg;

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
