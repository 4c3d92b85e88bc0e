// Stand-in for the Baidu map SDK's route planner: hands the route's end to an installed map app
// (a geo: link, which every map app takes); with none installed it throws.
package com.baidu.mapapi.utils.route;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BaiduMapRoutePlan {

    public static void openBaiduMapDrivingRoute(RouteParaOption option, Context context) {
        String end = option.endPoint.latitude + "," + option.endPoint.longitude;
        String label = option.endName == null ? "" : "(" + Uri.encode(option.endName) + ")";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + end + "?q=" + end + label));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            throw new IllegalStateException("no map app is installed");
        }
        context.startActivity(intent);
    }

    /** Nothing is held between routes. */
    public static void finish(Context context) {
    }
}
