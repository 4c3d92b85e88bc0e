/*
 * Parses two products from a JSON literal, binds them through the adapter with a listener that
 * collects tapped products, and checks count, ids, row texts, the struck market price, row reuse
 * and tap reporting in one pass.
 */
package com.norrevan.android.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrevan.android.R;
import com.norrevan.android.model.SPProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** SPProductListAdapter's product rows. */
@RunWith(RobolectricTestRunner.class)
public class SPProductListAdapterTest {

    @Test
    public void rowsShowProductsAndTapsReportTheProduct() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gson's fromJson parses leniently, so unquoted names and single-quoted values are
        // accepted.
        List<SPProduct> products = new Gson().fromJson(
                "[{goodsID:'7',goodsName:'Tea',shopPrice:'12.5',marketPrice:'20',commentCount:'3',salesSum:'40',goodsRemark:'new',originalImg:''},"
                        + "{goodsID:'8',goodsName:'Cup',shopPrice:'',marketPrice:'9',commentCount:'0',salesSum:'1',goodsRemark:'',originalImg:''}]",
                new TypeToken<ArrayList<SPProduct>>() {}.getType());
        final List<SPProduct> tapped = new ArrayList<>();
        SPProductListAdapter adapter = new SPProductListAdapter(activity, tapped::add);
        adapter.setData(products);
        // The count stays 2 afterwards, so a null list leaves the earlier data in place.
        adapter.setData(null);
        assertEquals(2, adapter.getCount());
        // The id is the goodsID string "7" read as a number.
        assertEquals(7L, adapter.getItemId(0));

        FrameLayout parent = new FrameLayout(activity);
        View row = adapter.getView(0, null, parent);
        assertEquals("Tea", ((TextView) row.findViewById(R.id.__text_title)).getText().toString());
        assertEquals(String.format(activity.getString(R.string.product_price), 12.5f),
                ((TextView) row.findViewById(R.id.__text_price)).getText().toString());
        TextView market = row.findViewById(R.id.__text_price_market);
        assertEquals("20", market.getText().toString());
        int struckSmooth = Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        // Masking with both flags checks that strike-through and anti-aliasing are both set,
        // whatever other paint flags are on.
        assertEquals(struckSmooth, market.getPaint().getFlags() & struckSmooth);
        assertEquals("40", ((TextView) row.findViewById(R.id.__text_orders)).getText().toString());

        // a recycled row without a shop price shows no price
        View recycled = adapter.getView(1, row, parent);
        // The adapter reuses the passed row, so every field must be rebound per position: the
        // second product's empty shopPrice must clear the first one's price, not leave it.
        assertSame(row, recycled);
        assertEquals("Cup", ((TextView) row.findViewById(R.id.__text_title)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.__text_price)).getText().toString());

        // The row is bound to position 1 by now, so the tap reports the product with goodsID "8".
        row.findViewById(R.id.__layout_goods).performClick();
        assertEquals("8", tapped.get(0).getGoodsID());
    }
}
