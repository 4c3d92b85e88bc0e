// Stand-in for the Baidu map SDK's route request: start, end and the end's name.
package com.baidu.mapapi.utils.route;

import com.baidu.mapapi.model.LatLng;

public class RouteParaOption {
    LatLng endPoint;
    String endName;

    public enum EBusStrategyType {
        bus_recommend_way
    }

    /** The map app routes from where the user is. */
    public RouteParaOption startPoint(LatLng point) {
        return this;
    }

    public RouteParaOption endPoint(LatLng point) {
        endPoint = point;
        return this;
    }

    public RouteParaOption endName(String name) {
        endName = name;
        return this;
    }

    /** Only the bus route would use it; driving routes leave it. */
    public RouteParaOption busStrategyType(EBusStrategyType type) {
        return this;
    }
}
